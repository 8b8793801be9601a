/* Stand-in for Firebase Realtime Database (not served in this registry): the error handed to
 * onCancelled. The local tree has no rules and no network, so nothing here cancels a listener
 * and none is ever made. */
package com.google.firebase.database;

public class DatabaseError {
}
