/*
 * Launcher activity on top of h_2. It overrides i to adjust the URI the base class returns before
 * use. On creation it asks for an unspecified screen orientation.
 */
package ma.zelio.app;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import j0.h_2;

/**
 * Launcher for the web app. Marks the launch URI with ?zapp=2 unless it
 * already carries a zapp parameter.
 */
public class LauncherActivity extends h_2 {

    @Override
    protected Uri i() {
        Uri u = super.i();
        // A null URI from the base class passes through unchanged, with no parameter added.
        if (u == null) return null;
        // Keep an existing zapp parameter.
        if (u.getQueryParameter("zapp") != null) return u;
        return u.buildUpon().appendQueryParameter("zapp", "2").build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_UNSPECIFIED leaves orientation to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
