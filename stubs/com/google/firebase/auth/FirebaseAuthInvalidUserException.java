// Stand-in for Firebase Authentication: the failure for an email no account has.
package com.google.firebase.auth;

/**
 * Extends Exception, not FirebaseAuthException as in Firebase, so it has no getErrorCode.
 */
public class FirebaseAuthInvalidUserException extends Exception {
    FirebaseAuthInvalidUserException(String message) { super(message); }
}
