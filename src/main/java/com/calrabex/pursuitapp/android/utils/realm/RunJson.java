/*
 * One recorded location sample of a run, stored by Realm: pause flag, coordinates, speed,
 * altitude, both accuracies and a timestamp. As in Coordinates, the public accessors delegate to
 * the realmGet$/realmSet$ methods, so a managed proxy can send them to the database. TempRun keeps
 * these samples in its runPoints list and converts them to and from a JSON array. That JSON uses
 * the key "horizontalaccuracy" for the field named hotizontalaccuracy here.
 */
package com.calrabex.pursuitapp.android.utils.realm;

import io.realm.RealmObject;
import io.realm.RunJsonRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class RunJson extends RealmObject implements RunJsonRealmProxyInterface {

    private boolean pauseState;
    /**
     * Stored as a float here, but TempRun writes and reads it in JSON as an int, so the fraction
     * is lost; for example 3.8f comes back as 3.0f.
     */
    private float verticalaccuracy;
    private Coordinates coordinates;
    private double speed;
    private double altitude;
    private float hotizontalaccuracy;
    private Date timestamp;

    public RunJson() {
        // The proxy context must be injected before the realmSet$ calls below so that they act on
        // a managed object's data.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$pauseState(false);
        // Both accuracies start at -1 rather than 0, and TempRun.getFinalJson writes that -1
        // unchanged after its int cast.
        realmSet$verticalaccuracy(-1);
        // Each point starts with its own Coordinates at 0,0, so getCoordinates stays non-null
        // unless setCoordinates(null) is called; TempRun.getFinalJson uses it without a null
        // check.
        realmSet$coordinates(new Coordinates());
        realmSet$speed(0);
        realmSet$altitude(0);
        realmSet$hotizontalaccuracy(-1);
        // Defaults to the moment of construction; getRunPointsFromJson replaces it with the parsed
        // value.
        realmSet$timestamp(new Date());
    }

    public boolean isPauseState() {
        return realmGet$pauseState();
    }

    public void setPauseState(boolean pauseState) {
        realmSet$pauseState(pauseState);
    }

    public float getVerticalaccuracy() {
        return realmGet$verticalaccuracy();
    }

    public void setVerticalaccuracy(float verticalaccuracy) {
        realmSet$verticalaccuracy(verticalaccuracy);
    }

    public Coordinates getCoordinates() {
        return realmGet$coordinates();
    }

    public void setCoordinates(Coordinates coordinates) {
        realmSet$coordinates(coordinates);
    }

    public double getSpeed() {
        return realmGet$speed();
    }

    public void setSpeed(double speed) {
        realmSet$speed(speed);
    }

    public double getAltitude() {
        return realmGet$altitude();
    }

    public void setAltitude(double altitude) {
        realmSet$altitude(altitude);
    }

    public float getHotizontalaccuracy() {
        return realmGet$hotizontalaccuracy();
    }

    public void setHotizontalaccuracy(float hotizontalaccuracy) {
        realmSet$hotizontalaccuracy(hotizontalaccuracy);
    }

    public Date getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(Date timestamp) {
        realmSet$timestamp(timestamp);
    }

    @Override
    public double realmGet$altitude() {
        return altitude;
    }

    @Override
    public Coordinates realmGet$coordinates() {
        return coordinates;
    }

    @Override
    public float realmGet$hotizontalaccuracy() {
        return hotizontalaccuracy;
    }

    @Override
    public boolean realmGet$pauseState() {
        return pauseState;
    }

    @Override
    public double realmGet$speed() {
        return speed;
    }

    @Override
    public Date realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public float realmGet$verticalaccuracy() {
        return verticalaccuracy;
    }

    @Override
    public void realmSet$altitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public void realmSet$coordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public void realmSet$hotizontalaccuracy(float hotizontalaccuracy) {
        this.hotizontalaccuracy = hotizontalaccuracy;
    }

    @Override
    public void realmSet$pauseState(boolean pauseState) {
        this.pauseState = pauseState;
    }

    @Override
    public void realmSet$speed(double speed) {
        this.speed = speed;
    }

    @Override
    public void realmSet$timestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$verticalaccuracy(float verticalaccuracy) {
        this.verticalaccuracy = verticalaccuracy;
    }
}
