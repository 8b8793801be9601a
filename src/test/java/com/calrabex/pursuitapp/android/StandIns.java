package com.calrabex.pursuitapp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Gives each test its own empty stand-in data folder and runs what the app posted. */
public final class StandIns {
    private StandIns() {
    }

    /** A fresh data folder: the database, accounts and stored files of the stand-ins start empty. */
    public static File freshData() throws Exception {
        File dir = Files.createTempDirectory("standin-data").toFile();
        System.setProperty("standin.data.dir", dir.getPath());
        return dir;
    }

    /**
     * Clicks like a user and lets the app answer. ButterKnife's click debouncer re-enables clicks
     * from a posted task, so every click must be followed by running the looper.
     */
    public static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    /** Runs the main looper until the app's posted work and background answers have settled. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the screen frame by frame for about 0.6 s of its clock, as a device does; Robolectric
     * draws nothing by itself, so animations that advance while drawing (a pager's page change) end.
     */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }
}
