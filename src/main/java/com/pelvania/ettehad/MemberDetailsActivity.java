/*
 * Shows one member's profile and yearly investment summary on a screen that blocks screenshots,
 * using Firebase Realtime Database reads started from onCreate. The member record under
 * managers/{managerName}/members/{memberId} fills the profile card and supplies the monthly
 * amount. That amount is passed on to a read of members/{memberId}/investments, which totals paid
 * months, money and points. The loading animation is hidden when this chain ends, or when it fails
 * and the screen closes. A separate query on EttehadUserManage by ettehadMemberId fills the
 * account fields alongside it and never touches the loading state.
 */
package com.pelvania.ettehad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MemberDetailsActivity extends AppCompatActivity {

    private static final String TAG = "MemberDetailsActivity";
    /**
     * Used for both the annual target and the remaining month count. The summary labels in
     * calculateAndDisplaySummary hard-code "১২" in their text, so changing this value means
     * changing those labels too.
     */
    private static final int TOTAL_MONTHS = 12; // বার্ষিক বিনিয়োগের মোট মাস

    /**
     * managersDbRef is read for the profile and monthly amount, and membersDbRef for the
     * investments tree that is read only after the profile arrives.
     */
    private DatabaseReference managersDbRef, membersDbRef;
    private DatabaseReference usersDbRef; // EttehadUserManage ডেটাবেস রেফারেন্স

    private ImageView btnBack;
    private ImageView memberImage;
    private TextView memberName;
    private TextView memberId;
    private TextView UserName;
    private TextView user_email;
    private TextView memberPhone;
    private TextView UserBirthday;
    private TextView UserAge;
    /**
     * These views are filled by two different reads: the address and monthly amount come from the
     * member record, while the opening date and email status come from the EttehadUserManage
     * query.
     */
    private TextView memberAddress, tvMonthlyInvestmentAmount, account_opening_date, email_verification_status;

    /**
     * Written only by calculateAndDisplaySummary, so they keep their layout text until the
     * investments read succeeds.
     */
    private TextView tvTargetAmount;
    private TextView tvTotalCollectedAmount;
    private TextView tvRemainingAmount;
    private TextView tvCollectedMonths;
    private TextView tvRemainingMonths;
    private TextView tvTotalPoints;
    private ImageView btnCopyMemberId;

    /**
     * Toggled as a group by showLoadingState and hideLoadingState: the animation is visible
     * exactly when the three cards are gone.
     */
    private LottieAnimationView lottieAnimationView;
    private View profileCardLayout;
    private View memberInfoCardLayout;
    private View investmentSummaryCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE makes the window content blank in screenshots, screen recordings and the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_member_details);

        // ফায়ারবেস রেফারেন্স ইনিশিয়ালাইজ করুন
        managersDbRef = FirebaseDatabase.getInstance().getReference("managers");
        membersDbRef = FirebaseDatabase.getInstance().getReference("members");
        usersDbRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage"); // ইনিশিয়ালাইজ করুন

        // UI কম্পোনেন্ট ইনিশিয়ালাইজ করুন
        btnBack = findViewById(R.id.btnBack);
        memberImage = findViewById(R.id.memberImage);
        memberName = findViewById(R.id.memberName);
        memberId = findViewById(R.id.memberId);
        btnCopyMemberId = findViewById(R.id.btnCopyMemberId);

        UserName = findViewById(R.id.UserName);
        user_email = findViewById(R.id.user_email);
        memberPhone = findViewById(R.id.memberPhone);
        UserBirthday = findViewById(R.id.UserBirthday);
        UserAge = findViewById(R.id.UserAge);
        memberAddress = findViewById(R.id.memberAddress);
        tvMonthlyInvestmentAmount = findViewById(R.id.tvMonthlyInvestmentAmount);
        account_opening_date = findViewById(R.id.account_opening_date);
        email_verification_status = findViewById(R.id.email_verification_status);

        tvTargetAmount = findViewById(R.id.tvTargetAmount);
        tvTotalCollectedAmount = findViewById(R.id.tvTotalCollectedAmount);
        tvRemainingAmount = findViewById(R.id.tvRemainingAmount);
        tvCollectedMonths = findViewById(R.id.tvCollectedMonths);
        tvRemainingMonths = findViewById(R.id.tvRemainingMonths);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);

        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        profileCardLayout = findViewById(R.id.memberProfileCard);
        memberInfoCardLayout = findViewById(R.id.memberInfoCard);
        investmentSummaryCardLayout = findViewById(R.id.investmentSummaryCard);

        // Both extras are required; the member id is used both as a database key and as the value
        // matched against ettehadMemberId.
        String managerName = getIntent().getStringExtra("managerName");
        String memberIdFromIntent = getIntent().getStringExtra("memberId"); // ইন্টেন্ট থেকে আসা memberId ব্যবহার করুন

        // The two loads start at once and their callbacks can arrive in either order, since each
        // writes its own set of views.
        if (managerName != null && memberIdFromIntent != null) {
            loadMemberDetails(managerName, memberIdFromIntent); // সদস্য এবং বিনিয়োগের বিবরণ লোড করুন
            loadUserDetailsByEttehadMemberId(memberIdFromIntent); // সদস্যের ব্যবহারকারীর বিশদ লোড করুন EttehadMemberId ব্যবহার করে
        } else {
            Toast.makeText(this, "সদস্যের তথ্য খুঁজে পাওয়া যায়নি।", Toast.LENGTH_SHORT).show();
            finish();
        }

        btnBack.setOnClickListener(v -> finish());

        // The lambda captures the intent's id, so the copied text is the id as passed in, not the
        // label text with its prefix.
        btnCopyMemberId.setOnClickListener(v -> copyToClipboard(memberIdFromIntent, "সদস্য আইডি"));
    }

    // সদস্য এবং বিনিয়োগের বিবরণ লোড করার জন্য ফাংশন
    private void loadMemberDetails(String managerName, String memberIdFromIntent) {
        // Cards stay hidden until the investments read completes, so the summary is never shown
        // half filled.
        showLoadingState();

        // managers/{managerName}/members/{memberIdFromIntent} পথ ব্যবহার করে সরাসরি সদস্যের বিবরণ লোড করার চেষ্টা করুন
        DatabaseReference memberRef = managersDbRef.child(managerName).child("members").child(memberIdFromIntent);

        Log.d(TAG, "Attempting to load member details from managers path: " + memberRef.toString());

        // A single-value listener reads the node once; later changes in the database do not
        // refresh this screen.
        memberRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The screen may have been closed before the read finished; Glide refuses a
                // destroyed activity.
                if (isDestroyed()) return;
                // When the record exists the loading view stays up until loadInvestments finishes;
                // when it does not, the screen closes.
                if (dataSnapshot.exists()) {
                    String name = dataSnapshot.child("name").getValue(String.class);
                    String phone = dataSnapshot.child("phone").getValue(String.class);
                    String address = dataSnapshot.child("address").getValue(String.class);
                    String imageUrl = dataSnapshot.child("imageUrl").getValue(String.class);

                    // monthlyInvestment একটি স্ট্রিং হিসেবে নেওয়া এবং ডাবলে পার্স করা
                    String monthlyInvestmentString = dataSnapshot.child("amount").getValue(String.class); // আপনার JSON অনুযায়ী "amount" কি

                    // The amount is stored as a string; when it is absent or unparsable it stays
                    // 0, which makes the yearly target 0 and the remaining amount the negative of
                    // whatever was collected.
                    double actualMonthlyInvestment = 0;
                    if (monthlyInvestmentString != null) {
                        try {
                            actualMonthlyInvestment = Double.parseDouble(monthlyInvestmentString);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error parsing monthly amount from member node: " + monthlyInvestmentString, e);
                        }
                    }

                    memberName.setText(name != null ? name : "N/A");
                    memberId.setText("সদস্য আইডি: " + (memberIdFromIntent != null ? memberIdFromIntent : "N/A"));
                    memberPhone.setText("মোবাইল: " + (phone != null ? phone : "N/A"));
                    memberAddress.setText("ঠিকানা: " + (address != null ? address : "N/A"));
                    // %.0f rounds to whole taka, so 500.6 shows as 501, and digits here follow the
                    // device locale rather than bn-BD as in the summary.
                    tvMonthlyInvestmentAmount.setText("নির্ধারিত মাসিক বিনিয়োগ পরিমাণ: " + String.format(Locale.getDefault(), "%.0f ৳", actualMonthlyInvestment));

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        // The launcher icon is shown while the image loads and also if loading
                        // fails, matching the no-URL branch below.
                        Glide.with(MemberDetailsActivity.this)
                                .load(imageUrl)
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .signature(new ObjectKey(imageUrl))
                                .into(memberImage);
                    } else {
                        memberImage.setImageResource(R.mipmap.ic_launcher);
                    }

                    // সদস্যের মোট বিনিয়োগ এবং পয়েন্ট লোড করার জন্য ফাংশন কল করা
                    loadInvestments(memberIdFromIntent, actualMonthlyInvestment);

                } else {
                    hideLoadingState();
                    Log.w(TAG, "No member data found for " + memberIdFromIntent);
                    Toast.makeText(MemberDetailsActivity.this, "সদস্যের ডেটা পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideLoadingState();
                Log.e(TAG, "Failed to load member details: " + databaseError.getMessage());
                Toast.makeText(MemberDetailsActivity.this, "ডেটা লোড করতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
                // Closing on a failed read means the user never sees an empty profile card.
                finish();
            }
        });
    }

    // EttehadUserManage থেকে ettehadMemberId দিয়ে ব্যবহারকারীর ডেটা লোড করার ফাংশন
    private void loadUserDetailsByEttehadMemberId(String ettehadMemberId) {
        // EttehadUserManage নোডের নিচে ettehadMemberId ব্যবহার করে সার্চ করা হবে
        Query userQuery = usersDbRef.orderByChild("ettehadMemberId").equalTo(ettehadMemberId);

        Log.d(TAG, "Attempting to load user details using ettehadMemberId: " + ettehadMemberId);

        // The result is a parent snapshot whose children are every user node whose ettehadMemberId
        // equals the given id.
        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // No match only logs, leaving the user fields with their layout text; the cards
                // are still shown by the member and investments chain.
                if (dataSnapshot.exists()) {
                    // যেহেতু ettehadMemberId অনন্য এবং এটি ব্যবহারকারীর সাথে যুক্ত,
                    // তাই একটিমাত্র ফলাফল আশা করা হচ্ছে।
                    for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                        // Only the first matching child is used because of the break at the end of
                        // this block; any further matches are ignored.
                        String username = userSnapshot.child("username").getValue(String.class);
                        String email = userSnapshot.child("email").getValue(String.class);
                        // JSON থেকে ইটেহাদ সদস্যের জন্মদিন পান
                        String ettehadMemberBirthday = userSnapshot.child("ettehadMemberBirthday").getValue(String.class);
                        // The timestamp is taken as milliseconds since the epoch, the unit that
                        // new Date(long) expects.
                        Long timestamp = userSnapshot.child("timestamp").getValue(Long.class);
                        String emailVerificationStatus = userSnapshot.child("emailVerificationStatus").getValue(String.class);

                        UserName.setText("ইউজার নাম: " + (username != null ? username : "N/A"));
                        user_email.setText("ইমেল: " + (email != null ? email : "N/A"));
                        email_verification_status.setText("ইমেল স্ট্যাটাস: " + (emailVerificationStatus != null ? emailVerificationStatus : "N/A"));

                        // জন্মদিন এবং বয়স প্রদর্শন করুন
                        if (ettehadMemberBirthday != null && !ettehadMemberBirthday.isEmpty()) {
                            UserBirthday.setText("জন্মদিন: " + ettehadMemberBirthday);
                            calculateAndDisplayAge(ettehadMemberBirthday); // বয়স গণনা করুন
                        } else {
                            UserBirthday.setText("জন্মদিন: N/A");
                            UserAge.setText("আপনার বয়স: N/A");
                        }

                        if (timestamp != null) {
                            // The pattern appends the literal ইং after the year, and the bn-BD
                            // locale supplies Bengali month names.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy'ইং'", new Locale("bn", "BD"));
                            String formattedDate = sdf.format(new Date(timestamp));
                            account_opening_date.setText("অ্যাকাউন্ট খোলার তারিখ: " + formattedDate);
                        } else {
                            account_opening_date.setText("অ্যাকাউন্ট খোলার তারিখ: N/A");
                        }
                        Log.d(TAG, "User details loaded successfully.");
                        break; // প্রথম ম্যাচ পাওয়া গেলে লুপ থেকে বেরিয়ে যান
                    }
                } else {
                    Log.w(TAG, "No user data found in EttehadUserManage with ettehadMemberId: " + ettehadMemberId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Failed to load user details: " + databaseError.getMessage());
            }
        });
    }

    // জন্মদিন থেকে বয়স গণনা করার জন্য একটি সহায়ক ফাংশন
    private void calculateAndDisplayAge(String birthdayStr) {
        // SimpleDateFormat is lenient by default, so an out-of-range date such as 31-02-2000 rolls
        // forward to 2 March 2000 instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()); // আপনার JSON ফর্ম্যাট অনুযায়ী

        try {
            // parse throws ParseException only when the start of the text does not match
            // dd-MM-yyyy; extra trailing text is ignored.
            Date birthDate = sdf.parse(birthdayStr);
            if (birthDate != null) {
                Calendar birthCal = Calendar.getInstance();
                birthCal.setTime(birthDate);

                Calendar today = Calendar.getInstance();

                // Fields are subtracted one by one and negatives borrowed from the next larger
                // unit; for a 20-05-2000 birthday on 10-03-2025 this gives 25, -2 and -10 before
                // borrowing.
                int years = today.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
                int months = today.get(Calendar.MONTH) - birthCal.get(Calendar.MONTH);
                int days = today.get(Calendar.DAY_OF_MONTH) - birthCal.get(Calendar.DAY_OF_MONTH);

                if (days < 0) {
                    months--;
                    // A day borrow uses the length of the month before today's month: in the
                    // example, February 2025 has 28 days, so days become 18 and months -3.
                    today.add(Calendar.MONTH, -1);
                    days += today.getActualMaximum(Calendar.DAY_OF_MONTH);
                }

                // A negative month count borrows a year: -3 becomes 9 and 25 becomes 24, giving 24
                // years 9 months 18 days.
                if (months < 0) {
                    years--;
                    months += 12;
                }

                // Formatting with the bn-BD locale means the numbers use that locale's digits.
                String ageString = String.format(new Locale("bn", "BD"), "%d বছর %d মাস %d দিন", years, months, days);
                UserAge.setText("আপনার বয়স: " + ageString);

            }
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing birthday: " + birthdayStr, e);
            // The age line shows a format error message while the birthday line still shows the
            // raw text.
            UserAge.setText("আপনার বয়স: ডেটা ফরম্যাট ত্রুটি");
        }
    }


    // সদস্যের বিনিয়োগের বিবরণ লোড করার জন্য ফাংশন
    private void loadInvestments(String memberId, double actualMonthlyInvestment) {
        // members/{memberId}/investments পথ ব্যবহার করে বিনিয়োগের ডেটা লোড করা হচ্ছে
        DatabaseReference investmentsRef = membersDbRef.child(memberId).child("investments");

        Log.d(TAG, "Attempting to load investment details from members path: " + investmentsRef.toString());

        // onDataChange also runs when the path is empty; the summary then shows zero collected and
        // all twelve months remaining.
        investmentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot investmentsSnapshot) {
                // Summary calculation runs on the main thread and is the last step of the loading
                // chain begun in loadMemberDetails.
                calculateAndDisplaySummary(investmentsSnapshot, actualMonthlyInvestment);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideLoadingState();
                Log.e(TAG, "Failed to load investment details: " + databaseError.getMessage());
                Toast.makeText(MemberDetailsActivity.this, "বিনিয়োগের ডেটা লোড করতে সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
                // A failed investments read closes the screen even though the profile was already
                // filled.
                finish();
            }
        });
    }

    // মোট বিনিয়োগ পরিমাণ , জমাকৃত মাস , বাকি মাস , মোট পরিশোধিত পরিমাণ , বাকি বিনিয়োগ পরিমাণ , মোট অর্জিত পয়েন্ট গণনা করার জন্য ফাংশন
    private void calculateAndDisplaySummary(DataSnapshot investmentsSnapshot, double actualMonthlyInvestment) {
        // Totals start at zero so a member with no investments gets a valid summary rather than an
        // error.
        double totalInvestmentCollected = 0;
        int paidMonthsCount = 0;
        double totalPoints = 0;

        if (investmentsSnapshot.exists()) {
            // Each child of investments is treated as one month's entry, except the totalPoints
            // key, which is skipped below.
            for (DataSnapshot monthSnapshot : investmentsSnapshot.getChildren()) {
                // "totalPoints" কিটি বাদ দেওয়া হবে যাতে এটি মাসিক বিনিয়োগ হিসেবে গণনা না হয়।
                if (monthSnapshot.getKey() == null || monthSnapshot.getKey().equals("totalPoints")) {
                    // Without this skip the totalPoints node would be counted as a paid month
                    // whenever it had an amount child.
                    continue; // "totalPoints" নোডটিকে অভ্যন্তরীণ লুপে প্রক্রিয়া করবেন না
                }

                // এখানে "amount" কি ব্যবহার করা হয়েছে, কারণ JSON-এ সেটাই আছে
                String monthlyAmountString = monthSnapshot.child("amount").getValue(String.class);

                // A month counts as paid only when its amount parses; an unparsable amount is
                // logged and adds neither money nor a month.
                if (monthlyAmountString != null) {
                    try {
                        double amount = Double.parseDouble(monthlyAmountString);
                        totalInvestmentCollected += amount;
                        paidMonthsCount++; // শুধুমাত্র সক্রিয় মাসের ডেটা (যা আসলে মাসিক বিনিয়োগ) গণনা করা হবে, totalPoints ছাড়া
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing monthly amount (String): " + monthlyAmountString, e);
                    }
                }
                // "pointsEarned" সঠিকভাবে পড়ুন
                Object pointsObj = monthSnapshot.child("pointsEarned").getValue();
                // pointsEarned may come back as Long or Double, so any Number is accepted; points
                // are added even when that month's amount is missing, while string values are
                // ignored.
                if (pointsObj instanceof Number) {
                    totalPoints += ((Number) pointsObj).doubleValue();
                }
            }
        }

        // TOTAL_MONTHS (১২ মাস) এবং actualMonthlyInvestment ব্যবহার করে গণনা করুন
        double targetAnnualAmount = actualMonthlyInvestment * TOTAL_MONTHS;
        // The remaining amount goes negative when a member overpays: with 500 a month the target
        // is 6000, and thirteen entries of 500 give 6500 collected and -500 remaining.
        double remainingAmount = targetAnnualAmount - totalInvestmentCollected;
        // In the same thirteen-entry example the remaining month count becomes -1, because entries
        // are not capped at TOTAL_MONTHS.
        int remainingMonthsCount = TOTAL_MONTHS - paidMonthsCount;

        // UI আপডেট করা হচ্ছে
        tvTargetAmount.setText("১২ মাসে টার্গেট: " + String.format(new Locale("bn", "BD"), "%.0f ৳", targetAnnualAmount));
        tvTotalCollectedAmount.setText("১২ মাসে মোট আদায়: " + String.format(new Locale("bn", "BD"), "%.0f ৳", totalInvestmentCollected));
        tvRemainingAmount.setText("১২ মাসে মোট বাকি: " + String.format(new Locale("bn", "BD"), "%.0f ৳", remainingAmount));
        tvCollectedMonths.setText("মোট আদায়: " + String.format(new Locale("bn", "BD"), "%d মাস", paidMonthsCount));
        tvRemainingMonths.setText("মোট বাকি: " + String.format(new Locale("bn", "BD"), "%d মাস", remainingMonthsCount));
        tvTotalPoints.setText("মোট অর্জনকৃত পয়েন্ট: " + String.format(new Locale("bn", "BD"), "%.0f পয়েন্ট", totalPoints));

        // This is where the successful loading chain ends, revealing all three cards at once.
        hideLoadingState();
    }


    // লোডিং স্টেট ভিউ দেখানোর এবং লুকানোর ফাংশন
    private void showLoadingState() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        // playAnimation is called on every show, so the animation restarts rather than resuming
        // from where it paused.
        lottieAnimationView.playAnimation();
        profileCardLayout.setVisibility(View.GONE);
        memberInfoCardLayout.setVisibility(View.GONE);
        investmentSummaryCardLayout.setVisibility(View.GONE);
    }

    private void hideLoadingState() {
        lottieAnimationView.setVisibility(View.GONE);
        // Pausing the hidden animation stops it running while it cannot be seen.
        lottieAnimationView.pauseAnimation();
        profileCardLayout.setVisibility(View.VISIBLE);
        memberInfoCardLayout.setVisibility(View.VISIBLE);
        investmentSummaryCardLayout.setVisibility(View.VISIBLE);
    }

    // ক্লিপবোর্ডে টেক্সট কপি করার জন্য ফাংশন
    private void copyToClipboard(String text, String label) {
        // A null service result skips the copy silently, with no toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label is stored as the clip's description and reused in the confirmation toast.
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, label + " কপি করা হয়েছে", Toast.LENGTH_SHORT).show();
        }
    }
}
