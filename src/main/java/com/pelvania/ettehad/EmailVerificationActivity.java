/*
 * Runs the email verification screen for a signed-in Firebase user. On create it reads the user's
 * database record once to restore the last send time and link count, and sends a first
 * verification email when no send time is stored. While the screen is resumed, a one-second timer
 * shows the time since the last send and enables resending after a 60-second cooldown. A second
 * runnable reloads the user every five seconds until the email is verified. It then writes the
 * verified status, shows a success dialog and opens the approval-waiting screen; a missing user
 * signs out and returns to the welcome screen.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Callbacks share emailSentTimestamp and resendCount without locking, because the handler posts to
 * the main looper and Firebase delivers these listeners on the main thread by default.
 */
public class EmailVerificationActivity extends AppCompatActivity {
    private static final String PREF_EMAIL_SENT_TIMESTAMP = "email_sent_timestamp";
    private static final String PREF_RESEND_COUNT = "resend_count";
    /**
     * The same limit is checked in updateTimers, which sets the button state, and in
     * resendVerificationEmail, which reports the seconds left.
     */
    private static final long RESEND_COOLDOWN_SECONDS = 60;

    private TextView tvMessage, tvEmailAddress, tvLiveTimer, tvTimeAgo, tvResendCount, tvGuidance;
    private LinearLayout btnResendEmail, guidanceLayout;
    private LottieAnimationView lottieStatusAnimation, guidanceAnimation;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference usersRef;
    private SharedPreferences preferences, welcomePrefs;

    /**
     * One main-looper handler carries the live timer, the verification poll, the typing animation
     * and the dialog timeout, so removeCallbacksAndMessages(null) in onDestroy cancels all of
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable, emailCheckRunnable;

    /**
     * Milliseconds since the epoch of the last send; 0 means no send is known yet, and
     * updateTimers shows nothing while it is 0.
     */
    private long emailSentTimestamp = 0;
    /**
     * Mirrors emailVerificationLinkCount in the database; a first send sets it to 1 and each
     * successful resend adds one.
     */
    private int resendCount = 0;

    /**
     * Milliseconds between revealed characters, so a 100-character message takes about five
     * seconds to appear.
     */
    private final long TYPING_DELAY = 50;
    private CharSequence guidanceText;
    /**
     * Number of guidance characters already shown; showGuidanceMessage resets it to 0 before the
     * animation starts.
     */
    private int guidanceIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        // Initialize all UI elements and Firebase/SharedPreferences
        bindViews();
        setupFirebase();

        preferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        welcomePrefs = getSharedPreferences("welcome_prefs", MODE_PRIVATE);
        // A null user ends setup here, before any later line dereferences currentUser. Both
        // preference files are already assigned, which autoLogoutAndRedirect needs.
        currentUser = mAuth.getCurrentUser();

        if (currentUser == null) {
            autoLogoutAndRedirect();
            return;
        }

        // Fetch initial data from Firebase to restore state
        fetchDataFromFirebase();

        // Set user-specific data
        tvEmailAddress.setText(currentUser.getEmail());

        // The click handler checks the cooldown again on its own and reports the seconds still to
        // wait.
        btnResendEmail.setOnClickListener(v -> resendVerificationEmail());

        // Show typing animation for the guidance message
        String userName = welcomePrefs.getString("user_name", "ইউজার");
        // Falls back to the default name when welcome_prefs holds no user_name.
        showGuidanceMessage(userName);

