/*
 * Sends a Firebase password-reset email to an address the user types, and closes the screen once
 * the request succeeds. It is opened from the password dialog on the member transfer screen. The
 * address is checked locally before any request is made.
 */
package com.pelvania.ettehad;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        etEmail = findViewById(R.id.et_email);
        Button btnSendResetLink = findViewById(R.id.btn_send_reset_link);

        btnSendResetLink.setOnClickListener(v -> sendResetLink());
    }

    private void sendResetLink() {
        String email = etEmail.getText().toString().trim();

        // Blank input and text that fails Android's EMAIL_ADDRESS pattern both get the same toast,
        // and no request is sent.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "বৈধ ইমেইল ঠিকানা দিন।", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> {
                    // Success closes the screen; failure keeps it open so the address can be
                    // corrected and sent again.
                    if (task.isSuccessful()) {
                        Toast.makeText(ForgotPasswordActivity.this, "পাসওয়ার্ড রিসেট লিংক আপনার ইমেইলে পাঠানো হয়েছে।", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // On failure the exception message is appended. If there is no exception,
                        // the toast ends right after the colon.
                        String error = task.getException() != null ? task.getException().getMessage() : "";
                        Toast.makeText(ForgotPasswordActivity.this, "রিসেট লিংক পাঠাতে ব্যর্থ: " + error, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
