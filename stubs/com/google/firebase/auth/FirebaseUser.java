/* Stand-in for Firebase Auth (not served in this registry): an account of auth.json, read through
 * FirebaseAuth so it always shows the stored state. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return auth.email(uid);
    }

    /** The user's token (a sign-in issues a new one); forceRefresh returns it too, see FirebaseAuth. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.idToken(uid, forceRefresh);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(uid, credential);
    }
}
