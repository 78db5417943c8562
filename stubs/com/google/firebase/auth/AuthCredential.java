// Stand-in for Firebase Authentication: an email and password to sign in again with.
package com.google.firebase.auth;

/**
 * Unlike Firebase's abstract class, this one has no getProvider or getSignInMethod.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
