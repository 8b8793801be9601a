/*
 * Stand-in for io.realm.DynamicRealm (Realm Java 4.x, not served): only the type a RealmMigration
 * receives. The Realm stand-in never migrates, so none is ever made.
 */
package io.realm;

public final class DynamicRealm {

    private DynamicRealm() {
    }
}
