/* Stand-in for Firebase Realtime Database (not served in this registry): callback for the value
 * at a location or query. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
