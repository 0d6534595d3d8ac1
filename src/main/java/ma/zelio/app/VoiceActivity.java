/*
 * Runs a dictation overlay. On creation it reads the optional back and lang query parameters,
 * builds a card UI in code, and then either starts recognition or asks for the microphone
 * permission. Recognition runs through an in-process SpeechRecognizer with partial results. When
 * no recognition service exists, it uses the system dictation activity through
 * startActivityForResult instead. Partial text is kept so that an error after speech still yields
 * a submission. Successful recognition ends in submitVoiceQuery, which builds a URL on backPath,
 * reopens LauncherActivity and finishes; the listening and permissionBlocked flags decide what the
 * single action button does.
 */
package ma.zelio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Overlay dialog that dictates a sentence with the speech recognizer and hands
 * the transcript back to the web app through LauncherActivity.
 */
public class VoiceActivity extends Activity implements RecognitionListener {

    /**
     * Matched in onRequestPermissionsResult; onError also reuses it to show the refused-permission
     * UI.
     */
    private static final int REQ_RECORD_AUDIO = 7;
    /**
     * Request code for the fallback dictation activity, checked in onActivityResult.
     */
    private static final int REQ_FALLBACK_RECOGNIZER = 8;

    /**
     * Language tag sent as EXTRA_LANGUAGE; the lang query parameter replaces it, and an ar prefix
     * selects the Arabic UI.
     */
    private String language = "ar-MA";
    // In-app path to return to with the transcript.
    private String backPath = "/simple/assistant";
    /**
     * True when language starts with ar; it picks which string localize returns and sets the
     * card's layout direction.
     */
    private boolean arabicUi;

    private SpeechRecognizer recognizer;
    /**
     * Set from startListening until end of speech, an error or a submission; while set, the action
     * button stops the recognizer instead of restarting it.
     */
    private boolean listening;
    /**
     * Latest non-empty partial transcript, reset at each start; used when final results are empty
     * or an error ends the session.
     */
    private String recognizedText = "";

    private TextView promptView;
    private TextView transcriptView;
    private TextView hintView;
    private Button actionButton;
    /**
     * Set when the permission is refused with no rationale; the button then opens app settings,
     * and onResume retries once the permission is granted.
     */
    private boolean permissionBlocked;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri u = getIntent().getData();
        if (u != null) {
            // Only accept an absolute in-app path as the return target.
            String back = u.getQueryParameter("back");
            // For example, /simple/sales is accepted, while //other.host or sales are ignored and
            // the default stays.
            if (back != null && back.startsWith("/") && !back.startsWith("//")) backPath = back;
            String qLang = u.getQueryParameter("lang");
            // Any non-null lang is taken as is; an empty one makes arabicUi false.
            if (qLang != null) language = qLang;
        }
        // Must be set before buildLayout, which reads it through localize and for the layout
        // direction.
        arabicUi = language.startsWith("ar");

