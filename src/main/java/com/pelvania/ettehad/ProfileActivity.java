/*
 * Serves as the signed-in user's home screen. A missing user is sent to login; otherwise the
 * messaging token is stored under the user's node, and LiveData observers on a ProfileViewModel
 * fill the header, the balance label and the dialogs. Two realtime database listeners feed a news
 * text and a banner pager. One Handler drives the banner loop, hides a revealed balance and closes
 * the welcome dialog. A password dialog and a required-fields dialog check each other's flags
 * before showing, and onResume re-posts the timers and asks for the password when the stored
 * success time is more than six hours old.
 */
package com.pelvania.ettehad;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = "ProfileActivityDebug";

    private CircleImageView profileImage;
    private TextView tvUsername, tvMemberId, tvTapToBalance;
    private ViewPager2 bannerSlider;
    private TabLayout tabIndicator;
    /**
     * Handler created on the main thread, so its runnables touch views directly; onPause removes
     * the slider and balance-hide callbacks but not the welcome-dialog close.
     */
    private final Handler handler = new Handler();
    private Runnable sliderRunnable, hideBalanceRunnable;
    /**
     * Both delays are in milliseconds: the banner pager advances every 3000 ms and a revealed
     * balance stays for 3000 ms.
     */
    private final int SLIDER_DELAY = 3000;
    private final int BALANCE_DISPLAY_DURATION = 3000;
    /**
     * True while the label shows the amount; a tap or the hide runnable clears it, and onResume
     * reads it to decide whether to post the hide again.
     */
    private boolean isBalanceShowing = false;
    /**
     * Mirrors the ViewModel's show value rather than the dialog's visibility, so it stays true
     * while the dialog is held back behind the password dialog.
     */
    private boolean isRequiredFieldsDialogShowing = false;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference userRef, bannersRef;
    private DatabaseReference newsRef;
    /**
     * Kept so onDestroy can detach the same listener objects the database was given.
     */
    private ValueEventListener newsListener, bannersListener;
    /**
     * Kept between banner reloads so the previous mediator can be detached before a new one is
     * attached.
     */
    private TabLayoutMediator tabMediator;
    private TextView tv_news_title, tv_news_description;
    private AlertDialog reauthDialog;
    /**
     * Set when the password dialog is built and cleared only on a successful password or on the
     * forgot-password link.
     */
    private boolean isReauthDialogShowing = false;
    /**
     * Captured once in onCreate and paired with the typed password to build the credential; a null
     * value sends the verify button down the sign-out branch.
     */
    private String userEmail;

    private AlertDialog requiredFieldsDialog;
    private AlertDialog welcomeBackDialog;
    private ProfileViewModel viewModel;
    private LottieAnimationView lottieBalanceLoadingAnimation;
    /**
     * Preferences holding the time of the last successful password check; written on success and
     * compared in onResume, with 0 when never written.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String LAST_AUTH_TIMESTAMP_KEY = "lastAuthTimestamp";
    private static final long AUTH_THRESHOLD = 30 * 60 * 1000;
    /**
     * Only read here: a non-empty name under KEY_USER_NAME is what makes the welcome dialog
     * appear.
     */
    private static final String WELCOME_PREFS_NAME = "welcome_prefs";
    private static final String KEY_USER_NAME = "user_name";

    // Set once the first news description has been shown
    private boolean isNewsTextInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: Activity started.");
        setContentView(R.layout.activity_profile);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Returning before any binding leaves both listener fields null, which is why onDestroy
        // tests them before removing.
        if (currentUser == null) {
            Log.d(TAG, "onCreate: Current user is null, navigating to LoginActivity.");
            Toast.makeText(this, "আপনি লগইন করেননি। অনুগ্রহ করে লগইন করুন।", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // The token arrives asynchronously; a failed task is only logged and nothing is stored.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    sendRegistrationToServer(token);
                });

        userEmail = currentUser.getEmail();

        tv_news_title = findViewById(R.id.tv_news_title);
        tv_news_description = findViewById(R.id.tv_news_description);

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        // The user node sits at EttehadUserManage/<uid>, the same node sendRegistrationToServer
        // writes fcmToken under.
        userRef = rootRef.child("EttehadUserManage").child(currentUser.getUid());
        bannersRef = rootRef.child("Banners");
        newsRef = rootRef.child("newsAndUpdateForUser");

        // Scoped to this activity, so the same ViewModel instance and its LiveData values survive
        // a configuration change.
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        // Binding comes first because the observers and click handlers registered next write to
        // these fields.
        bindViews();
        setupObservers();

        requestNotificationPermission();

        // Placeholder text until the isBalanceDataLoaded observer receives true and swaps in the
        // tap prompt.
        tvTapToBalance.setText("ইত্তেহাদ ব্যালেন্স লোড হচ্ছে...");
        lottieBalanceLoadingAnimation.setVisibility(View.GONE);

        setupBannerTracking();
        setupGridItemListeners();
        loadNewsAndUpdates();

        // A tap either reloads, reveals or hides. Only an explicit false from isBalanceDataLoaded
        // triggers a reload; null falls through to the reveal branch, where a null balance leaves
        // the label unchanged.
        tvTapToBalance.setOnClickListener(v -> {
            Boolean isLoaded = viewModel.isBalanceDataLoaded().getValue();
            if (isLoaded != null && !isLoaded) {
                tvTapToBalance.setVisibility(View.GONE);
                // The label is hidden and the animation shown; the isBalanceDataLoaded observer
                // reverses this once true arrives.
                lottieBalanceLoadingAnimation.setVisibility(View.VISIBLE);
                lottieBalanceLoadingAnimation.playAnimation();
                viewModel.reloadBalanceData();
            } else {
                // A second tap while the amount is shown hides it at once and cancels the pending
                // timer, so at most one hide runnable is ever pending.
                if (isBalanceShowing) {
                    tvTapToBalance.setText("ইত্তেহাদ ব্যালেন্স দেখতে ট্যাপ করুন");
                    isBalanceShowing = false;
                    if (hideBalanceRunnable != null) {
                        handler.removeCallbacks(hideBalanceRunnable);
                    }
                } else {
                    Double balance = viewModel.getTotalBalance().getValue();
                    if (balance != null) {
                        // %.0f prints no decimals and rounds, so a balance of 1234.6 is shown as
                        // 1235.
                        tvTapToBalance.setText(String.format(new Locale("bn", "BD"), "আপনার ইত্তেহাদ ব্যালেন্স: %.0f৳", balance));
                        isBalanceShowing = true;
                        // Hides the balance again BALANCE_DISPLAY_DURATION ms (3 s) after it was
                        // shown, unless a tap removes it first. onPause removes it and onResume
                        // posts it again.
                        hideBalanceRunnable = () -> {
                            tvTapToBalance.setText("ইত্তেহাদ ব্যালেন্স দেখতে ট্যাপ করুন");
                            isBalanceShowing = false;
                        };
                        handler.postDelayed(hideBalanceRunnable, BALANCE_DISPLAY_DURATION);
                    }
                }
            }
        });

        // Opens whatever the description currently shows, including the default or error text.
        tv_news_description.setOnClickListener(v -> {
            String fullText = tv_news_description.getText().toString();
            showNewsDialog(fullText);
        });
        showWelcomeBackDialogIfNeeded();

        // Only the extras of the launching intent are read; a non-empty "message" extra opens the
        // data dialog.
        checkNotificationIntent(getIntent());
    }

    /**
     * Reads the stored token once and writes only when it is absent or different, so an unchanged
     * token costs a read but no write.
     */
    private void sendRegistrationToServer(String token) {
        // The current user is read again here because this runs from an asynchronous callback;
        // with no user only a log line is written.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            final DatabaseReference userTokenRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("EttehadUserManage")
                    .child(userId)
                    .child("fcmToken");

            // Check if the token already exists
            userTokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String existingToken = snapshot.getValue(String.class);

                    // The equality test treats a missing stored value as different, so a first run
                    // always writes.
                    if (existingToken != null && existingToken.equals(token)) {
                        Log.d(TAG, "FCM token already exists and is up to date.");
                    } else {
                        // The token doesn't exist or has changed, so save the new one
                        userTokenRef.setValue(token)
                                .addOnSuccessListener(aVoid -> Log.d(TAG, "FCM token updated successfully."))
                                .addOnFailureListener(e -> Log.e(TAG, "Failed to update FCM token.", e));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e(TAG, "Failed to check for existing FCM token.", error.toException());
                }
            });
        } else {
            Log.d(TAG, "No authenticated user to update FCM token for.");
        }
    }

    /**
     * Missing "userId" or "topic" extras are null and appear in the dialog as the text null
     * through string concatenation.
     */
    private void checkNotificationIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String notificationMessage = intent.getStringExtra("message");
            String userId = intent.getStringExtra("userId");
            String topic = intent.getStringExtra("topic");

            if (notificationMessage != null && !notificationMessage.isEmpty()) {
                showNotificationDialog(notificationMessage, userId, topic);
            }
        }
    }

    private void requestNotificationPermission() {
        // The runtime request applies only from API 33 (TIRAMISU); earlier versions grant
        // notification posting without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        123);
            }
        }
    }

    /**
     * Default cancelable, so back or a touch outside also closes it; the close button is wired
     * after show and dismisses the same instance.
     */
    private void showNotificationDialog(String message, String userId, String topic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notification_data, null);
        builder.setView(dialogView);

        TextView tvTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvMessage = dialogView.findViewById(R.id.tv_dialog_message);
        TextView tvUserId = dialogView.findViewById(R.id.tv_dialog_userId);
        TextView tvTopic = dialogView.findViewById(R.id.tv_dialog_topic);
        Button btnClose = dialogView.findViewById(R.id.btn_close_dialog);

        tvTitle.setText("নোটিফিকেশন ডেটা");
        tvMessage.setText("মেসেজ: " + message);
        tvUserId.setText("ইউজার আইডি: " + userId);
        tvTopic.setText("টপিক: " + topic);

        AlertDialog dialog = builder.create();
        dialog.show();

        btnClose.setOnClickListener(v -> dialog.dismiss());
    }

    private void bindViews() {
        profileImage = findViewById(R.id.profile_image);
        tvUsername = findViewById(R.id.tv_username);
        tvMemberId = findViewById(R.id.tv_member_id);
        tvTapToBalance = findViewById(R.id.tv_tap_to_balance);
        lottieBalanceLoadingAnimation = findViewById(R.id.lottie_balance_loading_animation);
        bannerSlider = findViewById(R.id.banner_slider);
        tabIndicator = findViewById(R.id.tab_indicator);
    }

    /**
     * Every observer is tied to this activity's lifecycle, so values arrive only while it is
     * started and observation ends on destroy.
     */
    private void setupObservers() {
        viewModel.getUsername().observe(this, username -> {
            tvUsername.setText(username != null ? username : "নাম পাওয়া যায়নি");
        });

        viewModel.getMemberId().observe(this, memberId -> {
            tvMemberId.setText(memberId != null ? "সদস্য আইডি: " + memberId : "সদস্য আইডি: N/A");
        });

        // The Glide signature keys the cache on the URL string, so a changed URL loads anew while
        // the same URL reuses the cached image; null or empty shows the launcher icon.
        viewModel.getProfileImageUrl().observe(this, imageUrl -> {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Glide.with(this)
                        .load(imageUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .signature(new ObjectKey(imageUrl))
                        .into(profileImage);
            } else {
                profileImage.setImageResource(R.mipmap.ic_launcher);
            }
        });

        // Only true is acted on; false leaves the label and animation as the tap handler set them.
        viewModel.isBalanceDataLoaded().observe(this, isLoaded -> {
            if (isLoaded) {
                tvTapToBalance.setVisibility(View.VISIBLE);
                lottieBalanceLoadingAnimation.setVisibility(View.GONE);
                lottieBalanceLoadingAnimation.pauseAnimation();
                tvTapToBalance.setText("ইত্তেহাদ ব্যালেন্স দেখতে ট্যাপ করুন");
            }
        });

        viewModel.getErrorMessage().observe(this, errorMessage -> {
            if (errorMessage != null && !errorMessage.isEmpty()) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });

        // Show true opens the form; a later false, sent once the ViewModel accepts the data,
        // dismisses it, since the form itself cannot be cancelled.
        viewModel.getShowRequiredFieldsDialog().observe(this, show -> {
            Log.d(TAG, "getShowRequiredFieldsDialog observer triggered. Value: " + show);
            // The flag is set before the dialog is shown, so the welcome dialog and a password
            // success see it right away.
            isRequiredFieldsDialogShowing = show;
            if (show) {
                Log.d(TAG, "Showing required fields dialog.");
                showRequiredFieldsDialog();
            } else {
                if (requiredFieldsDialog != null && requiredFieldsDialog.isShowing()) {
                    Log.d(TAG, "Required fields are complete. Dismissing dialog.");
                    requiredFieldsDialog.dismiss();
                }
            }
        });

        // True opens the block screen and finishes this one, so the user cannot go back to it.
        viewModel.getNavigateToBlockActivity().observe(this, navigate -> {
            if (navigate) {
                startActivity(new Intent(this, BlockUserActivity.class));
                finish();
            }
        });
    }

    /**
     * Skipped while either other dialog is flagged, so the welcome never stacks on the password or
     * form dialog.
     */
    private void showWelcomeBackDialogIfNeeded() {
        if (isReauthDialogShowing || isRequiredFieldsDialogShowing) return;

        SharedPreferences prefs = getSharedPreferences(WELCOME_PREFS_NAME, Context.MODE_PRIVATE);
        String userName = prefs.getString(KEY_USER_NAME, null);

        if (!TextUtils.isEmpty(userName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_welcome_back, null);
            builder.setView(dialogView);
            builder.setCancelable(true);

            LottieAnimationView lottieAnimation = dialogView.findViewById(R.id.welcome_back_animation);
            TextView tvWelcomeMessage = dialogView.findViewById(R.id.tv_welcome_back_message);

            // Both formats use the bn-BD locale; the time pattern is 12-hour with an AM/PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy", new Locale("bn", "BD"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", new Locale("bn", "BD"));
            String currentDate = dateFormat.format(new Date());
            String currentTime = timeFormat.format(new Date());

            String welcomeMessage = String.format("ফিরে আসার জন্য স্বাগতম, %s!\nআজ: %s\nসময়: %s", userName, currentDate, currentTime);
            tvWelcomeMessage.setText(welcomeMessage);

            welcomeBackDialog = builder.create();
            welcomeBackDialog.show();
            lottieAnimation.playAnimation();

            // Closes the dialog after 3000 ms; the isShowing check covers a dialog the user
            // already cancelled, since it is cancelable.
            handler.postDelayed(() -> {
                if (welcomeBackDialog != null && welcomeBackDialog.isShowing()) {
                    welcomeBackDialog.dismiss();
                }
            }, 3000);
        }
    }

    /**
     * A persistent listener: it fires once with the current value and again on every change until
     * onDestroy removes it. The title is read from the child named "tittle".
     */
    private void loadNewsAndUpdates() {
        newsListener = newsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String title = snapshot.child("tittle").getValue(String.class);
                String description = snapshot.child("description").getValue(String.class);

                if (title != null && !title.isEmpty()) {
                    tv_news_title.setText(title);
                } else {
                    tv_news_title.setText("আপডেট:");
                }

                if (description != null && !description.isEmpty()) {
                    // The first non-empty description is shown and the flag set; after that, new
                    // non-empty descriptions leave the text as it is, while an empty or missing
                    // one still switches to the default message.
                    if (!isNewsTextInitialized) {
                        tv_news_description.setText(description);
                        tv_news_description.requestFocus();

                        isNewsTextInitialized = true;
                    }
                } else {
                    String defaultMessage = "এই মুহূর্তে কোনো নতুন খবর নেই।";
                    String longDefaultMessage = defaultMessage + "     " + defaultMessage + "     " + defaultMessage;
                    tv_news_description.setText(longDefaultMessage);
                    tv_news_description.requestFocus();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a cancelled read the title keeps its last value and only the description is
                // replaced with the error text.
                Log.e("ProfileActivity", "Failed to load news: " + error.getMessage());
                tv_news_description.setText("খবর লোড করতে সমস্যা হয়েছে।");
            }
        });
    }

    private void showNewsDialog(String newsText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_full_news, null);
        builder.setView(dialogView);

        TextView tvFullNews = dialogView.findViewById(R.id.tv_full_news_text);
        Button btnClose = dialogView.findViewById(R.id.btn_close);

        tvFullNews.setText(newsText);

        AlertDialog dialog = builder.create();
        dialog.show();

        btnClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Returning while the form is already up stops a repeated true from the observer from stacking
     * a second copy.
     */
    private void showRequiredFieldsDialog() {
        if (requiredFieldsDialog != null && requiredFieldsDialog.isShowing()) {
            Log.d(TAG, "Dialog is already showing, returning.");
            return;
        }
        // Defers to the password dialog, which shows this one once the password succeeds. The
        // required-fields flag stays set by the observer for that.
        if (isReauthDialogShowing) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("প্রোফাইল তথ্য দিন");
        // Not cancelable, so the only way out is the observer dismissing it after a show value of
        // false.
        builder.setCancelable(false);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_required_fields, null);
        EditText etUsername = dialogView.findViewById(R.id.et_dialog_username);
        EditText etMemberId = dialogView.findViewById(R.id.et_dialog_member_id);
        EditText etBirthday = dialogView.findViewById(R.id.et_dialog_birthday);
        Button btnSubmit = dialogView.findViewById(R.id.btn_dialog_submit);

        // TYPE_NULL keeps the soft keyboard away, so the birthday can only come from the date
        // picker.
        etBirthday.setInputType(InputType.TYPE_NULL);
        etBirthday.setOnClickListener(v -> showDatePicker(etBirthday));

        // The focus listener covers the first tap, which only gives focus to the field; later taps
        // on the focused field reach the click listener.
        etBirthday.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showDatePicker(etBirthday);
            }
        });

        builder.setView(dialogView);
        requiredFieldsDialog = builder.create();
        requiredFieldsDialog.show();
        Log.d(TAG, "Required fields dialog showed.");

        // The dialog stays open after a submit; the ViewModel decides, and the observer closes it
        // when the show value turns false.
        btnSubmit.setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            String memberId = etMemberId.getText().toString().trim();
            String birthday = etBirthday.getText().toString().trim();

            // All three trimmed values must be non-empty before anything is sent; otherwise only a
            // toast is shown.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(birthday)) {
                Log.d(TAG, "Submit button clicked, calling validateAndSubmitProfileData.");
                viewModel.validateAndSubmitProfileData(username, memberId, birthday);
            } else {
                Toast.makeText(ProfileActivity.this, "সবগুলো ফিল্ড পূরণ করুন।", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Submit button clicked, but fields are empty.");
            }
        });
    }

    private void showDatePicker(EditText etBirthday) {
        // The picker opens on today's date, not on a date already in the field.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(ProfileActivity.this,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // The month from the picker is zero-based, hence the +1; day 5 with month
                    // index 2 becomes 05-03 followed by the four-digit year, and Locale.US keeps
                    // ASCII digits.
                    String date = String.format(Locale.US, "%02d-%02d-%d", selectedDay, (selectedMonth + 1), selectedYear);
                    etBirthday.setText(date);
                }, year, month, day);
        datePickerDialog.show();
    }

    private void checkAuthStatus(boolean checkTimestamp, boolean forceReauth) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastAuthTimestamp = prefs.getLong(LAST_AUTH_TIMESTAMP_KEY, 0);
        long currentTime = System.currentTimeMillis();

        if (forceReauth || (checkTimestamp && (currentTime - lastAuthTimestamp > AUTH_THRESHOLD))) {
            showReauthenticationDialog();
        } else {
            showWelcomeBackDialogIfNeeded();
        }
    }

    private void showReauthenticationDialog() {
        // Returns when either dialog is already up, so the password dialog never stacks on itself
        // or on the form.
        if ((reauthDialog != null && reauthDialog.isShowing()) || (requiredFieldsDialog != null && requiredFieldsDialog.isShowing())) return;

        isReauthDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);
        // Not cancelable: the dialog closes only on success, the forgot-password link or the
        // no-user branch.
        builder.setCancelable(false);

        EditText etPassword = dialogView.findViewById(R.id.et_password);
        Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        TextView tvForgotPassword = dialogView.findViewById(R.id.tv_forgot_password);
        TextView tvVerificationMessage = dialogView.findViewById(R.id.tv_verification_message);
        LottieAnimationView lottieLoading = dialogView.findViewById(R.id.lottie_loading);

        reauthDialog = builder.create();
        // A transparent window lets only the inflated layout's own background show.
        reauthDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty password shows a prompt without calling the server. Otherwise the button is
        // hidden behind the loading animation until the task completes.
        btnVerify.setOnClickListener(v -> {
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                tvVerificationMessage.setText("পাসওয়ার্ড দিন।");
                return;
            }

            btnVerify.setVisibility(View.GONE);
            if (lottieLoading != null) {
                lottieLoading.setVisibility(View.VISIBLE);
                lottieLoading.playAnimation();
            }
            tvVerificationMessage.setText("যাচাই করা হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন...");

            FirebaseUser user = mAuth.getCurrentUser();
            if (user != null && userEmail != null) {
                AuthCredential credential = EmailAuthProvider.getCredential(userEmail, password);
                user.reauthenticate(credential)
                        .addOnCompleteListener(task -> {
                            btnVerify.setVisibility(View.VISIBLE);
                            if (lottieLoading != null) {
                                lottieLoading.setVisibility(View.GONE);
                                lottieLoading.pauseAnimation();
                            }

                            // On success the time is stored for onResume's six-hour check, the
                            // flag is cleared, and a form held back by the flag is shown now.
                            if (task.isSuccessful()) {
                                reauthDialog.dismiss();
                                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                prefs.edit().putLong(LAST_AUTH_TIMESTAMP_KEY, System.currentTimeMillis()).apply();
                                Toast.makeText(ProfileActivity.this, "পুনরায় যাচাইকরণ সফল!", Toast.LENGTH_SHORT).show();
                                isReauthDialogShowing = false;
                                if (isRequiredFieldsDialogShowing) showRequiredFieldsDialog();
                            } else {
                                tvVerificationMessage.setText("ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।");
                                Log.w(TAG, "Reauthentication failed", task.getException());
                            }
                        });
            } else {
                reauthDialog.dismiss();
                Toast.makeText(ProfileActivity.this, "লগইন তথ্য পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
                mAuth.signOut();
                startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                finish();
            }
        });

        // No time is stored here, so when onResume runs again and the last success is still more
        // than six hours old, the dialog reappears.
        tvForgotPassword.setOnClickListener(v -> {
            reauthDialog.dismiss();
            isReauthDialogShowing = false;
            startActivity(new Intent(ProfileActivity.this, ForgotPasswordActivity.class));
        });

        reauthDialog.show();
    }

    /**
     * Each card reads the linked member id and manager name at click time. The three cards that
     * need a member id pass the manager name as is, even when null, while the edit card needs only
     * the manager name.
     */
    private void setupGridItemListeners() {
        findViewById(R.id.card_investment_deposit).setOnClickListener(v -> {
            String memberId = viewModel.getLinkedMemberId().getValue();
            String managerName = viewModel.getLinkedManagerName().getValue();
            if (memberId != null) {
                Intent intent = new Intent(this, InvestmentDetailsActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("managerName", managerName);
                startActivity(intent);
            } else {
                Toast.makeText(this, "আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.card_live_support).setOnClickListener(v -> {
            startActivity(new Intent(this, LiveSupportActivity.class));
        });

        findViewById(R.id.card_invest).setOnClickListener(v -> {
            String memberId = viewModel.getLinkedMemberId().getValue();
            String managerName = viewModel.getLinkedManagerName().getValue();
            if (memberId != null) {
                Intent intent = new Intent(this, MemberDetailsActivity.class);
                intent.putExtra("managerName", managerName);
                intent.putExtra("memberId", memberId);
                startActivity(intent);
            } else {
                Toast.makeText(this, "আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.card_profile_edit).setOnClickListener(v -> {
            String managerName = viewModel.getLinkedManagerName().getValue();
            if (managerName != null) {
                Intent intent = new Intent(this, MemberListActivity.class);
                intent.putExtra("managerName", managerName);
                startActivity(intent);
            } else {
                Toast.makeText(this, "আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.card_rank).setOnClickListener(v -> {
            Intent intent = new Intent(this, UserRankActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_mobile_recharge).setOnClickListener(v -> {
            Intent intent = new Intent(this, MemberMobileRechargeActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_add_money).setOnClickListener(v -> {
            Intent intent = new Intent(this, MemberAccountActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_money_exchange).setOnClickListener(v -> {
            Intent intent = new Intent(this, MemberMoneyExchangeActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_newsfeed).setOnClickListener(v -> {
            Intent intent = new Intent(this, SocialMediaActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_ettehad_shop).setOnClickListener(v -> {
            Intent intent = new Intent(this, EttehadShopActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.card_account_balance).setOnClickListener(v -> {
            String memberId = viewModel.getLinkedMemberId().getValue();
            String managerName = viewModel.getLinkedManagerName().getValue();
            if (memberId != null) {
                Intent intent = new Intent(this, InvestmentActivity.class);
                intent.putExtra("managerName", managerName);
                intent.putExtra("memberId", memberId);
                startActivity(intent);
            } else {
                Toast.makeText(this, "আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.card_others).setOnClickListener(v -> {
            startActivity(new Intent(this, OthersActivity.class));
        });
    }

    private void setupBannerTracking() {
        // Each database change rebuilds the pager from the children's non-empty imageUrl values,
        // in snapshot order; children without one are skipped.
        bannersListener = bannersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> bannerUrls = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String imageUrl = snapshot.child("imageUrl").getValue(String.class);
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        bannerUrls.add(imageUrl);
                    }
                }

                BannerAdapter adapter = new BannerAdapter(bannerUrls);
                // A fresh adapter per change replaces the old one, which also resets the pager to
                // the first banner.
                bannerSlider.setAdapter(adapter);
                // The previous mediator is detached first, so only one follows the pager.
                if (tabMediator != null) tabMediator.detach();
                // The empty configuration callback leaves tabs without text, so the TabLayout acts
                // only as a position indicator.
                tabMediator = new TabLayoutMediator(tabIndicator, bannerSlider, (tab, position) -> {});
                tabMediator.attach();

                // The old loop is removed before a new one is built, so a second data change does
                // not leave two loops advancing the pager.
                if (sliderRunnable != null) {
                    handler.removeCallbacks(sliderRunnable);
                }

                if (adapter.getItemCount() > 0) {
                    sliderRunnable = () -> {
                        int currentPosition = bannerSlider.getCurrentItem();
                        // The modulo wraps to the start: with 3 banners, position 2 moves to
                        // (2+1)%3 = 0. The count is read when the runnable runs, from the adapter
                        // then attached.
                        int nextPosition = (currentPosition + 1) % bannerSlider.getAdapter().getItemCount();
                        bannerSlider.setCurrentItem(nextPosition, true);
                        // Reposting itself keeps the loop going until onPause or a data change
                        // removes it.
                        handler.postDelayed(sliderRunnable, SLIDER_DELAY);
                    };
                    // While paused the loop is left to onResume, so it never runs twice.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(sliderRunnable, SLIDER_DELAY);
                    }
                } else {
                    Log.d(TAG, "No banners available in Firebase. Slider will not run.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Failed to load banners: " + databaseError.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the slider and the pending balance hide while the screen is not visible. onResume
        // posts both again.
        handler.removeCallbacks(sliderRunnable);
        if (hideBalanceRunnable != null) {
            handler.removeCallbacks(hideBalanceRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop again after onPause removed it, or for the first time when banners
        // arrived while paused.
        if (sliderRunnable != null) {
            handler.postDelayed(sliderRunnable, SLIDER_DELAY);
        }
        // Posts the full 3000 ms again rather than the time left, so a balance revealed just
        // before a pause stays a full three seconds after resume.
        if (isBalanceShowing && hideBalanceRunnable != null) {
            handler.postDelayed(hideBalanceRunnable, BALANCE_DISPLAY_DURATION);
        }

        long sixHoursInMillis = 6 * 60 * 60 * 1000;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastAuthTimestamp = prefs.getLong(LAST_AUTH_TIMESTAMP_KEY, 0);
        long currentTime = System.currentTimeMillis();

        // The timestamp defaults to 0 when no login or reauthentication has ever succeeded, so
        // the first resume then asks for the password. After that the dialog returns once more
        // than six hours (21,600,000 ms) have passed since the last success.
        if (currentTime - lastAuthTimestamp > sixHoursInMillis) {
            showReauthenticationDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops database callbacks after the views are gone; both fields stay null when
        // onCreate returned early.
        if (newsListener != null) newsRef.removeEventListener(newsListener);
        if (bannersListener != null) bannersRef.removeEventListener(bannersListener);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only confirming calls finishAffinity, which
        // finishes this activity and those below it with the same affinity, and the negative
        // button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("অ্যাপ থেকে বের হোন")
                .setMessage("আপনি কি নিশ্চিত অ্যাপ থেকে বের হতে চান?")
                .setPositiveButton("হ্যাঁ", (dialog, which) -> finishAffinity())
                .setNegativeButton("না", null)
                .show();
    }

    /**
     * Holds the list it was built with; a new adapter is created per data change instead of
     * updating this one.
     */
    private static class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
        private final List<String> imageUrls;

        public BannerAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            // Glide loads into the recycled ImageView with no placeholder, so a slot stays blank
            // until its image arrives.
            String imageUrl = imageUrls.get(position);
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .into(holder.bannerImage);
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }

        static class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView bannerImage;

            /**
             * Looks up the image view once per holder so binding does not repeat the search.
             */
            public BannerViewHolder(View itemView) {
                super(itemView);
                bannerImage = itemView.findViewById(R.id.banner_image);
            }
        }
    }
}
