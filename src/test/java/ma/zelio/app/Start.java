/*
 * The app's start in its host, Robolectric (see README): launches the activity that the manifest
 * names for MAIN/LAUNCHER, as Android's launcher does, or sends it a VIEW intent for -Duri when one
 * is given, and prints the URI that the app handed to the browser.
 */
package ma.zelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(intent.getComponent());
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }
}
