/*
 * Realm-stored record of one run for a user: ids, sent and deleted flags, the list of RunJson
 * points, totals such as time counter, distance, speeds and calories, and split data. The points
 * live in a RealmList, while the splits are kept as one Gson JSON string that getSplits and
 * setSplits turn into and from a List of RunSplit. getFinalJson and the static
 * getRunPointsFromJson convert between the point list and a JSON array in opposite directions,
 * using the same key names and date pattern. Both converters log and report any exception, then
 * return whatever they built up to that point instead of throwing.
 */
package com.calrabex.pursuitapp.android.utils.realm;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrabex.pursuitapp.android.firebase.models.RunSplit;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.TempRunRealmProxyInterface;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempRun extends RealmObject implements TempRunRealmProxyInterface {

    @Required
    private String userId;
    @Required
    private String runId;
    private boolean sent;
    private boolean deleted;
    private RealmList<RunJson> runPoints;
    private long timeCounter;
    private double runDistance;
    private double avgSpeed;
    private double avgSpeedPace;
    private double caloriesBurned;

    // JSON-serialized list of RunSplit
    private String splits;

    /**
     * The proxy context is injected first, then the defaults are set; splits stays null, which
     * getSplits treats as an empty list.
     */
    public TempRun() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$sent(false);
        realmSet$deleted(false);
        // A new, unmanaged RealmList, so getRunPoints is not null on a fresh object and
        // getFinalJson can call size() on it.
        realmSet$runPoints(new RealmList<RunJson>());
        realmSet$timeCounter(0);
        realmSet$runDistance(0);
        realmSet$avgSpeed(0);
        realmSet$avgSpeedPace(0);
        realmSet$caloriesBurned(0);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public String getRunId() {
        return realmGet$runId();
    }

    public void setRunId(String runId) {
        realmSet$runId(runId);
    }

    public boolean isSent() {
        return realmGet$sent();
    }

    public void setSent(boolean sent) {
        realmSet$sent(sent);
    }

    public boolean isDeleted() {
        return realmGet$deleted();
    }

    public void setDeleted(boolean deleted) {
        realmSet$deleted(deleted);
    }

    public RealmList<RunJson> getRunPoints() {
        return realmGet$runPoints();
    }

    public void setRunPoints(RealmList<RunJson> runPoints) {
        realmSet$runPoints(runPoints);
    }

    public long getTimeCounter() {
        return realmGet$timeCounter();
    }

    public void setTimeCounter(long timeCounter) {
        realmSet$timeCounter(timeCounter);
    }

    public double getRunDistance() { return realmGet$runDistance(); }

    public void setRunDistance(double runDistance) { realmSet$runDistance(runDistance); }

    public double getAvgSpeed() { return realmGet$avgSpeed(); }

    public void setAvgSpeed(double avgSpeed) { realmSet$avgSpeed(avgSpeed); }

    public double getAvgSpeedPace() { return realmGet$avgSpeedPace(); }

    public void setAvgSpeedPace(double avgSpeedPace) { realmSet$avgSpeedPace(avgSpeedPace); }

    public double getCaloriesBurned() { return realmGet$caloriesBurned(); }

    public void setCaloriesBurned(double caloriesBurned) { realmSet$caloriesBurned(caloriesBurned); }

    public List<RunSplit> getSplits() {
        // Null or empty text means no splits were stored and gives a new empty ArrayList.
        // Otherwise the JSON is parsed with a TypeToken so that Gson builds RunSplit elements
        // instead of generic maps.
        if (realmGet$splits() != null && !realmGet$splits().isEmpty()){
            Type collectionType = new TypeToken<List<RunSplit>>(){}.getType();
            return new Gson().fromJson(realmGet$splits(), collectionType);
        } else {
            return new ArrayList<>();
        }
    }

    public void setSplits(List<RunSplit> splits) {
        // setSplits(null) stores the text "null"; since that text is not empty, getSplits later
        // parses it back to null instead of an empty list.
        realmSet$splits(new Gson().toJson(splits));
    }

    public String getFinalJson (){
        JSONArray jsonArray = new JSONArray();

        // The pattern ends with an RFC 822 zone such as +0200 and stops at whole seconds, so
        // milliseconds are dropped. It uses the device's default locale and time zone, and a new
        // formatter is made on each call, so calls share no formatter state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

        try
        {
            JSONObject jsonRunPoint;
            JSONObject jsonCoordinates;

            // An empty list skips the loop, and the method returns "[]".
            if (this.getRunPoints().size() > 0){
                for (RunJson elem : this.getRunPoints()) {
                    jsonCoordinates = new JSONObject();
                    jsonCoordinates.put("latitude", elem.getCoordinates().getLatitude());
                    jsonCoordinates.put("longitude", elem.getCoordinates().getLongitude());

                    jsonRunPoint = new JSONObject();

                    jsonRunPoint.put("pauseState", elem.isPauseState());
                    // Accuracies are cast to int, which truncates toward zero: 4.9f becomes 4, and
                    // -1f stays -1.
                    jsonRunPoint.put("verticalaccuracy", (int)elem.getVerticalaccuracy());
                    jsonRunPoint.put("coordinates", jsonCoordinates);
                    jsonRunPoint.put("speed", elem.getSpeed());
                    jsonRunPoint.put("altitude", elem.getAltitude());
                    // The JSON key is spelled horizontalaccuracy, unlike the field;
                    // getRunPointsFromJson reads this same key.
                    jsonRunPoint.put("horizontalaccuracy", (int)elem.getHotizontalaccuracy());
                    jsonRunPoint.put("timestamp", formatter.format(elem.getTimestamp()));

                    jsonArray.put(jsonRunPoint);
                }
            }

        }
        catch (Exception e){
            // Any failure, such as a point with null coordinates, stops the loop. Points already
            // added stay in the array, so the result can be a partial list instead of an error.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
        return jsonArray.toString();
    }

    /**
     * Parses an array in getFinalJson's format into new unmanaged RunJson objects, each with its
     * own Coordinates. Every key must be present, and getInt on an accuracy drops any fraction.
     */
    public static List<RunJson> getRunPointsFromJson(String json){
        List<RunJson> runPointList = new ArrayList<RunJson>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

        try
        {
            // A malformed string throws here, and the method then returns an empty list.
            JSONArray arrayPoints = new JSONArray(json);
            if (arrayPoints.length() > 0) {

                JSONObject jsonCoordinates;

                for (int i = 0, count = arrayPoints.length(); i< count; i++)
                {
                    JSONObject jsonRunPoint = arrayPoints.getJSONObject(i);
                    jsonCoordinates = jsonRunPoint.getJSONObject("coordinates");

                    Coordinates coordinates = new Coordinates();
                    coordinates.setLatitude(jsonCoordinates.getDouble("latitude"));
                    coordinates.setLongitude(jsonCoordinates.getDouble("longitude"));

                    RunJson runPoint = new RunJson();
                    runPoint.setPauseState(jsonRunPoint.getBoolean("pauseState"));
                    runPoint.setVerticalaccuracy(jsonRunPoint.getInt("verticalaccuracy"));
                    runPoint.setCoordinates(coordinates);
                    runPoint.setSpeed(jsonRunPoint.getDouble("speed"));
                    runPoint.setAltitude(jsonRunPoint.getDouble("altitude"));
                    runPoint.setHotizontalaccuracy(jsonRunPoint.getInt("horizontalaccuracy"));
                    // Parsing uses the same pattern, so each timestamp must include a numeric zone
                    // like +0200; the resulting Date is the absolute moment that zone describes.
                    runPoint.setTimestamp(formatter.parse(jsonRunPoint.getString("timestamp")));
                    runPointList.add(runPoint);
                }
            }
        }
        catch (Exception e){
            // Parsing stops at the first bad point, and the points parsed before it are still
            // returned, so callers cannot tell a partial list from a complete one.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
        return runPointList;
    }

    @Override
    public double realmGet$avgSpeed() {
        return avgSpeed;
    }

    @Override
    public double realmGet$avgSpeedPace() {
        return avgSpeedPace;
    }

    @Override
    public double realmGet$caloriesBurned() {
        return caloriesBurned;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public double realmGet$runDistance() {
        return runDistance;
    }

    @Override
    public String realmGet$runId() {
        return runId;
    }

    @Override
    public RealmList<RunJson> realmGet$runPoints() {
        return runPoints;
    }

    @Override
    public boolean realmGet$sent() {
        return sent;
    }

    @Override
    public String realmGet$splits() {
        return splits;
    }

    @Override
    public long realmGet$timeCounter() {
        return timeCounter;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$avgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    @Override
    public void realmSet$avgSpeedPace(double avgSpeedPace) {
        this.avgSpeedPace = avgSpeedPace;
    }

    @Override
    public void realmSet$caloriesBurned(double caloriesBurned) {
        this.caloriesBurned = caloriesBurned;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void realmSet$runDistance(double runDistance) {
        this.runDistance = runDistance;
    }

    @Override
    public void realmSet$runId(String runId) {
        this.runId = runId;
    }

    @Override
    public void realmSet$runPoints(RealmList<RunJson> runPoints) {
        this.runPoints = runPoints;
    }

    @Override
    public void realmSet$sent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public void realmSet$splits(String splits) {
        this.splits = splits;
    }

    @Override
    public void realmSet$timeCounter(long timeCounter) {
        this.timeCounter = timeCounter;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
