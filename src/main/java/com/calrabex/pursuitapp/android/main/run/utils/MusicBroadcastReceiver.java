/*
 * Listens for track and playback broadcasts from the stock Android music player and from Spotify,
 * builds a MusicState from the artist, album and track extras, and calls the listener. For
 * Spotify, a metadata change calls onChanged, a playback change calls onPlaybackChange, and a
 * queue change calls nothing. Any other registered action calls both methods, with "playing" read
 * as false when absent. getIntentFilter supplies the seven actions that this dispatch expects.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MusicBroadcastReceiver extends BroadcastReceiver {

  public static final String ANDROID_META_CHANGED = "com.android.music.metachanged";
  public static final String ANDROID_UPDATE_PROGRESS = "com.android.music.updateprogress";
  public static final String ANDROID_PLAY_STATE_CHANGED = "com.android.music.playstatechanged";
  public static final String ANDROID_MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
  public static final String ANDROID_PACKAGE = "com.android.music";

  public static final String SPOTIFY_PACKAGE = "com.spotify.music";
  public static final String SPOTIFY_PLAYBACK_STATE_CHANGED = SPOTIFY_PACKAGE + ".playbackstatechanged";
  public static final String SPOTIFY_METADATA_CHANGED = SPOTIFY_PACKAGE + ".metadatachanged";
  public static final String SPOTIFY_QUEUE_CHANGED = SPOTIFY_PACKAGE + ".queuechanged";

  private MusicListener musicListener;

  public MusicBroadcastReceiver(MusicListener musicListener) {
    this.musicListener = musicListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The state is built before the listener check; a missing extra leaves its field null.
    MusicState musicState = new MusicState();
    musicState.artist = intent.getStringExtra("artist");// 艺术家
    musicState.album = intent.getStringExtra("album");// 专辑
    musicState.track = intent.getStringExtra("track");// 音乐名称

    if (musicListener == null) {
      return;
    }

    // The action prefix separates Spotify broadcasts; the stock player's actions all go to the
    // else branch.
    if (action.startsWith(SPOTIFY_PACKAGE)) {
      if (action.equals(SPOTIFY_METADATA_CHANGED)) {
        musicListener.onChanged(musicState);
      } else if (action.equals(SPOTIFY_PLAYBACK_STATE_CHANGED)) {
        musicListener.onPlaybackChange(intent.getBooleanExtra("playing", false));// 是否正在播放
      }
    } else {
      // This branch also runs for the update-progress and service-command actions, so each of
      // those calls both methods too.
      musicListener.onChanged(musicState);
      musicListener.onPlaybackChange(intent.getBooleanExtra("playing", false));// 是否正在播放
    }
  }

  /**
   * Registering with this filter covers all four stock player actions and all three Spotify
   * actions.
   */
  public static IntentFilter getIntentFilter() {
    IntentFilter iF = new IntentFilter();
    iF.addAction(ANDROID_MUSIC_SERVICE_COMMAND);
    iF.addAction(ANDROID_META_CHANGED);
    iF.addAction(ANDROID_PLAY_STATE_CHANGED);
    iF.addAction(ANDROID_UPDATE_PROGRESS);

    iF.addAction(SPOTIFY_PLAYBACK_STATE_CHANGED);
    iF.addAction(SPOTIFY_METADATA_CHANGED);
    iF.addAction(SPOTIFY_QUEUE_CHANGED);

    return iF;
  }

  public interface MusicListener {
    void onChanged(MusicState musicState);
    void onPlaybackChange(boolean playing);
  }

  /**
   * Plain holder whose fields may be null when the broadcast lacks them.
   */
  public static class MusicState {
    public String artist;
    public String album;
    public String track;
  }
}
