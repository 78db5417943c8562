/*
 * Shows one member's monthly investment record over a fixed twelve-month span. onCreate reads the
 * member id and manager name from the launching intent. fetchMemberProfile then reads the profile
 * once under that manager's node, and only when the profile exists does setupRealtimeListeners
 * attach a lasting listener on the member's investments node. Each update runs
 * refreshInvestmentData, which rebuilds the list the adapter holds and then hides the loading
 * animation. Tapping a row opens showDetailsDialog, whose copy button leads to a short success
 * dialog with a sound.
 */
package com.pelvania.ettehad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvania.ettehad.adapters.InvestmentDetailAdapter;
import com.pelvania.ettehad.models.InvestmentMonth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvestmentDetailsActivity extends AppCompatActivity {

    private TextView tvMemberName, tvMemberId;
    private RecyclerView recyclerView;
    private LottieAnimationView lottieAnimationView;
    private View mainContentLayout;
    /**
     * The name and amount are filled from the profile snapshot. The id and manager name come from
     * the intent and are never null once onCreate gets past its check.
     */
    private String linkedMemberId, linkedManagerName, linkedMemberName, monthlyInvestmentAmount;
    /**
     * The adapter holds this same list object, so it is refilled in place rather than replaced.
     */
    private List<InvestmentMonth> investmentList;
    private InvestmentDetailAdapter adapter;
    private DatabaseReference membersDbRef;
    private DatabaseReference memberProfileDbRef;
    /**
     * Kept so onDestroy can detach the exact listener that was added. It stays null if the profile
     * is missing or onCreate returns early.
     */
    private ValueEventListener investmentsListener;
    private static final String TAG = "InvestmentDetails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's contents out of screenshots, screen recordings and the
        // recent-apps preview.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_investment_details);

        tvMemberName = findViewById(R.id.tvMemberName);
        tvMemberId = findViewById(R.id.tvMemberId);
        recyclerView = findViewById(R.id.recyclerView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        mainContentLayout = findViewById(R.id.mainContentLayout);

        // ইন্টেন্ট থেকে ডেটা আনুন
        linkedMemberId = getIntent().getStringExtra("memberId");
        linkedManagerName = getIntent().getStringExtra("managerName");

        // Both extras are needed to build the database paths below, so the screen closes before
        // any reference or adapter is made.
        if (linkedMemberId == null || linkedManagerName == null) {
            Toast.makeText(this, "সদস্যের তথ্য খুঁজে পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        membersDbRef = FirebaseDatabase.getInstance().getReference("members").child(linkedMemberId);

        investmentList = new ArrayList<>();
        // this::showDetailsDialog is the row-click callback, so each tap opens the details dialog
        // for that row's item.
        adapter = new InvestmentDetailAdapter(this, investmentList, this::showDetailsDialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The loading animation stays until a profile or investments callback calls
        // hideLoadingState.
        showLoadingState();
        fetchMemberProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After an early finish, neither the listener nor membersDbRef was set. The null check
        // keeps onDestroy from touching them in that case.
        if (investmentsListener != null) {
            membersDbRef.child("investments").removeEventListener(investmentsListener);
        }
    }

    private void showLoadingState() {
        mainContentLayout.setVisibility(View.GONE);
        lottieAnimationView.setVisibility(View.VISIBLE);
        lottieAnimationView.playAnimation();
    }

    private void hideLoadingState() {
        lottieAnimationView.setVisibility(View.GONE);
        lottieAnimationView.pauseAnimation();
        mainContentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The profile is looked up under managers/<manager>/members/<id>, which is a different node
     * from the members/<id> node that holds the investments.
     */
    private void fetchMemberProfile() {
        // ম্যানেজারের নাম ব্যবহার করে সঠিক ডেটাবেস ঠিকানা তৈরি করুন
        memberProfileDbRef = FirebaseDatabase.getInstance()
                .getReference("managers").child(linkedManagerName).child("members").child(linkedMemberId);

        // This is a one-time read. Later edits to the profile are not reflected until the screen
        // is opened again.
        memberProfileDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    linkedMemberName = dataSnapshot.child("name").getValue(String.class);
                    String memberIdDisplay = dataSnapshot.child("memberId").getValue(String.class);
                    monthlyInvestmentAmount = dataSnapshot.child("amount").getValue(String.class);

                    tvMemberName.setText("নাম: " + (linkedMemberName != null ? linkedMemberName : "N/A"));
                    tvMemberId.setText("সদস্য আইডি: " + (memberIdDisplay != null ? memberIdDisplay : "N/A"));

                    // The investments listener is attached only on this branch. With no profile,
                    // the list stays empty and only the fallback header is shown.
                    setupRealtimeListeners();
                } else {
                    tvMemberName.setText("নাম পাওয়া যায়নি");
                    tvMemberId.setText("সদস্য আইডি: " + linkedMemberId);
                    hideLoadingState();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Failed to load member profile: " + databaseError.getMessage());
                tvMemberName.setText("ডেটা লোড করতে ব্যর্থ");
                tvMemberId.setText("সদস্য আইডি: " + linkedMemberId);
                hideLoadingState();
            }
        });
    }


    private void setupRealtimeListeners() {
        DatabaseReference investmentsRef = membersDbRef.child("investments");
        // This listener stays attached until onDestroy and fires on the first load and on every
        // later change, rebuilding the whole list each time.
        investmentsListener = investmentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot investmentsSnapshot) {
                refreshInvestmentData(investmentsSnapshot);
                hideLoadingState();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Failed to load investment data: " + databaseError.getMessage());
                Toast.makeText(InvestmentDetailsActivity.this, "ডেটা লোড করতে ব্যর্থ: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                hideLoadingState();
            }
        });
    }

    /**
     * The whole list is rebuilt from the snapshot on each change. Months with no child in the
     * snapshot become "not_submitted" placeholders, so the list always has twelve rows.
     */
    private void refreshInvestmentData(@NonNull DataSnapshot investmentsSnapshot) {
        investmentList.clear();
        final List<InvestmentMonth> tempList = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        // The year, month and day are fixed in code and are the first month shown. The time of day
        // is not reset, but only the year and month are used below.
        calendar.set(2025, Calendar.MAY, 1); // ০১.০৫.২০২৫ তারিখ থেকে শুরু হবে

        for (int i = 0; i < 12; i++) {
            // The fixed US locale keeps the "yyyy-MM" key the same whatever the device language
            // is, so it matches the child names under investments. A June entry, for example, ends
            // in "-06".
            String monthKey = new SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.getTime());
            String monthName = new SimpleDateFormat("MMMM yyyy", new Locale("bn", "BD")).format(calendar.getTime());

            DataSnapshot monthSnapshot = investmentsSnapshot.child(monthKey);

            if (monthSnapshot.exists()) {
                String amount = monthSnapshot.child("amount").getValue(String.class);
                String paymentMethod = monthSnapshot.child("paymentMethod").getValue(String.class);
                String transactionId = monthSnapshot.child("transactionId").getValue(String.class);
                String paymentDateTimeStr = monthSnapshot.child("paymentDateTime").getValue(String.class);
                Object pointsObj = monthSnapshot.child("pointsEarned").getValue();
                // The database may return a whole number as Long or a decimal as Double, so both
                // are read through Number. Any other type, or a missing value, counts as 0.0
                // points.
                double points = (pointsObj instanceof Number) ? ((Number) pointsObj).doubleValue() : 0.0;

                String formattedPaymentDate = "N/A";
                // When the timestamp is absent or does not match "yyyy-MM-dd HH:mm:ss", the date
                // shown stays "N/A".
                if (paymentDateTimeStr != null) {
                    try {
                        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = apiFormat.parse(paymentDateTimeStr);
                        SimpleDateFormat finalFormat = new SimpleDateFormat("dd MMMM, yyyy, hh:mm:ss a", new Locale("bn", "BD"));
                        formattedPaymentDate = finalFormat.format(date);
                    } catch (ParseException e) {
                        Log.e(TAG, "Failed to parse date string: " + paymentDateTimeStr, e);
                    }
                }

                // The stored amount is shown with the taka sign appended, and the item is marked
                // paid with status "submitted".
                tempList.add(new InvestmentMonth(monthName, amount + " ৳", paymentMethod, transactionId, formattedPaymentDate, points, true, "submitted"));
            } else {
                tempList.add(new InvestmentMonth(monthName, null, null, null, null, 0.0, false, "not_submitted"));
            }
            calendar.add(Calendar.MONTH, 1);
        }

        // Rows are ordered by parsing their Bengali month names back into dates. If either name
        // fails to parse, the pair counts as equal, and List.sort is stable, so those rows keep
        // their generated order.
        tempList.sort((o1, o2) -> {
            try {
                Date date1 = new SimpleDateFormat("MMMM yyyy", new Locale("bn", "BD")).parse(o1.getMonthName());
                Date date2 = new SimpleDateFormat("MMMM yyyy", new Locale("bn", "BD")).parse(o2.getMonthName());
                return date1.compareTo(date2);
            } catch (ParseException e) {
                return 0;
            }
        });

        investmentList.clear();
        investmentList.addAll(tempList);
        // A full refresh is signalled because every row may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter calls this with the tapped row's item.
     */
    public void showDetailsDialog(InvestmentMonth item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_investment_details, null);
        builder.setView(dialogView);

        TextView tvDetailsName = dialogView.findViewById(R.id.tvDetailsName);
        TextView tvDetailsId = dialogView.findViewById(R.id.tvDetailsId);
        TextView tvDetailsMonth = dialogView.findViewById(R.id.tvDetailsMonth);
        TextView tvDetailsMethod = dialogView.findViewById(R.id.tvDetailsMethod);
        TextView tvDetailsTransactionId = dialogView.findViewById(R.id.tvDetailsTransactionId);
        TextView tvDetailsAmount = dialogView.findViewById(R.id.tvDetailsAmount);
        TextView tvDetailsPoints = dialogView.findViewById(R.id.tvDetailsPoints);
        TextView tvDetailsTime = dialogView.findViewById(R.id.tvDetailsTime);
        Button btnCopy = dialogView.findViewById(R.id.btnCopy);
        Button btnShare = dialogView.findViewById(R.id.btnShare);

        // Name and id are taken from the header text with the prefix removed. If the profile was
        // not found, the header reads "নাম পাওয়া যায়নি", which has no prefix to remove, so it is
        // shown whole.
        tvDetailsName.setText("নাম: " + tvMemberName.getText().toString().replace("নাম: ", ""));
        tvDetailsId.setText("সদস্য আইডি: " + tvMemberId.getText().toString().replace("সদস্য আইডি: ", ""));
        tvDetailsMonth.setText("মাস: " + item.getMonthName());
        tvDetailsMethod.setText("পেমেন্ট মাধ্যম: " + item.getPaymentMethod());
        tvDetailsTransactionId.setText("শেষ ৩/৪ সংখ্যা: " + item.getTransactionId());
        tvDetailsAmount.setText("পরিমাণ: " + item.getAmount());
        // "%.0f" rounds points to a whole number with half-up rounding, so 12.5 is shown as "13".
        tvDetailsPoints.setText("অর্জন করা পয়েন্ট: " + String.format(Locale.getDefault(), "%.0f", item.getPoints()) + " পয়েন্ট");
        tvDetailsTime.setText("পেমেন্টের সময়: " + item.getPaymentDateTime());

        final AlertDialog dialog = builder.create();
        // The text is built once and used by both buttons, so copying and sharing produce the same
        // content.
        final String shareText = "বিনিয়োগের বিস্তারিত:\n" +
                "নাম: " + tvDetailsName.getText().toString().replace("নাম: ", "") + "\n" +
                "সদস্য আইডি: " + tvDetailsId.getText().toString().replace("সদস্য আইডি: ", "") + "\n" +
                "মাস: " + item.getMonthName() + "\n" +
                "পেমেন্ট মাধ্যম: " + item.getPaymentMethod() + "\n" +
                "শেষ ৩/৪ সংখ্যা: " + item.getTransactionId() + "\n" +
                "পরিমাণ: " + item.getAmount() + "\n" +
                "অর্জন করা পয়েন্ট: " + String.format(Locale.getDefault(), "%.0f", item.getPoints()) + " পয়েন্ট\n" +
                "পেমেন্ট সময়: " + item.getPaymentDateTime();

        btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Investment Details", shareText);
            clipboard.setPrimaryClip(clip);
            // The details dialog is dismissed first so that the success dialog shows on its own.
            dialog.dismiss();
            showSuccessDialog();
        });

        btnShare.setOnClickListener(v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // A chooser is used so the user picks the app that receives the plain-text details.
            startActivity(Intent.createChooser(shareIntent, "বিস্তারিত শেয়ার করুন"));
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_success, null);
        builder.setView(dialogView);
        // Back and outside taps do nothing, so the timed dismiss below is what closes this dialog.
        builder.setCancelable(false);

        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.success);
        // MediaPlayer.create returns null if the sound cannot be prepared. In that case the dialog
        // is still shown, just without sound.
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // The player is released once playback ends, since nothing else keeps a reference to
            // it.
            mediaPlayer.setOnCompletionListener(player -> player.release());
        }

        AlertDialog successDialog = builder.create();
        successDialog.show();

        // The Handler binds to the main looper because this runs from a click on the UI thread.
        // The dialog closes 3000 ms (3 s) after being shown, unless the screen is gone by then.
        new Handler().postDelayed(() -> {
            if (!isDestroyed()) successDialog.dismiss();
        }, 3000);
    }
}
