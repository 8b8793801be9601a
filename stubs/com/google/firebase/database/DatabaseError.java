/* Stand-in for Firebase Realtime Database (not served in this registry): the error handed to
 * onCancelled. The local tree has no rules and no network, so nothing here cancels a listener;
 * fromException (as in the real SDK) makes one for a caller that needs it. */
package com.google.firebase.database;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + trace);
    }

    public String getMessage() {
        return message;
    }
}
