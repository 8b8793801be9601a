/*
 * Stand-in for io.realm.RealmMigration (Realm Java 4.x, not served). The Realm stand-in
 * never has an older schema, so it never calls a migration.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
