/*
 * Shows the summary of one finished run: distance, duration, pace and calories taken from the
 * fragment arguments, a cheers button, a read-only route map, and controls for history visibility
 * and rating. onCreateView reads the arguments, then getRun supplies the Run, either from a JSON
 * copy passed in for another user's run or by id lookup, and its callback fills each section in
 * turn. The map section loads route points from the local Realm cache or from Firebase Storage,
 * and ParseJson turns them, off the main thread, into a speed-coloured polyline and camera bounds.
 * For another user's run the editing controls are hidden or made unclickable and nothing is
 * written back. customizeShare snapshots the map to a file and opens the share screen, asking for
 * storage permission first when it is missing.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.realm.RunJson;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;
import com.calrabex.pursuitapp.android.utils.richmaps.RichLayer;
import com.calrabex.pursuitapp.android.utils.richmaps.RichPoint;
import com.calrabex.pursuitapp.android.utils.richmaps.RichPolylineOptions;

import io.realm.Realm;
import io.techery.properratingbar.ProperRatingBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.LocalDate;

public class RunSummaryFragment extends Fragment {
    @BindView(R.id.tvDistance)
    TextView tvDistance;
    @BindView(R.id.tvDuration)
    TextView tvDuration;
    @BindView(R.id.tvCalories)
    TextView tvCalories;
    @BindView(R.id.tvPace)
    TextView tvPace;
    @BindView(R.id.bCheers)
    Button bCheers;

    @BindView(R.id.flMapContainer)
    FrameLayout flMapContainer;
    @BindView(R.id.mvMap)
    MapView mvMap;
    @BindView(R.id.llMapProgress)
    LinearLayout llMapProgress;

    @BindView(R.id.llPrivacyRateContainer)
    LinearLayout llPrivacyRateContainer;
    @BindView(R.id.rlHistoryVisibility)
    RelativeLayout rlHistoryVisibility;
    @BindView(R.id.tvHistoryVisibility)
    TextView tvHistoryVisibility;
    @BindView(R.id.prbRatingBar)
    ProperRatingBar prbRatingBar;

    private Unbinder unbinder;

    private SimpleDateFormat simpleDateFormat;

    private User user;
    private String runId;
    private Run run;
    private GoogleMap googleMap;

    private long runTime = 0;
    private double runDistance = 0;
    private double runAvgSpeed = 0;


    /**
     * Both otherUser fields come from the arguments; the fragment treats the run as someone else's
     * only when both the id and the parsed run are present.
     */
    private String otherUserId;
    private Run otherUserRun;
    private boolean isOtherUser() {
        return otherUserId != null && otherUserRun != null;
    }

    private String getUserId() {
        // Used as the Realm key for cached route points, so another user's cached run is looked up
        // under their id, not the signed-in user's.
        return isOtherUser() ? otherUserId : user.id;
    }

    private double caloriesBurned = 0;
    /**
     * These defaults apply only when the matching argument key is absent.
     */
    private boolean isVisibleInHistory = true;
    private int rating = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_run_run_summary, container, false);

        unbinder = ButterKnife.bind(this, view);

        // Read once the fragment has its context (the platform reads the locale from it).
        simpleDateFormat = (SimpleDateFormat) DateFormat.getLongDateFormat(getContext());
        ((ToolbarActivity) getActivity()).setToolbarTitle(LocalDate.now().toString(simpleDateFormat.toPattern(), Locale.getDefault()));

        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle.
        Bundle b = getArguments();
        runId = b.getString("runId");
        runTime = b.getLong("runTime", runTime);
        runDistance = b.getDouble("runDistance", runDistance);
        runAvgSpeed = b.getDouble("runAvgSpeed", runAvgSpeed);
        caloriesBurned = b.getDouble("caloriesBurned", caloriesBurned);
        isVisibleInHistory = b.getBoolean("isVisibleInHistory", isVisibleInHistory);
        rating = b.getInt("rating", rating);

        otherUserId = b.getString("otherUserId", null);
        // With no "otherUserRun" argument Gson receives null and returns null, which keeps
        // isOtherUser false.
        otherUserRun = new Gson().fromJson(b.getString("otherUserRun", null), Run.class);

        if (isOtherUser()) {
            llPrivacyRateContainer.setVisibility(View.GONE);
        }
        
        User user = UserSingleton.getInstance().user;
        // Without a signed-in user or a runId, only the provisional date title is shown and every
        // stat field stays empty.
        if (user == null || runId == null) {
            return view;
        }
        this.user = user;

        getRun(run -> {
            // The Run may arrive after the view was destroyed; unbind nulls tvDistance, so a null
            // here means the views are gone and nothing may be touched.
            if (run == null || tvDistance == null) {
                return;
            }
            this.run = run;

            setTitle();
            setRunStats();
            setCheers();
            // The saved state is passed on because MapView needs it in its own onCreate.
            setMap(savedInstanceState);
            setHistoryVisibilityButton();
            setRatingBar();
        });

        return view;
    }

    /**
     * Replaces the provisional date title with the run's own date: run.date is parsed with the
     * Toronto date format and re-rendered with the locale's long date pattern; if parsing fails
     * the raw string is shown instead.
     */
    private void setTitle() {
        try {
            SimpleDateFormat simpleDateFormat = Functions.getTorontoDateFormat();
            ((ToolbarActivity) getActivity()).setToolbarTitle(LocalDate.fromDateFields(simpleDateFormat.parse(run.date)).toString(this.simpleDateFormat.toPattern(), Locale.getDefault()));
        }
        catch (ParseException e) {
            ((ToolbarActivity) getActivity()).setToolbarTitle(run.date);
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    private void setRunStats() {
        // A unit value above zero selects kilometres, anything else miles; the same test picks the
        // suffix for both distance and pace.
        int unit = UserUtils.getUnitsOfMeasure(getContext(), user.id);
        double distance = Functions.convertDistanceToKmOrMi(runDistance, unit);
        // Commas are turned into dots so the distance always shows a dot as decimal separator,
        // whatever the locale formatting produced.
        String distanceString = Functions.formatValue(distance).replace(',', '.') + " " + (unit > 0 ? getString(R.string.km) : getString(R.string.mi));
        tvDistance.setText(distanceString);
        tvDuration.setText(Functions.secondsToHoursStringFormat(runTime));
        // Pace is derived from the average speed in the chosen unit and shown as time per km or
        // per mi.
        tvPace.setText(String.format(Locale.getDefault(), "%1$s/%2$s", Functions.secondsToHoursStringFormat(Functions.calculatePace(unit, runAvgSpeed)), unit > 0 ? getString(R.string.km) : getString(R.string.mi)));
        // Calories are shown rounded to a whole number with no decimals.
        tvCalories.setText(String.format(Locale.getDefault(), "%.0f", caloriesBurned));
    }

    private void setRatingBar() {
        prbRatingBar.setRating(rating);

        if (isOtherUser()) {
            prbRatingBar.setClickable(false);
        }
        else {
            // Each change made by the owner is written straight to the run's "rating" field as a
            // long.
            prbRatingBar.setListener(properRatingBar -> {
                rating = properRatingBar.getRating();
                run.updateField("rating", (long) rating);
            });
        }
    }

    /**
     * Runs both on load and after every toggle, and for the owner each call writes "hidden" as the
     * inverse of isVisibleInHistory, so the stored flag follows the label shown.
     */
    public void setHistoryVisibilityButton() {
        tvHistoryVisibility.setText(isVisibleInHistory ? R.string.visible_in_history : R.string.hidden_in_history);
        tvHistoryVisibility.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), isVisibleInHistory ? R.drawable.ic_eye_normal_17dp : R.drawable.ic_eye_crossed_17dp), null);

        if (!isOtherUser()) {
            run.updateField("hidden", !isVisibleInHistory);
        }
        else {
            rlHistoryVisibility.setClickable(false);
        }
    }

    /**
     * The button starts hidden and appears only when the owner's run has at least one cheer; other
     * users' runs never show it.
     */
    private void setCheers() {
        bCheers.setVisibility(View.GONE);
        if (isOtherUser()) return;

        run.getCheers(runCheers -> {
            // The bCheers null check guards against the callback arriving after the view was
            // unbound.
            if (!runCheers.isEmpty() && bCheers != null) {
                bCheers.setVisibility(View.VISIBLE);
                bCheers.setCompoundDrawablesWithIntrinsicBounds(Functions.getDrawableWithColor(getContext(), R.drawable.ic_cheer_gray_24dp, R.color.colorPrimary), null, null, null);
                bCheers.setText(String.format(Locale.getDefault(), getString(R.string.you_have_received_format), getResources().getQuantityString(R.plurals.format_cheers, runCheers.size(), runCheers.size())));
            }
        });
    }

    private void setMap(Bundle savedInstanceState) {
        // Manual runs have no route, so the whole map container is removed from the layout.
        if (run.type == Run.TYPE_MANUAL) {
            flMapContainer.setVisibility(View.GONE);
            return;
        }
        
        // Posted so the width is already measured; the height is set to 0.761 of it, e.g. 1000 px
        // wide gives 761 px high.
        mvMap.post(() -> {
            mvMap.getLayoutParams().height = (int) (mvMap.getWidth() * .761);
            mvMap.requestLayout();
        });

        // The MapView lifecycle is forwarded by hand here, and resumed at once, since the map is
        // only created once the run is known.
        mvMap.onCreate(savedInstanceState);
        mvMap.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
        }

        mvMap.getMapAsync(googleMap -> {
            if (mvMap == null) {
                return;
            }
            this.googleMap = googleMap;
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // With gestures and the location button off, the map acts as a static picture of the
            // route.
            this.googleMap.getUiSettings().setAllGesturesEnabled(false);

            // Route loading waits for the map because ParseJson draws onto this GoogleMap.
            getRunJson();
        });
    }


    private void getRun(Run.OnSingleGetListener onGetListener) {
        if (isOtherUser()) {
            onGetListener.onGet(otherUserRun);
        }
        else {
            Run.getById(user.id, runId, onGetListener);
        }
    }

    /**
     * Background task that turns the route JSON into a coloured polyline and the bounds that frame
     * it; the views and map it draws on are passed in so it holds no reference to the fragment.
     */
    private static class ParseJson extends AsyncTask<String, Void, ParseJson.Results> {
        class Results {
            LatLngBounds latLngBounds;
            RichPolylineOptions polylineOptions = new RichPolylineOptions(null);
        }

        private MapView mvMap;
        private LinearLayout llMapProgress;
        private GoogleMap googleMap;

        ParseJson(MapView mvMap, LinearLayout llMapProgress, GoogleMap googleMap) {
            this.mvMap = mvMap;
            this.llMapProgress = llMapProgress;
            this.googleMap = googleMap;
        }

        @Override
        protected Results doInBackground(String[] params) {
            List<RunJson> arrayList = TempRun.getRunPointsFromJson(params[0]);
            Results results = new Results();
            // Sentinels that any real coordinate replaces; bounds cover every point, pause points
            // included, while the speed range skips pauses and points without speed.
            double lowestLat = 180, lowestLon = 180, highestLat = -180, highestLon = -180;
            if (arrayList.size() > 0) {
                double minSpeed = 999, maxSpeed = -999;
                for (RunJson json : arrayList) {
                    if (json.getCoordinates().getLatitude() < lowestLat) lowestLat = json.getCoordinates().getLatitude();
                    if (json.getCoordinates().getLatitude() > highestLat) highestLat = json.getCoordinates().getLatitude();
                    if (json.getCoordinates().getLongitude() < lowestLon) lowestLon = json.getCoordinates().getLongitude();
                    if (json.getCoordinates().getLongitude() > highestLon) highestLon = json.getCoordinates().getLongitude();

                    // Ignore pause points and points without speed
                    if (json.isPauseState() || json.getSpeed() <= 0) continue;
                    if (json.getSpeed() < minSpeed) minSpeed = json.getSpeed();
                    if (json.getSpeed() > maxSpeed) maxSpeed = json.getSpeed();
                }
                addPointsToMap(arrayList, results, minSpeed, maxSpeed);
            }
            try {
                // With no points the south-west corner lies north of the north-east one,
                // LatLngBounds rejects it, the error is logged and latLngBounds stays null.
                results.latLngBounds = new LatLngBounds(new LatLng(lowestLat, lowestLon), new LatLng(highestLat, highestLon));
            }
            catch (Exception e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }

            return results;
        }

        /**
         * Builds the polyline from the second point onward, colouring each point by where its
         * speed sits between minSpeed and maxSpeed.
         */
        private void addPointsToMap(List<RunJson> jsons, Results results, double minSpeed, double maxSpeed) {
            double lastPointSpeed = 0;
            boolean atLeastOneRealPointExists = false;
            
            for (int i = 1; i < jsons.size(); i++) {
                RunJson runJson = jsons.get(i);
                // A point with no speed reuses the last positive speed, so short gaps keep the
                // colour of the point before them.
                double speed = runJson.getSpeed() > 0 ? runJson.getSpeed() : lastPointSpeed;
                if (runJson.getSpeed() > 0) lastPointSpeed = runJson.getSpeed();
                if (!atLeastOneRealPointExists && speed > 0) atLeastOneRealPointExists = true;
                // Points before the first one with a positive speed are left out of the line.
                if (!atLeastOneRealPointExists) continue;

                // Example: speed 3 with range 2 to 4 gives percent 0.5 and colour rgb(55, 162,
                // 177); slow points lean dark green, fast ones light blue.
                double percent = (speed - minSpeed) / (maxSpeed - minSpeed);
                int color = Color.rgb(
                        (int) (110 * percent), (int) (145 * percent + 90), (int) (100 + (155 * percent))
                );

                RichPoint p = new RichPoint(new LatLng(runJson.getCoordinates().getLatitude(), runJson.getCoordinates().getLongitude())).color(color);
                results.polylineOptions.add(p);
            }
        }

        @Override
        protected void onPostExecute(Results results) {
            ((ViewGroup) llMapProgress.getParent()).removeView(llMapProgress);

            if (results.latLngBounds == null) return;

            // The route is drawn on a RichLayer over the MapView, with a linear gradient between
            // the per-point colours.
            RichLayer layer = new RichLayer.Builder(mvMap, googleMap).zIndex(0.f).build();
            layer.addShape(
                    results.polylineOptions
                            .zIndex(3)
                            .strokeWidth(17)
                            .linearGradient(true)
                            .strokeColor(Color.YELLOW)
                            .build()
            );

            // The camera fits the whole route with 50 px of padding.
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                            results.latLngBounds, 50
                    )
            );
            // The layer is redrawn on every camera change so the shape follows the map's zoom and
            // position.
            googleMap.setOnCameraChangeListener(cameraPosition -> layer.refresh());
        }
    }

    private void getRunJson() {
        Realm realm = Realm.getDefaultInstance();
        // Cached route points are looked up by both user id and run id; the cached copy is
        // preferred over a download.
        TempRun tempRun = realm.where(TempRun.class).equalTo("userId", getUserId()).equalTo("runId", run.id).findFirst();
        if (tempRun != null) {
            // The final JSON string is read before realm.close below, so the task gets plain text,
            // not a live Realm object.
            new ParseJson(mvMap, llMapProgress, googleMap).execute(tempRun.getFinalJson());
        }
        else {
            try {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference("files/runs/" + run.id);
                // Long.MAX_VALUE places no size limit on the download; an empty file draws nothing
                // and leaves the progress indicator in place.
                storageRef.getBytes(Long.MAX_VALUE)
                        .addOnSuccessListener(bytes -> {
                    if (bytes.length > 0) {
                        new ParseJson(mvMap, llMapProgress, googleMap).execute(new String(bytes));
                    }
                }).addOnFailureListener(e -> XLog.e(e.getMessage(), e));
            }
            catch (RejectedExecutionException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }
        realm.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (run == null || run.type >= 4) {
            // map was not rendered
        }
        else if (mvMap != null) {
            // mvMap.onDestroy must come before unbind, which sets mvMap to null.
            mvMap.onDestroy();
        }

        unbinder.unbind();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (run == null || run.type >= 4) {
            // map was not rendered
        }
        else if (mvMap != null) {
            mvMap.onLowMemory();
        }
    }

    @OnClick(R.id.rlHistoryVisibility)
    public void toggleHistoryVisibility() {
        if (isOtherUser()) return;

        // Flips the flag, then setHistoryVisibilityButton updates the label and stores the new
        // value.
        isVisibleInHistory = !isVisibleInHistory;
        setHistoryVisibilityButton();
    }

    /**
     * The file is kept in a field because the snapshot callback writes to it after customizeShare
     * has returned.
     */
    private File snapshotFile;
    private boolean startMainActivity = false;
    public void customizeShare(boolean startMainActivity) {
        // The flag is stored before the permission check so onRequestPermissionsResult can repeat
        // the call with the same value.
        this.startMainActivity = startMainActivity;

        if (!hasReadWritePermission()) return;

        snapshotFile = null;
        try {
            snapshotFile = Functions.createPublicImageFile("PURSUIT_SHARE_RUN_MAP");
        } catch (IOException e) {
            Toast.makeText(getActivity(), getString(R.string.error_while_creating_a_temporary_file), Toast.LENGTH_LONG).show();
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);

        }
        if (snapshotFile == null) return;

        // Once the map hands over its bitmap, it is written as PNG to the file and the share
        // screen is opened with the run figures and the file path.
        GoogleMap.SnapshotReadyCallback snapshotReadyCallback = bitmap -> {
            // Gets bitmap of the GoogleMap
            try {
                FileOutputStream out = new FileOutputStream(snapshotFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();

                Intent intent = new Intent(getActivity(), RunShareCustomizeActivity.class);
                intent.putExtra("runId", runId);
                intent.putExtra("runTime", runTime);
                intent.putExtra("runDistance", runDistance);
                intent.putExtra("runAvgSpeed", runAvgSpeed);
                intent.putExtra("mapSnapshotFilePath", snapshotFile.getAbsolutePath());
                intent.putExtra("startMainActivityOnFinish", startMainActivity);
                startActivity(intent);

            } catch (IOException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        };

        // Without a ready map no snapshot is taken and nothing is opened.
        if (googleMap != null) {
            googleMap.snapshot(snapshotReadyCallback);
        }
    }

    private boolean hasReadWritePermission() {
        // Below Android M storage permissions are granted at install time, so only newer versions
        // need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissions.size() > 0) {
                // Returns false after asking; the share continues only if the result callback
                // below finds both permissions granted.
                requestPermissions(permissions.toArray(new String[permissions.size()]), getActivity().getResources().getInteger(R.integer.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE));
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != getResources().getInteger(R.integer.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // Both read and write permission must be granted, otherwise the share is dropped silently.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        customizeShare(startMainActivity);
    }

    @OnClick(R.id.bCheers)
    public void goToCheers() {
        Intent intent = new Intent(getContext(), CheersActivity.class);
        intent.putExtra("runId", run.id);
        startActivity(intent);
    }
}
