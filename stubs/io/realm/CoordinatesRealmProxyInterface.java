/*
 * Stand-in for io.realm.CoordinatesRealmProxyInterface, which Realm's annotation processor would generate
 * for the model Coordinates: its realmGet$/realmSet$ field accessors, as the model implements them.
 */
package io.realm;

public interface CoordinatesRealmProxyInterface {
    double realmGet$latitude();
    double realmGet$longitude();
    void realmSet$latitude(double latitude);
    void realmSet$longitude(double longitude);
}
