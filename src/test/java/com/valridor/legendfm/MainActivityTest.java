/*
 * Robolectric tests of MainActivity's play button and now-playing views, each run against a fresh
 * temp file of twelve lines that Launch.start serves through a local status page, with the stream
 * registered as one second long. Tests click mainButton, then let Launch.waitFor run the main
 * looper until the player or the views reach the expected state. play() is the shared way to reach
 * a playing, enabled state. tearDown stops the page and deletes the file, so every test starts
 * with its own server and file.
 */
package com.valridor.legendfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Path playing;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        playing = Files.createTempFile("playing", ".txt");
        Files.write(playing, lines("line", 12));
        // The stream ends a second in, but the main looper's clock moves only when a test moves it.
        controller = Launch.start(playing, 1000);
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        Launch.page.stop();
        Files.delete(playing);
    }

    @Test
    public void opensWithPlayIconShowing() {
        assertEquals(View.VISIBLE, activity.btn_play.getVisibility());
        assertEquals(View.INVISIBLE, activity.btn_pause.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void tapPreparesThenPlays() {
        activity.mainButton.performClick();
        assertEquals(View.VISIBLE, activity.btn_pause.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertFalse(activity.mainButton.isEnabled());

        // The checks above hold right after the click; the playing state is reached only once
        // posted work has run, which waitFor drives.
        assertTrue(Launch.waitFor(() -> activity.mediaPlayer.isPlaying()));
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertTrue(activity.mainButton.isEnabled());
        assertSame(activity.animPulse, activity.btn_pause.getAnimation());
    }

    @Test
    public void nextTapStopsAndReplacesThePlayer() {
        play();
        MediaPlayer old = activity.mediaPlayer;
        activity.mainButton.performClick();
        assertEquals(View.VISIBLE, activity.btn_play.getVisibility());
        assertEquals(View.INVISIBLE, activity.btn_pause.getVisibility());
        // ShadowMediaPlayer reports END only after release(), so the old player was released
        // rather than just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertNotSame(old, activity.mediaPlayer);
        play();
    }

    @Test
    public void destroyStopsThePlayer() throws Exception {
        play();
        // The poller is read before destroy, since destroy may replace it; join waits at most five
        // seconds before the thread must be dead.
        Thread poller = activity.parse.thread;
        controller.destroy();
        assertFalse(activity.mediaPlayer.isPlaying());
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void failedPrepareLeavesTheButtonReady() {
        // Clears the media info Launch.start registered, so the player knows nothing about the
        // stream and the test expects this failure to leave the button enabled with the play icon.
        ShadowMediaPlayer.resetStaticState();
        activity.mainButton.performClick();
        assertTrue(Launch.waitFor(() -> activity.mainButton.isEnabled()));
        assertEquals(View.VISIBLE, activity.btn_play.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void nowPlayingShowsOddTagsAndKeepsTextOnFailure() throws Exception {
        // Twelve lines fill the six views with the odd-numbered ones: 1, 3, 5, 7, 9, 11.
        List<String> odd = Arrays.asList("line 1", "line 3", "line 5", "line 7", "line 9", "line 11");
        assertTrue(Launch.waitFor(() -> Launch.texts(activity).equals(odd)));

        Files.write(playing, lines("new", 3));
        // Three new lines give only two odd ones, "new 1" and "new 3"; the last four views keep
        // their old text.
        List<String> changed = Arrays.asList("new 1", "new 3", "line 5", "line 7", "line 9", "line 11");
        assertTrue(Launch.waitFor(() -> Launch.texts(activity).equals(changed)));

        // With the page down, polls fail; for 2.5 seconds of wall time the views must still show
        // the last text, not the "gone" lines.
        Launch.page.stop();
        Files.write(playing, lines("gone", 12));
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(changed, Launch.texts(activity));
        }
    }

    @Test
    public void streamEndLeavesTheButtonReady() {
        play();
        // Moves the looper clock two seconds, past the 1000 ms length set in setUp, so the stream
        // reaches its end; play() afterwards shows it can start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("false", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("tag", null));
        assertEquals(View.VISIBLE, activity.btn_play.getVisibility());
        assertEquals(View.INVISIBLE, activity.btn_pause.getVisibility());
        assertNull(activity.btn_pause.getAnimation());
        play();
    }

    void play() {
        activity.mainButton.performClick();
        assertTrue(Launch.waitFor(() -> activity.mediaPlayer.isPlaying() && activity.mainButton.isEnabled()));
    }

    static List<String> lines(String word, int count) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            lines.add(word + " " + i);
        }
        return lines;
    }
}
