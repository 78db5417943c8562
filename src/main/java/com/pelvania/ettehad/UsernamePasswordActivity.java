/*
 * Runs the sign-up screen that registers a new account by email and password. A debounced watcher
 * asks Firebase Auth whether the typed email already has sign-in methods and records the answer in
 * isEmailAvailable, which submission reads before proceeding. On a valid submit it creates the
 * Firebase Auth account, sends a verification email, writes a default user record under
 * EttehadUserManage/<uid>, caches a few fields locally and pushes an admin notification. The
 * success dialog then moves to EmailVerificationActivity. One main-looper handler runs both the
 * email-check debounce and the typing animation of the guidance text.
 */
package com.pelvania.ettehad;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class UsernamePasswordActivity extends AppCompatActivity {

    private EditText etEmail, etPassword, etConfirmPassword;
    private Button btnSubmit;
    private View blurOverlay;
    private LottieAnimationView animationView;
    private ImageView togglePasswordIcon, toggleConfirmPasswordIcon;
    /**
     * Read once in onCreate, for the stored "user_name" that personalises the guidance message.
     */
    private SharedPreferences welcomePrefs;

    private FirebaseAuth mAuth;
    private DatabaseReference usersRef;
    /**
     * The "user_data" file, written only after the user record has been saved to the database.
     */
    private SharedPreferences preferences;

    // Guidance UI
    private LinearLayout guidanceLayout;
    private TextView tvGuidance;
    private LottieAnimationView guidanceAnimation;
    /**
     * Number of characters of guidanceText already shown; the typing runnable advances it one step
     * per tick.
     */
    private int guidanceIndex;
    private CharSequence guidanceText;

    /**
     * Starts false, so submission is blocked until an availability check has finished and found no
     * sign-in methods. Only the checkEmailExistence callback changes it.
     */
    private boolean isEmailAvailable = false; // Track email availability

    /**
     * Bound to the main looper, so posted runnables can touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final long DEBOUNCE_DELAY = 800; // 800ms
    /**
     * Per-character delay of the guidance text, so a 200-character message takes about 10 seconds
     * to appear.
     */
    private final long TYPING_DELAY = 50;

    // Runnable to handle email check
    private Runnable checkEmailExistenceRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username_password);

        // Views must be found first, because the listeners and the guidance message use these
        // fields.
        initializeViews();
        initializeFirebase();
        setupListeners();

        // Fetch user's name from SharedPreferences
        welcomePrefs = getSharedPreferences("welcome_prefs", MODE_PRIVATE);
        // Falls back to this default name when no name was stored.
        String userName = welcomePrefs.getString("user_name", "ইউজার");

        showGuidanceMessage(userName);
    }

    private void initializeViews() {
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnSubmit = findViewById(R.id.btnSubmit);
        blurOverlay = findViewById(R.id.blurOverlay);
        animationView = findViewById(R.id.welcome_animation);
        togglePasswordIcon = findViewById(R.id.togglePasswordIcon);
        toggleConfirmPasswordIcon = findViewById(R.id.toggleConfirmPasswordIcon);

        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidance = findViewById(R.id.tvGuidance);
        guidanceAnimation = findViewById(R.id.guidance_animation_password);

        // Initially hide guidance
        guidanceLayout.setVisibility(View.GONE);
    }

    private void initializeFirebase() {
        mAuth = FirebaseAuth.getInstance();
        preferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Each user record sits under this node, keyed by the Firebase Auth uid.
        usersRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage");
    }

    private void setupListeners() {
        // Email Text Watcher with Debounce
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remove any existing callbacks to prevent multiple Firebase calls
                handler.removeCallbacks(checkEmailExistenceRunnable);

                // Trimming keeps leading or trailing spaces from failing the pattern match.
                String email = s.toString().trim();
                // Proceed only if email matches basic pattern
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // The lambda captures this keystroke's email, so the delayed check uses the
                    // text as it was when scheduled. If the text stops matching the pattern, the
                    // earlier runnable has already been removed and nothing new is scheduled.
                    checkEmailExistenceRunnable = () -> checkEmailExistence(email);
                    handler.postDelayed(checkEmailExistenceRunnable, DEBOUNCE_DELAY);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Submit Button
        btnSubmit.setOnClickListener(v -> validateAndRegister());

        // Password Toggle Icons
        togglePasswordIcon.setOnClickListener(v -> togglePasswordVisibility(etPassword, togglePasswordIcon));
        toggleConfirmPasswordIcon.setOnClickListener(v -> togglePasswordVisibility(etConfirmPassword, toggleConfirmPasswordIcon));
    }

    private void togglePasswordVisibility(EditText editText, ImageView toggleIcon) {
        // The current input type is the only state. Masked number-password switches to a visible
        // signed-number field with the eye-off icon, and any other type switches to masked with
        // the eye icon.
        if (editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            toggleIcon.setImageResource(R.drawable.ic_eye_off);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            toggleIcon.setImageResource(R.drawable.ic_eye);
        }
        // Changing the input type resets the cursor, so it is moved back to the end of the
        // existing text.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Checks if the provided email is already registered in Firebase Auth.
     * If registered, shows an error dialog and sets isEmailAvailable to false.
     */
    private void checkEmailExistence(String email) {
        // The completion listener runs on the main thread, so it can show dialogs and set the flag
        // without extra posting.
        mAuth.fetchSignInMethodsForEmail(email)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // An empty list of sign-in methods means no account uses this email; any
                        // entry means it is taken.
                        boolean isRegistered = !task.getResult().getSignInMethods().isEmpty();
                        if (isRegistered) {
                            showErrorDialog("এই ইমেইল ঠিকানাটি আগে থেকেই নিবন্ধিত আছে।");
                            isEmailAvailable = false;
                        } else {
                            isEmailAvailable = true;
                        }
                    } else {
                        // A failed lookup also leaves the flag false, so the user cannot submit
                        // until a later check succeeds.
                        showErrorDialog("ইমেইল চেক করতে সমস্যা হয়েছে: " + task.getException().getMessage());
                        isEmailAvailable = false;
                    }
                });
    }

    private void validateAndRegister() {
        // All three fields are trimmed, so " 123456 " is treated as "123456" for both the length
        // check and the match.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // Re-validate email upon submission
        boolean isEmailFinalValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        // Exactly six characters are required: "12345" and "1234567" are both rejected.
        boolean passwordValid = password.length() == 6;
        boolean passwordsMatch = password.equals(confirmPassword);

        // Validation Checks
        if (email.isEmpty()) {
            // The checks run in order and stop at the first failure, so only one error dialog
            // appears per tap.
            showErrorDialog("ইমেইল ফাঁকা রাখা যাবে না।");
            return;
        }
        if (!isEmailFinalValid) {
            showErrorDialog("বৈধ ইমেইল ঠিকানা দিন।");
            return;
        }
        if (password.isEmpty()) {
            showErrorDialog("পাসওয়ার্ড ফাঁকা রাখা যাবে না।");
            return;
        }
        if (!passwordValid) {
            showErrorDialog("পাসওয়ার্ড অবশ্যই ৬ সংখ্যার হতে হবে।");
            return;
        }
        if (!passwordsMatch) {
            showErrorDialog("পাসওয়ার্ড মিলছে না।");
            return;
        }
        // Final check for email availability before registration
        if (!isEmailAvailable) {
            // Reached while a check is still pending, after a check found the email registered, or
            // after a check failed.
            showErrorDialog("দয়া করে ইমেইল ঠিকানাটির যাচাই সম্পন্ন হওয়া পর্যন্ত অপেক্ষা করুন অথবা একটি নতুন ঠিকানা দিন।");
            return;
        }

        // Start registration
        startAnimation();
        // startAnimation disables the button first, so repeated taps cannot start a second account
        // creation before the callback runs.
        createFirebaseAccount(email, password);
    }

    private void createFirebaseAccount(String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    // Runs on success and on failure alike, so the button is always re-enabled
                    // when account creation completes.
                    stopAnimation();
                    if (task.isSuccessful()) {
                        // After a successful create, the signed-in current user is the new
                        // account.
                        FirebaseUser user = mAuth.getCurrentUser();
                        if (user != null) {
                            // Send email verification
                            user.sendEmailVerification()
                                    .addOnCompleteListener(verificationTask -> {
                                        // Only this success path opens the success dialog that
                                        // leads to EmailVerificationActivity; the database write
                                        // below starts at the same time and does not wait for it.
                                        if (verificationTask.isSuccessful()) {
                                            showSuccessDialog("ভেরিফিকেশন ইমেইল পাঠানো হয়েছে। আপনার ইনবক্স চেক করুন।");
                                        } else {
                                            showErrorDialog("ভেরিফিকেশন ইমেইল পাঠাতে সমস্যা হয়েছে: " + verificationTask.getException().getMessage());
                                        }
                                    });

                            // Add user data to Realtime Database with specified structure
                            String uid = user.getUid();
                            // Builds the full default record in one map, so a single setValue
                            // writes it atomically and replaces anything already at this uid.
                            Map<String, Object> userData = new HashMap<>();
                            // Dates and counters start at 0 and text fields at "", with status
                            // "pending". The link count starts at 1 because one verification email
                            // has just been requested.
                            userData.put("adminApprovalDate", 0L);
                            userData.put("email", email);
                            userData.put("emailVerificationDate", 0L);
                            userData.put("emailVerificationLinkCount", 1L);
                            userData.put("emailVerificationStatus", "Unverified");
                            userData.put("ettehadMemberId", "");
                            userData.put("linkedManagerName", "");
                            userData.put("linkedMemberId", "");
                            userData.put("status", "pending");
                            userData.put("successLoginCount", 0L);
                            // The database server replaces this placeholder with its own time when
                            // the write is applied.
                            userData.put("timestamp", ServerValue.TIMESTAMP);

                            Map<String, Object> managementBlock = new HashMap<>();
                            managementBlock.put("ActiveStatus", "");
                            managementBlock.put("Reason", "");
                            managementBlock.put("ReasonBlockDate", "");
                            userData.put("managementBlock", managementBlock);

                            userData.put("rejectedStatus", "");
                            userData.put("rejectedDate", "");

                            Map<String, Object> totalAppUsageTime = new HashMap<>();
                            totalAppUsageTime.put("duration", 0L);
                            totalAppUsageTime.put("loginTime", 0L);
                            totalAppUsageTime.put("logoutTime", 0L);
                            userData.put("totalAppUsageTime", totalAppUsageTime);

                            userData.put("username", "");
                            userData.put("userOnlineOfflineStatus", "Offline");
                            userData.put("ettehadMemberBirthday", "");

                            // Save data to Firebase
                            usersRef.child(uid).setValue(userData)
                                    .addOnCompleteListener(dbTask -> {
                                        // The local cache and the admin notification depend only
                                        // on this save succeeding; a failed save shows an error
                                        // instead.
                                        if (dbTask.isSuccessful()) {
                                            // Store user details in SharedPreferences
                                            preferences.edit()
                                                    .putString("userId", uid)
                                                    .putString("email", email)
                                                    .putString("status", "pending")
                                                    .apply();

                                            // Send notification to admins
                                            sendNotificationToAdmins();
                                        } else {
                                            showErrorDialog("ডেটা সংরক্ষণে সমস্যা হয়েছে: " + dbTask.getException().getMessage());
                                        }
                                    });
                        }
                    } else {
                        // A collision can still occur here even after the availability check, for
                        // example if the account appeared after that check ran.
                        if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            showErrorDialog("এই ইমেইল ঠিকানাটি আগে থেকেই নিবন্ধিত আছে।");
                        } else {
                            showErrorDialog("একাউন্ট তৈরি করতে সমস্যা হয়েছে: " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the progress animation and blur and greys out the submit button while account creation
     * runs.
     */
    private void startAnimation() {
        if (animationView != null) {
            animationView.setVisibility(View.VISIBLE);
            animationView.playAnimation();
        }
        toggleBlur(true);
        btnSubmit.setEnabled(false);
        btnSubmit.setAlpha(0.5f);
    }

    private void stopAnimation() {
        // The null check covers only stopping playback; the view is hidden on the next line in
        // every case.
        if (animationView != null && animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        animationView.setVisibility(View.GONE);
        toggleBlur(false);
        btnSubmit.setEnabled(true);
        btnSubmit.setAlpha(1f);
    }

    /**
     * Hides rather than removes the overlay, so the same view is reused on every submission.
     */
    private void toggleBlur(boolean show) {
        if (blurOverlay != null) {
            blurOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showErrorDialog(String message) {
        // A new dialog is built on every call, so several errors in a row stack one dialog per
        // message.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_error);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);

        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
        Button dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);

        dialogMessage.setText(message);

        // Play error sound
        try {
            // MediaPlayer.create returns null when the sound cannot be prepared. Otherwise the
            // player releases itself once playback completes.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.error);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogButtonOk.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showSuccessDialog(String message) {
        // Built like the error dialog, but its OK button also leaves the screen.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_success);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
        Button dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);

        dialogMessage.setText(message);

        // Play success sound
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.success);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Automatically redirect after 5 seconds if no user action
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
                // Navigate to EmailVerificationActivity
                Intent intent = new Intent(this, EmailVerificationActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
                // registration screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, 5000); // 5000ms = 5 seconds

        dialogButtonOk.setOnClickListener(v -> {
            dialog.dismiss();
            // Navigate to EmailVerificationActivity
            Intent intent = new Intent(this, EmailVerificationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        dialog.show();
    }

    private void showGuidanceMessage(String userName) {
        // Shows the layout that initializeViews hid, then fills it with the personalised message.
        guidanceLayout.setVisibility(View.VISIBLE);

        // Construct the guidance message
        String guidanceHtml = String.format(
                "অভিনন্দন <b><font color='#4CAF50'>%s</font></b>!<br><br>" +
                        "ইত্তেহাদের একজন সম্মানিত অংশীদার হতে আপনার তথ্য দিন। " +
                        "প্রথমে আপনার একটি সচল ইমেইল আইডি লিখুন, এরপর একটি ৬ সংখ্যার পাসওয়ার্ড দিন " +
                        "এবং পুনরায় পাসওয়ার্ডটি লিখে নিশ্চিত করুন।",
                userName
        );
        // The result is styled text, so each growing prefix keeps the bold and colored name as it
        // types out.
        guidanceText = Html.fromHtml(guidanceHtml, Html.FROM_HTML_MODE_LEGACY);
        tvGuidance.setText("");
        // Restarting at 0 with empty text makes the animation type out the full message from its
        // start.
        guidanceIndex = 0;
        startTypingAnimation();
    }

    private void startTypingAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick shows one more character and reposts itself. Once the full length is
                // shown it stops posting, which ends the animation.
                if (guidanceIndex < guidanceText.length()) {
                    tvGuidance.setText(guidanceText.subSequence(0, ++guidanceIndex));
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        }, TYPING_DELAY);
    }

    private void sendNotificationToAdmins() {
        // A separate top-level node from the user records.
        DatabaseReference notificationsRef = FirebaseDatabase.getInstance().getReference("notifications");
        Map<String, Object> notificationData = new HashMap<>();
        notificationData.put("title", "নতুন ইউজার রেজিস্ট্রেশন");
        notificationData.put("body", "একজন নতুন ইউজার আপনার অ্যাপে রেজিস্ট্রেশন করেছেন।");

        // push() creates a unique child key for each notification. The write result is not
        // observed.
        notificationsRef.push().setValue(notificationData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up handler callbacks to prevent memory leaks
        handler.removeCallbacks(checkEmailExistenceRunnable);
        // Passing null removes every pending runnable and message on this handler, including the
        // typing animation and any pending email check.
        handler.removeCallbacksAndMessages(null);
    }
}
