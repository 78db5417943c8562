/*
 * Shows a blocked account's reason and block date from the realtime database, and sends the user
 * to another screen once the stored status changes. onCreate binds the views and then resolves the
 * signed-in user; with no user it goes to WelcomeActivity, otherwise it watches that user's
 * record. The value listener is detached in onPause and attached again in onResume. Because
 * setupStatusListener drops any earlier listener first, at most one stays attached even though
 * onCreate and onResume both attach one. Two buttons let the user reach an admin by phone dialer
 * or WhatsApp link.
 */
package com.pelvania.ettehad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class BlockUserActivity extends AppCompatActivity {

    private LottieAnimationView blockedAnimation;
    private LinearLayout btnCallAdmin, btnWhatsappAdmin;
    private TextView tvReason, tvBlockedDate;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference userRef;
    /**
     * Kept so the same listener instance can be removed later; a new anonymous listener could not
     * be detached.
     */
    private ValueEventListener statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_user);

        bindViews();
        setupFirebase();

        btnCallAdmin.setOnClickListener(v -> dialAdmin());
        btnWhatsappAdmin.setOnClickListener(v -> whatsappAdmin());
    }

    private void bindViews() {
        blockedAnimation = findViewById(R.id.blockedAnimation);
        btnCallAdmin = findViewById(R.id.btnCallAdmin);
        btnWhatsappAdmin = findViewById(R.id.btnWhatsappAdmin);
        tvReason = findViewById(R.id.tvReason);
        tvBlockedDate = findViewById(R.id.tvBlockedDate);
    }

    private void setupFirebase() {
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            // The record sits under EttehadUserManage keyed by the user's uid, and both status and
            // the managementBlock child are read from it.
            userRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage").child(currentUser.getUid());
            setupStatusListener();
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    // Watches the user's record and leaves this screen once the account is no longer blocked.
    private void setupStatusListener() {
        // Without this removal, the onCreate then onResume sequence would attach two listeners and
        // every change would start the next screen twice.
        if (statusListener != null) {
            userRef.removeEventListener(statusListener);
        }

        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String status = snapshot.child("status").getValue(String.class);

                String managementActiveStatus = snapshot.child("managementBlock").child("ActiveStatus").getValue(String.class);

                // A managementBlock ActiveStatus of approved wins over the plain status field: a
                // toast is shown, LoginActivity opens, and the return skips the routing below.
                if ("approved".equals(managementActiveStatus)) {
                    Toast.makeText(BlockUserActivity.this, "\u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09cd\u09af\u09be\u0995\u09be\u0989\u09a8\u09cd\u099f\u099f\u09bf \u09aa\u09c1\u09a8\u09b0\u09be\u09df \u09b8\u0995\u09cd\u09b0\u09bf\u09df \u09b9\u09df\u09c7\u099b\u09c7\u0964", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(BlockUserActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                // The block flag the other screens route by counts as a blocked status here.
                if ("blocked".equals(managementActiveStatus)) status = "blocked";

                // Each known status opens its screen and closes this one. A null or unrecognised
                // status falls through every branch and leaves the screen as it is.
                if ("approved".equals(status)) {
                    startActivity(new Intent(BlockUserActivity.this, ProfileActivity.class));
                    finish();
                } else if ("pending".equals(status)) {
                    startActivity(new Intent(BlockUserActivity.this, ApprovalWaitingActivity.class));
                    finish();
                } else if ("rejected".equals(status)) {
                    startActivity(new Intent(BlockUserActivity.this, RejectionActivity.class));
                    finish();
                } else if ("blocked".equals(status)) {
                    String reason = snapshot.child("managementBlock").child("Reason").getValue(String.class);
                    // Read untyped because the stored date may be a number or a string, and each
                    // needs its own handling.
                    Object dateObject = snapshot.child("managementBlock").child("ReasonBlockDate").getValue();

                    String dateText = "\u09a4\u09be\u09b0\u09bf\u0996 \u099c\u09be\u09a8\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09a8\u09bf\u0964";
                    // A Long is formatted as epoch milliseconds, and a non-empty String is shown
                    // verbatim. Any other type, such as a Double, keeps the default text set just
                    // above.
                    if (dateObject instanceof Long) {
                        dateText = formatTimestamp((Long) dateObject);
                    } else if (dateObject instanceof String) {
                        dateText = (String) dateObject;
                        if (dateText.isEmpty()) dateText = "\u09a4\u09be\u09b0\u09bf\u0996 \u099c\u09be\u09a8\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09a8\u09bf\u0964";
                    } else if (dateObject == null) {
                        dateText = "\u09a4\u09be\u09b0\u09bf\u0996 \u099c\u09be\u09a8\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09a8\u09bf\u0964";
                    }

                    // A missing or empty reason is replaced by fixed fallback text, so the label
                    // never ends with a bare prefix.
                    if (reason == null || reason.isEmpty()) {
                        reason = "\u0995\u09cb\u09a8\u09cb \u09a8\u09bf\u09b0\u09cd\u09a6\u09bf\u09b7\u09cd\u099f \u0995\u09be\u09b0\u09a3 \u099c\u09be\u09a8\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09a8\u09bf\u0964";
                    }

                    tvReason.setText("\u0995\u09be\u09b0\u09a3: " + reason);
                    tvBlockedDate.setText("\u09a4\u09be\u09b0\u09bf\u0996: " + dateText);
                }
            }

            // A cancelled read changes nothing, so the screen keeps whatever it last showed.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };
        userRef.addValueEventListener(statusListener);
    }

    /**
     * Builds a fresh formatter on each call, in the bn-BD locale, with a 12-hour clock and an
     * AM/PM marker. A null timestamp gets the same fallback text the caller uses.
     */
    private String formatTimestamp(Long timestamp) {
        if (timestamp == null) return "\u09a4\u09be\u09b0\u09bf\u0996 \u099c\u09be\u09a8\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09a8\u09bf\u0964";
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy \u0987\u0982, hh:mm:ss a", new Locale("bn", "BD"));
        return sdf.format(date);
    }

    private void dialAdmin() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills in the number in the dialer and places no call, so no call
        // permission is required.
        intent.setData(Uri.parse("tel:01000000000"));
        startActivity(intent);
    }

    private void whatsappAdmin() {
        try {

            String phoneNumber = "8801000000001";

            // The fixed number, with its country code, is placed in a WhatsApp send URL and opened
            // with ACTION_VIEW.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp \u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u0995\u09b0\u09be \u09a8\u09c7\u0987\u0964", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both checks are needed because setupFirebase leaves userRef unset when no user was
        // signed in.
        if (userRef != null && statusListener != null) {
            userRef.removeEventListener(statusListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when there is no user, since that path has already redirected to WelcomeActivity
        // and userRef was never created.
        if (currentUser != null) {
            setupStatusListener();
        }
    }
}
