/*
 * Holds a signed-in user on a waiting screen until an admin sets their account status in the
 * Firebase Realtime Database, then sends them on. onCreate checks for a current Firebase user, and
 * without one signs out, clears the app preferences and goes to the welcome screen. Otherwise it
 * sets the user's database node, and onResume runs setupAdminApprovalListener. That method types
 * out a greeting, reads the registration timestamp once to drive a per-second elapsed-time
 * display, and attaches a lasting status listener that opens a success dialog, a rejection screen
 * or a block screen. One main-looper Handler carries the typing, timer and redirect runnables, and
 * onPause clears them together with the status listener.
 */
package com.pelvania.ettehad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApprovalWaitingActivity extends AppCompatActivity {

    private TextView tvRegisteredTime, tvRegisteredDate, tvUserEmail;
    private TextView tvMessage, tvLiveTimer, tvTimeAgo, tvGuidance;

    private LinearLayout userInfoLayout;
    private LinearLayout contactAdminLayout;
    private LinearLayout btnCallAdmin, btnWhatsappAdmin;

    private LottieAnimationView statusAnimation;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference userRef;
    private ValueEventListener statusListener;
    /**
     * Set once the status reads "approved" and never reset, so later resumes skip
     * setupAdminApprovalListener and leave the success dialog alone.
     */
    private boolean approved;

    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread where the views may
     * be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private SharedPreferences welcomePrefs;
    private LinearLayout guidanceLayout;
    private CharSequence guidanceText;
    private int guidanceIndex;
    /**
     * Milliseconds per typed character: a 200-character greeting takes about 10 seconds to appear
     * in full.
     */
    private final long TYPING_DELAY = 50;

    private static final String PREF_EMAIL_VERIFICATION_TIMESTAMP = "email_verification_timestamp";
    /**
     * Zero or less means unknown: updateRegistrationInfoUI then leaves the date fields unset and
     * the timer hides its views.
     */
    private long emailVerificationTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_waiting);

        bindViews();
        setupFirebase();
        preferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        welcomePrefs = getSharedPreferences("welcome_prefs", Context.MODE_PRIVATE);

        // Both preference files are fetched before this check because autoLogoutAndRedirect clears
        // app_prefs.
        if (currentUser == null) {
            autoLogoutAndRedirect();
            return;
        }

        // userRef must be set before onResume calls setupAdminApprovalListener(), which reads it
        // right away.
        userRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage").child(currentUser.getUid());

        btnCallAdmin.setOnClickListener(v -> dialAdmin());
        btnWhatsappAdmin.setOnClickListener(v -> whatsappAdmin());
    }

    private void bindViews() {
        tvRegisteredTime = findViewById(R.id.tvRegisteredTime);
        tvRegisteredDate = findViewById(R.id.tvRegisteredDate);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvMessage = findViewById(R.id.tvMessage);
        tvLiveTimer = findViewById(R.id.tvLiveTimer);
        tvTimeAgo = findViewById(R.id.tvTimeAgo);

        userInfoLayout = findViewById(R.id.userInfoLayout);
        contactAdminLayout = findViewById(R.id.contactAdminLayout);

        btnCallAdmin = findViewById(R.id.btnCallAdmin);
        btnWhatsappAdmin = findViewById(R.id.btnWhatsappAdmin);

        statusAnimation = findViewById(R.id.statusAnimation);

        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidance = findViewById(R.id.tvGuidance);

        // Stays hidden until showGuidanceMessage makes it visible.
        guidanceLayout.setVisibility(View.GONE);
    }

    private void setupFirebase() {
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
    }

    private void autoLogoutAndRedirect() {
        if (mAuth != null) mAuth.signOut();
        // Clears every key in app_prefs, including the stored verification timestamp.
        preferences.edit().clear().apply();
        Toast.makeText(this, "আপনার সেশন শেষ হয়েছে। অনুগ্রহ করে আবার নিবন্ধন করুন।", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Runs on every resume until approval, so each call restarts the greeting from its first
     * character, starts a fresh timer runnable and reattaches the status listener.
     */
    private void setupAdminApprovalListener() {
        tvMessage.setText("আপনার অ্যাকাউন্ট এডমিনের অনুমোদনের অপেক্ষায় আছে।");
        statusAnimation.setAnimation(R.raw.waiting);
        statusAnimation.playAnimation();

        userInfoLayout.setVisibility(View.VISIBLE);
        if (contactAdminLayout != null) contactAdminLayout.setVisibility(View.VISIBLE);

        String userName = welcomePrefs.getString("user_name", "ইউজার");
        showGuidanceMessage(userName);

        // One-off read for the registration data. When the field is missing or the read fails, the
        // current time is used, so the timer starts near zero. Only a timestamp found in the
        // database is written to preferences.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Long timestamp = snapshot.child("emailVerificationDate").getValue(Long.class);
                String email = snapshot.child("email").getValue(String.class);
                if (timestamp != null) {
                    emailVerificationTimestamp = timestamp;
                    preferences.edit().putLong(PREF_EMAIL_VERIFICATION_TIMESTAMP, emailVerificationTimestamp).apply();
                    updateRegistrationInfoUI(email);
                    updatePendingTime();
                } else {
                    Log.e("ApprovalWaiting", "emailVerificationDate not found. Using current time.");
                    emailVerificationTimestamp = System.currentTimeMillis();
                    updateRegistrationInfoUI(email);
                    updatePendingTime();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("ApprovalWaiting", "Failed to load user data: " + error.getMessage());
                emailVerificationTimestamp = System.currentTimeMillis();
                // currentUser is non-null here, since onCreate returns before userRef is set when
                // it is null.
                updateRegistrationInfoUI(currentUser.getEmail());
                updatePendingTime();
            }
        });

        // Keeps at most one status listener on the node if this method runs twice without an
        // onPause in between.
        if (statusListener != null) userRef.removeEventListener(statusListener);

        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String status = snapshot.child("status").getValue(String.class);
                String managementActiveStatus = snapshot.child("managementBlock").child("ActiveStatus").getValue(String.class);

                // Order of checks matters: "approved" wins over any block flag, and "rejected" is
                // tested before the block checks. Any other status, including null, leaves the
                // screen waiting for the next change.
                if ("approved".equals(status)) {
                    // Stop listening first, otherwise the write below re-triggers this callback
                    userRef.removeEventListener(this);
                    approved = true;
                    Map<String, Object> approvalUpdate = new HashMap<>();
                    // Records the moment of approval in epoch milliseconds on the user's node.
                    approvalUpdate.put("adminApprovalDate", System.currentTimeMillis());
                    userRef.updateChildren(approvalUpdate);
                    showSuccessDialogAndRedirect();
                } else if ("rejected".equals(status)) {
                    statusAnimation.setAnimation(R.raw.error_animation);
                    statusAnimation.playAnimation();
                    Intent intent = new Intent(ApprovalWaitingActivity.this, RejectionActivity.class);
                    startActivity(intent);
                    finish();
                } else if ("blocked".equals(status) || "blocked".equals(managementActiveStatus)) {
                    statusAnimation.setAnimation(R.raw.error_animation);
                    statusAnimation.playAnimation();
                    Intent intent = new Intent(ApprovalWaitingActivity.this, BlockUserActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(ApprovalWaitingActivity.this, "ডেটা লোড করতে সমস্যা: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        userRef.addValueEventListener(statusListener);
    }

    private void updateRegistrationInfoUI(String userEmail) {
        // Formats in the Bengali (Bangladesh) locale: the date as day, full month name and year
        // with a literal suffix, the time in 12-hour form with seconds and an AM/PM marker.
        if (emailVerificationTimestamp > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy 'ইং'", new Locale("bn", "BD"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", new Locale("bn", "BD"));
            tvRegisteredDate.setText("নিবন্ধনের তারিখ: " + dateFormat.format(new Date(emailVerificationTimestamp)));
            tvRegisteredTime.setText("সময়: " + timeFormat.format(new Date(emailVerificationTimestamp)));
        }
        // Prefers the email stored in the database and falls back to the Firebase account email.
        if (userEmail != null) {
            tvUserEmail.setText("ইমেইল: " + userEmail);
        } else if (currentUser != null) {
            tvUserEmail.setText("ইমেইল: " + currentUser.getEmail());
        }
    }

    private void showGuidanceMessage(String userName) {
        guidanceLayout.setVisibility(View.VISIBLE);
        String guidanceHtml = String.format(
                "স্বাগতম <b><font color='#4CAF50'>%s</font></b>!<br><br>" +
                        "আপনার অ্যাকাউন্ট এডমিনের অনুমোদনের অপেক্ষায় আছে। অনুগ্রহ করে কিছুক্ষণ অপেক্ষা করুন। অনুমোদনের পর আপনি লগইন করতে পারবেন।",
                userName);
        // fromHtml yields styled text, so each subSequence taken by the typing animation keeps the
        // bold and colour on the name.
        guidanceText = Html.fromHtml(guidanceHtml, Html.FROM_HTML_MODE_LEGACY);
        tvGuidance.setText("");
        // Resetting the index restarts typing from the first character on every resume.
        guidanceIndex = 0;
        startTypingAnimation();
    }

    private void startTypingAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick shows one more character. For a 3-character text, ticks at 50, 100 and
                // 150 ms show 1, 2 and 3 characters, and the tick at 200 ms finds index 3 equal to
                // the length and stops posting.
                if (guidanceIndex < guidanceText.length()) {
                    tvGuidance.setText(guidanceText.subSequence(0, guidanceIndex + 1));
                    guidanceIndex++;
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        }, TYPING_DELAY);
    }

    /**
     * Self-rescheduling runnable that refreshes the elapsed time once a second until onPause
     * clears the handler.
     */
    private void updatePendingTime() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (emailVerificationTimestamp > 0) {
                    // Peels off whole units in turn. For 90,061,000 ms: 1 day (86,400,000) leaves
                    // 3,661,000, which gives 1 hour and leaves 61,000, then 1 minute, then 1
                    // second. Zero units are left out, so 3,600,000 ms shows only the hour, and
                    // under one second the text is empty.
                    long timeElapsedMillis = System.currentTimeMillis() - emailVerificationTimestamp;
                    long days = TimeUnit.MILLISECONDS.toDays(timeElapsedMillis);
                    timeElapsedMillis -= TimeUnit.DAYS.toMillis(days);
                    long hours = TimeUnit.MILLISECONDS.toHours(timeElapsedMillis);
                    timeElapsedMillis -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(timeElapsedMillis);
                    timeElapsedMillis -= TimeUnit.MINUTES.toMillis(minutes);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(timeElapsedMillis);

                    String formattedTime = "";
                    if (days > 0) formattedTime += days + " দিন ";
                    if (hours > 0) formattedTime += hours + " ঘন্টা ";
                    if (minutes > 0) formattedTime += minutes + " মিনিট ";
                    if (seconds > 0) formattedTime += seconds + " সেকেন্ড";

                    tvLiveTimer.setText(formattedTime.trim());
                    tvLiveTimer.setVisibility(View.VISIBLE);
                    tvTimeAgo.setVisibility(View.VISIBLE);
                    tvTimeAgo.setText("আপনার অ্যাকাউন্ট অনুমোদনের অপেক্ষায় আছে: " + formattedTime.trim());

                    handler.postDelayed(this, 1000);
                } else {
                    tvLiveTimer.setVisibility(View.GONE);
                    tvTimeAgo.setVisibility(View.GONE);
                    // Keeps polling even with no timestamp, so the views appear once the one-off
                    // read sets emailVerificationTimestamp.
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void dialAdmin() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is needed.
        intent.setData(Uri.parse("tel:01000000000"));
        startActivity(intent);
    }

    private void whatsappAdmin() {
        // startActivity throws when no app can handle the URL, and the catch turns that into a
        // toast.
        try {
            String phoneNumber = "8801000000000";
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp ইনস্টল করা নেই।", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSuccessDialogAndRedirect() {
        // Not cancelable, so the dialog closes only through the OK button or the timed redirect.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_success);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
        Button dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);

        dialogMessage.setText("আপনার অ্যাকাউন্ট অনুমোদিত হয়েছে।");

        try {
            // create returns null when the sound cannot be prepared, and the player frees itself
            // once playback completes.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.success);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogButtonOk.setVisibility(View.VISIBLE);
        dialog.show();

        // The isShowing check stops a second navigation when OK was already pressed, since dismiss
        // makes isShowing false.
        handler.postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
                navigateToProfileActivity();
            }
        }, 5000);

        dialogButtonOk.setOnClickListener(v -> {
            dialog.dismiss();
            navigateToProfileActivity();
        });
    }

    private void navigateToProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the profile screen cannot
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both can be null when onCreate left early for a missing user.
        if (userRef != null && statusListener != null) {
            userRef.removeEventListener(statusListener);
        }
        // This drops every pending runnable on the handler: the typing animation, the
        // once-a-second timer and the 5-second auto-redirect after approval. onResume starts the
        // typing and the timer again and re-adds the status listener.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // userRef stays null when no user was signed in and onCreate has already left. After the
        // approval, the success dialog stays and the status is not handled again.
        if (userRef != null && !approved) setupAdminApprovalListener();
    }
}
