// Stand-in for Firebase Authentication: the failure for a wrong password.
package com.google.firebase.auth;

/**
 * Extends Exception, not FirebaseAuthException as in Firebase, so it has no getErrorCode.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {
    FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
