/* Stand-in for Firebase Auth (not served in this registry): a failed auth task, with the real
 * SDK's error codes (ERROR_INVALID_EMAIL, ERROR_WRONG_PASSWORD, ...). */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
