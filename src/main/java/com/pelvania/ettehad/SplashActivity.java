package com.pelvania.ettehad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Launch gate that routes in a fixed order: the required APK version first, then the sign-in
 * session, then email verification, then the user's status record. Every route calls finish(), so
 * Back never returns to the splash screen.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    // বর্তমান APK-এর ভার্সন এখানে সেট করুন। এটি ফায়ারবেসের ভার্সনের সাথে মিলতে হবে।
    private static final String CURRENT_APP_VERSION = "v0.1";

    private FirebaseAuth mAuth;
    private DatabaseReference usersRef;
    private DatabaseReference apkUpdateRef; // APK ভার্সন চেক করার জন্য
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        mAuth = FirebaseAuth.getInstance();
        // Firebase Realtime Database reference - usersRef ইউজার-স্পেসিফিক ডেটা নেবে
        // UID-ভিত্তিক অ্যাক্সেস `EttehadUserManage` নোডের অধীনে হবে
        usersRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage");
        // APK ভার্সন চেক করার জন্য Firebase reference
        apkUpdateRef = FirebaseDatabase.getInstance().getReference("apkUptade").child("V");

        // SplashActivity স্ক্রিনে 3 সেকেন্ড দেখানোর জন্য Handler ব্যবহার করা হচ্ছে।
        handler.postDelayed(this::checkForUpdate, 3000); // 3000 মিলিসেকেন্ড = 3 সেকেন্ড
    }

    /**
     * ফায়ারবেস থেকে প্রয়োজনীয় APK ভার্সন চেক করে।
     * যদি ভার্সনের মধ্যে পার্থক্য থাকে, তাহলে EttehadUserApkActivity-তে নেভিগেট করে।
     * অন্যথায়, ইউজারের লগইন এবং স্ট্যাটাস চেক করে।
     */
    private void checkForUpdate() {
        // A single-value read: the route is decided from one snapshot and later changes to the
        // node are not observed.
        apkUpdateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String requiredVersion = snapshot.getValue(String.class);

                // A missing or empty version node skips the update gate and the user goes on to
                // the status checks.
                if (requiredVersion != null && !requiredVersion.isEmpty()) {
                    // This is exact string equality, not an ordering. Any difference forces the
                    // update screen, including a lower remote value or a case difference such as
                    // "V0.1" against "v0.1".
                    if (!requiredVersion.equals(CURRENT_APP_VERSION)) {
                        // ভার্সন মেলেনি, আপডেট প্রয়োজন
                        Log.d(TAG, "Update Required. Current: " + CURRENT_APP_VERSION + ", Required: " + requiredVersion);
                        Intent intent = new Intent(SplashActivity.this, EttehadUserApkActivity.class);
                        startActivity(intent);
                        // The return below keeps the status checks from also starting a second
                        // activity.
                        finish();
                        return; // আর কোনো চেক করার দরকার নেই
                    }
                } else {
                    Log.w(TAG, "Required APK version not found in Firebase. Skipping update check.");
                }

                // আপডেট চেক পাস করার পর ইউজার লগইন এবং স্ট্যাটাস চেক করুন
                checkUserStatusAndNavigate();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read does not block the app. It falls through to the status checks, the
                // same as a missing version.
                Log.e(TAG, "Failed to read required APK version: " + error.getMessage());
                Toast.makeText(SplashActivity.this, "আপডেট তথ্য লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
                // ত্রুটি ঘটলে, ইউজার লগইন এবং স্ট্যাটাস চেক পর্যন্ত এগিয়ে যান
                checkUserStatusAndNavigate();
            }
        });
    }

    /**
     * ইউজারের লগইন এবং স্ট্যাটাস চেক করে এবং সে অনুযায়ী নেভিগেট করে।
     */
    private void checkUserStatusAndNavigate() {
        // The email-verified flag comes from the locally cached user object, which is not reloaded
        // here.
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            // ইমেল ভেরিফিকেশন চেক করুন
            if (!currentUser.isEmailVerified()) {
                // ইমেল ভেরিফাই করা হয়নি, EmailVerificationActivity তে নিয়ে যান
                Intent intent = new Intent(SplashActivity.this, EmailVerificationActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // ইউজার লগইন আছে এবং ইমেল ভেরিফাইড, এখন Realtime Database থেকে স্ট্যাটাস চেক করুন
            String uid = currentUser.getUid();
            // The record is read from EttehadUserManage/<uid>, the same node the update gate's
            // sibling reference points at.
            usersRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        String status = snapshot.child("status").getValue(String.class);
                        String rejectedStatus = snapshot.child("rejectedStatus").getValue(String.class);
                        String activeStatus = snapshot.child("managementBlock").child("ActiveStatus").getValue(String.class);

                        // The block check comes before status, so a blocked user goes to
                        // BlockUserActivity even when status is "approved".
                        if ("blocked".equals(activeStatus)) {
                            Intent intent = new Intent(SplashActivity.this, BlockUserActivity.class);
                            startActivity(intent);
                        } else if ("approved".equals(status)) {
                            // ইউজার ইতিমধ্যে লগইন করা এবং অনুমোদিত এবং ইমেল ভেরিফাইড, তাকে সরাসরি ProfileActivity তে নিয়ে যান
                            Intent intent = new Intent(SplashActivity.this, ProfileActivity.class);
                            // A tapped notification's extras (message, userId, topic) go on to
                            // Profile, which shows them.
                            intent.putExtras(getIntent());
                            startActivity(intent);
                        } else if ("pending".equals(status)) {
                            Intent intent = new Intent(SplashActivity.this, ApprovalWaitingActivity.class);
                            startActivity(intent);
                        } else if ("rejected".equals(status)) {
                            Intent intent = new Intent(SplashActivity.this, RejectionActivity.class);
                            // rejectedStatus may be null when the child is absent, and it is
                            // passed on unchanged.
                            intent.putExtra("rejectedStatus", rejectedStatus);
                            startActivity(intent);
                        } else {
                            // যদি স্ট্যাটাস রেকর্ডে অন্য কোনো মান থাকে
                            Log.w(TAG, "Unexpected status for user: " + uid + ", directing to ApprovalWaitingActivity.");
                            // Any status other than the three known values, including a missing
                            // one, is treated like "pending".
                            Intent intent = new Intent(SplashActivity.this, ApprovalWaitingActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // ইউজারের ডেটা Realtime Database-এ পাওয়া যায়নি। এটি একটি অপ্রত্যাশিত পরিস্থিতি।
                        Log.w(TAG, "User data not found for UID: " + uid + ". Directing to ApprovalWaitingActivity.");
                        // A signed-in, verified user with no record also lands on the waiting
                        // screen, not the welcome screen.
                        Intent intent = new Intent(SplashActivity.this, ApprovalWaitingActivity.class);
                        startActivity(intent);
                    }
                    // One finish() covers every branch above.
                    finish();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // A read failure sends the user to WelcomeActivity, unlike a missing record,
                    // which goes to the waiting screen.
                    Log.e(TAG, "Failed to read user data: " + error.getMessage());
                    // ত্রুটি ঘটলে, ইউজার ডেটা চেক করতে ব্যর্থ হলে WelcomeActivity তে নিয়ে যান
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            // কোনো ইউজার লগইন করা নেই, তাকে WelcomeActivity তে নিয়ে যান
            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the three seconds drops the pending checks, so no screen opens after.
        handler.removeCallbacksAndMessages(null);
    }
}
