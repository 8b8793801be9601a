/*
 * Realm migration hook; migrate leaves the schema unchanged for every pair of old and new
 * versions.
 */
package com.calrabex.pursuitapp.android.utils.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public  class Migrations implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }

}
