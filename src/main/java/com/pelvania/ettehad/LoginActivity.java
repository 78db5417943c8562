/*
 * Signs a user in with email and password through Firebase Authentication, then reads that user's
 * record under the "EttehadUserManage" database node to choose the next screen. onCreate wires the
 * views and starts a typed-out welcome message. attemptLogin validates the input and signs in, and
 * for a verified email passes the profile snapshot to handleUserStatusAndRedirect, which caches
 * profile fields, records the login time and count, and routes by block flag and status. onStart
 * repeats the routing for a user who is already signed in, without caching or counting, and the
 * main-thread handler that drives the typing effect is cleared in onDestroy.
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

public class LoginActivity extends AppCompatActivity {


    private EditText etEmail, etPassword;
    private Button btnLogin;
    private ImageView togglePasswordIcon;
    private View progressOverlay;
    private TextView tvForgotPassword, tvSignUp;
    private FirebaseAuth mAuth;
    /**
     * Each user's record is a child of this node keyed by the Firebase uid; both login paths read
     * it and the login counter writes to it.
     */
    private DatabaseReference usersRef;
    /**
     * The "user_data" file, filled after a verified login with userId, username, email and status.
     */
    private SharedPreferences preferences;
    /**
     * Only its "user_name" entry is read here, to personalise the greeting.
     */
    private SharedPreferences welcomePrefs;

    private LinearLayout guidanceLayout;
    private TextView tvGuidance;
    private LottieAnimationView guidanceAnimation;


    /**
     * Bound to the main looper so the typing Runnable can touch tvGuidance directly; onDestroy
     * clears every callback posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between revealed characters, so a 200-character message takes about 10 seconds
     * to appear.
     */
    private final long TYPING_DELAY = 50;
    /**
     * Styled text produced by Html.fromHtml; the typing loop shows growing prefixes of it.
     */
    private CharSequence guidanceText;
    /**
     * Count of characters already shown; showGuidanceMessage resets it before each animation
     * starts.
     */
    private int guidanceIndex = 0;

    /**
     * Starts false to match the hidden password field; togglePassword flips it and sets the input
     * type to match.
     */
    private boolean isPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        togglePasswordIcon = findViewById(R.id.togglePasswordIcon);
        progressOverlay = findViewById(R.id.progress_overlay);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvSignUp = findViewById(R.id.tvSignUp);

        TextView tvUsernameError = findViewById(R.id.tvUsernameError);
        // Hidden at start; nothing in this class makes it visible again.
        tvUsernameError.setVisibility(View.GONE);

        // গাইডেন্স UI উপাদানগুলো শুরু করুন
        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidance = findViewById(R.id.tvGuidance);
        guidanceAnimation = findViewById(R.id.guidance_animation_login);
        guidanceLayout.setVisibility(View.GONE);

        mAuth = FirebaseAuth.getInstance();
        usersRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage");

        preferences = getSharedPreferences("user_data", MODE_PRIVATE);
        welcomePrefs = getSharedPreferences("welcome_prefs", MODE_PRIVATE);

        etEmail.setHint("ইমেইল দিন");
        etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        togglePasswordIcon.setOnClickListener(v -> togglePassword());

        tvForgotPassword.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        });

        tvSignUp.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, UsernamePasswordActivity.class);
            startActivity(intent);
        });

        btnLogin.setOnClickListener(v -> attemptLogin());

        // ইউজারের নাম SharedPreferences থেকে নিন
        String userName = welcomePrefs.getString("user_name", "ইউজার");

        showGuidanceMessage(userName);
    }

    private void showGuidanceMessage(String userName) {
        guidanceLayout.setVisibility(View.VISIBLE);

        String guidanceHtml = String.format("স্বাগতম <b><font color='#4CAF50'>%s</font></b>!<br><br>" +
                "আপনার একাউন্টে প্রবেশ করতে নিচের ঘরে আপনার নিবন্ধিত ইমেইল লিখুন এবং সাথে পাসওয়ার্ড দিন।<br><br>" +
                "তথ্য সঠিকভাবে দিলে আপনি সরাসরি আপনার ড্যাশবোর্ডে প্রবেশ করতে পারবেন।<br>" +
                "পাসওয়ার্ড ভুলে গেলে 'পাসওয়ার্ড ভুলে গেছেন?' এ ক্লিক করে নতুন পাসওয়ার্ড সেট করতে পারবেন।", userName);

        // Parsed once up front; taking subSequence of the resulting Spanned keeps the bold colour
        // span, so the name stays styled while it is being typed.
        guidanceText = Html.fromHtml(guidanceHtml, Html.FROM_HTML_MODE_LEGACY);
        // Clearing the view and zeroing the index lets a repeat call restart from the first
        // character instead of continuing from the old position.
        tvGuidance.setText("");
        guidanceIndex = 0;
        startTypingAnimation();


    }

    /**
     * Posts a Runnable that reschedules itself, showing one more character per run. For a
     * 3-character text, the runs at 50, 100 and 150 ms show 1, 2 and 3 characters; the run at 200
     * ms finds the index equal to the length and stops without reposting.
     */
    private void startTypingAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guidanceIndex < guidanceText.length()) {
                    // Shows the first guidanceIndex + 1 characters, so the first run displays one
                    // character.
                    tvGuidance.setText(guidanceText.subSequence(0, guidanceIndex + 1));
                    guidanceIndex++;
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        }, TYPING_DELAY);
    }

    /**
     * Checks the fields locally, then signs in; every local failure shows the error dialog and
     * returns before any network call is made.
     */
    private void attemptLogin() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorDialog("বৈধ ইমেইল ঠিকানা দিন।");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showErrorDialog("পাসওয়ার্ড ফাঁকা রাখা যাবে না।");
            return;
        }

        // লগইন চেষ্টা শুরু হলে গাইডেন্স লেআউট এবং এনিমেশন বন্ধ করে দিন
        guidanceLayout.setVisibility(View.GONE);
        if (guidanceAnimation != null) {
            guidanceAnimation.cancelAnimation();
        }

        // Hidden again at the start of the completion callback, which runs on both success and
        // failure.
        showProgress(true);

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    // Hidden before branching, so the overlay is already gone while the profile
                    // read below is still pending.
                    showProgress(false);
                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        // If the task succeeds but no current user is returned, neither branch
                        // runs and the user stays on this screen.
                        if (user != null) {

                            // An unverified account never reaches the database read; it is sent to
                            // the verification screen and this activity finishes.
                            if (user.isEmailVerified()) {
                                usersRef.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot userProfileSnapshot) {
                                        // Passes the trimmed email that was typed, so that this
                                        // exact value is what gets cached.
                                        handleUserStatusAndRedirect(userProfileSnapshot, user.getUid(), email);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        showErrorDialog("ব্যবহারকারীর স্ট্যাটাস লোড করতে সমস্যা: " + error.getMessage());
                                    }
                                });
                            } else {
                                Toast.makeText(LoginActivity.this, "আপনার ইমেইল এখনও ভেরিফাই হয়নি।", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(LoginActivity.this, EmailVerificationActivity.class));
                                finish();
                            }
                        }
                    } else {
                        String errorMessage = "লগইন ব্যর্থ। অনুগ্রহ করে আবার চেষ্টা করুন।";
                        // Only these two exception types get specific messages; any other failure
                        // keeps the generic text.
                        if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            errorMessage = "এই ইমেইলের সাথে কোনো অ্যাকাউন্ট নেই।";
                        } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            errorMessage = "ইমেইল বা পাসওয়ার্ড সঠিক নয়।";
                        }
                        showErrorDialog(errorMessage);
                    }
                });
    }

    /**
     * Reads four fields from the snapshot, and any of them is null when the child is missing.
     * Caching and counting run before routing, so they happen for blocked, pending and rejected
     * users too. Every branch ends in finish().
     */
    private void handleUserStatusAndRedirect(DataSnapshot userProfileSnapshot, String userId, String email) {
        String status = userProfileSnapshot.child("status").getValue(String.class);
        // Read as a raw map, and only its "ActiveStatus" entry is consulted.
        Map<String, Object> managementBlock = (Map<String, Object>) userProfileSnapshot.child("managementBlock").getValue();
        String rejectedStatus = userProfileSnapshot.child("rejectedStatus").getValue(String.class);
        String username = userProfileSnapshot.child("username").getValue(String.class);

        preferences.edit()
                .putString("userId", userId)
                .putString("username", username)
                .putString("email", email)
                .putString("status", status)
                .apply();

        saveLastLoginTimestamp();
        updateSuccessLoginCount(userId);

        // The block check comes first, so a record with status "approved" and ActiveStatus
        // "blocked" goes to BlockUserActivity.
        if (managementBlock != null && "blocked".equals(managementBlock.get("ActiveStatus"))) {
            Toast.makeText(LoginActivity.this, "আপনার অ্যাকাউন্ট ব্লক করা হয়েছে।", Toast.LENGTH_LONG).show();
            startActivity(new Intent(LoginActivity.this, BlockUserActivity.class));
        } else if ("approved".equals(status)) {
            Toast.makeText(LoginActivity.this, "লগইন সফল", Toast.LENGTH_SHORT).show();
            Intent profileIntent = new Intent(LoginActivity.this, ProfileActivity.class);
            // The same extra is set on the approved path in onStart.
            profileIntent.putExtra("FROM_FRESH_START", true);
            startActivity(profileIntent);
        } else if ("pending".equals(status)) {
            Toast.makeText(LoginActivity.this, "আপনার অ্যাকাউন্ট এডমিনের অনুমোদনের অপেক্ষায় আছে।", Toast.LENGTH_LONG).show();
            startActivity(new Intent(LoginActivity.this, ApprovalWaitingActivity.class));
        } else if ("rejected".equals(status)) {
            Toast.makeText(LoginActivity.this, "আপনার অ্যাকাউন্ট প্রত্যাখ্যান করা হয়েছে।", Toast.LENGTH_LONG).show();
            Intent rejectedIntent = new Intent(LoginActivity.this, RejectionActivity.class);
            // Forwards the stored reason, which is null when the record has no "rejectedStatus"
            // child.
            rejectedIntent.putExtra("rejectionReason", rejectedStatus);
            startActivity(rejectedIntent);
        } else {
            Toast.makeText(LoginActivity.this, "অ্যাকাউন্টের অবস্থা অজানা। অনুমোদনের অপেক্ষায় থাকুন।", Toast.LENGTH_LONG).show();
            startActivity(new Intent(LoginActivity.this, ApprovalWaitingActivity.class));
        }
        // Finishing removes the login screen, so Back from the next screen does not return here.
        finish();
    }

    /**
     * Does its own single read of the user record, adds one and writes the result back. A missing
     * record writes nothing; a missing field counts as 0, so the first login writes 1. The
     * success, failure and cancel callbacks are empty, so any error goes unreported.
     */
    private void updateSuccessLoginCount(String userId) {
        DatabaseReference userRef = usersRef.child(userId);

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Long currentCount = snapshot.child("successLoginCount").getValue(Long.class);

                    if (currentCount == null) {
                        currentCount = 0L;
                    }

                    long newCount = currentCount + 1;

                    userRef.child("successLoginCount").setValue(newCount)
                            .addOnSuccessListener(aVoid -> {
                            })
                            .addOnFailureListener(e -> {
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void togglePassword() {
        isPasswordVisible = !isPasswordVisible;
        if (isPasswordVisible) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            togglePasswordIcon.setImageResource(R.drawable.ic_eye_off);
        } else {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            togglePasswordIcon.setImageResource(R.drawable.ic_eye);
        }
        // Moves the cursor to the end of the text after the input type changes.
        etPassword.setSelection(etPassword.length());
    }

    private void showProgress(boolean show) {
        progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a dialog that cannot be cancelled, so only its OK button closes it. It also plays an
     * error sound; any exception from playback is printed, and the dialog still shows.
     */
    private void showErrorDialog(String message) {
        Dialog dialog = new Dialog(LoginActivity.this);
        dialog.setContentView(R.layout.dialog_error);
        // Only the dialog layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
        Button dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);

        dialogMessage.setText(message);

        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.error);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                // Releases the player when playback ends, since no reference to it is kept
                // anywhere else.
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogButtonOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Written to a separate "AppPrefs" file as epoch milliseconds under "lastAuthTimestamp".
     */
    private void saveLastLoginTimestamp() {
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        prefs.edit().putLong("lastAuthTimestamp", System.currentTimeMillis()).apply();
    }

    /**
     * Runs every time the activity becomes visible, including on return from the forgot-password
     * or sign-up screens. For a signed-in user it routes much like handleUserStatusAndRedirect,
     * but checks email verification only after the record is found, shows no toasts, caches
     * nothing and passes no rejection reason.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            showProgress(true);
            usersRef.child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    showProgress(false);
                    if (snapshot.exists()) {
                        String status = snapshot.child("status").getValue(String.class);
                        Map<String, Object> managementBlock = (Map<String, Object>) snapshot.child("managementBlock").getValue();

                        // An unverified email outranks the block flag and status here, even though
                        // the record has already been loaded.
                        if (!currentUser.isEmailVerified()) {
                            startActivity(new Intent(LoginActivity.this, EmailVerificationActivity.class));
                        } else if (managementBlock != null && "blocked".equals(managementBlock.get("ActiveStatus"))) {
                            startActivity(new Intent(LoginActivity.this, BlockUserActivity.class));
                        } else if ("approved".equals(status)) {
                            Intent profileIntent = new Intent(LoginActivity.this, ProfileActivity.class);
                            profileIntent.putExtra("FROM_FRESH_START", true);
                            startActivity(profileIntent);
                        } else if ("pending".equals(status)) {
                            startActivity(new Intent(LoginActivity.this, ApprovalWaitingActivity.class));
                        } else if ("rejected".equals(status)) {
                            startActivity(new Intent(LoginActivity.this, RejectionActivity.class));
                        } else {
                            startActivity(new Intent(LoginActivity.this, ApprovalWaitingActivity.class));
                        }
                        finish();
                    } else {
                        // A signed-in account with no database record is signed out and left on
                        // the login screen.
                        mAuth.signOut();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    showProgress(false);
                    // On a failed read the user stays on the login screen; the error is only
                    // logged.
                    Log.e("LoginActivity", "Failed to get user data on start: " + error.getMessage());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending typing step so the Runnable does not run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
