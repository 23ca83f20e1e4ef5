package com.valridor.legendfm;

import static android.content.Context.MODE_PRIVATE;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StatusPage;

/**
 * The start, on Robolectric as host: runs MainActivity on the status lines in -Dplaying and prints
 * what it shows. Run: mvn -q test -Dtest=Launch -Dplaying=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static StatusPage page;

    /** Serves the file on the status page, points "status_url" at it and starts the screen. */
    static ActivityController<MainActivity> start(Path playing, int duration) throws IOException {
        page = new StatusPage(playing);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("status_url", page.url()).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://play.radio.example:8000/live128"),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs what is posted to the screen until the condition holds; false after ten seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return true;
    }

    /** The six now-playing views, top to bottom. */
    static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.textView6, R.id.textView4, R.id.textView14, R.id.textView13,
                R.id.textView12, R.id.textView11}) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        Path playing = Paths.get(System.getProperty("playing"));
        // A live stream: its end lies far beyond this run.
        ActivityController<MainActivity> controller = start(playing, Integer.MAX_VALUE);
        MainActivity activity = controller.get();

        // The first poll fills one view for every two lines, six at the most.
        long filled = Math.min(6, (Files.readAllLines(playing).size() + 1) / 2);
        waitFor(() -> texts(activity).stream().filter(text -> !text.isEmpty()).count() >= filled);
        texts(activity).forEach(System.out::println);
        System.out.println("icon: " + icon(activity));

        activity.mainButton.performClick();
        waitFor(() -> activity.mediaPlayer.isPlaying() && activity.mainButton.isEnabled());
        System.out.println(state(activity) + ", icon: " + icon(activity));
        activity.mainButton.performClick();
        System.out.println(state(activity) + ", icon: " + icon(activity));

        controller.destroy();
        System.out.println("destroyed: " + state(activity));
    }

    static String icon(MainActivity activity) {
        return activity.btn_play.getVisibility() == View.VISIBLE ? "play" : "pause";
    }

    static String state(MainActivity activity) {
        return activity.mediaPlayer.isPlaying() ? "playing" : "stopped";
    }
}
