/*
 * Runs a screen where a signed-in member sends a mobile recharge request that is paid from their
 * stored balance, and sees their recent requests. Two persistent listeners keep the balance label
 * and a 30-day history list in sync with the database while the screen lives, and onDestroy
 * removes them. The text watchers check the number and amount live, and their messages are read
 * back when the button is pressed. A request then passes through a fresh balance read, a confirm
 * dialog, password reauthentication, a pushed "Processing" record and a balance transaction, in
 * that order. The button and its loading animation stay swapped until one of these steps ends.
 */
package com.pelvania.ettehad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.pelvania.ettehad.models.MemberMobileRecharge;
import com.pelvania.ettehad.models.MemberMobileRechargeAdapter;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MemberMobileRechargeActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    /**
     * Set only when a user is signed in; onDestroy uses it being non-null to tell whether the
     * listeners were ever attached.
     */
    private String currentUserUid;

    private TextView tvCurrentBalance;
    private EditText etMobileNumber;
    private EditText etAmount;
    private ImageView ivOperatorIcon;
    private TextView tvOperatorName;
    private TextView tvMobileError;
    private TextView tvAmountError;
    private Button btnRecharge;
    private RecyclerView rvRechargeHistory;
    private LottieAnimationView lottieLoadingRechargeHistory;
    private LottieAnimationView lottieSupportIcon;
    private LottieAnimationView lottieRechargeLoading;
    private RadioGroup rgRechargeType;

    private TextView tvDashboard;
    private TextView tvRechargeHistory;
    private View dashboardIndicator;
    private View rechargeHistoryIndicator;
    private LinearLayout dashboardContainer;
    private LinearLayout rechargeHistoryContainer;


    /**
     * Handed to the adapter once in onCreate and afterwards only cleared and refilled by the
     * history listener, never reassigned.
     */
    private List<MemberMobileRecharge> rechargeList;
    private MemberMobileRechargeAdapter adapter;
    /**
     * Kept so onDestroy can detach the same listener objects from the same paths they were added
     * to; the one-shot reads need no such handle.
     */
    private ValueEventListener balanceListener, historyListener;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_mobile_recharge);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // With no signed-in user nothing else is set up and the screen closes at once, so every
        // method below may assume mDatabase and currentUserUid are set.
        if (currentUser != null) {
            currentUserUid = currentUser.getUid();
            mDatabase = FirebaseDatabase.getInstance().getReference();

            // UI উপাদানগুলো ইনিশিয়ালাইজ করা হচ্ছে
            tvCurrentBalance = findViewById(R.id.tv_current_balance);
            etMobileNumber = findViewById(R.id.et_mobile_number);
            etAmount = findViewById(R.id.et_amount);
            ivOperatorIcon = findViewById(R.id.iv_operator_icon);
            tvOperatorName = findViewById(R.id.tv_operator_name);
            tvMobileError = findViewById(R.id.tv_mobile_error);
            tvAmountError = findViewById(R.id.tv_amount_error);
            btnRecharge = findViewById(R.id.btn_recharge);
            rvRechargeHistory = findViewById(R.id.rv_recharge_history);
            lottieLoadingRechargeHistory = findViewById(R.id.lottie_loading_recharge_history);
            lottieSupportIcon = findViewById(R.id.lottie_support_icon);
            lottieRechargeLoading = findViewById(R.id.lottie_recharge_loading);
            rgRechargeType = findViewById(R.id.rg_recharge_type);

            tvDashboard = findViewById(R.id.tv_dashboard);
            tvRechargeHistory = findViewById(R.id.tv_recharge_history);
            dashboardIndicator = findViewById(R.id.tv_dashboard_selected_indicator);
            rechargeHistoryIndicator = findViewById(R.id.tv_recharge_history_selected_indicator);
            dashboardContainer = findViewById(R.id.dashboard_container);
            rechargeHistoryContainer = findViewById(R.id.recharge_history_container);

            rechargeList = new ArrayList<>();
            adapter = new MemberMobileRechargeAdapter(rechargeList, this);
            rvRechargeHistory.setLayoutManager(new LinearLayoutManager(this));
            rvRechargeHistory.setAdapter(adapter);

            // All three calls are asynchronous, so the balance, history and banner can arrive in
            // any order.
            loadUserBalance();
            loadRechargeHistory();
            loadBannerAndShowDialog();

            btnRecharge.setOnClickListener(v -> {
                handleRechargeRequest();
            });

            lottieSupportIcon.setOnClickListener(v -> openWhatsAppSupport());

            etMobileNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateOperatorUI(s.toString());

                    // Ten digits or fewer show the red prompt, exactly eleven show green, and
                    // twelve or more clear the message; handleRechargeRequest accepts only exactly
                    // eleven.
                    if (s.length() < 11) {
                        tvMobileError.setText("১১ সংখ্যার সঠিক নাম্বার দিন");
                        tvMobileError.setTextColor(Color.parseColor("#F44336")); // Red for invalid input
                    } else if (s.length() == 11) {
                        tvMobileError.setText("Looking Good");
                        tvMobileError.setTextColor(Color.parseColor("#44A351")); // Green for valid
                    } else {
                        tvMobileError.setText("");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validateAmount(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            tvDashboard.setOnClickListener(v -> {
                dashboardContainer.setVisibility(View.VISIBLE);
                rechargeHistoryContainer.setVisibility(View.GONE);
                tvDashboard.setTextColor(Color.WHITE);
                dashboardIndicator.setVisibility(View.VISIBLE);
                tvRechargeHistory.setTextColor(Color.parseColor("#C0C0C0")); // Silver
                rechargeHistoryIndicator.setVisibility(View.GONE);
            });

            tvRechargeHistory.setOnClickListener(v -> {
                dashboardContainer.setVisibility(View.GONE);
                rechargeHistoryContainer.setVisibility(View.VISIBLE);
                tvRechargeHistory.setTextColor(Color.WHITE);
                rechargeHistoryIndicator.setVisibility(View.VISIBLE);
                tvDashboard.setTextColor(Color.parseColor("#C0C0C0")); // Silver
                dashboardIndicator.setVisibility(View.GONE);
            });

            // ডিফল্ট ট্যাব সেট করা হচ্ছে
            dashboardContainer.setVisibility(View.VISIBLE);
            rechargeHistoryContainer.setVisibility(View.GONE);
            tvDashboard.setTextColor(Color.WHITE);
            tvRechargeHistory.setTextColor(Color.parseColor("#C0C0C0")); // Silver
            dashboardIndicator.setVisibility(View.VISIBLE);
            rechargeHistoryIndicator.setVisibility(View.GONE);

        } else {
            Toast.makeText(this, "User not authenticated.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the two persistent listeners from the balance and history paths so they stop
        // updating views after the activity is gone.
        if (currentUserUid != null) {
            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("balance").removeEventListener(balanceListener);
            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MobileRecharge").removeEventListener(historyListener);
        }
    }

    private void loadBannerAndShowDialog() {
        // Read once; the dialog appears only if both image and title are present and non-empty,
        // and a failed read is ignored.
        mDatabase.child("Banners").child("MobileRechargeBanner").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String imageUrl = snapshot.child("image").getValue(String.class);
                    String title = snapshot.child("title").getValue(String.class);
                    if (imageUrl != null && !imageUrl.isEmpty() && title != null && !title.isEmpty()) {
                        showBannerDialog(imageUrl, title);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void showBannerDialog(String imageUrl, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_banner, null);
        builder.setView(dialogView);

        ImageView ivBanner = dialogView.findViewById(R.id.iv_banner_image);
        TextView tvBannerTitle = dialogView.findViewById(R.id.tv_banner_title);
        ImageView ivDismiss = dialogView.findViewById(R.id.iv_dismiss_button);

        tvBannerTitle.setText(title);
        Glide.with(this).load(imageUrl).into(ivBanner);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.show();

        ivDismiss.setOnClickListener(v -> dialog.dismiss());

        // Closes the banner after 5 seconds; ticks are ignored and only onFinish matters.
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Skips the dismiss when the user already closed it or the activity is destroyed,
                // since dismissing against a finished activity can fail.
                if (dialog.isShowing() && !isDestroyed()) {
                    dialog.dismiss();
                }
            }
        }.start();
    }

    private void loadUserBalance() {
        // Persistent listener, so the label updates after every change, including the deduction
        // made by executeRechargeTransaction.
        balanceListener = mDatabase.child("EttehadUserManage").child(currentUserUid)
                .child("MemberAccount").child("balance")
                .addValueEventListener(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node shows zero, while a stored value that cannot be read as a
                        // Double leaves the label unchanged.
                        if (snapshot.exists()) {
                            Double balance = snapshot.getValue(Double.class);
                            if (balance != null) {
                                // For example a balance of 1234.5 shows as ৳1234.50, with digits
                                // in the device's default locale.
                                tvCurrentBalance.setText(String.format(Locale.getDefault(), "৳%.2f", balance));
                            }
                        } else {
                            tvCurrentBalance.setText("৳0.00");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(MemberMobileRechargeActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadRechargeHistory() {
        lottieLoadingRechargeHistory.setVisibility(View.VISIBLE);
        rvRechargeHistory.setVisibility(View.GONE);

        historyListener = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MobileRecharge")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Rebuilt from scratch on every change so that removed or edited records
                        // never stay in the list.
                        rechargeList.clear();
                        // Cutoff taken on each callback, so a record drops off once it is more
                        // than 30 days older than the latest database change.
                        long thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);

                        if (snapshot.exists()) {
                            for (DataSnapshot rechargeSnapshot : snapshot.getChildren()) {
                                MemberMobileRecharge recharge = rechargeSnapshot.getValue(MemberMobileRecharge.class);
                                // Records that cannot be mapped or are older than the cutoff are
                                // skipped.
                                if (recharge != null && recharge.getTimestamp() >= thirtyDaysAgo) {
                                    rechargeList.add(recharge);
                                }
                            }
                        }

                        // Children arrive in key order, and push keys sort by creation time, so
                        // reversing puts the newest request first.
                        Collections.reverse(rechargeList);
                        adapter.notifyDataSetChanged();
                        lottieLoadingRechargeHistory.setVisibility(View.GONE);
                        rvRechargeHistory.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(MemberMobileRechargeActivity.this, "ইতিহাস লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                        lottieLoadingRechargeHistory.setVisibility(View.GONE);
                    }
                });
    }

/**
 * Picks the label, icon and color from the first three digits only; the label text is later
 * checked by handleRechargeRequest and stored as the operator of the request.
 */
private void updateOperatorUI(String number) {
    String operatorName;
    int operatorIconResId;
    int operatorColor;

    // For example "0171" takes prefix "017" and the first branch; "01" falls to the neutral else
    // branch.
    if (number.length() >= 3) {
        String prefix = number.substring(0, 3);
        switch (prefix) {
            case "017": case "013":
                operatorName = "গ্রামীণ";
                operatorIconResId = R.drawable.grameen_rec_icon;
                operatorColor = Color.parseColor("#44A351");
                break;
            case "014": case "019":
                operatorName = "বাংলালিংক";
                operatorIconResId = R.drawable.banglalink_rec_icon;
                operatorColor = Color.parseColor("#FF6C00");
                break;
            case "015":
                operatorName = "টেলিটক";
                operatorIconResId = R.drawable.teletalk_rec_icon;
                operatorColor = Color.parseColor("#DA1D21");
                break;
            case "018":
                operatorName = "রবি";
                operatorIconResId = R.drawable.robi_rec_icon;
                operatorColor = Color.parseColor("#ED2025");
                break;
            case "016":
                operatorName = "এয়ারটেল";
                operatorIconResId = R.drawable.airtel_rec_icon;
                operatorColor = Color.parseColor("#EB0A1E");
                break;
            // Any other three-digit prefix gets the error label "নাম্বার ভুল", which
            // handleRechargeRequest compares against to block submission.
            default:
                operatorName = "নাম্বার ভুল";
                operatorIconResId = R.drawable.defualt_rec_icon;
                operatorColor = Color.parseColor("#F44336");
                break;
        }
    } else {
        // Fewer than three characters shows a neutral label; it is not the error label, but the
        // 11-digit length check still blocks submission.
        operatorName = "রিচার্জ";
        operatorIconResId = R.drawable.defualt_rec_icon;
        operatorColor = Color.BLACK;
    }

    ivOperatorIcon.setImageResource(operatorIconResId);
    tvOperatorName.setText(operatorName);
    tvOperatorName.setTextColor(operatorColor);
}

    @SuppressLint("SetTextI18n")
    private void validateAmount(String amountStr) {
        // An empty field only changes the text, keeping whatever color was last set.
        if (amountStr.isEmpty()) {
            tvAmountError.setText("টাকার পরিমাণ দিন");
            return;
        }

        try {
            double amount = Double.parseDouble(amountStr);
            // The accepted range is 20 to 5000 inclusive; 20 and 5000 themselves pass.
            if (amount < 20) {
                tvAmountError.setText("২০ টাকার নিচে রিচার্জ করা যাবে না।");
                tvAmountError.setTextColor(Color.parseColor("#F44336"));
            } else if (amount > 5000) {
                tvAmountError.setText("সর্বোচ্চ ৫০০০ টাকা পর্যন্ত রিচার্জ করা যাবে।");
                tvAmountError.setTextColor(Color.parseColor("#F44336"));
            } else {
                // Commission calculation: 10 taka per 1000 taka
                double commissionAmount = 10.0 * amount / 1000.0;
                // For example 500 gives 10.0 × 500 / 1000 = 5.00 cashback; 20 gives 0.20 and 5000
                // gives 50.00.
                tvAmountError.setText(String.format(Locale.getDefault(), "আপনার ক্যাশবেক %.2f৳", commissionAmount));
                tvAmountError.setTextColor(Color.parseColor("#44A351"));
            }
        } catch (NumberFormatException e) {
            tvAmountError.setText("সঠিক সংখ্যা দিন। যেমন: ৫০, ১০০, ২০০ ইত্যাদি।");
            tvAmountError.setTextColor(Color.parseColor("#F44336"));
        }
    }

    @SuppressLint("SetTextI18n")
    private void handleRechargeRequest() {
        // Operator is taken from the label that updateOperatorUI set, not worked out again from
        // the number.
        String number = etMobileNumber.getText().toString().trim();
        String amountStr = etAmount.getText().toString().trim();
        String operator = tvOperatorName.getText().toString();

        int selectedRechargeTypeId = rgRechargeType.getCheckedRadioButtonId();
        RadioButton selectedTypeRadio = findViewById(selectedRechargeTypeId);
        String rechargeType = selectedTypeRadio.getText().toString();

        // The amount counts as valid only while tvAmountError holds the cashback message that
        // validateAmount writes for an in-range number, so rewording that message changes this
        // check.
        if (number.length() != 11 || operator.equals("নাম্বার ভুল") || amountStr.isEmpty() || !tvAmountError.getText().toString().contains("ক্যাশবেক")) {
            Toast.makeText(this, "ফর্মের তথ্যগুলো সঠিকভাবে পূরণ করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amountStr);
            // The range is checked again on the parsed value rather than relying only on the label
            // text.
            if (amount < 20 || amount > 5000) {
                Toast.makeText(this, "টাকার পরিমাণ সঠিক নয়।", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "টাকার পরিমাণ সঠিক নয়।", Toast.LENGTH_SHORT).show();
            return;
        }

        // From here the recharge button stays hidden until a later step ends in failure,
        // cancellation or success and shows it again.
        btnRecharge.setVisibility(View.GONE);
        lottieRechargeLoading.setVisibility(View.VISIBLE);

        mDatabase.child("EttehadUserManage").child(currentUserUid)
                .child("MemberAccount").child("balance")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A fresh one-time read, separate from the label listener, so the check
                        // uses the stored value rather than the displayed text.
                        Double currentBalance = snapshot.getValue(Double.class);

                        // 10 Tk per 1000 Tk
                        double commissionAmount = 10.0 * amount / 1000.0;
                        // For example 1000 gives a commission of 10 and a deduction of 990; a
                        // balance of 990 passes, 989.99 does not.
                        double finalAmountToDeduct = amount - commissionAmount;

                        // A missing balance counts as insufficient; the dialog does not restore
                        // the button, so it is restored here.
                        if (currentBalance == null || currentBalance < finalAmountToDeduct) {
                            showInsufficientBalanceDialog();
                            btnRecharge.setVisibility(View.VISIBLE);
                            lottieRechargeLoading.setVisibility(View.GONE);
                            return;
                        }

                        // The balance read here is passed along through the dialogs to
                        // executeRechargeTransaction.
                        processRecharge(number, amount, operator, rechargeType, currentBalance);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(MemberMobileRechargeActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                        btnRecharge.setVisibility(View.VISIBLE);
                        lottieRechargeLoading.setVisibility(View.GONE);
                    }
                });
    }

    private void processRecharge(String number, double amount, String operator, String rechargeType, double currentBalance) {
        // Not cancelable, so the user must pick yes or no and one of them decides whether the
        // button comes back.
        new AlertDialog.Builder(this)
                .setTitle("রিচার্জ নিশ্চিত করুন")
                .setMessage("আপনি কি " + number + " নাম্বারে " + amount + "৳ রিচার্জ করতে চান?")
                .setCancelable(false)
                .setPositiveButton("হ্যাঁ", (dialog, which) -> showPasswordVerificationDialog(number, amount, operator, rechargeType, currentBalance))
                .setNegativeButton("না", (dialog, which) -> {
                    btnRecharge.setVisibility(View.VISIBLE);
                    lottieRechargeLoading.setVisibility(View.GONE);
                })
                .show();
    }

    /**
     * A second gate after confirmation: the recharge runs only after the current user's password
     * passes Firebase reauthentication.
     */
    private void showPasswordVerificationDialog(String number, double amount, String operator, String rechargeType, double currentBalance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog passwordDialog = builder.create();

        EditText etPassword = dialogView.findViewById(R.id.et_password);
        Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        LottieAnimationView lottieLoading = dialogView.findViewById(R.id.lottie_loading);

        btnVerify.setOnClickListener(v -> {
            String password = etPassword.getText().toString().trim();
            if (password.isEmpty()) {
                Toast.makeText(this, "পাসওয়ার্ড দিন।", Toast.LENGTH_SHORT).show();
                return;
            }

            btnVerify.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            lottieLoading.setVisibility(View.VISIBLE);

            // Builds an email/password credential from the signed-in account's email, so only
            // accounts that sign in with email and password can pass.
            AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), password);
            currentUser.reauthenticate(credential)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // The dialog is closed before the write starts; the main screen's
                            // loading state stays on until the transaction reports.
                            passwordDialog.dismiss();
                            executeRechargeTransaction(number, amount, operator, rechargeType, currentBalance);
                        } else {
                            Toast.makeText(this, "ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।", Toast.LENGTH_SHORT).show();
                            btnVerify.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            lottieLoading.setVisibility(View.GONE);
                        }
                    });
        });

        // Cancel is the only way out of this non-cancelable dialog without a correct password, so
        // it must restore the main button.
        btnCancel.setOnClickListener(v -> {
            passwordDialog.dismiss();
            btnRecharge.setVisibility(View.VISIBLE);
            lottieRechargeLoading.setVisibility(View.GONE);
        });

        passwordDialog.show();
    }

