/* Stand-in for Firebase Realtime Database (not served in this registry): the error handed to
 * onCancelled. The local tree has no rules and no network, so nothing here cancels a listener
 * and none is ever made. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
