// Stand-in for Firebase Authentication: the sign-in methods of an email, empty when unknown.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
