/*
 * Checks the URL that the launcher activity hands to the browser. With no intent data, the
 * manifest's default URL gets zapp=2. A zapp value that is already present is kept. Any other
 * query gets &zapp=2 after it.
 */
package ma.zelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * getNextStartedActivity pops the queue, so each call reads the start made by its own launch,
     * and that start must be a VIEW intent.
     */
    private static String launch(Intent intent) {
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void launcherStartHandsDefaultUrlMarkedToBrowser() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        // Resolves the launch intent from the manifest, as the home screen does, so the
        // MAIN/LAUNCHER entry must name LauncherActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://app.souko.example?zapp=2", launch(intent));
    }

    @Test
    public void existingZappStaysAndOtherQueryGetsOne() {
        String kept = "https://app.souko.example/simple/sales?zapp=5";
        // Example: ?zapp=5 stays 5 and is not replaced by 2, while ?q=lait becomes ?q=lait&zapp=2.
        assertEquals(kept, launch(new Intent(Intent.ACTION_VIEW, Uri.parse(kept))));
        assertEquals("https://app.souko.example/simple/sales?q=lait&zapp=2",
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.souko.example/simple/sales?q=lait"))));
    }
}
