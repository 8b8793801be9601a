/* Stand-in for Firebase Auth (not served in this registry): a Facebook access token, checked by
 * FirebaseAuth when the credential is used. */
package com.google.firebase.auth;

public class AuthCredential {

    final String accessToken;

    AuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
