/*
 * Stand-in for io.realm.RunJsonRealmProxyInterface, which Realm's annotation processor would generate
 * for the model RunJson: its realmGet$/realmSet$ field accessors, as the model implements them.
 */
package io.realm;

import com.calrabex.pursuitapp.android.utils.realm.Coordinates;

import java.util.Date;

public interface RunJsonRealmProxyInterface {
    double realmGet$altitude();
    Coordinates realmGet$coordinates();
    float realmGet$hotizontalaccuracy();
    boolean realmGet$pauseState();
    double realmGet$speed();
    Date realmGet$timestamp();
    float realmGet$verticalaccuracy();
    void realmSet$altitude(double altitude);
    void realmSet$coordinates(Coordinates coordinates);
    void realmSet$hotizontalaccuracy(float hotizontalaccuracy);
    void realmSet$pauseState(boolean pauseState);
    void realmSet$speed(double speed);
    void realmSet$timestamp(Date timestamp);
    void realmSet$verticalaccuracy(float verticalaccuracy);
}
