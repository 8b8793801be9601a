/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java 4.x, not served). The store of the Realm
 * stand-in keeps the models' fields as they are, with no schema of its own on disk: the builder
 * checks the schema version and migration as Realm does, and no migration runs.
 */
package io.realm;

public final class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder() {
            if (!Realm.isInitialized()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
