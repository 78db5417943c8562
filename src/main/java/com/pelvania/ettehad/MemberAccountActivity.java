/*
 * Shows a signed-in member's account screen with two tabs: a dashboard with the live balance,
 * payment instructions and a payment-method picker, and a list of past balance requests. onCreate
 * wires the views and attaches four Realtime Database listeners only when a user is signed in.
 * Those listeners keep the balance, instruction text, spinner entries and history current until
 * onDestroy removes them from the same paths. Adding balance runs through three steps in order:
 * the entry dialog checks the input, a password dialog signs the user in again with their email,
 * and only then is a Pending record pushed under the user's paymentHistory node, followed by a
 * timed success dialog.
 */
package com.pelvania.ettehad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvania.ettehad.models.PaymentHistoryMemberAccount;
import com.pelvania.ettehad.models.PaymentHistoryMemberAccountAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every read and write goes through paths under EttehadUserManage/<uid>/MemberAccount or
 * InvestmentInstructions/EttehadMemberAccountAndBalance, built from mDatabase and currentUserUid,
 * so a path change must be made in both the attach and the onDestroy removal.
 */
public class MemberAccountActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    /**
     * Root reference, set only on the signed-in path of onCreate; onDestroy treats a null value as
     * the sign that no listeners were attached.
     */
    private DatabaseReference mDatabase;
    /**
     * Set once in onCreate from the signed-in user and used for every per-user path; it stays null
     * when the activity finishes early for a missing user.
     */
    private String currentUserUid;

    // UI Views
    private LottieAnimationView lottieBalanceAnimation, lottieHistoryLoading, lottieWhatsappSupport;
    private TextView tvBalanceAmount, tvPaymentUpdateMessage, tvInstructionToggle;
    private TextView tvDashboard, tvPaymentHistory;
    private View dashboardIndicator, historyIndicator;
    private LinearLayout dashboardContainer, historyContainer;
    private TextView tvForgotPassword;

    private Spinner spinnerPaymentMethod;
    private LinearLayout llSelectedNumber;
    private TextView tvSelectedNumber;
    private ImageView ivCopySelectedNumber;
    private Button btnAddBalance;

    private RecyclerView rvPaymentHistory;
    /**
     * Backing list shared with the adapter by reference; the history listener clears and refills
     * this same instance instead of replacing it, which is why notifyDataSetChanged alone
     * refreshes the list.
     */
    private List<PaymentHistoryMemberAccount> historyList;
    private PaymentHistoryMemberAccountAdapter adapter;

    /**
     * Created once in onCreate and reused for each success dialog; it is null if creation failed,
     * so each use checks for null first.
     */
    private MediaPlayer successMediaPlayer;

    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Index 0 is always the hint entry, added before the database entries on each update, so
     * spinner position n (n >= 1) is the nth method that had both a name and a number.
     */
    private List<String> paymentMethodNames; // Payment method names shown in the spinner
    /**
     * Keyed by display name: two methods with the same name keep only the later number in the map,
     * while the name list still shows both entries.
     */
    private Map<String, String> paymentMethodsMap; // Map to store name -> number

    /**
     * True while the instruction text is shown in full; reset to false whenever new instruction
     * text arrives, matching the three-line layout set at the same moment.
     */
    private boolean isExpanded = false;
    /**
     * Latest non-null instruction text; null until the first value arrives, and
     * toggleInstructionText ignores clicks while it is null.
     */
    private String fullInstructionText;

    // The live listeners, removed in onDestroy.
    private ValueEventListener balanceListener, instructionListener, methodsListener, historyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_account);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Without a signed-in user, no views are looked up and no listeners are attached; the
        // activity shows a toast and finishes with mDatabase still null.
        if (currentUser != null) {
            currentUserUid = currentUser.getUid();
            mDatabase = FirebaseDatabase.getInstance().getReference();

            lottieBalanceAnimation = findViewById(R.id.lottie_balance_animation);
            lottieHistoryLoading = findViewById(R.id.lottie_history_loading);
            lottieWhatsappSupport = findViewById(R.id.lottie_whatsapp_support);
            tvBalanceAmount = findViewById(R.id.tv_balance_amount);
            tvPaymentUpdateMessage = findViewById(R.id.tv_payment_update_message);
            tvInstructionToggle = findViewById(R.id.tv_instruction_toggle);
            tvDashboard = findViewById(R.id.tv_dashboard);
            tvPaymentHistory = findViewById(R.id.tv_payment_history);
            dashboardIndicator = findViewById(R.id.dashboard_indicator);
            historyIndicator = findViewById(R.id.history_indicator);
            dashboardContainer = findViewById(R.id.dashboard_container);
            historyContainer = findViewById(R.id.history_container);
            spinnerPaymentMethod = findViewById(R.id.spinner_payment_method);
            llSelectedNumber = findViewById(R.id.ll_selected_number);
            tvSelectedNumber = findViewById(R.id.tv_selected_number);
            ivCopySelectedNumber = findViewById(R.id.iv_copy_selected_number);
            btnAddBalance = findViewById(R.id.btn_add_balance);
            rvPaymentHistory = findViewById(R.id.rv_payment_history);
            tvForgotPassword = findViewById(R.id.tv_forgot_password);

            // MediaPlayer.create can return null on failure as well as throw; both cases leave the
            // field null, and showSuccessDialog then skips the sound.
            try {
                successMediaPlayer = MediaPlayer.create(this, R.raw.success);
            } catch (Exception e) {
                successMediaPlayer = null;
            }

            // The list and adapter must exist before loadPaymentHistory attaches its listener,
            // because its callback clears and fills historyList.
            historyList = new ArrayList<>();
            adapter = new PaymentHistoryMemberAccountAdapter(historyList);
            rvPaymentHistory.setLayoutManager(new LinearLayoutManager(this));
            rvPaymentHistory.setAdapter(adapter);

            // Both collections are created before setupDynamicSpinner, whose data callback
            // rewrites them and whose selection callback reads the map.
            paymentMethodsMap = new HashMap<>();
            paymentMethodNames = new ArrayList<>();

            // The screen starts on the dashboard tab. The four load calls only attach listeners
            // whose callbacks arrive later on the main thread, so the views keep their initial
            // content until the first data comes in.
            showDashboard();
            loadUserBalance();
            loadPaymentInstructions();
            loadPaymentHistory();
            setupDynamicSpinner();

            // Set listeners
            tvDashboard.setOnClickListener(v -> showDashboard());
            tvPaymentHistory.setOnClickListener(v -> showPaymentHistory());
            btnAddBalance.setOnClickListener(v -> showAddBalanceDialog());
            // Copies the number view's current text as is, which is whatever the spinner selection
            // callback last set.
            ivCopySelectedNumber.setOnClickListener(v -> {
                String number = tvSelectedNumber.getText().toString();
                copyToClipboard(number);
            });
            tvInstructionToggle.setOnClickListener(v -> toggleInstructionText());
            lottieWhatsappSupport.setOnClickListener(v -> openWhatsAppSupport());

        } else {
            Toast.makeText(this, "User not authenticated.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the sound player and detaches each listener from the exact path it was attached
        // to. Removing from any other reference would leave the callback alive, still touching
        // views, after the activity is gone.
        super.onDestroy();
        if (successMediaPlayer != null) {
            successMediaPlayer.release();
            successMediaPlayer = null;
        }
        // mDatabase is set only on the signed-in path of onCreate, where all four listener fields
        // are also assigned, so this one check covers both.
        if (mDatabase != null) {
            DatabaseReference account = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount");
            account.child("balance").removeEventListener(balanceListener);
            account.child("paymentHistory").removeEventListener(historyListener);
            DatabaseReference instructions = mDatabase.child("InvestmentInstructions").child("EttehadMemberAccountAndBalance");
            instructions.child("Instruction").removeEventListener(instructionListener);
            instructions.child("Methods").removeEventListener(methodsListener);
        }
    }

    /**
     * The two tab methods set the same six properties as mirror images: the chosen tab gets white
     * text, a visible indicator and a visible container, and the other tab gets grey text and
     * hidden ones.
     */
    private void showDashboard() {
        dashboardContainer.setVisibility(View.VISIBLE);
        historyContainer.setVisibility(View.GONE);
        tvDashboard.setTextColor(Color.WHITE);
        dashboardIndicator.setVisibility(View.VISIBLE);
        tvPaymentHistory.setTextColor(Color.parseColor("#C0C0C0"));
        historyIndicator.setVisibility(View.GONE);
    }

    /**
     * Mirror of showDashboard; any tab state added there needs its opposite here.
     */
    private void showPaymentHistory() {
        dashboardContainer.setVisibility(View.GONE);
        historyContainer.setVisibility(View.VISIBLE);
        tvPaymentHistory.setTextColor(Color.WHITE);
        historyIndicator.setVisibility(View.VISIBLE);
        tvDashboard.setTextColor(Color.parseColor("#C0C0C0"));
        dashboardIndicator.setVisibility(View.GONE);
    }

    /**
     * This listener fires once with the stored value and again on every later change until
     * onDestroy, so the balance stays current while the screen is open. A missing node or null
     * value leaves the previous text in place.
     */
    private void loadUserBalance() {
        balanceListener = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("balance")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Double balance = dataSnapshot.getValue(Double.class);
                            if (balance != null) {
                                // Formats with two decimals and appends the taka sign. For
                                // example, a stored 1234.5 shows as 1234.50৳; Locale.getDefault()
                                // decides the decimal separator, so some locales show 1234,50৳.
                                tvBalanceAmount.setText(String.format(Locale.getDefault(), "%.2f৳", balance));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a cancelled read only a toast appears; the balance view keeps
                        // whatever it showed before.
                        Toast.makeText(MemberAccountActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadPaymentInstructions() {
        // Each update resets the view to three lines with an end ellipsis before setting the text.
        // A new instruction therefore always arrives collapsed, whatever the toggle showed before.
        instructionListener = mDatabase.child("InvestmentInstructions").child("EttehadMemberAccountAndBalance").child("Instruction")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String instructionText = dataSnapshot.getValue(String.class);
                            if (instructionText != null) {
                                fullInstructionText = instructionText;
                                tvPaymentUpdateMessage.setMaxLines(3); // Initially set max lines to 3
                                tvPaymentUpdateMessage.setEllipsize(TextUtils.TruncateAt.END); // Apply ellipsize
                                tvPaymentUpdateMessage.setText(fullInstructionText);
                                isExpanded = false;

                                // Check if text is ellipsized and show toggle button if needed
                                tvPaymentUpdateMessage.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                // The listener removes itself on its first call, so
                                                // the check runs once per text update and not on
                                                // every frame. The check waits for pre-draw because
                                                // the line layout is only measured by then, not
                                                // right after setText.
                                                tvPaymentUpdateMessage.getViewTreeObserver().removeOnPreDrawListener(this);
                                                // Show the toggle when the third line is ellipsized
                                                // or the text runs past three lines
                                                if (tvPaymentUpdateMessage.getLayout() != null &&
                                                    tvPaymentUpdateMessage.getLayout().getEllipsisCount(2) > 0) {
                                                    // getEllipsisCount(2) counts characters hidden on
                                                    // the third line (index 2). For example, a five-line
                                                    // text clipped to three lines gives a positive count
                                                    // there, so the toggle appears with its collapsed
                                                    // label.
                                                    tvInstructionToggle.setVisibility(View.VISIBLE);
                                                    tvInstructionToggle.setText("আরো দেখুন...");
                                                } else if (tvPaymentUpdateMessage.getLineCount() > 3) {
                                                    // Fallback when the layout reports no ellipsis on
                                                    // line index 2 but the view still counts more than
                                                    // three lines.
                                                    tvInstructionToggle.setVisibility(View.VISIBLE);
                                                    tvInstructionToggle.setText("আরো দেখুন...");
                                                } else {
                                                    tvInstructionToggle.setVisibility(View.GONE); // Not more than 3 lines, no need for toggle
                                                }
                                                // Returning true lets the current frame draw as
                                                // normal.
                                                return true;
                                            }
                                        }
                                );
                            } else {
                                // Shows the same text as for a missing node, so a null value and
                                // an absent path look the same to the user.
                                tvPaymentUpdateMessage.setText("নির্দেশিকা লোড করা যায়নি।");
                                tvInstructionToggle.setVisibility(View.GONE);
                            }
                        } else {
                            tvPaymentUpdateMessage.setText("নির্দেশিকা লোড করা যায়নি।");
                            tvInstructionToggle.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // fullInstructionText keeps its last value here; only the visible text and
                        // the toggle change.
                        tvPaymentUpdateMessage.setText("ডেটাবেজ সংযোগে সমস্যা।");
                        tvInstructionToggle.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Switches between three ellipsized lines and unlimited lines. Integer.MAX_VALUE removes the
     * line limit, and ellipsize must be cleared as well, or the END truncation would still cut the
     * text. The flag flips after the views change, so it describes the state just shown.
     */
    private void toggleInstructionText() {
        // Ignores clicks before any instruction text has arrived.
        if (fullInstructionText == null) return;

        if (isExpanded) {
            tvPaymentUpdateMessage.setMaxLines(3); // Collapse to 3 lines
            tvPaymentUpdateMessage.setEllipsize(TextUtils.TruncateAt.END); // Apply ellipsize
            tvInstructionToggle.setText("আরো দেখুন...");
        } else {
            tvPaymentUpdateMessage.setMaxLines(Integer.MAX_VALUE); // Expand to full text
            tvPaymentUpdateMessage.setEllipsize(null); // Remove ellipsize
            tvInstructionToggle.setText("কম দেখুন");
        }
        isExpanded = !isExpanded;
    }

    /**
     * The methods listener rebuilds the name list and the map from scratch on every change and
     * installs a fresh adapter. A fresh adapter starts at position 0, the hint. Item selection is
     * registered once, outside the data callback.
     */
    private void setupDynamicSpinner() {
        methodsListener = mDatabase.child("InvestmentInstructions").child("EttehadMemberAccountAndBalance").child("Methods")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Clearing both collections before re-adding the hint keeps index 0 as the
                        // hint however often the node changes.
                        paymentMethodNames.clear();
                        paymentMethodsMap.clear();
                        paymentMethodNames.add("পেমেন্ট মাধ্যম নির্বাচন করুন"); // Default hint

                        if (dataSnapshot.exists()) {
                            // Each child needs both a name and a number field. A child missing
                            // either is skipped and leaves no gap, so spinner positions stay
                            // contiguous.
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                String name = snapshot.child("name").getValue(String.class);
                                String number = snapshot.child("number").getValue(String.class);
                                if (name != null && number != null) {
                                    paymentMethodNames.add(name);
                                    paymentMethodsMap.put(name, number);
                                }
                            }
                        }
                        // The anonymous subclass makes the hint unselectable in the drop-down and
                        // shows it grey. The cast in getDropDownView relies on the drop-down row
                        // being a TextView, which simple_spinner_dropdown_item is.
                        spinnerAdapter = new ArrayAdapter<String>(MemberAccountActivity.this, R.layout.spinner_item_text, paymentMethodNames) {
                            @Override
                            public boolean isEnabled(int position) {
                                return position != 0; // Disable the first item (hint)
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                if (position == 0) {
                                    tv.setTextColor(Color.GRAY); // Hint color
                                } else {
                                    tv.setTextColor(Color.BLACK); // Normal text color
                                }
                                return view;
                            }
                        };
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerPaymentMethod.setAdapter(spinnerAdapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(MemberAccountActivity.this, "পেমেন্ট মাধ্যম লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                    }
                });

        // Registered once, so it survives adapter swaps and always reads the current map.
        spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) { // User selected an actual item, not the hint
                    String selectedMethod = (String) parent.getItemAtPosition(position);
                    // Looks up the number by the shown name; with duplicate names, every matching
                    // entry resolves to the last number stored.
                    String number = paymentMethodsMap.get(selectedMethod);
                    // An empty number string hides the row, just as a missing one does.
                    if (number != null && !number.isEmpty()) {
                        tvSelectedNumber.setText(number);
                        llSelectedNumber.setVisibility(View.VISIBLE);
                    } else {
                        tvSelectedNumber.setText("নম্বর/একাউন্ট পাওয়া যায়নি");
                        llSelectedNumber.setVisibility(View.GONE);
                    }
                } else {
                    tvSelectedNumber.setText("নম্বর/একাউন্ট এখানে প্রদর্শিত হবে");
                    llSelectedNumber.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                llSelectedNumber.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The loading animation shows until the first callback. Later updates arrive with the list
     * already visible, so only the first load shows the animation.
     */
    private void loadPaymentHistory() {
        lottieHistoryLoading.setVisibility(View.VISIBLE);
        rvPaymentHistory.setVisibility(View.GONE);

        historyListener = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("paymentHistory")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        historyList.clear();
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                // Each child is mapped to PaymentHistoryMemberAccount by its
                                // fields; null results are dropped and do not reach the adapter.
                                PaymentHistoryMemberAccount history = child.getValue(PaymentHistoryMemberAccount.class);
                                if (history != null) {
                                    historyList.add(history);
                                }
                            }
                        }
                        // Children arrive in key order, and push keys rise with creation time, so
                        // reversing puts the newest request first. For example, keys a, b and c
                        // show as c, b, a.
                        Collections.reverse(historyList); // Display latest first
                        adapter.notifyDataSetChanged();
                        lottieHistoryLoading.setVisibility(View.GONE);
                        rvPaymentHistory.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(MemberAccountActivity.this, "ইতিহাস লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                        // The list stays hidden here, since rvPaymentHistory is made visible only
                        // in onDataChange.
                        lottieHistoryLoading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds a fresh dialog on each click. The radio buttons are made mutually exclusive in code
     * through two lists, methods and types, and each list acts as one choice group.
     */
    private void showAddBalanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_balance, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        RadioButton rbBkash = dialogView.findViewById(R.id.rb_bkash);
        RadioButton rbNagad = dialogView.findViewById(R.id.rb_nagad);
        RadioButton rbRocket = dialogView.findViewById(R.id.rb_rocket);
        RadioButton rbIslamicBank = dialogView.findViewById(R.id.rb_islamic_bank);
        RadioButton rbDutchBanglaBank = dialogView.findViewById(R.id.rb_dutch_bangla_bank);
        RadioButton rbSendMoney = dialogView.findViewById(R.id.rb_send_money);
        RadioButton rbCashIn = dialogView.findViewById(R.id.rb_cash_in);
        RadioButton rbTransfer = dialogView.findViewById(R.id.rb_transfer);
        RadioButton rbCashOut = dialogView.findViewById(R.id.rb_cash_out);

        // Only buttons found in the inflated layout are added, so a missing id shrinks the group
        // instead of failing later. List order decides which button becomes the default.
        List<RadioButton> methodButtons = new ArrayList<>();
        if (rbBkash != null) methodButtons.add(rbBkash);
        if (rbNagad != null) methodButtons.add(rbNagad);
        if (rbRocket != null) methodButtons.add(rbRocket);
        if (rbIslamicBank != null) methodButtons.add(rbIslamicBank);
        if (rbDutchBanglaBank != null) methodButtons.add(rbDutchBanglaBank);

        List<RadioButton> typeButtons = new ArrayList<>();
        if (rbSendMoney != null) typeButtons.add(rbSendMoney);
        if (rbCashIn != null) typeButtons.add(rbCashIn);
        if (rbTransfer != null) typeButtons.add(rbTransfer);
        if (rbCashOut != null) typeButtons.add(rbCashOut);

        EditText etTransactionId = dialogView.findViewById(R.id.et_transaction_id);
        EditText etLastDigits = dialogView.findViewById(R.id.et_last_digits);
        EditText etAmount = dialogView.findViewById(R.id.et_amount);
        LinearLayout bankFieldsContainer = dialogView.findViewById(R.id.ll_bank_fields);
        EditText etAccountNumber = dialogView.findViewById(R.id.et_account_number);
        EditText etAccountHolderName = dialogView.findViewById(R.id.et_account_holder_name);
        Button btnSubmit = dialogView.findViewById(R.id.btn_submit_request);

        // Clicking a method unchecks the others in its list and switches fields: the two bank ids
        // show the account fields and hide the last-digits box, and any other method does the
        // reverse.
        for (RadioButton rb : methodButtons) {
            rb.setOnClickListener(v -> {
                for (RadioButton otherRb : methodButtons) {
                    if (otherRb.getId() != v.getId()) {
                        otherRb.setChecked(false);
                    }
                }
                boolean isBankSelected = v.getId() == R.id.rb_islamic_bank || v.getId() == R.id.rb_dutch_bangla_bank;
                if (isBankSelected) {
                    bankFieldsContainer.setVisibility(View.VISIBLE);
                    etLastDigits.setVisibility(View.GONE);
                } else {
                    bankFieldsContainer.setVisibility(View.GONE);
                    etLastDigits.setVisibility(View.VISIBLE);
                }
                etTransactionId.setVisibility(View.VISIBLE); // Always show transaction ID
            });
        }

        // Type buttons only keep a single checked choice; they change no other fields.
        for (RadioButton rb : typeButtons) {
            rb.setOnClickListener(v -> {
                for (RadioButton otherRb : typeButtons) {
                    if (otherRb.getId() != v.getId()) {
                        otherRb.setChecked(false);
                    }
                }
            });
        }

        // Checks the first method and runs its click handler so the field visibility matches the
        // default before the dialog opens; setChecked alone would not trigger the click listener.
        if (!methodButtons.isEmpty() && !methodButtons.get(0).isChecked()) {
            methodButtons.get(0).setChecked(true);
            methodButtons.get(0).callOnClick();
        }
        if (!typeButtons.isEmpty() && !typeButtons.get(0).isChecked()) {
            typeButtons.get(0).setChecked(true);
        }

        // Checks run in order: required fields, then transaction data for non-bank methods, then
        // the last-digits length, then amount parsing. The first failure shows a toast and
        // returns, leaving the dialog open with its input.
        btnSubmit.setOnClickListener(v -> {
            String selectedPaymentMethod = "";
            int selectedMethodId = -1;
            // Takes the first checked button in list order. A button with an empty label counts as
            // no choice and fails the required-field check.
            for (RadioButton rb : methodButtons) {
                if (rb.isChecked()) {
                    selectedPaymentMethod = rb.getText().toString().trim();
                    selectedMethodId = rb.getId();
                    break;
                }
            }

            String selectedPaymentType = "";
            for (RadioButton rb : typeButtons) {
                if (rb.isChecked()) {
                    selectedPaymentType = rb.getText().toString().trim();
                    break;
                }
            }

            String transactionId = etTransactionId.getText().toString().trim();
            String lastDigits = etLastDigits.getText().toString().trim();
            String accountNumber = etAccountNumber.getText().toString().trim();
            String accountHolderName = etAccountHolderName.getText().toString().trim();
            String amountStr = etAmount.getText().toString().trim();

            // Bank status here is decided by button id; submitPaymentRequest decides it again from
            // the label text.
            boolean isBankMethod = (selectedMethodId == R.id.rb_islamic_bank || selectedMethodId == R.id.rb_dutch_bangla_bank);

            // Validation logic
            if (amountStr.isEmpty() || selectedPaymentMethod.isEmpty() || selectedPaymentType.isEmpty() ||
                (isBankMethod && (accountNumber.isEmpty() || accountHolderName.isEmpty()))) {
                // Bank methods need an account number and a holder name; the transaction id and
                // the hidden last-digits box are not checked for them here.
                Toast.makeText(MemberAccountActivity.this, "অনুগ্রহ করে সকল তথ্য পূরণ করুন।", Toast.LENGTH_LONG).show();
                return;
            }

            // Additional validation for non-bank methods
            if (!isBankMethod && (transactionId.isEmpty() || lastDigits.isEmpty())) {
                Toast.makeText(MemberAccountActivity.this, "অনুগ্রহ করে সকল তথ্য পূরণ করুন।", Toast.LENGTH_LONG).show();
                return;
            }

            if (!isBankMethod) {
                // Checks length only. For example, 123 and 1234 pass while 12 and 12345 fail, and
                // any characters count, not just digits.
                if (lastDigits.length() < 3 || lastDigits.length() > 4) {
                    Toast.makeText(MemberAccountActivity.this, "শেষ ৩ বা ৪ ডিজিট সঠিকভাবে দিন।", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            double amount;
            try {
                // Text such as 500.5 parses; text such as 5oo throws, shows a toast and keeps the
                // dialog open.
                amount = Double.parseDouble(amountStr);
            } catch (NumberFormatException e) {
                Toast.makeText(MemberAccountActivity.this, "টাকার পরিমাণ সঠিক নয়।", Toast.LENGTH_LONG).show();
                return;
            }

            // The entry dialog stays open during verification and is passed along so a later step
            // can close it.
            showPasswordVerificationDialog(
                selectedPaymentMethod,
                selectedPaymentType,
                transactionId,
                lastDigits,
                accountNumber,
                accountHolderName,
                amount,
                dialog // Pass the original AlertDialog to dismiss it
            );
        });
        dialog.show();
    }

    /**
     * Asks for the account password and checks it by signing in again with the current user's
     * email. Only a successful sign-in reaches submitPaymentRequest, with the entry values passed
     * through unchanged.
     */
    private void showPasswordVerificationDialog(
            final String selectedPaymentMethod,
            final String selectedPaymentType,
            final String transactionId,
            final String lastDigits,
            final String accountNumber,
            final String accountHolderName,
            final double amount,
            final AlertDialog originalDialog) { // Original dialog to dismiss on success

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);
        AlertDialog passwordDialog = builder.create();

        // Makes the window background transparent, so the inflated view supplies the visible
        // background.
        if (passwordDialog.getWindow() != null) {
            passwordDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        EditText etPassword = dialogView.findViewById(R.id.et_password);
        Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        LottieAnimationView lottieLoading = dialogView.findViewById(R.id.lottie_loading);
        // This local hides the field of the same name and refers to the view inside this dialog.
        TextView tvForgotPassword = dialogView.findViewById(R.id.tv_forgot_password);

        // Set an OnClickListener for the "Forgot Password?" TextView
        if (tvForgotPassword != null) {
            // Opening ForgotPasswordActivity closes both dialogs, so the pending request is
            // dropped and has to be entered again.
            tvForgotPassword.setOnClickListener(v -> {
                // Navigate to ForgotPasswordActivity
                Intent intent = new Intent(MemberAccountActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                
                // Dismiss both the password dialog and the original "Add Balance" dialog
                passwordDialog.dismiss();
                originalDialog.dismiss();
            });
        }

        btnCancel.setOnClickListener(v -> passwordDialog.dismiss());

        btnVerify.setOnClickListener(v -> {
            String password = etPassword.getText().toString().trim();
            if (password.isEmpty()) {
                Toast.makeText(MemberAccountActivity.this, "পাসওয়ার্ড দিন।", Toast.LENGTH_SHORT).show();
                return;
            }

            // Hides the verify button while the sign-in runs so it cannot be pressed twice; both
            // completion listeners restore it.
            btnVerify.setVisibility(View.GONE);
            lottieLoading.setVisibility(View.VISIBLE);

            // Get current user's email for re-authentication
            FirebaseUser user = mAuth.getCurrentUser();
            if (user != null && user.getEmail() != null) {
                String email = user.getEmail();
                mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        // The completion listener runs for success and failure alike, and a failed
                        // task also triggers the failure listener below, so a rejected password
                        // produces both this listener's toast and the detailed one.
                        btnVerify.setVisibility(View.VISIBLE);
                        lottieLoading.setVisibility(View.GONE);
                        if (task.isSuccessful()) {
                            // Password correct, proceed with submitting the payment request
                            passwordDialog.dismiss();
                            // submitPaymentRequest closes originalDialog itself once the write
                            // settles.
                            submitPaymentRequest(
                                selectedPaymentMethod,
                                selectedPaymentType,
                                transactionId,
                                lastDigits,
                                accountNumber,
                                accountHolderName,
                                amount,
                                originalDialog // Pass to submitPaymentRequest to dismiss
                            );
                        } else {
                            Toast.makeText(MemberAccountActivity.this, "পাসওয়ার্ড ভুল হয়েছে।", Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnFailureListener(e -> {
                        btnVerify.setVisibility(View.VISIBLE);
                        lottieLoading.setVisibility(View.GONE);
                        Toast.makeText(MemberAccountActivity.this, "পাসওয়ার্ড যাচাইয়ে ব্যর্থ: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
            } else {
                // Without a user or an email address, the flow ends and both dialogs close.
                Toast.makeText(MemberAccountActivity.this, "ব্যবহারকারী যাচাই করা যায়নি।", Toast.LENGTH_SHORT).show();
                passwordDialog.dismiss();
                originalDialog.dismiss(); // Dismiss original dialog if user is not authenticated
            }
        });

        passwordDialog.show();
    }

    /**
     * Builds a Pending history record and writes it under a fresh push key. Bank requests store
     * the account number and holder name in the first two fields; other methods store the
     * transaction id and last digits there.
     */
    private void submitPaymentRequest(
            String selectedPaymentMethod,
            String selectedPaymentType,
            String transactionId,
            String lastDigits,
            String accountNumber,
            String accountHolderName,
            double amount,
            AlertDialog dialog) {

        // Decides bank status by comparing the method label with two fixed labels, so the result
        // depends on the radio button text matching them exactly.
        boolean isBankMethod = selectedPaymentMethod.equals("ইসলামী ব্যাংক") || selectedPaymentMethod.equals("ডাচ বাংলা ব্যাংক");
        // push() only creates a key locally; nothing is written until setValue below. Push keys
        // sort by creation time, which the history listener's reverse relies on.
        String newHistoryKey = mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("paymentHistory").push().getKey();


        // The timestamp is System.currentTimeMillis(), the device clock in milliseconds since the
        // epoch.
        PaymentHistoryMemberAccount newRequest = new PaymentHistoryMemberAccount(
                (isBankMethod ? accountNumber : transactionId),
                (isBankMethod ? accountHolderName : lastDigits),
                selectedPaymentMethod,
                amount,
                "Pending",
                System.currentTimeMillis(),
                selectedPaymentType
        );

        if (newHistoryKey != null) {
            // On either outcome the entry dialog closes; success also shows the success dialog,
            // and the history listener picks up the new entry without an extra call.
            mDatabase.child("EttehadUserManage").child(currentUserUid).child("MemberAccount").child("paymentHistory").child(newHistoryKey)
                .setValue(newRequest)
                .addOnSuccessListener(aVoid -> {
                    dialog.dismiss(); // Dismiss the original "Add Balance" dialog
                    showSuccessDialog("পেমেন্ট রিকোয়েস্ট সফলভাবে পাঠানো হয়েছে।");
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(MemberAccountActivity.this, "রিকোয়েস্ট পাঠাতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                    dialog.dismiss(); // Dismiss the original "Add Balance" dialog even on failure
                });
        }
    }

    private void showSuccessDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_recharge_success, null);
        builder.setView(dialogView);

        final AlertDialog successDialog = builder.create();
        if (successDialog.getWindow() != null) {
            successDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvSuccessMessage = dialogView.findViewById(R.id.tv_success_message);
        tvSuccessMessage.setText(message);

        // Reuses the single player from onCreate; calling start on a player that finished playing
        // plays it again from the beginning.
        if (successMediaPlayer != null) {
            successMediaPlayer.start();
        }

        // Cannot be cancelled by back or outside touches, so it stays up until the timed dismiss
        // below.
        successDialog.setCancelable(false);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.show();

        // The dialog auto-dismisses after 3000 ms, or 3 seconds, unless the screen is gone by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skips dismiss once the activity is destroyed, when the dialog's window may already
            // be gone.
            if (!isDestroyed()) successDialog.dismiss();
        }, 3000);
    }

    /**
     * Puts the text on the system clipboard under the label Payment Number and repeats it in a
     * toast; any text, including an empty string, is copied as is.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Payment Number", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "নম্বর কপি করা হয়েছে: " + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries the messaging app's own scheme first, pinned to its package. If no such app handles
     * the link, it falls back to the https send link for any app that can open it, and otherwise
     * shows a toast.
     */
    private void openWhatsAppSupport() {
        String phoneNumber = "8801000000000";
        String message = "আস্সালামু আলাইকুম, আমি ইত্তেহাদ একাউন্ট ব্যালেন্স সংক্রান্ত সাপোর্ট চাই।";
        String encodedMessage;
        try {
            // UTF-8 is a charset every Java platform must support, so the raw-text fallback is not
            // reached in practice. URLEncoder turns spaces into plus signs and non-ASCII letters
            // into percent-encoded UTF-8 bytes.
            encodedMessage = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedMessage = message;
        }

        String url = "whatsapp://send?phone=" + phoneNumber + "&text=" + encodedMessage;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // setPackage limits resolution to that one app, so startActivity throws
        // ActivityNotFoundException when the app is missing, which is what the catch below relies
        // on.
        intent.setPackage("com.whatsapp");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + encodedMessage));

            // resolveActivity checks for a handler first because a second startActivity with no
            // handler would throw again.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "WhatsApp ইনস্টল করা নেই বা খুঁজে পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
            }
        }
    }
}
