/*
 * Stand-in for the browser-helper library's launcher activity base (obfuscated as j0.h_2), which no
 * reachable registry serves. It hands the launch URI to the browser, which is the device's.
 */
package j0;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class h_2 extends Activity {

    /** Meta-data on the activity's manifest entry that gives the default URL. */
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    /** The launch URI: the intent's data, else the manifest's default URL, else null. */
    protected Uri i() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            Bundle meta = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = i();
        if (uri != null) startActivity(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }
}
