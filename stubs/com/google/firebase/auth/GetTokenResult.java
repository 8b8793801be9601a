/* Stand-in for Firebase Auth (not served in this registry): an ID token, as kept in auth.json,
 * which the REST stand-in accepts as a bearer token. */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
