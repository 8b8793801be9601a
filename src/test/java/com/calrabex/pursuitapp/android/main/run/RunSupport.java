package com.calrabex.pursuitapp.android.main.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.AccountSupport;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.utils.RunService;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * What the platform does around a run, for the start and the tests: runs the services the app
 * starts (Robolectric only records them), feeds GPS fixes to the location manager while the clock
 * moves on, answers a permission request, and holds a finger on a view.
 */
public final class RunSupport {
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static int startId;
    private static TextToSpeech speechReady;

    private RunSupport() {
    }

    /**
     * Creates and starts the app's services that the app asked for, stops those it stopped or that stopped
     * themselves, and lists the running ones where ActivityManager reports them. Also lets a new
     * text-to-speech engine report that it is ready.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            SERVICES.clear();
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        }
        // The text-to-speech engine (US English installed) reports it is ready, as the
        // platform's engine does once bound; Robolectric's never calls back.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null && speech != speechReady) {
            speechReady = speech;
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = SERVICES.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    SERVICES.put(name, service);
                    listRunning(app);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                if (intent.getComponent() == null) continue;
                ServiceController<? extends Service> service = SERVICES.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                    changed = true;
                }
            }
            for (String name : new ArrayList<>(SERVICES.keySet())) {
                if (shadowOf(SERVICES.get(name).get()).isStoppedBySelf()) {
                    SERVICES.remove(name).destroy();
                    changed = true;
                }
            }
            listRunning(app);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // While a run is paused, its screen pulses the counters for as long as the pause lasts (and
        // on, once the run has ended paused). Robolectric runs animation frames at once, moving the
        // clock on by itself, so such an animation never lets the looper go idle: from the first
        // run on, frames follow the clock instead, and the clock moves on by a frame here so that
        // drawing (and what waits for it) goes on.
        if (SERVICES.containsKey(RunService.class.getName())) ShadowChoreographer.setPaused(true);
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = SERVICES.get(cls.getName());
        return service == null ? null : cls.cast(service.get());
    }

    private static void listRunning(Application app) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : SERVICES.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The device moves along the path: a GPS fix at each point (accuracy 5 m), the clock moving on
     * by stepMillis after each, so that timers run as they would.
     */
    public static void gps(double[][] path, long stepMillis) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        long start = ShadowSystem.currentTimeMillis();
        for (int i = 0; i < path.length; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(path[i][0]);
            location.setLongitude(path[i][1]);
            location.setAccuracy(5f);
            location.setTime(start + i * stepMillis);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            advance(stepMillis);
        }
    }

    /** "lat,lng;lat,lng;..." as a path. */
    public static double[][] path(String points) {
        String[] parts = points.split(";");
        double[][] path = new double[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] latLng = parts[i].split(",");
            path[i] = new double[] {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
        }
        return path;
    }

    /** Lets the clock run on by that much, a second at a time, running what falls due. */
    public static void advance(long millis) throws Exception {
        for (long done = 0; done < millis; done += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - done)));
            runServices();
        }
        StandIns.settle();
    }

    /** A user with an account and a profile, signed in as the app does it after sign-in. */
    public static User signIn() throws Exception {
        UserSingleton.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123");
        User user = new User();
        user.id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user.fname = "Ann";
        user.lname = "Runner";
        user.displayID = "annr";
        User.addUser(user.id, user);
        UserSingleton.getInstance().user = user;
        UserSingleton.getInstance().startListeners(RuntimeEnvironment.getApplication());
        StandIns.settle();
        return user;
    }

    /** The user allows the permissions the activity (or one of its fragments) asked for last. */
    public static void allow(Activity activity) throws Exception {
        AccountSupport.allow(activity);
        runServices();
    }

    /** A finger held on the view for that long, then lifted. */
    public static void hold(View view, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advance(millis);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
        StandIns.settle();
        runServices();
    }
}
