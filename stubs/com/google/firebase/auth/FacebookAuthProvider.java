/* Stand-in for Firebase Auth (not served in this registry): wraps a Facebook access token, which
 * FirebaseAuth checks against the Facebook stand-in file <data dir>/facebook.json. */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
