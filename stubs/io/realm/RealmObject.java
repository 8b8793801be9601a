/*
 * Stand-in for io.realm.RealmObject (Realm Java 4.x, not served): base class of the models. An
 * object is managed once Realm.createObject has stored it; until then it is a plain object. These
 * marks are not saved with the model's fields.
 */
package io.realm;

public abstract class RealmObject {

    transient boolean managed;
    transient boolean deleted;

    /** Removes this object from the store; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        if (deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        Realm.delete(this);
    }
}
