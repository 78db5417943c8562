/*
 * Lets a signed-in member view their linked member profile, the payment methods and instructions,
 * and their payment history, and submit a monthly investment request to the realtime database. On
 * create, the user's record supplies a manager name and a member id. Those drive a member-details
 * query and a two-step history load, which reads approved investments first and the user's own
 * requests second. The history load fills the shared paidMonths and pendingMonths lists, and the
 * next month to pay is derived from them; the submit handler refuses to proceed until that load
 * has finished. Submitting validates the form, re-authenticates with the account password, scores
 * points from the payment time against the target month, writes a pending request keyed by that
 * month, and then reloads the history.
 */
package com.pelvania.ettehad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InvestmentActivity extends AppCompatActivity {

    private static final String TAG = "InvestmentActivity";

    private TextView tvMemberName, tvMemberId, tvNextMonthToPay, tvMonthlyInvestmentAmount;
    private CircleImageView memberProfileImage;
    private RadioGroup paymentMethodGroup;
    private EditText etTransactionId;
    private Button btnSubmitInvestment;
    private LottieAnimationView lottieLoadingAnimation;
    private LinearLayout paymentMethodsContainer;
    private RecyclerView rvPaymentHistory;
    private LinearLayout mainContentLayout;

    private FirebaseAuth mAuth;
    private DatabaseReference rootRef;
    private DatabaseReference userRef;
    private DatabaseReference instructionsRef;

    private String currentUserUid;
    /**
     * Set by loadMemberLinks. loadCombinedHistory builds its investments path from linkedMemberId,
     * so it is only started after both values are known to be non-null.
     */
    private String linkedManagerName;
    private String linkedMemberId;
    private String userEmail;

    /**
     * Month keys in yyyy-MM form, with paidMonths coming from approved investments and
     * pendingMonths from pending requests. Both lists are cleared and refilled by each history
     * load and are sorted in place by getNextMonthKey.
     */
    private List<String> paidMonths = new ArrayList<>();
    private List<String> pendingMonths = new ArrayList<>();
    /**
     * Parsed from the member's amount string. It stays 0 when the member record has no amount or
     * the amount fails to parse, and that 0 is what a submission then records.
     */
    private double monthlyInvestmentAmount = 0;
    // True only once the latest history load has filled both month lists.
    private boolean historyLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investment);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Without a user there is no uid to build the database paths from, so the screen closes
        // before any reference or view is set up.
        if (currentUser == null) {
            Toast.makeText(this, "আপনি লগইন করেননি।", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        currentUserUid = currentUser.getUid();
        userEmail = currentUser.getEmail();

        rootRef = FirebaseDatabase.getInstance().getReference();
        // The user's own record holds the links to a manager and a member id; the instructions
        // node is shared by all users.
        userRef = rootRef.child("EttehadUserManage").child(currentUserUid);
        instructionsRef = rootRef.child("InvestmentInstructions");

        // Views must be bound first, because showLoadingState and every database callback below
        // write to them.
        bindViews();
        showLoadingState(); // শুরুতে লোডিং অ্যানিমেশন দেখাবে

        // Starts the member chain: links first, then details and history together. The
        // instructions load runs independently and never shows or hides the loading overlay.
        loadMemberLinks();
        loadInvestmentInstructions();
        setupSubmitButton();
        setupPaymentMethodListener();
    }

    private void bindViews() {
        tvMemberName = findViewById(R.id.tv_member_name);
        tvMemberId = findViewById(R.id.tv_member_id_value);
        memberProfileImage = findViewById(R.id.member_profile_image);
        tvNextMonthToPay = findViewById(R.id.tv_next_month_to_pay);
        tvMonthlyInvestmentAmount = findViewById(R.id.tv_monthly_investment_amount);
        paymentMethodGroup = findViewById(R.id.payment_method_group);
        etTransactionId = findViewById(R.id.et_transaction_id);
        btnSubmitInvestment = findViewById(R.id.btn_submit_investment);
        lottieLoadingAnimation = findViewById(R.id.lottie_loading_animation);
        paymentMethodsContainer = findViewById(R.id.payment_methods_container);
        rvPaymentHistory = findViewById(R.id.rv_payment_history);
        mainContentLayout = findViewById(R.id.main_content_layout);

        rvPaymentHistory.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reads the user's record once. On success it starts the details and history loads; on any
     * missing data or error it hides the overlay so the screen is not stuck loading.
     */
    private void loadMemberLinks() {
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    linkedManagerName = snapshot.child("linkedManagerName").getValue(String.class);
                    linkedMemberId = snapshot.child("linkedMemberId").getValue(String.class);

                    // Both values are required: the manager name selects the members subtree, and
                    // the member id both filters that subtree and keys the investments path used
                    // by the history load.
                    if (linkedManagerName != null && linkedMemberId != null) {
                        loadMemberDetails(linkedManagerName, linkedMemberId);
                        // The overlay stays up until this history load ends, even if the member
                        // details arrive first, because the details callback only hides it when no
                        // member matches.
                        loadCombinedHistory();
                    } else {
                        Toast.makeText(InvestmentActivity.this, "লিংক করা ম্যানেজারের তথ্য পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
                        hideLoadingState();
                    }
                } else {
                    Toast.makeText(InvestmentActivity.this, "সদস্যের তথ্য পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
                    hideLoadingState();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to load member links: " + error.getMessage());
                Toast.makeText(InvestmentActivity.this, "ডেটা লোড করতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
                hideLoadingState();
            }
        });
    }

    private void loadMemberDetails(String managerName, String memberId) {
        // Finds the member under the linked manager by value rather than by key, since the member
        // id is a field of each child and not the child's key.
        rootRef.child("managers").child(managerName).child("members")
                .orderByChild("memberId").equalTo(memberId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // The query can match more than one child. Each match overwrites the
                            // same views, so whichever match comes last is the one shown.
                            for (DataSnapshot memberSnapshot : snapshot.getChildren()) {
                                String name = memberSnapshot.child("name").getValue(String.class);
                                String memberIdValue = memberSnapshot.child("memberId").getValue(String.class);
                                String monthlyAmountString = memberSnapshot.child("amount").getValue(String.class);
                                String imageUrl = memberSnapshot.child("imageUrl").getValue(String.class);

                                tvMemberName.setText(name != null ? name : "সদস্যের নাম");
                                tvMemberId.setText("সদস্য আইডি: " + (memberIdValue != null ? memberIdValue : "N/A"));

                                if (monthlyAmountString != null) {
                                    try {
                                        // For example, "1500" parses to 1500.0 and is shown as
                                        // 1500 ৳. Because of %.0f, a value such as 1500.6 displays
                                        // rounded to 1501.
                                        monthlyInvestmentAmount = Double.parseDouble(monthlyAmountString);
                                        tvMonthlyInvestmentAmount.setText("মাসিক বিনিয়োগের পরিমাণ: " + String.format(new Locale("bn", "BD"), "%.0f ৳", monthlyInvestmentAmount));
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, "Error parsing monthly amount: " + e.getMessage());
                                        tvMonthlyInvestmentAmount.setText("মাসিক বিনিয়োগের পরিমাণ: N/A");
                                    }
                                } else {
                                    tvMonthlyInvestmentAmount.setText("মাসিক বিনিয়োগের পরিমাণ: N/A");
                                }

                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                    Glide.with(InvestmentActivity.this)
                                            .load(imageUrl)
                                            .signature(new ObjectKey(imageUrl))
                                            .placeholder(R.drawable.ettehad_logo)
                                            .error(R.drawable.ic_error_dialog)
                                            .into(memberProfileImage);
                                } else {
                                    memberProfileImage.setImageResource(R.drawable.ettehad_logo);
                                }
                            }
                        } else {
                            // No member matched the id. The history load started alongside this
                            // one also hides the overlay when it completes.
                            Toast.makeText(InvestmentActivity.this, "সদস্যের বিস্তারিত তথ্য পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
                            hideLoadingState();
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Failed to load member details: " + error.getMessage());
                        Toast.makeText(InvestmentActivity.this, "সদস্যের ডেটা লোড করা যায়নি।", Toast.LENGTH_SHORT).show();
                        hideLoadingState();
                    }
                });
    }

    /**
     * Builds one copyable account card and one radio button for each payment method, and fills in
     * the free-text instructions. If the node is absent, the method list stays empty and only a
     * log entry is written.
     */
    private void loadInvestmentInstructions() {
        instructionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Both containers are emptied before rebuilding so that a repeated load does
                    // not duplicate the cards or the radio buttons.
                    paymentMethodsContainer.removeAllViews();
                    paymentMethodGroup.removeAllViews();

                    for (DataSnapshot methodSnapshot : snapshot.child("methods").getChildren()) {
                        String methodName = methodSnapshot.child("name").getValue(String.class);
                        String accountNumber = methodSnapshot.child("number").getValue(String.class);

                        // A method missing either its name or its number is skipped entirely, so
                        // it gets neither a card nor a radio button.
                        if (methodName != null && accountNumber != null) {
                            View methodView = LayoutInflater.from(InvestmentActivity.this)
                                    .inflate(R.layout.item_payment_method, paymentMethodsContainer, false);
                            TextView tvMethodName = methodView.findViewById(R.id.tv_payment_method_name);
                            TextView tvAccountNumber = methodView.findViewById(R.id.tv_account_number);
                            ImageView btnCopy = methodView.findViewById(R.id.btn_copy_number);

                            tvMethodName.setText(methodName);
                            tvAccountNumber.setText(accountNumber);

                            // The lambda captures this entry's own number and name, so each copy
                            // button copies its own account number.
                            btnCopy.setOnClickListener(v -> copyToClipboard(accountNumber, methodName + " নাম্বার"));
                            paymentMethodsContainer.addView(methodView);

                            // The radio buttons are created in code with generated ids, which is
                            // why the selection is later looked up by the checked id instead of by
                            // a fixed resource id.
                            RadioButton radioButton = new RadioButton(InvestmentActivity.this);
                            radioButton.setText(methodName);
                            radioButton.setId(View.generateViewId());
                            paymentMethodGroup.addView(radioButton);
                        }
                    }

                    String instructions = snapshot.child("instructions").getValue(String.class);
                    if (instructions != null) {
                        TextView tvInstructions = findViewById(R.id.tv_instructions_details);
                        tvInstructions.setText(instructions);
                    }
                } else {
                    Log.d(TAG, "No investment instructions found in Firebase. Please create it manually.");
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to load investment instructions: " + error.getMessage());
            }
        });
    }

    private void setupPaymentMethodListener() {
        paymentMethodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is -1 when the group has no selection. That finds no view, so nothing
            // changes.
            RadioButton selectedRadio = findViewById(checkedId);
            if (selectedRadio != null) {
                // The hand-cash option needs no transaction id, so the field is hidden and
                // cleared; switching back to another method shows it again, empty.
                if (selectedRadio.getText().toString().equals("হ্যান্ড ক্যাশ")) {
                    etTransactionId.setVisibility(View.GONE);
                    etTransactionId.setText("");
                } else {
                    etTransactionId.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Validates the method and the transaction id, then blocks until the history has loaded before
     * asking for the password. Each failing check shows a toast and returns without opening the
     * dialog.
     */
    private void setupSubmitButton() {
        btnSubmitInvestment.setOnClickListener(v -> {
            String transactionId = etTransactionId.getText().toString().trim();
            String selectedPaymentMethod = getSelectedPaymentMethod();
            String transactionIdForFirebase;

            if (TextUtils.isEmpty(selectedPaymentMethod)) {
                Toast.makeText(this, "পেমেন্টের মাধ্যম নির্বাচন করুন।", Toast.LENGTH_SHORT).show();
                return;
            }

            // For hand cash, a fixed label replaces the transaction id. Any other method requires
            // a trimmed id of at least three characters, so "12" is rejected and "123" is
            // accepted.
            if (selectedPaymentMethod.equals("হ্যান্ড ক্যাশ")) {
                transactionIdForFirebase = "নগদ লেনদেন"; // "Hand Cash" মেথডের জন্য স্ট্রিং
            } else if (TextUtils.isEmpty(transactionId) || transactionId.length() < 3) {
                Toast.makeText(this, "শেষ ৩/৪ সংখ্যা দিন।", Toast.LENGTH_SHORT).show();
                return;
            } else {
                transactionIdForFirebase = transactionId;
            }

            // The historyLoaded check keeps the handler from computing a month from lists that are
            // empty or half-filled while a load is in progress, since that would give the wrong
            // next month.
            String nextMonthKey = historyLoaded ? getNextMonthKey() : null;
            if (nextMonthKey == null) {
                Toast.makeText(this, "পরবর্তী মাস লোড হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন।", Toast.LENGTH_SHORT).show();
                return;
            }

            showPasswordDialog(transactionIdForFirebase, selectedPaymentMethod, nextMonthKey);
        });
    }

    /**
     * Shows a password prompt and re-authenticates the current user. Only after re-authentication
     * succeeds does it stamp the time, compute points and submit; a wrong password keeps the
     * dialog open with a message.
     */
    private void showPasswordDialog(final String transactionIdForFirebase, final String selectedPaymentMethod, final String nextMonthKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);

        final EditText etPassword = dialogView.findViewById(R.id.et_password);
        final Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        final Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final TextView tvVerificationMessage = dialogView.findViewById(R.id.tv_verification_message);

        final AlertDialog dialog = builder.create();

        btnVerify.setOnClickListener(v -> {
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                tvVerificationMessage.setText("পাসওয়ার্ড দিন।");
                return;
            }

            FirebaseUser user = mAuth.getCurrentUser();
            // Re-authentication needs the email captured in onCreate. When there is no email or no
            // user, the dialog closes with a toast instead of submitting.
            if (user != null && userEmail != null) {
                AuthCredential credential = EmailAuthProvider.getCredential(userEmail, password);
                user.reauthenticate(credential).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        dialog.dismiss();
                        // The time is taken after verification and formatted as yyyy-MM-dd
                        // HH:mm:ss. The same string is both scored and stored, so the points agree
                        // with the recorded payment time.
                        String paymentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                        int pointsEarned = calculatePoints(nextMonthKey, paymentDateTime);
                        submitInvestmentRequest(transactionIdForFirebase, selectedPaymentMethod, nextMonthKey, pointsEarned, paymentDateTime);
                    } else {
                        tvVerificationMessage.setText("ভুল পাসওয়ার্ড। আবার চেষ্টা করুন।");
                        Log.w(TAG, "Reauthentication failed", task.getException());
                    }
                });
            } else {
                dialog.dismiss();
                Toast.makeText(this, "\u09b2\u0997\u0987\u09a8 \u09a4\u09a5\u09cd\u09af \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shows a non-cancelable confirmation dialog and plays a sound once. The dialog can only be
     * closed through its OK button, if the layout provides one.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_success, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        Button okButton = dialogView.findViewById(R.id.dialog_button_ok);
        if (okButton != null) {
            okButton.setOnClickListener(v -> dialog.dismiss());
        }

        // সফলতার শব্দ বাজাবে
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.success);
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // The player is released when playback completes. MediaPlayer.create returns null when
            // the resource cannot be prepared, so the null check skips the sound in that case.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        }
    }

    /**
     * Shows the overlay, writes the request, then hides the overlay in the write callback. On
     * success it also clears the transaction id and reloads the history.
     */
    private void submitInvestmentRequest(String transactionId, String paymentMethod, String nextMonthKey, int pointsEarned, String paymentDateTime) {
        showLoadingState();

        // There is one node per month under the user's uid, so a second request for the same month
        // replaces the first one through setValue.
        DatabaseReference requestsRef = rootRef.child("EttehadMemberPaymentRequest").child(currentUserUid).child(nextMonthKey);

        requestsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Map<String, Object> paymentData = new HashMap<>();
                // The amount is stored as a whole-number string: 1500.75 is cast to 1500, and the
                // result is "0" when no amount was loaded.
                paymentData.put("amount", String.valueOf((int) monthlyInvestmentAmount));
                paymentData.put("paymentDateTime", paymentDateTime);
                paymentData.put("paymentMethod", paymentMethod);
                paymentData.put("pointsEarned", pointsEarned);
                // The server fills in this timestamp on write. The history list later sorts by it,
                // newest first.
                paymentData.put("timestamp", ServerValue.TIMESTAMP);
                paymentData.put("transactionId", transactionId);
                paymentData.put("status", "pending"); // সকল অনুরোধ পেন্ডিং থাকবে

                requestsRef.setValue(paymentData)
                        .addOnCompleteListener(saveTask -> {
                            hideLoadingState();
                            if (saveTask.isSuccessful()) {
                                showSuccessDialog();
                                etTransactionId.setText("");
                                // Reloading adds the new pending month to pendingMonths, so the
                                // next-month label and key move one month forward.
                                loadCombinedHistory();
                            } else {
                                Toast.makeText(InvestmentActivity.this, "অনুরোধ জমা দিতে ব্যর্থ হয়েছে: " + saveTask.getException().getMessage(), Toast.LENGTH_LONG).show();
                                Log.e(TAG, "Failed to submit request: " + saveTask.getException().getMessage());
                            }
                        });
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideLoadingState();
                Toast.makeText(InvestmentActivity.this, "ডেটা লোড করতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error checking existing request: " + error.getMessage());
            }
        });
    }

    /**
     * Returns the checked radio button's label, or an empty string when nothing is checked; the
     * submit handler treats the empty string as no method chosen.
     */
    private String getSelectedPaymentMethod() {
        int selectedId = paymentMethodGroup.getCheckedRadioButtonId();
        RadioButton selectedRadio = findViewById(selectedId);
        if (selectedRadio != null) {
            return selectedRadio.getText().toString();
        }
        return "";
    }

    /**
     * Rebuilds the history list and both month lists from two nested reads, then shows the next
     * month to pay. It sets historyLoaded and hides the overlay only when both reads succeed.
     */
    private void loadCombinedHistory() {
        DatabaseReference investmentsRef = rootRef.child("members").child(linkedMemberId).child("investments");
        DatabaseReference requestsRef = rootRef.child("EttehadMemberPaymentRequest").child(currentUserUid);
        // This is cleared before any read starts, so a submit pressed during the reload is refused
        // rather than using stale month lists.
        historyLoaded = false;

        investmentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot approvedInvestmentsSnapshot) {
                List<InvestmentModel> historyList = new ArrayList<>();
                // The lists are cleared only once the first read returns and stay incomplete until
                // the nested read finishes; historyLoaded remains false throughout.
                paidMonths.clear();
                pendingMonths.clear();

                if (approvedInvestmentsSnapshot.exists()) {
                    for (DataSnapshot monthSnapshot : approvedInvestmentsSnapshot.getChildren()) {
                        String monthKey = monthSnapshot.getKey();
                        // Every approved month counts as paid, even when its row lacks the fields
                        // it needs to appear in the history list.
                        paidMonths.add(monthKey);
                        String amount = monthSnapshot.child("amount").getValue(String.class);
                        String date = monthSnapshot.child("paymentDateTime").getValue(String.class);
                        String status = "approved";
                        String transactionId = monthSnapshot.child("transactionId").getValue(String.class);
                        String paymentMethod = monthSnapshot.child("paymentMethod").getValue(String.class);
                        Long timestamp = monthSnapshot.child("timestamp").getValue(Long.class);

                        if (amount != null && date != null && timestamp != null) {
                            historyList.add(new InvestmentModel(amount, date, status, monthKey, transactionId, paymentMethod, timestamp));
                        }
                    }
                }

                // Requests are read only after the approved months are known, so that a pending
                // request for a month that is already approved can be kept out of the list.
                requestsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot allRequestsSnapshot) {
                        if (allRequestsSnapshot.exists()) {
                            for (DataSnapshot requestSnapshot : allRequestsSnapshot.getChildren()) {
                                String monthKey = requestSnapshot.getKey();
                                String status = requestSnapshot.child("status").getValue(String.class);

                                if (monthKey == null || status == null) {
                                    continue;
                                }

                                // A pending month always counts toward the next-month calculation,
                                // but it is shown in the list only when it is not already
                                // approved. Months with other statuses are ignored for both
                                // purposes.
                                if (status.equals("pending")) {
                                    // পেন্ডিং অনুরোধ হিস্টোরি-তে যোগ হবে
                                    pendingMonths.add(monthKey);
                                    if (!paidMonths.contains(monthKey)) {
                                        String amount = requestSnapshot.child("amount").getValue(String.class);
                                        String date = requestSnapshot.child("paymentDateTime").getValue(String.class);
                                        String transactionId = requestSnapshot.child("transactionId").getValue(String.class);
                                        String paymentMethod = requestSnapshot.child("paymentMethod").getValue(String.class);
                                        Long timestamp = requestSnapshot.child("timestamp").getValue(Long.class);

                                        if (amount != null && date != null && timestamp != null) {
                                            historyList.add(new InvestmentModel(amount, date, status, monthKey, transactionId, paymentMethod, timestamp));
                                        }
                                    }
                                } else if (status.equals("rejected")) {
                                    // প্রত্যাখ্যান করা অনুরোধ হিস্টোরি-তে দেখাবে না
                                }
                            }
                        }
                        // The list is ordered by timestamp, newest first, so the most recent
                        // payment or request appears at the top.
                        Collections.sort(historyList, Comparator.comparingLong(InvestmentModel::getTimestamp).reversed());

                        PaymentHistoryAdapter historyAdapter = new PaymentHistoryAdapter(InvestmentActivity.this, historyList);
                        rvPaymentHistory.setAdapter(historyAdapter);

                        // This uses the freshly filled lists. The yyyy-MM key is reparsed only so
                        // it can be displayed as a month name and year in the bn-BD locale.
                        String nextMonthKey = getNextMonthKey();
                        SimpleDateFormat bengaliFormat = new SimpleDateFormat("MMMM, yyyy 'ইং'", new Locale("bn", "BD"));
                        try {
                            Date nextMonthDate = new SimpleDateFormat("yyyy-MM", Locale.getDefault()).parse(nextMonthKey);
                            String formattedNextMonth = bengaliFormat.format(nextMonthDate);
                            tvNextMonthToPay.setText("বিনিয়োগের মাস: " + formattedNextMonth);
                        } catch (ParseException e) {
                            Log.e(TAG, "Error formatting next month: " + e.getMessage());
                            tvNextMonthToPay.setText("বিনিয়োগের মাস: N/A");
                        }
                        tvNextMonthToPay.setVisibility(View.VISIBLE);
                        // The flag is set only here, after both lists are complete, and this is
                        // what lets the submit handler proceed.
                        historyLoaded = true;
                        hideLoadingState();
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Failed to load pending requests: " + error.getMessage());
                        hideLoadingState();
                    }
                });
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to load approved history: " + error.getMessage());
                hideLoadingState();
            }
        });
    }

    /**
     * Scores a payment by comparing its month with the month it pays for. Paying in an earlier
     * month earns 3 points. Paying in the same month earns 2 on days 1 to 5 and 1 on days 6 to 10.
     * Day 11 or later, a later month, or a parse error earns 0.
     */
    private int calculatePoints(String monthKey, String paymentDateTime) {
        try {
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            Calendar monthPaidForCal = Calendar.getInstance();
            monthPaidForCal.setTime(monthFormat.parse(monthKey));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar paymentCal = Calendar.getInstance();
            paymentCal.setTime(dateFormat.parse(paymentDateTime));

            // Both calendars are moved to the first day of their month at midnight, so the
            // comparison below looks only at year and month.
            Calendar tempPaidForCal = (Calendar) monthPaidForCal.clone();
            tempPaidForCal.set(Calendar.DAY_OF_MONTH, 1);
            tempPaidForCal.set(Calendar.HOUR_OF_DAY, 0);
            tempPaidForCal.set(Calendar.MINUTE, 0);
            tempPaidForCal.set(Calendar.SECOND, 0);
            tempPaidForCal.set(Calendar.MILLISECOND, 0);

            Calendar tempPaymentCal = (Calendar) paymentCal.clone();
            tempPaymentCal.set(Calendar.DAY_OF_MONTH, 1);
            tempPaymentCal.set(Calendar.HOUR_OF_DAY, 0);
            tempPaymentCal.set(Calendar.MINUTE, 0);
            tempPaymentCal.set(Calendar.SECOND, 0);
            tempPaymentCal.set(Calendar.MILLISECOND, 0);

            // For example, paying on day 20 of the month before the target month gives an earlier
            // month start, so the payment earns 3 points.
            if (tempPaymentCal.before(tempPaidForCal)) {
                return 3; // এডভান্স পেমেন্টের জন্য ৩ পয়েন্ট
            }
            // Both calendars come from Calendar.getInstance with the same settings, so equals
            // reduces to comparing the two month starts.
            if (tempPaymentCal.equals(tempPaidForCal)) {
                // The day is read from the original calendar, not from the normalised copy, whose
                // day was reset to 1.
                int dayOfMonth = paymentCal.get(Calendar.DAY_OF_MONTH);
                if (dayOfMonth >= 1 && dayOfMonth <= 5) {
                    return 2; // সময়মতো পেমেন্টের জন্য ২ পয়েন্ট
                } else if (dayOfMonth >= 6 && dayOfMonth <= 10) {
                    return 1; // বিলম্বিত পেমেন্টের জন্য ১ পয়েন্ট
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Point calculation error: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the month after the latest known month, where a pending month takes priority over an
     * approved one. When neither list has a month, it returns the month after a fixed starting
     * month.
     */
    private String getNextMonthKey() {
        SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM", Locale.US);
        Calendar calendar = Calendar.getInstance();
        String lastKnownMonth = null;

        // সর্বশেষ পেন্ডিং মাস খুঁজুন
        if (!pendingMonths.isEmpty()) {
            // A plain string sort is enough because the keys are zero-padded yyyy-MM. For example,
            // sorting keys ending -03 and -01 puts -03 last, which gives a result ending -04.
            Collections.sort(pendingMonths); // মাসগুলো ক্রমানুসারে সাজানো
            lastKnownMonth = pendingMonths.get(pendingMonths.size() - 1);
        }

        // সর্বশেষ অনুমোদিত মাস খুঁজুন
        if (lastKnownMonth == null && !paidMonths.isEmpty()) {
            Collections.sort(paidMonths); // মাসগুলো ক্রমানুসারে সাজানো
            lastKnownMonth = paidMonths.get(paidMonths.size() - 1);
        }

        if (lastKnownMonth == null) {
            // যদি কোনো পেন্ডিং বা অনুমোদিত মাস না থাকে, তাহলে ডিফল্ট হিসাবে ২০২৫-০৫ ব্যবহার করুন
            try {
                Date firstMonthDate = yearMonthFormat.parse("2025-05");
                calendar.setTime(firstMonthDate);
            } catch (ParseException e) {
                // If a parse fails, the calendar keeps the current time, so the result is simply
                // the month after now.
                Log.e(TAG, "Error parsing initial date key: " + e.getMessage());
            }
        } else {
            try {
                Date lastMonthDate = yearMonthFormat.parse(lastKnownMonth);
                calendar.setTime(lastMonthDate);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date for next month key: " + e.getMessage());
            }
        }

        // এক মাস যোগ করুন
        calendar.add(Calendar.MONTH, 1);
        // Adding a month rolls over the year, so a key ending -12 becomes month 01 of the
        // following year.
        return yearMonthFormat.format(calendar.getTime());
    }

    /**
     * Hides the main content and the submit button and shows the animation. Hiding the button
     * prevents pressing it during a load or a save.
     */
    private void showLoadingState() {
        if (mainContentLayout != null) {
            mainContentLayout.setVisibility(View.GONE);
        }
        btnSubmitInvestment.setVisibility(View.GONE);
        lottieLoadingAnimation.setVisibility(View.VISIBLE);
        lottieLoadingAnimation.playAnimation();
    }

    /**
     * This reverses showLoadingState. It is called on every completion and failure path of the
     * member, history and submit flows.
     */
    private void hideLoadingState() {
        if (mainContentLayout != null) {
            mainContentLayout.setVisibility(View.VISIBLE);
        }
        btnSubmitInvestment.setVisibility(View.VISIBLE);
        lottieLoadingAnimation.setVisibility(View.GONE);
        lottieLoadingAnimation.pauseAnimation();
    }

    /**
     * The label names the clip and is reused in the toast. If no clipboard service is available,
     * nothing is copied and no toast appears.
     */
    private void copyToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, label + " কপি করা হয়েছে", Toast.LENGTH_SHORT).show();
        }
    }
}
