/*
 * Streams a live audio feed and shows now-playing text scraped from a status web page. onCreate
 * builds the MediaPlayer and starts Parse, which launches a background thread that fetches the
 * status page with Jsoup about once a second and copies selected <small> elements into six
 * TextViews through runOnUiThread. The main button toggles playback. On the first play, or after a
 * stop, completion or failure, initialStage is true and a Player task prepares the stream off the
 * UI thread before starting it; otherwise the existing player resumes. mediaPlayer, isPlaying and
 * initialStage are shared between the click handler, the Player task callbacks and the completion
 * listener.
 */
package com.valridor.legendfm;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;
    /**
     * isPlaying follows the button's toggle state rather than asking MediaPlayer, and it is set
     * before the stream has finished preparing.
     */
    Boolean isPlaying = false, isPlaying2;
    /**
     * True while mediaPlayer has no prepared data source; it is cleared only after a successful
     * prepare in Player.onPostExecute.
     */
    private Boolean initialStage = true;
    SharedPreferences sPref, mSettings;
    SharedPreferences prefs;
    ImageView btn_play, btn_pause, c1;
    FrameLayout mainButton;
    ProgressBar progressBar;
    /**
     * Kept as a field so onDestroy can interrupt the polling thread it creates.
     */
    Parse parse;
    Animation animPulse;

    @Override
    protected void onDestroy() {
        // Stops the stream and the status poller before the activity goes away, and releases the
        // player.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        if (parse.thread != null) parse.thread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        animPulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
        btn_play = findViewById(R.id.btn_play);
        btn_pause = findViewById(R.id.btn_pause);
        progressBar = findViewById(R.id.progressBar);
        mainButton = findViewById(R.id.main_button);
        // The "settings" preferences supply the status page URL read by Parse, and the completion
        // listener writes the "tag" key here.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);


        parse = new Parse();
        // doInBackground starts its own thread and returns at once, so this task finishes quickly
        // while the polling thread keeps running.
        parse.execute();
        final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.scale);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animScale);
                if (!isPlaying) {
                    btn_play.setVisibility(View.INVISIBLE);
                    btn_pause.setVisibility(View.VISIBLE);
                    if (initialStage) {
                        // The Player task disables the button until preparing succeeds or fails,
                        // so repeated taps cannot start a second prepare.
                        new Player().execute("http://play.radio.example:8000/live128");
                    } else {
                        // The player is already prepared here, so playback resumes without
                        // fetching the stream again.
                        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                    }
                    // Set before preparing finishes; if preparing fails, onPostExecute sets it
                    // back to false.
                    isPlaying = true;
                } else {
                    btn_play.setVisibility(View.VISIBLE);
                    btn_pause.clearAnimation();
                    btn_pause.setVisibility(View.INVISIBLE);
                    // On stop, the old player is reset, released and replaced, and initialStage is
                    // set again, so the next play prepares a fresh instance.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        initialStage = true;
                        mediaPlayer = new MediaPlayer();
                    }
                    isPlaying = false;
                }
            }
        });
    }

    class Parse extends AsyncTask<Void, Void, ArrayList<String>> {
        String url;
        Document doc;
        /**
         * The polling thread; onDestroy interrupts it, which ends the loop through the
         * InterruptedException branch while it sleeps.
         */
        Thread thread;

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            // Falls back to the built-in status URL when the preference has no "status_url" entry.
            url = prefs.getString("status_url", "https://radio.example/samPHPweb/playing.php?buster=03101556691");
            thread = new Thread() {
                @Override
                public void run() {
                    getFile();
                    // One fetch runs before the loop, then one after each one-second sleep, until
                    // the thread is interrupted.
                    while (!thread.isInterrupted()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        getFile();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            };

            thread.start();

            return null;
        }

        /**
         * Runs on the polling thread, so each view update is posted with runOnUiThread, and the
         * text is copied into a final local for the Runnable to capture. It takes <small> elements
         * by their 1-based position: elements 1, 3, 5, 7, 9 and 11 go to textView6, 4, 14, 13, 12
         * and 11. For example, with only 8 elements, textView12 and textView11 keep their previous
         * text.
         */
        public void getFile() {
            Elements tags = null;
            try {
                doc = Jsoup.connect(url).get();
                tags = doc.getElementsByTag("small");

                // The 1-based position of the current element, so only the odd positions up to 11
                // are copied.
                int counter = 0;

                for (Element element : tags) {
                    counter += 1;

                    if (counter == 1) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView6)).setText(text);
                            }
                        });
                    }
                    if (counter == 3) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView4)).setText(text);
                            }
                        });
                    }
                    if (counter == 5) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView14)).setText(text);
                            }
                        });
                    }
                    if (counter == 7) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView13)).setText(text);
                            }
                        });
                    }
                    if (counter == 9) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView12)).setText(text);
                            }
                        });
                    }
                    if (counter == 11) {
                        final String text = element.text();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.textView11)).setText(text);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // On a failed fetch the views keep their last text, and the loop tries again after
                // the next sleep.
                e.printStackTrace();
            }
        }
    }

    class Player extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean prepared;
            try {
                // setDataSource requires an idle player. Each path that leaves initialStage true
                // also leaves the player new or reset: creation, stop, completion and a failed
                // prepare.
                mediaPlayer.setDataSource(params[0]);

                // Registered before prepare so that the end of the stream resets the state flags
                // and the buttons.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When the stream ends, the flags are reset and the play icon shown again,
                        // so the next tap prepares the player again.
                        initialStage = true;
                        isPlaying = false;

                        // Records "false" under "tag" in the settings preferences.
                        prefs.edit().putString("tag", "false").apply();

                        // stop and reset return the player to idle, so the next Player task can
                        // set the data source again.
                        mp.stop();
                        mp.reset();
                        btn_play.setVisibility(View.VISIBLE);
                        btn_pause.clearAnimation();
                        btn_pause.setVisibility(View.INVISIBLE);

                    }
                });

                // prepare blocks until the network stream is ready, which is why it runs in
                // doInBackground.
                mediaPlayer.prepare();
                prepared = true;
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" before
                // logging.
                Log.e("Error_message", String.valueOf(e.getMessage()));
                prepared = false;
            }

            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            super.onPostExecute(prepared);
            // A failed prepare resets the player and leaves the button ready for another try.
            if (!prepared) {
                mediaPlayer.reset();
                isPlaying = false;
                progressBar.setVisibility(View.INVISIBLE);
                mainButton.setEnabled(true);
                btn_play.setVisibility(View.VISIBLE);
                btn_pause.setVisibility(View.INVISIBLE);
                return;
            }
            // Playback is started and paused here. The posted runnable starts it again on a later
            // pass of the main message queue, because a delay of 0 still queues the work instead
            // of running it inline.
            mediaPlayer.start();
            mediaPlayer.pause();
            // задержка
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                    mainButton.setEnabled(true);
                    // Cleared only after a successful prepare, so later taps resume this player
                    // instead of preparing a new one.
                    initialStage = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    // The pulse on the pause icon runs until a stop or the completion listener
                    // clears it.
                    btn_pause.startAnimation(animPulse);
                }
            }, 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar and the disabled button stay in this state until onPostExecute
            // handles success or failure.
            progressBar.setVisibility(View.VISIBLE);
            mainButton.setEnabled(false);
        }
    }
}
