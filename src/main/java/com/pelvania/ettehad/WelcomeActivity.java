/*
 * Greets the user by name on the welcome screen: it shows a dialog, speaks a Bengali greeting
 * through text-to-speech, then types out a guidance message one character at a time above the
 * sign-in and sign-up buttons. onCreate reads the saved name from shared preferences and opens
 * either the name-entry dialog or the returning-user dialog. Each dialog, after a delay on the
 * shared Handler, dismisses itself and calls showGuidanceMessage, which starts the typing loop.
 * Speech asked for before the engine has finished starting is held in pendingSpeech until onInit
 * replays it. A button tap plays an animation and only then starts the chosen activity and
 * finishes this one.
 */
package com.pelvania.ettehad;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Locale;

/**
 * The activity is its own TextToSpeech init listener, because onCreate passes this as the second
 * constructor argument, so onInit below is called once the engine has started or failed.
 */
public class WelcomeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private View contentLayout;
    private LottieAnimationView welcomeAnimation;
    private Button btnSignIn;
    private Button btnSignUp;
    private LottieAnimationView guidanceAnimation;
    private LinearLayout guidanceLayout;
    private TextView tvGuidance;
    /**
     * Styled guidance text being typed; guidanceIndex counts how many of its characters are
     * already shown, and both are reset by showGuidanceMessage.
     */
    private CharSequence guidanceText;
    private int guidanceIndex;
    /**
     * Created during construction on the main thread, so it posts to the main looper. Dialog
     * timeouts, typing steps and navigation all share it, which lets onDestroy cancel them with
     * one call.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds between typed characters; a 200-character guidance text takes about 200 × 50 =
     * 10 seconds to appear.
     */
    private final long TYPING_DELAY = 50;

    // TextToSpeech object for the spoken message
    private TextToSpeech textToSpeech;
    // Set once the engine reports a successful init; text asked for before that waits here.
    private boolean textToSpeechReady;
    /**
     * Only the latest request is kept: a second speakOut before init replaces the first.
     */
    private String pendingSpeech;

    private static final String PREFS_NAME = "welcome_prefs";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_USER_NAME = "user_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Initialize TextToSpeech
        textToSpeech = new TextToSpeech(this, this);

        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignUp = findViewById(R.id.btnSignUp);
        welcomeAnimation = findViewById(R.id.welcome_animation);
        contentLayout = findViewById(R.id.contentLayout);
        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidance = findViewById(R.id.tvGuidance);
        guidanceAnimation = findViewById(R.id.guidance_animation);

        guidanceLayout.setVisibility(View.GONE);

        btnSignIn.setOnClickListener(v -> handleButtonClick(LoginActivity.class));
        btnSignUp.setOnClickListener(v -> handleButtonClick(UsernamePasswordActivity.class));

        // Check if it's the first run
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag defaults to true when absent, so a fresh install always takes the name-entry
        // branch.
        boolean isFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
        String userName = prefs.getString(KEY_USER_NAME, null);

        // The flag is cleared as soon as the dialog opens, not when a name is saved, so a launch
        // that finds no saved name asks again: the activity may have closed or been recreated
        // before Continue was tapped.
        if (isFirstRun || TextUtils.isEmpty(userName)) {
            showNameInputDialog();
            prefs.edit().putBoolean(KEY_FIRST_RUN, false).apply();
        } else if (!TextUtils.isEmpty(userName)) {
            // The user is a returning user
            showReturningUserDialog(userName);
        } else {
            // Fallback for cases where the name is missing
            showGuidanceMessage("ইউজার");
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is Continue with a non-blank name; a blank
     * entry shows a toast and leaves the dialog open.
     */
    private void showNameInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_welcome_message, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        LottieAnimationView lottieAnimation = dialogView.findViewById(R.id.lottie_welcome_dialog);
        EditText etName = dialogView.findViewById(R.id.et_name);
        Button btnContinue = dialogView.findViewById(R.id.btn_continue);
        TextView tvNamePrompt = dialogView.findViewById(R.id.tv_name_prompt);
        TextView tvWelcomeMessage = dialogView.findViewById(R.id.tv_welcome_message);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Played after show() so the animation starts once the dialog view is on screen.
        lottieAnimation.playAnimation();

        btnContinue.setOnClickListener(v -> {
            // Trimmed first, so a name of only spaces becomes empty and is rejected like no input.
            String userName = etName.getText().toString().trim();
            if (!TextUtils.isEmpty(userName)) {
                // Save the name to SharedPreferences
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_USER_NAME, userName)
                        .apply();

                // The same greeting is built twice: plain text for speech, and an HTML copy where
                // the name is bold and green for display.
                String spokenMessage = String.format("আস্‌সালামু আলাইকুম, হে %s। আপনি ইত্তেহাদের একজন সম্মানিত অংশীদার, আপনার সাথে আমাদের যাত্রা হবে আস্থা ও সাফল্যের। চলুন একসাথে গড়ি সমৃদ্ধির পথ, ঐক্যের আলোয়।", userName);
                String formattedMessage = String.format("আস্‌সালামু আলাইকুম, হে <font color='#4CAF50'><b>%s</b></font>। আপনি ইত্তেহাদের একজন সম্মানিত অংশীদার, আপনার সাথে আমাদের যাত্রা হবে আস্থা ও সাফল্যের। চলুন একসাথে গড়ি সমৃদ্ধির পথ, ঐক্যের আলোয়।", userName);
                Spanned htmlText = Html.fromHtml(formattedMessage, Html.FROM_HTML_MODE_LEGACY);
                tvWelcomeMessage.setText(htmlText);

                // Swaps the input controls for the greeting inside the same dialog instead of
                // opening a new one.
                etName.setVisibility(View.GONE);
                btnContinue.setVisibility(View.GONE);
                tvNamePrompt.setVisibility(View.GONE);
                tvWelcomeMessage.setVisibility(View.VISIBLE);

                // If the engine has not finished starting, this only stores the text, and onInit
                // speaks it later.
                speakOut(spokenMessage);

                lottieAnimation.setAnimation(R.raw.handshakeloop);
                // A repeat count of 0 plays the handshake animation once.
                lottieAnimation.setRepeatCount(0);
                lottieAnimation.playAnimation();

                // Hide the dialog after 15 seconds and show the guidance message
                handler.postDelayed(() -> {
                    dialog.dismiss();
                    showGuidanceMessage(userName);
                }, 15000);
            } else {
                Toast.makeText(WelcomeActivity.this, "অনুগ্রহ করে আপনার নাম লিখুন", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the input controls before the dialog is shown, so it opens straight on the greeting;
     * it closes after 5 seconds instead of the 15 used for a new user.
     */
    private void showReturningUserDialog(String userName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_welcome_message, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        LottieAnimationView lottieAnimation = dialogView.findViewById(R.id.lottie_welcome_dialog);
        EditText etName = dialogView.findViewById(R.id.et_name);
        Button btnContinue = dialogView.findViewById(R.id.btn_continue);
        TextView tvNamePrompt = dialogView.findViewById(R.id.tv_name_prompt);
        TextView tvWelcomeMessage = dialogView.findViewById(R.id.tv_welcome_message);

        etName.setVisibility(View.GONE);
        btnContinue.setVisibility(View.GONE);
        tvNamePrompt.setVisibility(View.GONE);
        tvWelcomeMessage.setVisibility(View.VISIBLE);

        final AlertDialog dialog = builder.create();
        dialog.show();

        String spokenMessage = String.format("আস্‌সালামু আলাইকুম, হে %s। কেমন আছেন? আপনার জন্য শুভ কামনা। আপনার দিনটি বরকতময় হোক! ফিরে আসার জন্য ইত্তেহাদের পক্ষ থেকে ধন্যবাদ ও শুভেচ্ছা।", userName);
        String formattedMessage = String.format("আস্‌সালামু আলাইকুম, হে <font color='#4CAF50'><b>%s</b></font>। কেমন আছেন? আপনার জন্য শুভ কামনা। আপনার দিনটি বরকতময় হোক! ফিরে আসার জন্য ইত্তেহাদের পক্ষ থেকে ধন্যবাদ ও শুভেচ্ছা।", userName);
        Spanned htmlText = Html.fromHtml(formattedMessage, Html.FROM_HTML_MODE_LEGACY);
        tvWelcomeMessage.setText(htmlText);

        speakOut(spokenMessage);

        lottieAnimation.setAnimation(R.raw.handshakeloop);
        lottieAnimation.setRepeatCount(0);
        lottieAnimation.playAnimation();

        handler.postDelayed(() -> {
            dialog.dismiss();
            showGuidanceMessage(userName);
        }, 5000);
    }

    /**
     * Clears the text view and resets the index before starting, so calling it again restarts the
     * typing from the first character.
     */
    private void showGuidanceMessage(String userName) {
        guidanceLayout.setVisibility(View.VISIBLE);

        String guidanceHtml = String.format(
                "হে <b><font color='#4CAF50'>%s</font></b>! আপনার যদি ইত্তেহাদ ইউজার একাউন্ট থাকে তাহলে <b><font color='#e61a5f'>লগইন করুন</font></b> বাটনে ক্লিক করুন। <br><br>"
                        + " আর যদি না থাকে তাহলে <b><font color='#4CAF50'>একাউন্ট তৈরী করুন</font></b> বাটনে ক্লিক করে আপনার ইত্তেহাদ ইউজার একাউন্ট তৈরী করুন। ধন্যবাদ",
                userName);

        guidanceText = Html.fromHtml(guidanceHtml, Html.FROM_HTML_MODE_LEGACY);

        tvGuidance.setText("");
        guidanceIndex = 0;

        startTypingAnimation();
    }

    /**
     * Each step shows the first guidanceIndex + 1 characters, and subSequence of the Spanned keeps
     * the bold and colour spans. For a 3-character text, runs at 50, 100 and 150 ms show 1, 2 and
     * 3 characters; the run at 200 ms finds the index equal to the length and stops without
     * posting again.
     */
    private void startTypingAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guidanceIndex < guidanceText.length()) {
                    tvGuidance.setText(guidanceText.subSequence(0, guidanceIndex + 1));
                    guidanceIndex++;
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        }, TYPING_DELAY);
    }

    /**
     * There are three cases: the engine exists but is not ready, so the text is held; the engine
     * is ready, so any current speech is stopped and the new text spoken; or there is no engine,
     * so a toast is shown.
     */
    private void speakOut(String text) {
        if (textToSpeech != null && !textToSpeechReady) {
            pendingSpeech = text;
            return;
        }
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }

        if (textToSpeech != null) {
            // QUEUE_FLUSH drops anything still queued, so only the newest greeting is heard.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            Toast.makeText(this, "Text-to-Speech ইঞ্জিন উপলব্ধ নয়।", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the Bengali (Bangladesh) locale. If its data is missing or the language is
     * unsupported, it shows a toast and opens the engine's install-data screen, but still marks
     * the engine ready and replays held text.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(new Locale("bn", "BD"));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "দুঃখিত, বাংলা ভাষার জন্য TTS ডেটা ইনস্টল করা নেই।", Toast.LENGTH_LONG).show();
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
            // Set before the replay so the speakOut call passes the readiness check instead of
            // storing the text again.
            textToSpeechReady = true;
            if (pendingSpeech != null) speakOut(pendingSpeech);
        } else {
            // On failure the ready flag stays false.
            Toast.makeText(this, "TTS ইনিশিয়ালাইজেশন ব্যর্থ হয়েছে।", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dims the content, disables both buttons and hides the guidance, then waits for the welcome
     * animation to end before navigating; the cancel callback is empty, so a cancelled animation
     * does not navigate.
     */
    private void handleButtonClick(Class<?> targetActivity) {
        welcomeAnimation.setVisibility(View.VISIBLE);
        welcomeAnimation.playAnimation();

        contentLayout.setAlpha(0.5f);
        contentLayout.setEnabled(false);
        // Disabling the layout does not disable its children, so the buttons are disabled too
        // and a second tap cannot add another listener.
        btnSignIn.setEnabled(false);
        btnSignUp.setEnabled(false);

        guidanceAnimation.cancelAnimation();
        guidanceLayout.setVisibility(View.GONE);

        welcomeAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the dimmed, disabled UI before leaving, in case this activity is shown
                // again before it finishes.
                welcomeAnimation.setVisibility(View.GONE);
                contentLayout.setAlpha(1.0f);
                contentLayout.setEnabled(true);
                btnSignIn.setEnabled(true);
                btnSignUp.setEnabled(true);

                navigateTo(targetActivity);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Posted to the handler, so the activity starts on a later pass of the main loop rather than
     * inside the animator callback; finish() then removes the welcome screen from the back stack.
     */
    private void navigateTo(Class<?> targetActivity) {
        handler.post(() -> {
            Intent intent = new Intent(WelcomeActivity.this, targetActivity);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Stopping and shutting down frees the speech engine, and clearing all handler callbacks drops
     * any pending dialog timeout, typing step or navigation, so none of them runs after the views
     * are gone.
     */
    @Override
    protected void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