        // Live timer that re-posts itself every second; started in onResume
        timerRunnable = new Runnable() {
            // Each run refreshes the display and reposts itself one second later until onPause,
            // onDestroy or a verified email removes it.
            @Override
            public void run() {
                updateTimers();
                handler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Reads the record once, not as a live listener. Reopening the screen restores the stored send
     * time and count instead of sending another email, and a new email goes out only when no send
     * time is found.
     */
    private void fetchDataFromFirebase() {
        if (currentUser == null) {
            autoLogoutAndRedirect();
            return;
        }
        String uid = currentUser.getUid();
        DatabaseReference userRef = usersRef.child(uid);

        // Use addListenerForSingleValueEvent to fetch data once
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Check if the timestamp exists before retrieving it
                    if (snapshot.child("timestamp").exists()) {
                        // Values written with ServerValue.TIMESTAMP come back as a Long, so the
                        // cast matches what updateFirebaseTimestampAndCount stores.
                        emailSentTimestamp = (Long) snapshot.child("timestamp").getValue();
                    }
                    // Check if the link count exists before retrieving it
                    if (snapshot.child("emailVerificationLinkCount").exists()) {
                        // The count is read as a Long and narrowed to int for display.
                        resendCount = ((Long) snapshot.child("emailVerificationLinkCount").getValue()).intValue();
                    }
                    // A record without a timestamp leaves the field at 0, which is treated the
                    // same as having no record.
                    if (emailSentTimestamp == 0) {
                        sendFirstEmail();
                    } else {
                        updateResendCountText();
                        updateTimers(); // Update timer immediately
                    }
                } else {
                    sendFirstEmail();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // When the read fails, nothing is known about earlier sends, so an email is sent
                // regardless.
                Log.e("FirebaseFetch", "Failed to load user data: " + error.getMessage());
                // Fallback to sending a new email
                sendFirstEmail();
            }
        });
    }

    /**
     * Sets the count to 1 rather than incrementing it, so any stored count is overwritten. On
     * failure the timestamp stays 0, the timer stays blank and a resend is allowed at once.
     */
    private void sendFirstEmail() {
        if (currentUser != null) {
            currentUser.sendEmailVerification().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(this, "আপনার ইমেইলে ভেরিফিকেশন লিংক পাঠানো হয়েছে।", Toast.LENGTH_SHORT).show();
                    resendCount = 1;
                    updateFirebaseTimestampAndCount();
                } else {
                    Log.e("EmailVerification", "Failed to send initial email: " + task.getException().getMessage());
                    Toast.makeText(this, "ইমেইল পাঠাতে ব্যর্থ হয়েছে: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void bindViews() {
        tvMessage = findViewById(R.id.tvMessage);
        tvEmailAddress = findViewById(R.id.tvEmailAddress);
        tvLiveTimer = findViewById(R.id.tvLiveTimer);
        tvTimeAgo = findViewById(R.id.tvTimeAgo);
        tvResendCount = findViewById(R.id.tvResendCount);
        btnResendEmail = findViewById(R.id.btnResendEmail);
        lottieStatusAnimation = findViewById(R.id.lottieStatusAnimation);
        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidance = findViewById(R.id.tvGuidance);
        guidanceAnimation = findViewById(R.id.guidance_animation_email);
        // Stays hidden until showGuidanceMessage makes it visible.
        guidanceLayout.setVisibility(View.GONE);
    }

    private void setupFirebase() {
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // User records sit under this node, keyed by the auth uid.
        usersRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage");
    }

    private void autoLogoutAndRedirect() {
        if (mAuth != null) {
            mAuth.signOut();
        }
        // Removes every key in both preference files, not only the user name.
        preferences.edit().clear().apply();
        welcomePrefs.edit().clear().apply();

        Toast.makeText(this, "আপনার সেশন শেষ হয়েছে। অনুগ্রহ করে আবার নিবন্ধন করুন।", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Worked example: 125,000 ms elapsed gives 125 s, which is 2 min 5 s. The timer shows "02:05"
     * and the minutes form of the message is used.
     */
    private void updateTimers() {
        if (emailSentTimestamp == 0) return;

        long currentTime = System.currentTimeMillis();
        long timeElapsedMillis = currentTime - emailSentTimestamp;
        long timeElapsedSeconds = timeElapsedMillis / 1000;
        long minutes = timeElapsedSeconds / 60;
        long seconds = timeElapsedSeconds % 60;

        String liveTimerText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        tvLiveTimer.setText(liveTimerText);

        String timeAgoText;
        if (minutes > 0) {
            timeAgoText = String.format(Locale.getDefault(), "%d মিনিট %d সেকেন্ড আগে পাঠানো হয়েছে।", minutes, seconds);
        } else {
            timeAgoText = String.format(Locale.getDefault(), "%d সেকেন্ড আগে পাঠানো হয়েছে।", seconds);
        }
        tvTimeAgo.setText(timeAgoText);

        // At 59 s the button stays disabled and dimmed; at 60 s it becomes enabled and opaque.
        if (timeElapsedSeconds >= RESEND_COOLDOWN_SECONDS) {
            btnResendEmail.setEnabled(true);
            btnResendEmail.setAlpha(1.0f);
        } else {
            btnResendEmail.setEnabled(false);
            btnResendEmail.setAlpha(0.5f);
        }
    }

    private void updateResendCountText() {
        tvResendCount.setText(String.format(Locale.getDefault(), "আপনাকে ভেরিফিকেশন Link পাঠানো হয়েছে %d বার।", resendCount));
    }

    /**
     * ServerValue.TIMESTAMP is filled in by the server, so the stored time is read back after the
     * write. It then replaces the local tap time in emailSentTimestamp, and both labels are
     * refreshed.
     */
    private void updateFirebaseTimestampAndCount() {
        if (currentUser != null) {
            String uid = currentUser.getUid();
            Map<String, Object> updates = new HashMap<>();
            updates.put("timestamp", ServerValue.TIMESTAMP);
            // Writes the count after the caller has already set or incremented it.
            updates.put("emailVerificationLinkCount", resendCount);

            usersRef.child(uid).updateChildren(updates)
                    .addOnSuccessListener(aVoid -> {
                        Log.d("FirebaseUpdate", "Timestamp and link count updated successfully.");
                        usersRef.child(uid).child("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                if (snapshot.exists() && snapshot.getValue() != null) {
                                    emailSentTimestamp = (Long) snapshot.getValue();
                                    updateTimers(); // Immediately update timer display
                                    updateResendCountText();
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError error) {}
                        });
                    })
                    .addOnFailureListener(e -> Log.e("FirebaseUpdate", "Failed to update timestamp and link count: " + e.getMessage()));
        }
    }

    private void resendVerificationEmail() {
        // With emailSentTimestamp at 0 the elapsed time is the whole epoch in seconds, so the
        // cooldown check passes.
        long timeElapsedSeconds = (System.currentTimeMillis() - emailSentTimestamp) / 1000;
        if (timeElapsedSeconds < RESEND_COOLDOWN_SECONDS) {
            // Example: after 45 s elapsed, the toast asks the user to wait 15 more seconds.
            Toast.makeText(this, String.format(Locale.getDefault(), "অনুগ্রহ করে %d সেকেন্ড পর আবার চেষ্টা করুন।", RESEND_COOLDOWN_SECONDS - timeElapsedSeconds), Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUser != null) {
            btnResendEmail.setEnabled(false);
            btnResendEmail.setAlpha(0.5f);
            // The cooldown counts from the tap until the stored send time is read back, so the
            // timer does not re-enable the button in between.
            long previousTimestamp = emailSentTimestamp;
            emailSentTimestamp = System.currentTimeMillis();

            currentUser.sendEmailVerification().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(this, "নতুন ভেরিফিকেশন ইমেইল পাঠানো হয়েছে।", Toast.LENGTH_SHORT).show();
                    // The count rises only after a confirmed send.
                    resendCount++;
                    updateFirebaseTimestampAndCount();
                } else {
                    // Restoring the earlier time lets the timer recompute the button state; if
                    // that time was 0, the timer stays blank.
                    emailSentTimestamp = previousTimestamp;
                    btnResendEmail.setEnabled(true);
                    btnResendEmail.setAlpha(1.0f);
                    Toast.makeText(this, "ইমেইল পাঠাতে ব্যর্থ হয়েছে: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void showGuidanceMessage(String userName) {
        guidanceLayout.setVisibility(View.VISIBLE);
        // The user name is placed inside a bold, coloured span before the HTML is parsed.
        String guidanceHtml = String.format(
                "অভিনন্দন <b><font color='#4CAF50'>%s</font></b>!<br><br>" +
                        "ইমেইল ভেরিফিকেশন সম্পন্ন করতে, আপনার 'Inbox' অথবা 'Spam' ফোল্ডারে পাঠানো লিংকে ক্লিক করুন।",
                userName
        );

        // Html.fromHtml with a flags argument is available from API 24.
        guidanceText = Html.fromHtml(guidanceHtml, Html.FROM_HTML_MODE_LEGACY);
        tvGuidance.setText("");
        guidanceIndex = 0;
        startTypingAnimation();
    }

    /**
     * Each tick shows one more character and reposts itself until the whole text is shown, then
     * stops on its own. onPause does not remove it; only onDestroy's clearing of the handler does.
     */
    private void startTypingAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guidanceIndex < guidanceText.length()) {
                    // Show a growing prefix so the HTML formatting is kept
                    tvGuidance.setText(guidanceText.subSequence(0, guidanceIndex + 1));
                    guidanceIndex++;
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        }, TYPING_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentUser == null) {
            autoLogoutAndRedirect();
            return;
        }
        // Start the timer and check for verification status only when the activity is in the foreground
        handler.post(timerRunnable); // Start the timer again

        // Each resume creates a new runnable and stores it in emailCheckRunnable, so onPause
        // removes the one currently scheduled.
        emailCheckRunnable = () -> {
            currentUser.reload().addOnCompleteListener(task -> {
                // A reload that completes after onPause is dropped; onResume starts the check again.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
                if (mAuth.getCurrentUser() == null) {
                    autoLogoutAndRedirect();
                    return;
                }
                // Success needs both a successful reload and the verified flag. A failed reload is
                // retried after five seconds, like an unverified user.
                if (currentUser != null && task.isSuccessful() && currentUser.isEmailVerified()) {
                    // Both runnables are removed before the write so no later poll can start a
                    // second update and dialog.
                    handler.removeCallbacks(emailCheckRunnable);
                    handler.removeCallbacks(timerRunnable); // Stop the timer on success
                    // Update Firebase before showing the dialog
                    updateFirebaseAndRedirect();
                } else {
                    handler.postDelayed(emailCheckRunnable, 5000);
                }
            });
        };
        handler.post(emailCheckRunnable);
    }

    // Update Firebase status and date before showing the success dialog
    private void updateFirebaseAndRedirect() {
        // currentUser is non-null here, because this is reached only from the poll after its own
        // null checks.
        final String uid = currentUser.getUid();
        final DatabaseReference userRef = usersRef.child(uid);

        Map<String, Object> updates = new HashMap<>();
        updates.put("emailVerificationStatus", "Verified");
        updates.put("emailVerificationDate", ServerValue.TIMESTAMP);

        // Perform the update and handle the result
        userRef.updateChildren(updates)
                .addOnSuccessListener(aVoid -> {
                    Log.d("FirebaseUpdate", "Email verification status and date updated successfully.");
                    showSuccessDialogAndRedirect();
                })
                .addOnFailureListener(e -> {
                    Log.e("FirebaseUpdate", "Failed to update email verification status and date: " + e.getMessage());
                    // Still show the dialog, but log the error.
                    showSuccessDialogAndRedirect();
                });
    }


    private void showSuccessDialogAndRedirect() {
        Dialog dialog = new Dialog(EmailVerificationActivity.this);
        dialog.setContentView(R.layout.dialog_success);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be cancelled, so only the OK button or the five-second timeout closes
        // it and navigates.
        dialog.setCancelable(false);

        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
        Button dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);

        dialogMessage.setText("আপনার ইমেইল ভেরিফিকেশন সফল হয়েছে!");

        try {
            // MediaPlayer.create returns null when the player cannot be prepared. When it
            // succeeds, the player is released once playback completes.
            MediaPlayer mp = MediaPlayer.create(EmailVerificationActivity.this, R.raw.success);
            if (mp != null) {
                mp.start();
                mp.setOnCompletionListener(mediaPlayer -> mediaPlayer.release());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final long delayMillis = 5000;
        dialogButtonOk.setOnClickListener(v -> {
            dialog.dismiss();
            navigateToApprovalWaiting();
        });

        // The isShowing check stops a second navigation when the OK button has already dismissed
        // the dialog.
        handler.postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
                navigateToApprovalWaiting();
            }
        }, delayMillis);

        dialog.show();
    }

    private void navigateToApprovalWaiting() {
        Intent intent = new Intent(EmailVerificationActivity.this, ApprovalWaitingActivity.class);
        // Clearing the task leaves the approval-waiting screen as the only activity, so Back
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling and the timer stop in the background; onResume posts both again.
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(emailCheckRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(emailCheckRunnable);
        // Also drops the typing animation and the dialog timeout, so neither runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
