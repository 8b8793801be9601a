/*
 * Realm-stored latitude and longitude pair, used inside each run point. The public getters and
 * setters reach the fields only through the realmGet$/realmSet$ accessors. When Realm's proxy
 * subclass overrides those accessors for a managed object, reads and writes go to the database
 * instead of the plain fields.
 */
package com.calrabex.pursuitapp.android.utils.realm;

import io.realm.CoordinatesRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Coordinates extends RealmObject implements CoordinatesRealmProxyInterface {

    private double latitude;
    private double longitude;

    public Coordinates() {
        // A Realm proxy must receive its object context before any accessor runs, so this step
        // comes before the zero defaults are assigned.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$latitude(0);
        realmSet$longitude(0);
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }
}
