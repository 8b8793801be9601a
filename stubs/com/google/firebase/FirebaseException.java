/* Stand-in for firebase-common (not served in this registry): base of the Firebase exceptions
 * that the Auth stand-in fails its tasks with. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