private void executeRechargeTransaction(String number, double amount, String operator, String rechargeType, double currentBalance) {
    // The first 8 characters of a random UUID, e.g. "1b4e28ba" out of "1b4e28ba-2fa1-...", kept as
    // a short reference on the record.
    String transactionId = UUID.randomUUID().toString().substring(0, 8);
    double commissionRate = 0.01; // 1% commission
    double commissionAmount = amount * commissionRate;
    // Same 1% rule as the cashback label and the pre-check: 10.0 × amount / 1000 equals amount ×
    // 0.01, so 500 deducts 495.
    double finalAmountToDeduct = amount - commissionAmount;

    // Stored with status "Processing" and the commission as cashback; the history listener shows
    // it as soon as the push lands.
    MemberMobileRecharge newRecharge = new MemberMobileRecharge(
            operator, number, amount, rechargeType, "Processing",
            System.currentTimeMillis(), transactionId, commissionAmount
    );

    // Push gives a new unique, time-ordered child key under the user's recharge node.
    DatabaseReference rechargeRef = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MobileRecharge").push();
    // The record is written first and the balance touched only after it succeeds, so a failed
    // write never deducts anything.
    rechargeRef.setValue(newRecharge)
            .addOnSuccessListener(aVoid -> {
                // The deduction runs on the balance as stored then, not on the one read before the dialogs.
                mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("balance").runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Double balance = mutableData.getValue(Double.class);
                        if (balance == null || balance < finalAmountToDeduct) {
                            // Aborting leaves the balance unchanged and reaches onComplete with
                            // committed false.
                            return Transaction.abort();
                        }
                        mutableData.setValue(balance - finalAmountToDeduct);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                        // committed is false both for an abort and for a database error, and both
                        // paths take the same rollback branch.
                        if (committed) {
                            showSuccessDialog("রিচার্জ রিকোয়েস্ট সফলভাবে পাঠানো হয়েছে।");
                            btnRecharge.setVisibility(View.VISIBLE);
                            lottieRechargeLoading.setVisibility(View.GONE);
                            clearForm();
                        } else {
                            // Nothing was deducted, so the request written above is taken back.
                            rechargeRef.removeValue();
                            Toast.makeText(MemberMobileRechargeActivity.this, "ব্যালেন্স আপডেট ব্যর্থ।", Toast.LENGTH_SHORT).show();
                            btnRecharge.setVisibility(View.VISIBLE);
                            lottieRechargeLoading.setVisibility(View.GONE);
                        }
                    }
                });
            })
            .addOnFailureListener(e -> {
                Toast.makeText(MemberMobileRechargeActivity.this, "রিচার্জ ব্যর্থ। নেটওয়ার্ক সমস্যা।", Toast.LENGTH_SHORT).show();
                btnRecharge.setVisibility(View.VISIBLE);
                lottieRechargeLoading.setVisibility(View.GONE);
            });
}

    /**
     * Clearing the fields fires the text watchers, which reset the operator label and show the
     * empty-field prompts again.
     */
    private void clearForm() {
        etMobileNumber.setText("");
        etAmount.setText("");
        // Resets the type choice to the prepaid option in the layout.
        rgRechargeType.check(R.id.rb_prepaid);
    }

    private void showInsufficientBalanceDialog() {
        // The caller has already restored the recharge button, so cancelling here only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("অপর্যাপ্ত ব্যালেন্স")
                .setMessage("আপনার ব্যালেন্সে পর্যাপ্ত টাকা নেই। অনুগ্রহ করে ব্যালেন্স যোগ করুন।")
                .setPositiveButton("যোগ করুন", (dialog, which) -> {
                    Intent intent = new Intent(MemberMobileRechargeActivity.this, MemberAccountActivity.class);
                    startActivity(intent);
                    // Closes this screen after opening the account screen, so going back does not
                    // return to the old form.
                    finish();
                })
                .setNegativeButton("বাতিল করুন", null)
                .show();
    }

    /**
     * Shows a success animation, plays a sound and closes itself after 3 seconds.
     */
    private void showSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_recharge_success, null);
        builder.setView(dialogView);

        TextView tvMessage = dialogView.findViewById(R.id.tv_success_message);
        LottieAnimationView lottieSuccess = dialogView.findViewById(R.id.lottie_success_animation);
        tvMessage.setText(message);

        lottieSuccess.setAnimation(R.raw.paymentsucess);
        lottieSuccess.playAnimation();

        AlertDialog dialog = builder.create();

        dialog.show();

        // The player frees itself when the sound finishes, so no field has to keep or release it.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.success);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);

        // Same auto-close pattern as the banner, with the same check against a closed dialog or
        // destroyed activity.
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                if (dialog.isShowing() && !isDestroyed()) {
                    dialog.dismiss();
                }
            }
        }.start();
    }

    //    Set Contact For Support
    private void openWhatsAppSupport() {
        // Number and greeting are sent in a WhatsApp send address; the message is URL-encoded so
        // its Bengali text and spaces survive.
        String phoneNumber = "8800000000000";
        String message = "আস্\u200cসালামু আলাইকুম, আমি ইত্তেহাদ অ্যাপ থেকে মোবাইল রিচার্জ সাপোর্ট চাই।";
        try {
            Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + Uri.encode(message));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "হোয়াটসঅ্যাপ ইন্সটল করা নেই।", Toast.LENGTH_SHORT).show();
        }
    }

}