        buildLayout();
        // Below API 23 hasRecordPermission is always true, so the request branch is only reached
        // on 23 and later.
        if (hasRecordPermission()) startListening();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
    }

    private void buildLayout() {
        // Sizes are written in dp and multiplied by density; at density 2.0 the 24 dp padding
        // becomes 48 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * density);
        card.setPadding(pad, pad, pad, (int) (20 * density));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(20 * density);
        card.setBackground(cardBg);
        // RTL for Arabic mirrors the order and alignment of the card's children.
        card.setLayoutDirection(arabicUi ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        promptView = new TextView(this);
        promptView.setTextSize(20);
        promptView.setTypeface(Typeface.DEFAULT_BOLD);
        promptView.setTextColor(Color.rgb(0x11, 0x18, 0x27));
        promptView.setGravity(Gravity.CENTER);
        promptView.setText(localize("Souko vous écoute…", "Souko كيسمع…"));
        card.addView(promptView);

        transcriptView = new TextView(this);
        transcriptView.setTextSize(22);
        transcriptView.setTextColor(Color.rgb(0x2B, 0x3E, 0xA8));
        transcriptView.setGravity(Gravity.CENTER);
        transcriptView.setMinHeight((int) (90 * density));
        transcriptView.setPadding(0, (int) (16 * density), 0, (int) (16 * density));
        // FIRST_STRONG lets each transcript take its direction from its first strong character, so
        // Arabic reads right to left even in the French UI.
        transcriptView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        card.addView(transcriptView);

        hintView = new TextView(this);
        hintView.setTextSize(14);
        hintView.setTextColor(Color.rgb(0x5F, 0x68, 0x73));
        hintView.setGravity(Gravity.CENTER);
        hintView.setText(localize("Ex. « J'ai vendu 2 cartons de lait à Ahmed à crédit »",
                "مثلا « بعت 2 كرطونة حليب لأحمد بالكريدي »"));
        card.addView(hintView);

        actionButton = new Button(this);
        actionButton.setAllCaps(false);
        actionButton.setTextSize(17);
        actionButton.setTextColor(Color.WHITE);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.rgb(0x3B, 0x4C, 0xCB));
        btnBg.setCornerRadius(14 * density);
        actionButton.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density));
        btnLp.topMargin = (int) (20 * density);
        actionButton.setLayoutParams(btnLp);
        // The Arabic label has its zero-width joiner removed before display.
        actionButton.setText(localize("J'ai fini", "سالي‍ت".replace("\u200d", "")));
        // One button serves to stop, restart or open settings depending on state; see
        // toggleListening.
        actionButton.setOnClickListener(v -> toggleListening());
        card.addView(actionButton);

        Button cancel = new Button(this);
        cancel.setAllCaps(false);
        cancel.setTextSize(15);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        cancel.setTextColor(Color.rgb(0x5F, 0x68, 0x73));
        cancel.setText(localize("Annuler", "إلغاء"));
        cancel.setOnClickListener(v -> finish());
        card.addView(cancel);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER);
        // Dark backdrop behind the card; alpha 0x8C is 140 of 255, about 55% opacity.
        wrap.setBackgroundColor(Color.argb(0x8C, 0x11, 0x18, 0x27));
        wrap.setPadding((int) (20 * density), 0, (int) (20 * density), 0);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.addView(card, cardLp);
        // The empty click listener makes the backdrop consume taps, so touching outside the card
        // does not reach anything beneath.
        wrap.setOnClickListener(v -> { /* swallow taps on the backdrop */ });

        setContentView(wrap);
    }

    private boolean hasRecordPermission() {
        // Runtime permissions start at API 23; below it the install-time grant is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The order of checks matters: a blocked permission wins over a retry, and a running session
     * is stopped rather than restarted.
     */
    private void toggleListening() {
        if (permissionBlocked) {
            // Permission permanently denied: send the user to the app settings.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
            return;
        }
        // stopListening only ends capture; the text still arrives later through onResults or
        // onError.
        if (listening && recognizer != null) { recognizer.stopListening(); return; }
        if (hasRecordPermission()) startListening();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
    }

    private void startListening() {
        // Without a recognition service, fall back to the system dictation activity.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // startActivityForResult throws when no activity handles the intent; the catch turns
            // this into a message and a retry label, so the next tap tries again.
            try { startActivityForResult(ri, REQ_FALLBACK_RECOGNIZER); }
            catch (Exception e) {
                promptView.setText(localize("Dictée indisponible sur ce téléphone",
                        "الإملاء ما متوفرش فهاد التيليفون"));
                hintView.setText(localize("Installez ou activez « Google » (Services vocaux), ou écrivez votre phrase.",
                        "ثبت ولا شعل « Google » (الخدمات الصوتية)، ولا كتب الجملة."));
                actionButton.setText(localize("Réessayer", "عاود"));
            }
            return;
        }
        // Created once and reused across retries, then released in onDestroy.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        // Partial results feed onPartialResults, which keeps recognizedText current;
        // EXTRA_MAX_RESULTS of 1 asks for the best match only.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Clearing the old transcript stops an error in this session from submitting stale text.
        recognizedText = "";
        transcriptView.setText("");
        promptView.setText(localize("Souko vous écoute…", "Souko كيسمع…"));
        actionButton.setText(localize("J'ai fini", "سالي‍ت".replace("\u200d", "")));
        // Set before startListening so that a tap during startup stops rather than restarts.
        listening = true;
        recognizer.startListening(intent);
    }

    private String localize(String french, String arabic) {
        return arabicUi ? arabic : french;
    }

    /** Opens the return page with the transcript as the voice parameter and
     *  closes this overlay. Blank text is ignored. */
    private void submitVoiceQuery(String text) {
        // Cleared even for blank text, so the next tap starts a fresh session and the overlay
        // stays open.
        listening = false;
        if (text == null || text.trim().isEmpty()) return;
        // For example, backPath /simple/assistant and text " 2 laits " give the base URL plus
        // /simple/assistant?voice=2%20laits&zapp=2; a backPath already holding ? gets & instead.
        String zurl = "https://app.souko.example" + backPath
                + (backPath.contains("?") ? "&" : "?")
                + "voice=" + Uri.encode(text.trim()) + "&zapp=2";
        Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(zurl));
        // setClass sends the view intent straight to LauncherActivity instead of to any browser
        // that could open the URL.
        launcher.setClass(this, LauncherActivity.class);
        // CLEAR_TOP brings an existing LauncherActivity forward and removes activities above it in
        // its task.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcher);
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Back from the settings with the permission granted: start listening.
        if (permissionBlocked && hasRecordPermission()) {
            // Cleared before starting, so later resumes do not start another session.
            permissionBlocked = false;
            actionButton.setText(localize("J'ai fini", "سالي‍ت".replace("\u200d", "")));
            startListening();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Results for other request codes are ignored.
        if (code != REQ_RECORD_AUDIO) return;
        // An empty results array, as passed from onError, counts as a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            permissionBlocked = false;
            startListening();
            return;
        }
        // A false rationale after a refusal is taken as a permanent denial and leads to the
        // settings route.
        boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        promptView.setText(localize("Souko a besoin du micro", "Souko محتاج الميكرو"));
        transcriptView.setText("");
        if (showRationale) {
            hintView.setText(localize("Pour dicter vos ventes, autorisez le micro.",
                    "باش تملي المبيعات، سمح للميكرو."));
            actionButton.setText(localize("Autoriser le micro", "سمح للميكرو"));
        } else {
            // Permanently denied: only the system settings can grant it.
            permissionBlocked = true;
            hintView.setText(localize("Le micro est refusé. Ouvrez les paramètres › Autorisations › Micro › Autoriser.",
                    "الميكرو مرفوض. حل الإعدادات › الأذونات › الميكرو › سمح."));
            actionButton.setText(localize("Ouvrir les paramètres", "حل الإعدادات"));
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fallback dictation result is handled; a cancelled or empty result closes the
        // overlay.
        if (requestCode == REQ_FALLBACK_RECOGNIZER) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    submitVoiceQuery(results.get(0));
                    return;
                }
            }
            finish();
        }
    }

    // ---- RecognitionListener ----
    @Override public void onReadyForSpeech(Bundle params) {
        // Called once the recognizer is capturing, so the hint switches to telling the user to
        // speak.
        hintView.setText(localize("Parlez maintenant…", "هضر دابا…"));
    }
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {
        // Capture has ended, so a tap now restarts rather than stops, even while the final result
        // is pending.
        listening = false;
        hintView.setText(localize("Un instant…", "لحظة…"));
    }
    @Override public void onError(int error) {
        listening = false;
        // Partial text already heard: submit it.
        if (!recognizedText.isEmpty()) { submitVoiceQuery(recognizedText); return; }
        // Re-enters the refusal path with empty arrays, which shows either the rationale prompt or
        // the settings prompt.
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            onRequestPermissionsResult(REQ_RECORD_AUDIO, new String[0], new int[0]);
            return;
        }
        // Network errors, language errors and all other errors each get one message; the button
        // then reads as a retry, and toggleListening restarts on tap.
        promptView.setText(
                error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                        ? localize("La dictée a besoin d'Internet", "الإملاء خاصو الأنترنيت")
                        : error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                                ? localize("Langue pas disponible sur ce téléphone", "اللغة ما متوفراش فهاد التيليفون")
                                : localize("Je n'ai rien entendu", "ما سمعت والو"));
        hintView.setText(localize("Touchez « Réessayer » et parlez près du téléphone.",
                "ضغط على « عاود » وهضر قريب من التيليفون."));
        actionButton.setText(localize("Réessayer", "عاود"));
    }
    @Override public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Empty final results fall back to the last partial text; submitVoiceQuery ignores it if
        // blank, so the overlay stays open.
        String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : recognizedText;
        submitVoiceQuery(text);
    }
    @Override public void onPartialResults(Bundle partialResults) {
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Blank partials are skipped, so an empty update never overwrites text already heard.
        if (matches != null && !matches.isEmpty() && !matches.get(0).isEmpty()) {
            recognizedText = matches.get(0);
            transcriptView.setText(recognizedText);
        }
    }
    @Override public void onEvent(int eventType, Bundle params) {}

    @Override protected void onDestroy() {
        // Releases the recognizer created in startListening, if one was made.
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }
}
