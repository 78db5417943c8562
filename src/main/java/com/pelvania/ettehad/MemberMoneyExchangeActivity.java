/*
 * Lets a signed-in member send money from their in-app balance to a mobile wallet or a bank
 * account as a pending request. onCreate connects two tabs: a dashboard with the balance and
 * payment options, and a history list. Both are fed by live database listeners on the user's
 * MemberAccount and MoneyExchangeHistory nodes, and the balance listener keeps currentBalance up
 * to date for later checks. Picking an option stores its label, and the proceed button builds a
 * form whose fields are looked up again by tag. Sending then runs validation, a confirmation
 * dialog, a password check by signing in again, and a database transaction that deducts amount
 * plus charge before a pending record is pushed to history.
 */
package com.pelvania.ettehad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvania.ettehad.models.MoneyExchangeAdapter;
import com.pelvania.ettehad.models.MoneyExchangeRecord;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MemberMoneyExchangeActivity extends AppCompatActivity {

    // --- UI Elements ---
    private TextView tvDashboardTab, tvHistoryTab, tvBalanceAmount, tvFormTitle;
    private View dashboardIndicator, historyIndicator;
    private LinearLayout dashboardContainer, historyContainer, transferFormContainer, llDynamicFormFields;
    private LottieAnimationView lottieBalanceAnimation, lottieHistoryLoading, lottieSupportIcon;
    private Button btnProceedToForm, btnBackToOptions;

    // --- History RecyclerView ---
    private RecyclerView rvExchangeHistory;
    /**
     * The adapter keeps this same list instance, so the history listener clears and refills it in
     * place rather than replacing it; that is how the adapter sees new data.
     */
    private MoneyExchangeAdapter adapter;
    private List<MoneyExchangeRecord> exchangeList;

    /**
     * Created once in onCreate and reused for every success dialog; stays null if loading failed,
     * which showSuccessDialog checks, and is released in onDestroy.
     */
    private MediaPlayer successMediaPlayer; // MediaPlayer for success sound
    // --- Firebase ---
    private FirebaseAuth mAuth;
    /**
     * Root reference, set only when a user is signed in; every path below it is built from
     * EttehadUserManage and currentUserUid.
     */
    private DatabaseReference mDatabase;
    /**
     * Keys every read and write in this screen; it stays null when onCreate finishes early, and
     * onDestroy relies on that to skip listener removal.
     */
    private String currentUserUid;
    /**
     * Kept so onDestroy can detach the exact listeners registered on the two nodes.
     */
    private ValueEventListener balanceListener, historyListener;

    // --- State ---
    private double currentBalance = 0.0;
    /**
     * Empty means no option is chosen and showTransferForm refuses to open; otherwise it holds one
     * of the OPTION_ labels exactly, because the form builder and validation match it with equals.
     */
    private String selectedOption = "";
    /**
     * The option view currently highlighted, remembered so its highlight and selection mark can be
     * cleared when another option is picked or the form is closed.
     */
    private View selectedPaymentOption = null;

    /**
     * Charged on both wallet and bank transfers and added on top of the amount, for example 1000
     * sent gives a charge of 15 and a deduction of 1015; the confirmation text shows the same rate
     * as 1.5%.
     */
    private static final double CHARGE_RATE_MFS_BANK = 0.015;

    // Standardization of Options
    private static final String OPTION_BKASH = "বিকাশে\nপাঠান";
    /**
     * These labels do three jobs: the text before the line break becomes the method name in form
     * hints, the whole label with the break turned into a space titles the form, and
     * submitExchangeRequest strips the trailing word to get the stored option name.
     */
    private static final String OPTION_NAGAD = "নগদে\nপাঠান";
    private static final String OPTION_ROCKET = "রকেটে\nপাঠান";
    private static final String OPTION_ISLAMI = "ইসলামি ব্যাংকে\nপাঠান";
    private static final String OPTION_DUTCH = "ডাচ বাংলা ব্যাংকে\nপাঠান";
    private static final String OPTION_ETTEHAD = "ইত্তেহাদ সদস্যকে\nপাঠান";

    /**
     * New requests here are always written with STATUS_PENDING.
     */
    private static final String STATUS_PENDING = "Pending";
    private static final String STATUS_APPROVED = "Approved";
    private static final String STATUS_REJECTED = "Rejected";

    /**
     * Used both as the input length limit on the mobile number field and as the exact length
     * validation requires, so a shorter number is rejected and a longer one cannot be typed.
     */
    private static final int MOBILE_NUMBER_LENGTH = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_money_exchange);

        // Firebase Init
        mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the screen closes before any view lookup or listener
        // registration, so currentUserUid and mDatabase stay null.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            currentUserUid = currentUser.getUid();
            mDatabase = FirebaseDatabase.getInstance().getReference();
        } else {
            Toast.makeText(this, "User not authenticated.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // UI Initialization
        tvDashboardTab = findViewById(R.id.tv_dashboard_tab);
        tvHistoryTab = findViewById(R.id.tv_history_tab);
        dashboardIndicator = findViewById(R.id.dashboard_indicator);
        historyIndicator = findViewById(R.id.history_indicator);

        dashboardContainer = findViewById(R.id.dashboard_container);
        historyContainer = findViewById(R.id.history_container);
        transferFormContainer = findViewById(R.id.transfer_form_container);

        tvBalanceAmount = findViewById(R.id.tv_balance_amount);
        lottieSupportIcon = findViewById(R.id.lottie_support_icon);
        lottieHistoryLoading = findViewById(R.id.lottie_history_loading);
        lottieBalanceAnimation = findViewById(R.id.lottie_balance_animation);

        btnProceedToForm = findViewById(R.id.btn_proceed_to_form);
        btnBackToOptions = findViewById(R.id.btn_back_to_options);

        tvFormTitle = findViewById(R.id.tv_form_title);
        llDynamicFormFields = findViewById(R.id.ll_dynamic_form_fields);

        rvExchangeHistory = findViewById(R.id.rv_exchange_history);

        // Initialize MediaPlayer
        try {
            // MediaPlayer.create returns null when it cannot prepare the sound, and any exception
            // also leaves the player null, so every later use checks for null first.
            successMediaPlayer = MediaPlayer.create(this, R.raw.success);
        } catch (Exception e) {
            successMediaPlayer = null; // Disable sound if it cannot be loaded
        }

        // History RecyclerView Setup
        exchangeList = new ArrayList<>();
        // The adapter must be attached before the listeners start, because their callbacks fill
        // exchangeList and call notifyDataSetChanged on this adapter.
        adapter = new MoneyExchangeAdapter(exchangeList);
        rvExchangeHistory.setLayoutManager(new LinearLayoutManager(this));
        rvExchangeHistory.setAdapter(adapter);

        // Initial Setup
        showDashboard();
        setupPaymentOptions();
        loadUserBalance();
        loadExchangeHistory();
        setupOptionListeners(); // Listener for all options

        tvDashboardTab.setOnClickListener(v -> showDashboard());
        tvHistoryTab.setOnClickListener(v -> showHistory());
        lottieSupportIcon.setOnClickListener(v -> openWhatsAppSupport());

        // The proceed button is shown only after an option is highlighted and is hidden again by
        // goBackToOptions.
        btnProceedToForm.setOnClickListener(v -> showTransferForm());
        btnBackToOptions.setOnClickListener(v -> goBackToOptions());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (successMediaPlayer != null) {
            successMediaPlayer.release();
            successMediaPlayer = null;
        }
        if (currentUserUid != null) {
            // Listeners are removed by the same paths they were added on; without this they would
            // keep calling back into a destroyed screen.
            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").removeEventListener(balanceListener);
            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MoneyExchangeHistory").removeEventListener(historyListener);
        }
    }

    // --- Navigation Logic ---

    private void showDashboard() {
        // Also hides the transfer form, but leaves the chosen option and any typed fields as they
        // are; only goBackToOptions clears those.
        dashboardContainer.setVisibility(View.VISIBLE);
        historyContainer.setVisibility(View.GONE);
        transferFormContainer.setVisibility(View.GONE);

        tvDashboardTab.setTextColor(Color.WHITE);
        dashboardIndicator.setVisibility(View.VISIBLE);
        // The active tab is white with its indicator shown, and the other tab is grey with its
        // indicator hidden; showHistory mirrors this.
        tvHistoryTab.setTextColor(Color.parseColor("#C0C0C0"));
        historyIndicator.setVisibility(View.GONE);
    }

    private void showHistory() {
        dashboardContainer.setVisibility(View.GONE);
        historyContainer.setVisibility(View.VISIBLE);
        transferFormContainer.setVisibility(View.GONE);

        tvHistoryTab.setTextColor(Color.WHITE);
        historyIndicator.setVisibility(View.VISIBLE);
        tvDashboardTab.setTextColor(Color.parseColor("#C0C0C0"));
        dashboardIndicator.setVisibility(View.GONE);
    }

    private void showTransferForm() {
        // Guards against opening an empty form when no option has been tapped yet.
        if (selectedOption.isEmpty()) {
            Toast.makeText(this, "অনুগ্রহ করে একটি মাধ্যম নির্বাচন করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        dashboardContainer.setVisibility(View.GONE);
        historyContainer.setVisibility(View.GONE);
        transferFormContainer.setVisibility(View.VISIBLE);

        // The line break in the label becomes a space, so a two-line option name reads as one line
        // in the title.
        tvFormTitle.setText(selectedOption.replace("\n", " ") + " - ফর্ম");
        inflateDynamicForm(selectedOption);
    }

    private void goBackToOptions() {
        showDashboard();

        // Clears the highlight and selection mark of the chosen option view, then forgets it, so
        // the next selection starts fresh.
        if (selectedPaymentOption != null) {
            selectedPaymentOption.setSelected(false);
            View selectionMark = selectedPaymentOption.findViewById(R.id.iv_selection_mark);
            if (selectionMark != null) selectionMark.setVisibility(View.GONE);
            selectedPaymentOption = null;
        }

        selectedOption = "";
        btnProceedToForm.setVisibility(View.GONE);
        // Removes the generated fields, so values typed for one transfer never carry over to the
        // next.
        llDynamicFormFields.removeAllViews();
    }

    // --- Data Fetching ---

    private void loadUserBalance() {
        // Listen to MemberAccount and read its balance field
        balanceListener = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // A missing balance field or a value that cannot be read as Double falls back
                    // to 0.0, which makes any later transfer fail the balance check.
                    Double balance = dataSnapshot.child("balance").getValue(Double.class);
                    if (balance != null) {
                        currentBalance = balance;
                        // Formats with the currency sign and two decimals, for example 1234.5
                        // shows as ৳1234.50.
                        tvBalanceAmount.setText(String.format(Locale.getDefault(), "৳%.2f", currentBalance));
                    } else {
                        currentBalance = 0.0;
                        tvBalanceAmount.setText("৳০.০০");
                    }
                } else {
                    currentBalance = 0.0;
                    tvBalanceAmount.setText("৳০.০০");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(MemberMoneyExchangeActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadExchangeHistory() {
        lottieHistoryLoading.setVisibility(View.VISIBLE);
        rvExchangeHistory.setVisibility(View.GONE);

        // Listen to the specific node for history
        historyListener = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MoneyExchangeHistory").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The list is rebuilt from scratch on every change, so it always mirrors the whole
                // MoneyExchangeHistory node, including deletions.
                exchangeList.clear();
                if (snapshot.exists()) {
                    // Children come in key order, and push keys sort by creation time, so
                    // reversing the list afterwards puts the newest request first.
                    for (DataSnapshot record : snapshot.getChildren()) {
                        MoneyExchangeRecord exchangeRecord = record.getValue(MoneyExchangeRecord.class);
                        if (exchangeRecord != null) {
                            exchangeList.add(exchangeRecord);
                        }
                    }
                }

                // Show newest at top
                Collections.reverse(exchangeList);

                // A full refresh is used because the whole list was replaced, not single rows.
                adapter.notifyDataSetChanged();
                lottieHistoryLoading.setVisibility(View.GONE);
                rvExchangeHistory.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(MemberMoneyExchangeActivity.this, "ইতিহাস লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                // On failure only the spinner is hidden; the list stays hidden because nothing
                // valid was loaded.
                lottieHistoryLoading.setVisibility(View.GONE);
            }
        });
    }

    // --- Option Handling & Form Generation ---

    private void setupOptionListeners() {

        setupSingleOption(R.id.op_bkash, R.drawable.bkash_icon, OPTION_BKASH);
        setupSingleOption(R.id.op_nagad, R.drawable.nagad_icon, OPTION_NAGAD);
        setupSingleOption(R.id.op_rocket, R.drawable.rocket_icon, OPTION_ROCKET);
        setupSingleOption(R.id.op_islami_bank, R.drawable.ibbl_icon, OPTION_ISLAMI);
        setupSingleOption(R.id.op_dutch_bangla_bank, R.drawable.dbbl_icon, OPTION_DUTCH);

        // Custom handler for Ettehad Member Transfer
        View ettehadOptionView = findViewById(R.id.op_ettehad_member);
        // The member-to-member option is set up by hand instead of through setupSingleOption
        // because it opens EttehadMemberTransferActivity rather than building a form here.
        ImageView iconView = ettehadOptionView.findViewById(R.id.iv_option_icon);
        TextView nameView = ettehadOptionView.findViewById(R.id.tv_option_name);

        iconView.setImageResource(R.drawable.ic_ettehad);
        nameView.setText(OPTION_ETTEHAD);

        ettehadOptionView.setOnClickListener(v -> {
            Intent intent = new Intent(MemberMoneyExchangeActivity.this, EttehadMemberTransferActivity.class);
            startActivity(intent);
            // If another option was highlighted before this tap, that selection and its form are
            // reset so the screen is clean on return.
            if (selectedPaymentOption != null) goBackToOptions();
        });
    }

    private void setupSingleOption(int viewId, int iconResId, String optionName) {
        // Each option view has the same inner layout, so one helper fills its icon and label and
        // makes a tap record the label before updating the highlight.
        View optionView = findViewById(viewId);
        ImageView iconView = optionView.findViewById(R.id.iv_option_icon);
        TextView nameView = optionView.findViewById(R.id.tv_option_name);

        iconView.setImageResource(iconResId);
        nameView.setText(optionName);

        optionView.setOnClickListener(v -> {
            selectedOption = optionName;
            handleOptionSelection(v);
        });
    }

    private void handleOptionSelection(View selectedView) {
        // Keeps a single selection: the previous view loses its selected state and mark before the
        // new one gains them.
        if (selectedPaymentOption != null) {
            selectedPaymentOption.setSelected(false);
            ImageView prevSelectionMark = selectedPaymentOption.findViewById(R.id.iv_selection_mark);
            if (prevSelectionMark != null) prevSelectionMark.setVisibility(View.GONE);
        }

        selectedView.setSelected(true);
        ImageView selectionMark = selectedView.findViewById(R.id.iv_selection_mark);
        if (selectionMark != null) selectionMark.setVisibility(View.VISIBLE);
        selectedPaymentOption = selectedView;

        // Only now can the user go on to the form; showTransferForm still checks selectedOption on
        // its own.
        btnProceedToForm.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty; option wiring happens in setupOptionListeners.
     */
    private void setupPaymentOptions() {
        // Listeners are called from onCreate via setupOptionListeners
    }

    // --- Dynamic Form Inflation ---

    private void addInputField(Context context, String tag, String hint, int inputType, int maxLength) {
        // Each field is wrapped in a TextInputLayout for its floating hint; the tag on the inner
        // field is the key validateAndConfirmTransfer uses with findViewWithTag. Margins are given
        // in pixels.
        TextInputLayout textInputLayout = new TextInputLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 16, 0, 16);
        textInputLayout.setLayoutParams(params);
        textInputLayout.setHint(hint);
        int primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        textInputLayout.setHintTextColor(ColorStateList.valueOf(primaryColor));

        TextInputEditText editText = new TextInputEditText(context);
        editText.setTag(tag);
        editText.setInputType(inputType);
        // A maxLength of 0 means no length filter is added.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        textInputLayout.addView(editText);
        llDynamicFormFields.addView(textInputLayout);
    }

    private void addButton(Context context, String tag, String text, View.OnClickListener listener) {
        // The send button is created in code and carries its own click listener, which calls
        // validation with the same form container.
        Button button = new Button(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 32, 0, 0);
        button.setLayoutParams(params);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        llDynamicFormFields.addView(button);
    }

    private void inflateDynamicForm(String option) {
        // Clearing first keeps fields from piling up when the form is opened more than once.
        llDynamicFormFields.removeAllViews();
        String buttonText;

        if (option.equals(OPTION_BKASH) || option.equals(OPTION_NAGAD) || option.equals(OPTION_ROCKET)) {
            // Takes the first line of the label, for example the wallet name, to personalise the
            // number hint.
            String method = option.split("\n")[0];
            addInputField(this, "et_mfs_number", method + " পার্সোনাল নাম্বার দিন", InputType.TYPE_CLASS_PHONE, MOBILE_NUMBER_LENGTH);
            addInputField(this, "et_amount", "টাকার পরিমাণ", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0);
            addInputField(this, "et_password", "পাসওয়ার্ড", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
            buttonText = "পাঠান";
            addButton(this, "btn_mfs_send", buttonText, v -> validateAndConfirmTransfer(option, llDynamicFormFields));

        } else if (option.equals(OPTION_ISLAMI) || option.equals(OPTION_DUTCH)) {
            // Bank options ask for account number, holder and branch in addition to the amount and
            // password shared with wallet options.
            String method = option.split("\n")[0];
            addInputField(this, "et_bank_account", method + " একাউন্ট নাম্বার দিন", InputType.TYPE_CLASS_NUMBER, 0);
            addInputField(this, "et_account_holder", "একাউন্ট হোল্ডারের নাম দিন", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 0);
            addInputField(this, "et_branch_name", "ব্র্যাঞ্চ নাম দিন", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 0);
            addInputField(this, "et_amount", "টাকার পরিমাণ", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0);
            addInputField(this, "et_password", "পাসওয়ার্ড", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
            buttonText = "পাঠান";
            addButton(this, "btn_bank_send", buttonText, v -> validateAndConfirmTransfer(option, llDynamicFormFields));
        }
    }

    // --- Validation and Confirmation ---

    private void validateAndConfirmTransfer(String option, LinearLayout container) {
        // Fields are found by the tags given in inflateDynamicForm, so any tag renamed there must
        // be renamed here too.
        EditText etAmount = container.findViewWithTag("et_amount");
        EditText etPassword = container.findViewWithTag("et_password");

        if (etAmount == null || etPassword == null) { Toast.makeText(this, "ফর্মের তথ্য অনুপস্থিত।", Toast.LENGTH_SHORT).show(); return; }

        // Both values are trimmed, so input made only of spaces counts as empty.
        String amountStr = etAmount.getText().toString().trim();
        String inputPassword = etPassword.getText().toString().trim();

        if (amountStr.isEmpty() || inputPassword.isEmpty()) { Toast.makeText(this, "অনুগ্রহ করে টাকার পরিমাণ ও পাসওয়ার্ড দিন।", Toast.LENGTH_SHORT).show(); return; }

        String receiverNumber = "";
        String receiverAccountHolder = null;
        String receiverBranchName = null;

        if (option.equals(OPTION_BKASH) || option.equals(OPTION_NAGAD) || option.equals(OPTION_ROCKET)) {
            EditText etReceiverNumber = container.findViewWithTag("et_mfs_number");
            // The trimmed number must be exactly MOBILE_NUMBER_LENGTH characters, for example 11.
            if (etReceiverNumber == null || etReceiverNumber.getText().toString().trim().length() != MOBILE_NUMBER_LENGTH) {
                Toast.makeText(this, "মোবাইল নাম্বার ১১ ডিজিটের হতে হবে।", Toast.LENGTH_SHORT).show(); return;
            }
            receiverNumber = etReceiverNumber.getText().toString().trim();
        } else if (option.equals(OPTION_ISLAMI) || option.equals(OPTION_DUTCH)) {
            EditText etBankAccount = container.findViewWithTag("et_bank_account");
            EditText etAccountHolder = container.findViewWithTag("et_account_holder");
            EditText etBranchName = container.findViewWithTag("et_branch_name");
            if (etBankAccount.getText().toString().isEmpty() || etAccountHolder.getText().toString().isEmpty() || etBranchName.getText().toString().isEmpty()) {
                Toast.makeText(this, "ব্যাংকের সব তথ্য পূরণ করুন।", Toast.LENGTH_SHORT).show(); return;
            }
            // For bank transfers the account number fills receiverNumber, and the holder and
            // branch make the request a bank request later.
            receiverNumber = etBankAccount.getText().toString().trim();
            receiverAccountHolder = etAccountHolder.getText().toString().trim();
            receiverBranchName = etBranchName.getText().toString().trim();
        }

        double amount;
        // Zero and negative amounts are sent into the same catch by throwing, so "0", "-5" and
        // "abc" all give the same error toast.
        try { amount = Double.parseDouble(amountStr); if (amount <= 0) throw new NumberFormatException(); } catch (NumberFormatException e) { Toast.makeText(this, "টাকার পরিমাণ সঠিক নয়।", Toast.LENGTH_SHORT).show(); return; }

        // The charge is added on top of the amount: amount 500 gives charge 7.5 and total 507.5.
        double serviceCharge = amount * CHARGE_RATE_MFS_BANK;
        double totalDeduction = amount + serviceCharge;

        // Checked against the last balance the listener delivered; the database transaction checks
        // again against the stored value before deducting.
        if (totalDeduction > currentBalance) {
            showInsufficientBalanceDialog(totalDeduction);
            return;
        }

        // Create final variables required for inner class access
        final String finalReceiverNumber = receiverNumber;
        final String finalReceiverAccountHolder = receiverAccountHolder;
        final String finalReceiverBranchName = receiverBranchName;

        // Bank receivers show holder and account, for example "Name (A/C: 123)", while wallet
        // receivers show only the number.
        String receiverDisplay = finalReceiverAccountHolder != null ?
                finalReceiverAccountHolder + " (A/C: " + finalReceiverNumber + ")" :
                finalReceiverNumber;

        new AlertDialog.Builder(this)
                .setTitle("ট্রান্সফার নিশ্চিতকরণ")
                .setMessage(String.format(
                        Locale.getDefault(),
                        "আপনি %s-এ ৳%.2f পাঠাতে চান।\nসার্ভিস চার্জ (১.৫%%): ৳%.2f\nমোট খরচ (ব্যালেন্স থেকে কাটবে): ৳%.2f\n\nগ্রহীতা: %s",
                        option.replace("\n", " "),
                        amount,
                        serviceCharge,
                        totalDeduction,
                        receiverDisplay))

                .setPositiveButton("হ্যাঁ, নিশ্চিত", (dialog, which) ->
                        showPasswordVerificationDialog(option, amount, inputPassword, totalDeduction, finalReceiverNumber, finalReceiverAccountHolder, finalReceiverBranchName)
                )

                .setNegativeButton("না", null)

                .show();
    }

    private void showInsufficientBalanceDialog(double required) {
        // The positive button opens MemberAccountActivity so the user can add balance; this dialog
        // is also reused when the transaction aborts.
        new AlertDialog.Builder(this)
                .setTitle("অপর্যাপ্ত ব্যালেন্স")
                .setMessage(String.format(Locale.getDefault(), "আপনার ব্যালেন্স যথেষ্ট নয়। এই ট্রানজেকশনের জন্য ৳%.2f প্রয়োজন।", required))
                .setPositiveButton("ব্যালেন্স যোগ করুন", (dialog, which) -> {
                    Intent intent = new Intent(MemberMoneyExchangeActivity.this, MemberAccountActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    // --- Password Verification (Security) ---

    private void showPasswordVerificationDialog(final String option, final double amount, final String inputPassword, final double totalDeduction, final String receiverNumber, final String receiverAccountHolder, final String receiverBranchName) {
        // Builds the dialog from a custom layout; the window background is made transparent so the
        // layout's own background shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }

        // These views are looked up in the inflated layout, not the activity, because they belong
        // to the dialog.
        final EditText etPassword = dialogView.findViewById(R.id.et_password);
        final Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        final Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final LottieAnimationView lottieLoading = dialogView.findViewById(R.id.lottie_loading);
        final TextView tvForgotPassword = dialogView.findViewById(R.id.tv_forgot_password);

        // Pre-fill the password field with what the user entered before
        etPassword.setText(inputPassword);

        // Set listener for Forgot Password
        if (tvForgotPassword != null) {
            tvForgotPassword.setOnClickListener(v -> {
                Intent intent = new Intent(MemberMoneyExchangeActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                dialog.dismiss();
            });
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The password is checked by signing in again with the current account's email; only a
        // successful sign-in dismisses the dialog and submits the request.
        btnVerify.setOnClickListener(v -> {
            String enteredPassword = etPassword.getText().toString().trim();
            if (enteredPassword.isEmpty()) { Toast.makeText(this, "পাসওয়ার্ড দিন।", Toast.LENGTH_SHORT).show(); return; }

            // The verify button is hidden while the sign-in runs, so it cannot start a second
            // check, and it comes back when the task ends.
            btnVerify.setVisibility(View.GONE);
            lottieLoading.setVisibility(View.VISIBLE);

            FirebaseUser user = mAuth.getCurrentUser();
            // An account without an email cannot be checked this way, so the dialog closes with an
            // error.
            if (user != null && user.getEmail() != null) {
                String email = user.getEmail();

                // Re-authenticate user for security
                mAuth.signInWithEmailAndPassword(email, enteredPassword)
                        .addOnCompleteListener(task -> {
                            btnVerify.setVisibility(View.VISIBLE);
                            lottieLoading.setVisibility(View.GONE);

                            if (task.isSuccessful()) {
                                dialog.dismiss();
                                submitExchangeRequest(option, amount, totalDeduction, receiverNumber, receiverAccountHolder, receiverBranchName);
                            } else {
                                Toast.makeText(MemberMoneyExchangeActivity.this, "পাসওয়ার্ড ভুল হয়েছে।", Toast.LENGTH_LONG).show();
                            }
                        })
                        .addOnFailureListener(e -> {
                            btnVerify.setVisibility(View.VISIBLE);
                            lottieLoading.setVisibility(View.GONE);
                            Toast.makeText(MemberMoneyExchangeActivity.this, "পাসওয়ার্ড যাচাইয়ে ব্যর্থ: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        });
            } else {
                Toast.makeText(this, "ব্যবহারকারী যাচাই করা যায়নি।", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // --- Firebase Submission (Deduction and Pending Record Storage) ---

    private void submitExchangeRequest(String option, double amount, double totalDeduction, String receiverNumber, String receiverAccountHolder, String receiverBranchName) {
        // Pre-check against the last known balance
        if (totalDeduction > currentBalance) {
            // Rechecks the cached balance, since it may have changed while the dialogs were open.
            showInsufficientBalanceDialog(totalDeduction);
            return;
        }

        // Short id from the first eight characters of a random UUID, which are all hex digits,
        // upper-cased for display.
        String transactionId = UUID.randomUUID().toString().substring(0, 8).toUpperCase();

        // Create the Pending record
        MoneyExchangeRecord newRequest;
        // For example the bKash label becomes "বিকাশে পাঠান" and then "বিকাশে" once the trailing
        // word is removed.
        String cleanOption = option.replace("\n", " ").replace(" পাঠান", "");
        String senderInfo = "Sender ID: " + currentUserUid;

        // A request with holder and branch uses the longer bank constructor; wallet requests use
        // the shorter one without them.
        if (receiverAccountHolder != null && receiverBranchName != null) {
            newRequest = new MoneyExchangeRecord(
                    "Ettehad Balance",
                    cleanOption,
                    amount,
                    senderInfo,
                    receiverNumber,
                    receiverAccountHolder,
                    receiverBranchName,
                    STATUS_PENDING,
                    System.currentTimeMillis(),
                    transactionId);
        } else {
            newRequest = new MoneyExchangeRecord(
                    "Ettehad Balance",
                    cleanOption,
                    amount,
                    senderInfo,
                    receiverNumber,
                    STATUS_PENDING,
                    System.currentTimeMillis(),
                    transactionId);
        }

        // 1. Run Balance Transaction
        mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("balance")
                .runTransaction(new Transaction.Handler() {
                    // The handler may run more than once as the stored value changes; each run
                    // reads the balance, aborts when it is missing or below totalDeduction, and
                    // otherwise writes the reduced value.
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Double balance = mutableData.getValue(Double.class);
                        if (balance == null || balance < totalDeduction) {
                            return Transaction.abort(); // Stop if balance insufficient
                        }
                        // Deduct balance
                        mutableData.setValue(balance - totalDeduction);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                        // A database error, an abort for insufficient balance, and a committed
                        // deduction each take their own path; only a commit goes on to write the
                        // record.
                        if (databaseError != null) {
                            Toast.makeText(MemberMoneyExchangeActivity.this, "ব্যালেন্স কাটতে ব্যর্থ। ট্রানজেকশন বাতিল।", Toast.LENGTH_LONG).show();
                        } else if (!committed) { // Transaction was aborted (insufficient balance)
                            showInsufficientBalanceDialog(totalDeduction);
                        } else {
                            // 2. Balance Deducted Successfully -> Now save the Pending record
                            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MoneyExchangeHistory").push().setValue(newRequest)
                                    .addOnSuccessListener(aVoid -> {
                                        // Resets the form and selection; the balance and history
                                        // shown update through the live listeners, not here.
                                        goBackToOptions(); // Navigate back to options

                                        // Show Pending Success Dialog
                                        showSuccessDialog(String.format(Locale.getDefault(),
                                                "৳%.2f ট্রান্সফার রিকোয়েস্ট সফলভাবে জমা হয়েছে।", amount));
                                    })
                                    .addOnFailureListener(e -> Toast.makeText(MemberMoneyExchangeActivity.this,
                                            "ব্যালেন্স কেটেছে, কিন্তু রিকোয়েস্ট সেভ হয়নি। দ্রুত ম্যানেজারের সাথে যোগাযোগ করুন!",
                                            Toast.LENGTH_LONG).show());
                        }
                    }
                });
    }

    // --- Success Dialog ---
    private void showSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shows the given message in a custom success layout with a transparent window background.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_recharge_success, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvSuccessMessage = dialogView.findViewById(R.id.tv_success_message);
        tvSuccessMessage.setText(message);

        // Play Success Sound
        if (successMediaPlayer != null) {
            // The same player is reused, so a new success plays the sound from the start.
            successMediaPlayer.start();
        }

        // Disable cancel options
        dialog.setCancelable(false);
        // Neither back nor outside taps close it, so it stays for the full delay before the posted
        // dismiss runs.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // Dismiss automatically after 3 seconds, unless the screen is gone by then
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> { if (!isDestroyed()) dialog.dismiss(); },
                3000 // 3 seconds delay
        );
    }

    // --- WhatsApp Support ---

    private void openWhatsAppSupport() {
        String phone = "8801000000000";
        String message = "আস্সালামু আলাইকুম, আমি ইত্তেহাদ একাউন্ট ব্যালেন্স সংক্রান্ত সাপোর্ট চাই।";

        // Tries the WhatsApp app first; setPackage limits the intent to that app, so if it is
        // missing an ActivityNotFoundException leads to the web link instead.
        try {
            // The message is URL-encoded as UTF-8 so its text and spaces survive as a query
            // parameter.
            String encodedMessage = URLEncoder.encode(message, "UTF-8");
            String uri = "whatsapp://send?phone=" + phone + "&text=" + encodedMessage;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.setPackage("com.whatsapp");
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            try {
                String encodedMessage = URLEncoder.encode(message, "UTF-8");
                // The fallback web link uses the same phone and encoded text, and it can open in
                // any app that handles the link.
                String fallbackUrl = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + encodedMessage;
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                startActivity(fallbackIntent);
            } catch (Exception ex) {
                Toast.makeText(MemberMoneyExchangeActivity.this, "WhatsApp ইনস্টল করা নেই বা খুঁজে পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Catches other failures here, such as an encoding exception from URLEncoder.
            Toast.makeText(MemberMoneyExchangeActivity.this, "হোয়াটসঅ্যাপ খুলতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
        }
    }
}
