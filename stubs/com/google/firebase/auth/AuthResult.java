/* Stand-in for Firebase Auth (not served in this registry): result of a sign-in or link task. */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
