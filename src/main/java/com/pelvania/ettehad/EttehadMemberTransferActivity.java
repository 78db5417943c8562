/*
 * Lets a signed-in member send part of their balance to another member, by member id, as a pending
 * request. onCreate resolves the user's node under EttehadUserManage and starts a live balance
 * listener. The send button checks the input against that cached balance, asks for confirmation,
 * re-checks the password by signing in again, and only then calls submitTransfer. submitTransfer
 * deducts the amount from MemberAccount/balance in a database transaction and, once that commits,
 * pushes a MoneyExchangeRecord to MoneyExchangeHistory. currentBalance is shared between the
 * listener and validation, while the transaction reads the stored balance itself.
 */
package com.pelvania.ettehad;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvania.ettehad.models.MoneyExchangeRecord;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;
import java.util.UUID;

public class EttehadMemberTransferActivity extends AppCompatActivity {

    private TextView tvBalanceAmount;
    private EditText etReceiverMemberId, etAmount, etPassword;

    private FirebaseAuth mAuth;
    /**
     * Points at EttehadUserManage/{uid}. It is set in onCreate before any other method runs, and
     * every balance read, deduction and history write goes through it.
     */
    private DatabaseReference userRef;
    private String currentUserUid;

    /**
     * Mirrors the stored balance and is kept current by loadUserBalance. It stays 0.0 until the
     * first read arrives, so any positive amount is rejected before then.
     */
    private double currentBalance = 0.0;

