/* Stand-in for Firebase Realtime Database (not served in this registry): thrown when a value
 * cannot be written or mapped onto a class. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
