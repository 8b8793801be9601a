/*
 * Drives a small media-control card on the run screen by injecting system media key events
 * (play/pause, pause, play, previous, next) rather than talking to a player directly, and reflects
 * the playback state back onto the card. The host must call onResume and onPause so that a
 * MusicBroadcastReceiver is registered only while the screen is visible; its callbacks set the
 * song title and the isMusicPlaying flag. Each key injection runs on an AsyncTask worker thread
 * because the synchronous injection blocks, and the play/pause icon is then refreshed on the main
 * thread. pauseSong and playSong share isMusicPausedFromRun, so playback is resumed only when this
 * class paused it.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.run.RunActivity;
import com.calrabex.pursuitapp.android.utils.Functions;

import java.util.Locale;

public class MusicPlayer {

    private TextView tvDistance;
    private TextView tvSongTitle;
    private ImageButton ibSongPrev;
    private ImageButton ibSongPlayPause;
    private ImageButton ibSongNext;
    private CardView cvMusicPlayer;

    private Drawable playIcon;
    private Drawable pauseIcon;
    private AudioManager audioManager;

    private RunActivity activity;
    private MusicBroadcastReceiver musicBroadcastReceiver;

    /**
     * Last playback state reported by the receiver; it is always combined with
     * AudioManager.isMusicActive before it decides the icon or the public isMusicPlaying result.
     */
    private boolean isMusicPlaying = false;
    /**
     * Set by pauseSong and cleared by playSong, so playSong sends PLAY only after a pause that
     * came from the run.
     */
    private boolean isMusicPausedFromRun = false;

    public MusicPlayer(RunActivity activity, CardView cvMusicPlayer) {
        this.activity = activity;
        this.cvMusicPlayer = cvMusicPlayer;
        tvDistance = (TextView) activity.findViewById(R.id.tvDistance);
        tvSongTitle = (TextView) cvMusicPlayer.findViewById(R.id.tvSongTitle);
        ibSongPrev = (ImageButton) cvMusicPlayer.findViewById(R.id.ibSongPrev);
        ibSongPlayPause = (ImageButton) cvMusicPlayer.findViewById(R.id.ibSongPlayPause);
        ibSongNext = (ImageButton) cvMusicPlayer.findViewById(R.id.ibSongNext);

        // Hardware layers let the alpha and background animations in toggleLock be composited
        // without redrawing these views on each frame.
        cvMusicPlayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ibSongPrev.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ibSongPlayPause.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ibSongNext.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Both icons are loaded once and swapped by changePlayPauseButton, which then recolours
        // whichever icon is current.
        playIcon = ContextCompat.getDrawable(activity, R.drawable.ic_music_play);
        pauseIcon = ContextCompat.getDrawable(activity, R.drawable.ic_music_pause);

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        ibSongPlayPause.setOnClickListener(v -> togglePlayback());

        ibSongPrev.setOnClickListener(v -> prevSong());

        ibSongNext.setOnClickListener(v -> nextSong());
    }

    public void onResume() {
        // The receiver is created lazily and set back to null in onPause, so each resume builds
        // and registers a fresh instance.
        if (musicBroadcastReceiver == null) {
            musicBroadcastReceiver = new MusicBroadcastReceiver(new MusicBroadcastReceiver.MusicListener() {
                @Override
                public void onChanged(MusicBroadcastReceiver.MusicState state) {
                    // Artist "A" and track "T" give "A - T"; if only one is present it is shown
                    // alone; if neither is present the no_music string is shown.
                    if (state.artist != null && state.track != null) {
                        tvSongTitle.setText(String.format(Locale.getDefault(), "%1$s - %2$s", state.artist, state.track));
                    } else if (state.artist == null && state.track == null) {
                        tvSongTitle.setText(R.string.no_music);
                    } else {
                        tvSongTitle.setText(state.artist != null ? state.artist : state.track);
                    }
                }

                @Override
                public void onPlaybackChange(boolean isPlaying) {
                    isMusicPlaying = isPlaying;
                    changePlayPauseButton();
                }
            });
        }

        // Paired with the unregister in onPause; registering on every resume keeps the title and
        // icon current while visible.
        activity.registerReceiver(musicBroadcastReceiver, MusicBroadcastReceiver.getIntentFilter());

        // Runs after registration, so the receiver is already listening when the PAUSE/PLAY pair
        // is sent.
        restartMusicControls();
    }

    public boolean isMusicPlaying() {
        // Both must agree: if the receiver last reported playing but no audio is active now, this
        // returns false.
        return isMusicPlaying && audioManager.isMusicActive();
    }

    public void onPause() {
        // The null check keeps a second onPause from unregistering a receiver that is no longer
        // registered, which would throw.
        if (musicBroadcastReceiver != null) {
            activity.unregisterReceiver(musicBroadcastReceiver);
            musicBroadcastReceiver = null;
        }
    }

    /**
     * When isLocked is true the three buttons are disabled and faded to half alpha and the card
     * background eases to the fainter colour; false restores full alpha and the stronger colour.
     * Both animations start from the current values, so a call made mid-animation continues
     * smoothly.
     */
    public void toggleLock(boolean isLocked) {
        ibSongPlayPause.setEnabled(!isLocked);
        ibSongPrev.setEnabled(!isLocked);
        ibSongNext.setEnabled(!isLocked);

        ValueAnimator buttonAlphaAnim = ValueAnimator.ofFloat(ibSongPlayPause.getAlpha(), isLocked ? 0.5f : 1f);
        buttonAlphaAnim.setDuration(200);
        buttonAlphaAnim.setInterpolator(new LinearInterpolator());
        buttonAlphaAnim.addUpdateListener(valueAnimator -> {
            float alpha = (float) valueAnimator.getAnimatedValue();
            ibSongPlayPause.setAlpha(alpha);
            ibSongPrev.setAlpha(alpha);
            ibSongNext.setAlpha(alpha);
        });

        buttonAlphaAnim.start();

        ValueAnimator colorAnimator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAnimator = ValueAnimator.ofArgb(cvMusicPlayer.getCardBackgroundColor().getDefaultColor(),
                    isLocked ?
                            ContextCompat.getColor(activity, R.color.white9Transparent) :
                            ContextCompat.getColor(activity, R.color.white18Transparent));
        } else {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), cvMusicPlayer.getCardBackgroundColor().getDefaultColor(),
                    isLocked ?
                            ContextCompat.getColor(activity, R.color.white9Transparent) :
                            ContextCompat.getColor(activity, R.color.white18Transparent));
        }
        colorAnimator.setDuration(200);
        colorAnimator.setInterpolator(new LinearInterpolator());
        colorAnimator.addUpdateListener(valueAnimator -> cvMusicPlayer.setCardBackgroundColor((int) valueAnimator.getAnimatedValue()));
        colorAnimator.start();
    }

    private void changePlayPauseButton() {
        if (audioManager.isMusicActive() && isMusicPlaying) {
            ibSongPlayPause.setImageDrawable(pauseIcon);
        } else {
            ibSongPlayPause.setImageDrawable(playIcon);
        }

        // The new icon is tinted with tvDistance's current text colour, so the play/pause icon
        // follows the colour of the distance text.
        changeMusicButtonColor(ibSongPlayPause, tvDistance.getCurrentTextColor());
    }

    private void changeMusicButtonColor(ImageButton button, int color) {
        // Recolours whatever drawable the button holds now, so the icon must be set before this is
        // called.
        button.setImageDrawable(Functions.changeDrawableColor((button).getDrawable(), color));
    }

    public void changeControlsColor(int color) {
        changeMusicButtonColor(ibSongPlayPause, color);
        changeMusicButtonColor(ibSongPrev, color);
        changeMusicButtonColor(ibSongNext, color);
    }

    /**
     * Sends PLAY_PAUSE and waits 200 ms before onPostExecute, giving the player time to change
     * state before the icon reads isMusicActive.
     */
    private void togglePlayback() {
        new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

                    Thread.sleep(200);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onPostExecute() {
                changePlayPauseButton();
            }
        }).execute();
    }

    public void pauseSong() {
        // The flag is set before the key is sent and whether or not anything was playing.
        isMusicPausedFromRun = true;

        new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PAUSE);

                    Thread.sleep(200);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onPostExecute() {
                changePlayPauseButton();
            }
        }).execute();
    }

    public void playSong() {
        // If the user paused playback by hand, the flag is false and no PLAY is sent.
        if (isMusicPausedFromRun) {
            new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
                @Override
                public void doInBackground() {
                    try {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY);

                        Thread.sleep(200);
                    } catch (Exception e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }

                @Override
                public void onPostExecute() {
                    changePlayPauseButton();
                }
            }).execute();
        }

        // Cleared on both branches, so a second playSong call does nothing.
        isMusicPausedFromRun = false;
    }

    private void prevSong() {
        // No delay after the key here, unlike the play/pause paths, so the icon refresh follows as
        // soon as the injection returns.
        new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onPostExecute() {
                changePlayPauseButton();
            }
        }).execute();
    }

    private void nextSong() {
        new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_NEXT);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onPostExecute() {
                changePlayPauseButton();
            }
        }).execute();
    }

    private void restartMusicControls() {
        //Pause and play again to re-show music controls
        new BackgroundTask(new BackgroundTask.OnBackgroundTask() {
            @Override
            public void doInBackground() {
                try {
                    // When nothing is playing no keys are sent, and onPostExecute leaves the icon
                    // untouched.
                    if (audioManager.isMusicActive()) {
                        Thread.sleep(300);

                        Instrumentation inst = new Instrumentation();

                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PAUSE);

                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY);

                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onPostExecute() {
                if (audioManager.isMusicActive()) {
                    changePlayPauseButton();
                }
            }
        }).execute();
    }

    /**
     * Adapts a two-method callback to AsyncTask: doInBackground runs on a worker thread and
     * onPostExecute on the main thread. A null callback makes both steps no-ops. Each instance can
     * be executed only once, so every action builds a new one.
     */
    private static class BackgroundTask extends AsyncTask<Void, Void, Void> {
        interface OnBackgroundTask {
            void doInBackground();

            void onPostExecute();
        }

        private OnBackgroundTask onBackgroundTask;

        BackgroundTask(OnBackgroundTask onBackgroundTask) {
            this.onBackgroundTask = onBackgroundTask;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (onBackgroundTask != null) {
                onBackgroundTask.doInBackground();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (onBackgroundTask != null) {
                onBackgroundTask.onPostExecute();
            }
        }
    }
}