    /**
     * Written as the toAccount of every record this screen creates.
     */
    private static final String OPTION_ETTEHAD = "ইত্তেহাদ সদস্যকে";
    private static final String STATUS_PENDING = "Pending";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ettehad_member_transfer);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Without a user there is no uid to build userRef, so the screen closes before any view is
        // bound or listener attached.
        if (currentUser == null) {
            Toast.makeText(this, "User not authenticated.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        currentUserUid = currentUser.getUid();
        userRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage").child(currentUserUid);

        tvBalanceAmount = findViewById(R.id.tv_balance_amount);
        etReceiverMemberId = findViewById(R.id.et_receiver_member_id);
        etAmount = findViewById(R.id.et_amount);
        etPassword = findViewById(R.id.et_password);
        Button btnSend = findViewById(R.id.btn_send);

        // Called after the views are bound, because the listener writes to tvBalanceAmount.
        loadUserBalance();
        btnSend.setOnClickListener(v -> validateAndConfirmTransfer());
    }

    private void loadUserBalance() {
        // addValueEventListener fires again on every change, so the shown balance and
        // currentBalance follow the deductions made by submitTransfer.
        userRef.child("MemberAccount").child("balance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Double balance = dataSnapshot.getValue(Double.class);
                // A missing balance node reads as null and is treated as zero.
                currentBalance = balance != null ? balance : 0.0;
                tvBalanceAmount.setText(String.format(Locale.getDefault(), "৳%.2f", currentBalance));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(EttehadMemberTransferActivity.this, "ব্যালেন্স লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks the fields in order: all three must be non-empty, the amount must be a positive
     * number, and it must be within the cached balance. The first failure shows a toast and stops.
     * For example, with a balance of 500, "600" fails the balance check, while "0" and "abc" both
     * fail the number check.
     */
    private void validateAndConfirmTransfer() {
        String receiverMemberId = etReceiverMemberId.getText().toString().trim();
        String amountStr = etAmount.getText().toString().trim();
        String inputPassword = etPassword.getText().toString().trim();

        if (receiverMemberId.isEmpty() || amountStr.isEmpty() || inputPassword.isEmpty()) {
            Toast.makeText(this, "অনুগ্রহ করে সব তথ্য পূরণ করুন।", Toast.LENGTH_SHORT).show();
            return;
        }

        double amount;
        // Zero and negative amounts are thrown into the same catch as unparsable text, so both get
        // one message.
        try { amount = Double.parseDouble(amountStr); if (amount <= 0) throw new NumberFormatException(); } catch (NumberFormatException e) { Toast.makeText(this, "টাকার পরিমাণ সঠিক নয়।", Toast.LENGTH_SHORT).show(); return; }

        // Compares against the cached value only; the transaction in submitTransfer checks again
        // against the stored balance.
        if (amount > currentBalance) {
            Toast.makeText(this, "আপনার ব্যালেন্স যথেষ্ট নয়।", Toast.LENGTH_SHORT).show();
            return;
        }

        // On confirmation, the password typed on the main form is passed on so it can pre-fill the
        // verification dialog.
        new AlertDialog.Builder(this)
                .setTitle("ট্রান্সফার নিশ্চিতকরণ")
                .setMessage(String.format(Locale.getDefault(),
                        "আপনি ইত্তেহাদ সদস্যকে ৳%.2f পাঠাতে চান।\n\nগ্রহীতার সদস্য আইডি: %s", amount, receiverMemberId))
                .setPositiveButton("হ্যাঁ, নিশ্চিত", (dialog, which) ->
                        showPasswordVerificationDialog(amount, inputPassword, receiverMemberId))
                .setNegativeButton("না", null)
                .show();
    }

    /**
     * Confirms identity by signing in again with the current account's email and the entered
     * password. Only a successful sign-in dismisses the dialog and submits the transfer. The
     * password from the main form only pre-fills the field and can be edited here.
     */
    private void showPasswordVerificationDialog(final double amount, final String inputPassword, final String receiverMemberId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_verification, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // The transparent window background lets the dialog layout's own background and shape show
        // through.
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); }

        final EditText etDialogPassword = dialogView.findViewById(R.id.et_password);
        final Button btnVerify = dialogView.findViewById(R.id.btn_verify_password);
        final Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final LottieAnimationView lottieLoading = dialogView.findViewById(R.id.lottie_loading);
        final TextView tvForgotPassword = dialogView.findViewById(R.id.tv_forgot_password);

        etDialogPassword.setText(inputPassword);

        tvForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(EttehadMemberTransferActivity.this, ForgotPasswordActivity.class));
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnVerify.setOnClickListener(v -> {
            String enteredPassword = etDialogPassword.getText().toString().trim();
            if (enteredPassword.isEmpty()) { Toast.makeText(this, "পাসওয়ার্ড দিন।", Toast.LENGTH_SHORT).show(); return; }

            // The verify button is hidden while the sign-in runs, so a second tap cannot start
            // another sign-in. It is restored on completion whether or not the sign-in succeeded.
            btnVerify.setVisibility(View.GONE);
            lottieLoading.setVisibility(View.VISIBLE);

            FirebaseUser user = mAuth.getCurrentUser();
            // With no user or no email there is nothing to sign in with, so the dialog closes
            // without submitting.
            if (user != null && user.getEmail() != null) {
                mAuth.signInWithEmailAndPassword(user.getEmail(), enteredPassword)
                        .addOnCompleteListener(task -> {
                            btnVerify.setVisibility(View.VISIBLE);
                            lottieLoading.setVisibility(View.GONE);

                            if (task.isSuccessful()) {
                                dialog.dismiss();
                                submitTransfer(amount, receiverMemberId);
                            } else {
                                Toast.makeText(EttehadMemberTransferActivity.this, "পাসওয়ার্ড ভুল হয়েছে।", Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                Toast.makeText(this, "ব্যবহারকারী যাচাই করা যায়নি।", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The record is built before the transaction, so its timestamp marks the moment of submission,
     * not the moment of commit.
     */
    private void submitTransfer(final double amount, final String receiverMemberId) {
        // Takes the first 8 characters of a random UUID and upper-cases them; for example,
        // "3f2a9c1e-..." becomes "3F2A9C1E".
        String transactionId = UUID.randomUUID().toString().substring(0, 8).toUpperCase();

        final MoneyExchangeRecord record = new MoneyExchangeRecord(
                "Ettehad Balance",
                OPTION_ETTEHAD,
                amount,
                "Sender ID: " + currentUserUid,
                receiverMemberId,
                STATUS_PENDING,
                System.currentTimeMillis(),
                transactionId);

        // runTransaction re-runs doTransaction with the latest stored value if another write lands
        // first, so the balance check and the deduction apply to the same value.
        userRef.child("MemberAccount").child("balance").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Double balance = mutableData.getValue(Double.class);
                // A null balance, or one below the amount, aborts, and onComplete then sees
                // committed as false. For example, a balance of 300 with an amount of 500 aborts,
                // while a balance of 500 with an amount of 300 stores 200.
                if (balance == null || balance < amount) {
                    return Transaction.abort();
                }
                mutableData.setValue(balance - amount);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                // There are three outcomes: a database error, an abort for insufficient funds, or
                // a commit. Only the commit path writes the history record.
                if (databaseError != null) {
                    Toast.makeText(EttehadMemberTransferActivity.this, "ব্যালেন্স কাটতে ব্যর্থ। ট্রানজেকশন বাতিল।", Toast.LENGTH_LONG).show();
                } else if (!committed) {
                    Toast.makeText(EttehadMemberTransferActivity.this, "আপনার ব্যালেন্স যথেষ্ট নয়।", Toast.LENGTH_LONG).show();
                } else {
                    // push() gives each record its own key. This write runs only after the
                    // deduction has committed, so if it fails the balance stays reduced, the
                    // failure toast says so, and the screen stays open.
                    userRef.child("MoneyExchangeHistory").push().setValue(record)
                            .addOnSuccessListener(aVoid -> {
                                Toast.makeText(EttehadMemberTransferActivity.this, String.format(Locale.getDefault(),
                                        "৳%.2f ট্রান্সফার রিকোয়েস্ট সফলভাবে জমা হয়েছে।", amount), Toast.LENGTH_LONG).show();
                                finish();
                            })
                            .addOnFailureListener(e -> Toast.makeText(EttehadMemberTransferActivity.this,
                                    "ব্যালেন্স কেটেছে, কিন্তু রিকোয়েস্ট সেভ হয়নি। দ্রুত ম্যানেজারের সাথে যোগাযোগ করুন!",
                                    Toast.LENGTH_LONG).show());
                }
            }
        });
    }
}
