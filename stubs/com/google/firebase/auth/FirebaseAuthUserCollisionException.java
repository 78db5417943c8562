// Stand-in for Firebase Authentication: the failure for an email already in use.
package com.google.firebase.auth;

/**
 * Extends Exception, not FirebaseAuthException as in Firebase, so it has no getErrorCode.
 */
public class FirebaseAuthUserCollisionException extends Exception {
    FirebaseAuthUserCollisionException(String message) { super(message); }
}
