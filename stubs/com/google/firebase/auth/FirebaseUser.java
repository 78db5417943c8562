// Stand-in for Firebase Authentication: the signed-in account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String email;
    private boolean emailVerified;

    FirebaseUser(String email) {
        this.email = email;
        emailVerified = FirebaseAuth.getInstance().verifiedEmails.contains(email);
    }

    // Made from the email, so it is the same for the account every time.
    public String getUid() {
        // Firebase instead gives each account a uid the server chooses when the account is made.
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
    }

    public String getEmail() { return email; }

    // As of sign-in or the last reload().
    public boolean isEmailVerified() { return emailVerified; }

    /**
     * Sends nothing; Firebase mails the verification link.
     */
    public Task<Void> sendEmailVerification() { return Tasks.forResult(null); }

    public Task<Void> reload() {
        emailVerified = FirebaseAuth.getInstance().verifiedEmails.contains(email);
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email) || !credential.password.equals(FirebaseAuth.getInstance().passwords.get(email))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return Tasks.forResult(null);
    }
}
