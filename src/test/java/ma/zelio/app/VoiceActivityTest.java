/*
 * Drives the voice overlay under Robolectric by opening VoiceActivity on a /voice URI with back
 * and lang parameters, an optional microphone grant and a registered fake recognition service.
 * Each test then feeds recognizer callbacks or activity results. The outcome is read from the
 * card's text views or from the URI started on LauncherActivity, which submitted() runs to confirm
 * that the browser receives it unchanged.
 */
package ma.zelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {

    private static final String ORIGIN = "https://app.souko.example";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Opens the overlay as the web app does, with the device's microphone grant and recognizer. */
    private ActivityController<VoiceActivity> open(String query, boolean granted, boolean recognizer) {
        // The grant must come before setup(), because the overlay checks it while starting; a
        // later grant only takes effect after a resume.
        if (granted) shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (recognizer) {
            // A service with the RecognitionService filter makes recognition available; without
            // one, the overlay falls back to system dictation.
            ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/voice?" + query));
        // setup() runs create, start and resume, so listening or a permission request has already
        // begun when the controller is returned.
        return Robolectric.buildActivity(VoiceActivity.class, intent).setup();
    }

    /** The card's children: 0 prompt, 1 transcript, 2 hint, 3 action button, 4 cancel button. */
    private static TextView view(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Follows content, then its single layout, then the card; any extra wrapper or reordering
        // in the overlay's view tree breaks this path.
        ViewGroup card = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (TextView) card.getChildAt(index);
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Reads the most recently created recognizer, so after a retry or a second open() the
        // callbacks go to the newest one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The URI handed to LauncherActivity, checked to be passed on to the browser unchanged. */
    private String submitted() {
        // This must be the first start since the previous read, because an earlier queued start
        // would be popped instead.
        Intent launcher = shadowApp.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, launcher).setup();
        assertEquals(launcher.getData(), shadowApp.getNextStartedActivity().getData());
        return launcher.getDataString();
    }

    @Test
    public void dictationHandsTranscriptToLauncher() {
        VoiceActivity activity = open("back=/simple/sales&lang=fr-FR", true, true).get();
        assertEquals("fr-FR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnResults(heard("2 laits"));
        // Example: back=/simple/sales with "2 laits" gives /simple/sales?voice=2%20laits&zapp=2,
        // so the space becomes %20 and zapp comes last.
        assertEquals(ORIGIN + "/simple/sales?voice=2%20laits&zapp=2", submitted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPathAndLanguageRules() {
        // A back value starting with // would name another host, so it is dropped and the default
        // /simple/assistant path is used.
        VoiceActivity arabic = open("back=//other.host&lang=ar-MA", true, true).get();
        assertEquals("Souko كيسمع…", view(arabic, 0).getText().toString());
        // ar-MA selects the Arabic prompt and sets the card, the prompt's parent, to
        // right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((View) view(arabic, 0).getParent()).getLayoutDirection());
        recognizer().triggerOnResults(heard("حليب"));
        assertEquals(ORIGIN + "/simple/assistant?voice=" + Uri.encode("حليب") + "&zapp=2", submitted());

        // A back path that already has a query keeps it, and voice is appended after tab=1 with &.
        open("back=/simple/sales?tab=1", true, true);
        recognizer().triggerOnResults(heard("lait"));
        assertEquals(ORIGIN + "/simple/sales?tab=1&voice=lait&zapp=2", submitted());
    }

    @Test
    public void recognizerErrors() {
        VoiceActivity activity = open("lang=fr-FR", true, true).get();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("La dictée a besoin d'Internet", view(activity, 0).getText().toString());
        assertEquals("Réessayer", view(activity, 3).getText().toString());
        // Clicking the retry button restarts listening, which the prompt text confirms.
        view(activity, 3).performClick();
        assertEquals("Souko vous écoute…", view(activity, 0).getText().toString());
        recognizer().triggerOnPartialResults(heard("2 laits"));
        // NO_MATCH after a partial result still submits the partial text, and with no back
        // parameter the default assistant path is used.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(ORIGIN + "/simple/assistant?voice=2%20laits&zapp=2", submitted());
    }

    @Test
    public void refusedPermissionRoutes() {
        ActivityController<VoiceActivity> controller = open("lang=fr-FR", false, true);
        VoiceActivity activity = controller.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // When the microphone is denied while no rationale is flagged, the action button opens the
        // app's settings instead of asking again.
        assertEquals("Ouvrir les paramètres", view(activity, 3).getText().toString());
        view(activity, 3).performClick();
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ma.zelio.app", settings.getDataString());

        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Pausing and resuming checks the grant again, so returning from settings with the
        // microphone allowed starts listening without another request.
        controller.pause().resume();
        assertEquals("Souko vous écoute…", view(activity, 0).getText().toString());

        // With a rationale flagged, a permission error from the recognizer offers to ask again
        // rather than opening settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("Souko a besoin du micro", view(activity, 0).getText().toString());
        assertEquals("Autoriser le micro", view(activity, 3).getText().toString());
    }

    @Test
    public void noRecognitionServiceUsesSystemDictation() {
        VoiceActivity activity = open("lang=fr-FR", true, false).get();
        Intent dictation = shadowApp.getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dictation.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("2 laits")));
        // The transcript in EXTRA_RESULTS of the system dictation result is submitted like a
        // recognizer transcript.
        shadowOf(activity).receiveResult(dictation, Activity.RESULT_OK, result);
        assertEquals(ORIGIN + "/simple/assistant?voice=2%20laits&zapp=2", submitted());

        // With checkActivities(true), starting an intent that no activity resolves fails, so the
        // overlay reports dictation as unavailable and offers a retry.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        VoiceActivity none = open("lang=fr-FR", true, false).get();
        assertEquals("Dictée indisponible sur ce téléphone", view(none, 0).getText().toString());
        assertEquals("Réessayer", view(none, 3).getText().toString());
    }

    @Test
    public void blankTextKeepsOverlayAndCancelCloses() {
        VoiceActivity activity = open("lang=fr-FR", true, true).get();
        // A transcript of only a space submits nothing and leaves the overlay open.
        recognizer().triggerOnResults(heard(" "));
        assertFalse(activity.isFinishing());
        assertNull(shadowApp.getNextStartedActivity());
        view(activity, 4).performClick();
        assertTrue(activity.isFinishing());
    }
}
