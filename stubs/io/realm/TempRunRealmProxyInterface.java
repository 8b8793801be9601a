/*
 * Stand-in for io.realm.TempRunRealmProxyInterface, which Realm's annotation processor would generate
 * for the model TempRun: its realmGet$/realmSet$ field accessors, as the model implements them.
 */
package io.realm;

import com.calrabex.pursuitapp.android.utils.realm.RunJson;

public interface TempRunRealmProxyInterface {
    double realmGet$avgSpeed();
    double realmGet$avgSpeedPace();
    double realmGet$caloriesBurned();
    boolean realmGet$deleted();
    double realmGet$runDistance();
    String realmGet$runId();
    RealmList<RunJson> realmGet$runPoints();
    boolean realmGet$sent();
    String realmGet$splits();
    long realmGet$timeCounter();
    String realmGet$userId();
    void realmSet$avgSpeed(double avgSpeed);
    void realmSet$avgSpeedPace(double avgSpeedPace);
    void realmSet$caloriesBurned(double caloriesBurned);
    void realmSet$deleted(boolean deleted);
    void realmSet$runDistance(double runDistance);
    void realmSet$runId(String runId);
    void realmSet$runPoints(RealmList<RunJson> runPoints);
    void realmSet$sent(boolean sent);
    void realmSet$splits(String splits);
    void realmSet$timeCounter(long timeCounter);
    void realmSet$userId(String userId);
}
