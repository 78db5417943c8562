/*
 * Shows the rejection reason passed in the "rejectionReason" intent extra, and offers a button
 * that signs the user out and opens the login screen.
 */
package com.pelvania.ettehad;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class RejectedActivity extends AppCompatActivity {

    private TextView tvRejectionReason;
    private Button btnGoToLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected);

        tvRejectionReason = findViewById(R.id.tvRejectionReason);
        btnGoToLogin = findViewById(R.id.btnGoToLogin);

        // Get rejection reason from intent
        String reason = getIntent().getStringExtra("rejectionReason");

        // A missing or empty extra falls back to a fixed message saying no reason was given.
        if (reason != null && !reason.isEmpty()) {
            tvRejectionReason.setText("আপনার অ্যাকাউন্ট প্রত্যাখ্যান করা হয়েছে। কারণ:\n" + reason);
        } else {
            tvRejectionReason.setText("আপনার অ্যাকাউন্ট প্রত্যাখ্যান করা হয়েছে। কোনো কারণ উল্লেখ করা হয়নি।");
        }


        btnGoToLogin.setOnClickListener(v -> {
            // Sign out the user and go back to the login page
            FirebaseAuth.getInstance().signOut();
            Intent intent = new Intent(RejectedActivity.this, LoginActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so going back from login does not
            // return to it.
            finish();
        });
    }
}
