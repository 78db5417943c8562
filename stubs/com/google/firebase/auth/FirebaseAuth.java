// Stand-in for Firebase Authentication: email and password accounts held in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance = new FirebaseAuth();
    final Map<String, String> passwords = new HashMap<>();
    final Set<String> verifiedEmails = new HashSet<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return instance; }

    /** For tests only: forgets every account, the signed-in user and the listeners. */
    public static void reset() { instance = new FirebaseAuth(); }

    /** For tests and tries only: the click on the link in the verification email. */
    public static void markEmailVerified(String email) { instance.verifiedEmails.add(email); }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    /**
     * The task returned here is already complete, whereas Firebase completes it later, after the
     * server replies.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this email."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signIn(email);
    }

    /**
     * Password strength and email form are not checked here; Firebase fails a short password with
     * FirebaseAuthWeakPasswordException.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        passwords.put(email, password);
        return signIn(email);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        List<String> methods = passwords.containsKey(email) ? Collections.singletonList("password") : Collections.emptyList();
        return Tasks.forResult(() -> methods);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this email."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() { setCurrentUser(null); }

    private Task<AuthResult> signIn(String email) {
        FirebaseUser user = new FirebaseUser(email);
        setCurrentUser(user);
        return Tasks.forResult(() -> user);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) post(l);
    }

    // Listeners hear of a change on the main thread, after the call that made it returns.
    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
