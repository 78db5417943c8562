/*
 * Shows a signed-in user why their account was rejected and when, and moves them on when an admin
 * changes their status. onCreate binds the views. setupFirebase then either sends a signed-out
 * user to WelcomeActivity, or points userRef at the user's record under EttehadUserManage and
 * attaches a live status listener. A separate one-time read fills the same greeting, reason and
 * date views. The live listener is removed in onPause and re-added in onResume, and it opens
 * ProfileActivity or ApprovalWaitingActivity when the status becomes approved or pending.
 */
package com.pelvania.ettehad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RejectionActivity extends AppCompatActivity {

    private LottieAnimationView statusAnimation;
    private LinearLayout btnCallAdmin, btnWhatsappAdmin;
    private LottieAnimationView guidanceAnimation;
    private LinearLayout guidanceLayout;
    private TextView tvGuidanceTitle, tvReason, tvRejectionDate;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference userRef;
    /**
     * Kept so the same listener instance can be detached in onPause and before it is registered
     * again, since a new anonymous instance could not be removed.
     */
    private ValueEventListener statusListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejection);

        // Views are bound first because the listeners set up in setupFirebase and the one-time
        // read below write into them when their data arrives.
        bindViews();
        setupFirebase();

        btnCallAdmin.setOnClickListener(v -> dialAdmin());
        btnWhatsappAdmin.setOnClickListener(v -> whatsappAdmin());

        // Name used in the greeting, read from the welcome_prefs store, with a fixed default when
        // no name was saved.
        SharedPreferences prefs = getSharedPreferences("welcome_prefs", Context.MODE_PRIVATE);
        String userName = prefs.getString("user_name", "ইউজার");

        // When setupFirebase found no user, this does nothing, because it checks currentUser and
        // the activity is already finishing.
        fetchAndDisplayRejectionData(userName);
    }

    private void bindViews() {
        statusAnimation = findViewById(R.id.statusIcon);
        btnCallAdmin = findViewById(R.id.btnCallAdmin);
        btnWhatsappAdmin = findViewById(R.id.btnWhatsappAdmin);
        guidanceLayout = findViewById(R.id.guidanceLayout);
        tvGuidanceTitle = findViewById(R.id.tvGuidanceTitle);
        tvReason = findViewById(R.id.tvReason);
        tvRejectionDate = findViewById(R.id.tvRejectionDate);
        guidanceAnimation = findViewById(R.id.guidance_animation_rejection);
    }

    private void setupFirebase() {
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            // userRef is set only on this branch, so each later use is guarded by a currentUser or
            // userRef check.
            userRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage").child(currentUser.getUid());
            setupStatusListener();
        } else {
            startActivity(new Intent(RejectionActivity.this, WelcomeActivity.class));
            finish();
        }
    }

    /**
     * One-time read that fills the views whatever the status field holds, so the details appear
     * before the live listener reports rejected; that listener may later overwrite them from the
     * same fields.
     */
    private void fetchAndDisplayRejectionData(String userName) {
        if (currentUser != null) {
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String rejectionReason = snapshot.child("rejectedStatus").getValue(String.class);
                    Object rejectionDateObject = snapshot.child("rejectedDate").getValue();
                    String formattedDate = "তারিখ জানানো হয়নি।";

                    // Firebase returns whole numbers as Long, so a date stored as epoch
                    // milliseconds is formatted. A non-empty string is shown as stored. An empty
                    // string or any other type, such as a Double, keeps the default text.
                    if (rejectionDateObject instanceof Long) {
                        formattedDate = formatTimestamp((Long) rejectionDateObject);
                    } else if (rejectionDateObject instanceof String && !((String) rejectionDateObject).isEmpty()) {
                        formattedDate = (String) rejectionDateObject;
                    } else if (rejectionDateObject == null) {
                        formattedDate = "তারিখ জানানো হয়নি।";
                    }

                    // A missing or empty reason is replaced by a default sentence, so the reason
                    // line is never blank after its label.
                    if (rejectionReason == null || rejectionReason.isEmpty()) {
                        rejectionReason = "কোনো নির্দিষ্ট কারণ জানানো হয়নি।";
                    }
                    showRejectionDetails(userName, rejectionReason, formattedDate);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // On a read error the greeting is still shown, with an error message in place
                    // of the reason.
                    showRejectionDetails(userName, "ডেটা লোড করতে সমস্যা হয়েছে।", "তারিখ জানানো হয়নি।");
                }
            });
        }
    }

    private void setupStatusListener() {
        // onCreate and the first onResume both call this, so the earlier registration is removed
        // first; otherwise every change would be delivered twice.
        if (statusListener != null) {
            userRef.removeEventListener(statusListener);
        }

        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String status = snapshot.child("status").getValue(String.class);
                String reason = snapshot.child("rejectedStatus").getValue(String.class);
                Object rejectionDateObject = snapshot.child("rejectedDate").getValue();
                String formattedDate = "তারিখ জানানো হয়নি।";

                if (rejectionDateObject instanceof Long) {
                    formattedDate = formatTimestamp((Long) rejectionDateObject);
                } else if (rejectionDateObject instanceof String && !((String) rejectionDateObject).isEmpty()) {
                    formattedDate = (String) rejectionDateObject;
                } else if (rejectionDateObject == null) {
                    formattedDate = "তারিখ জানানো হয়নি।";
                }

                SharedPreferences prefs = getSharedPreferences("welcome_prefs", Context.MODE_PRIVATE);
                // Re-read on every change, so a name saved to preferences after onCreate is picked
                // up.
                String userName = prefs.getString("user_name", "ইউজার");

                // equals is called on the constant, so a null or missing status matches nothing
                // and the screen stays as it is; only these three values trigger any action.
                if ("approved".equals(status)) {
                    Toast.makeText(RejectionActivity.this, "অভিনন্দন! আপনার অ্যাকাউন্ট অনুমোদিত হয়েছে।", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(RejectionActivity.this, ProfileActivity.class));
                    // finish takes this screen off the back stack so Back does not return to it;
                    // the onPause that follows detaches the listener.
                    finish();
                } else if ("pending".equals(status)) {
                    Toast.makeText(RejectionActivity.this, "আপনার অ্যাকাউন্ট আবার পর্যালোচনার জন্য পাঠানো হয়েছে।", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(RejectionActivity.this, ApprovalWaitingActivity.class));
                    finish();
                } else if ("rejected".equals(status)) {
                    if (reason == null || reason.isEmpty()) {
                        reason = "কোনো নির্দিষ্ট কারণ জানানো হয়নি।";
                    }
                    showRejectionDetails(userName, reason, formattedDate);
                }
            }

            // Errors on the live listener are ignored, so the views keep what the one-time read
            // set.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        userRef.addValueEventListener(statusListener);
    }

    private void showRejectionDetails(String name, String reason, String rejectionDate) {
        // The name goes into HTML markup via String.format and is rendered by Html.fromHtml, so it
        // appears bold and coloured while the rest of the title stays plain.
        String guidanceTitle = String.format("দুঃখিত <b><font color='#E61A5F'>%s</font></b>, আপনার অ্যাকাউন্টটি বাতিল করা হয়েছে!", name);
        tvGuidanceTitle.setText(Html.fromHtml(guidanceTitle, Html.FROM_HTML_MODE_LEGACY));

        tvReason.setText("কারণ: " + reason);
        tvRejectionDate.setText("তারিখ: " + rejectionDate);
    }

    /**
     * Turns epoch milliseconds into day, full month name, year, a fixed suffix and 12-hour time
     * with seconds and a marker, using bn-BD month names and the device's time zone.
     */
    private String formatTimestamp(Long timestamp) {
        if (timestamp == null) return "তারিখ জানানো হয়নি।";
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy ইং, hh:mm:ss a", new Locale("bn", "BD"));
        return sdf.format(date);
    }

    private void dialAdmin() {
        // ACTION_DIAL only opens the dialler with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:01000000000"));
        startActivity(intent);
    }

    private void whatsappAdmin() {
        // If no app can handle the link, startActivity throws ActivityNotFoundException, and the
        // catch shows a toast instead of crashing.
        try {
            String formattedNumber = "8801000000001";
            String url = "https://api.whatsapp.com/send?phone=" + formattedNumber;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp ইনস্টল করা নেই।", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (userRef != null && statusListener != null) {
            userRef.removeEventListener(statusListener);
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentUser is null only after setupFirebase has started WelcomeActivity and finished,
        // so in that case no listener is attached.
        if (currentUser != null) {
            setupStatusListener();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
