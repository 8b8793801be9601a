/*
 * Broadcasts a run in progress through Firebase. Construction writes a stats record and, once that
 * succeeds, a broadcasted-run post that points to it. When the post is stored, runStarted opens
 * the gate for location points and a cheer listener starts. addPoint sends every fourth location,
 * and updateStats pushes distance, duration and pause changes, each also refreshing the date.
 * endBroadcasting deletes both records, stops the cheer listener and makes every later call do
 * nothing. setSpeechHelper has to be called before the post insert completes, or no cheer listener
 * starts.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.firebase.CheersUtils;
import com.calrabex.pursuitapp.android.firebase.models.BroadcastedRunPost;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.LiveRunPoint;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import org.joda.time.LocalDateTime;

class LiveRunHelper {

  /**
   * Set only after both the stats and the post writes have succeeded; addPoint sends nothing until
   * then.
   */
  private boolean runStarted = false;
  /**
   * Once set it stays true, and every update method then returns at once.
   */
  private boolean runFinished = false;
  private OnCheerAddedListener onCheerAddedListener;
  private ChildEventListener cheersListener;
  private String postId;
  private LiveRun.Stats stats;
  private String liveRunId;
  private int pointCounter = 0;
  private SpeechHelper speechHelper;
  private RunSettings runSettings;

  /**
   * Last values sent: distance in kilometres, duration as received, and the pause flag.
   */
  private Double distance = 0d;
  private Long duration = 0l;
  private Boolean paused = false;

  /**
   * Index for the next point; it advances only when the insert call returns without throwing.
   */
  private Long id = 0l;

  LiveRunHelper(@Nullable OnCheerAddedListener onCheerAddedListener) {
    this.onCheerAddedListener = onCheerAddedListener;

    // Both ids are made before any write, so the stats can name the post and the post can name the
    // live run.
    liveRunId = LiveRun.getNewId();
    postId = Post.getNewId();

    // Starts the asynchronous chain of stats write, then post write, then cheer listener.
    insertLiveRun();
  }

  void setSpeechHelper(SpeechHelper speechHelper) {
    this.speechHelper = speechHelper;
  }

  void setRunSettings(RunSettings runSettings) {
    this.runSettings = runSettings;
  }

  private void insertLiveRun() {
    try {
      String date = Functions.convertToTorontoDateTime(LocalDateTime.now());
      stats = new LiveRun.Stats();
      stats.liveRunId = liveRunId;
      stats.date = date;
      stats.distance = distance;
      stats.duration = duration;
      stats.paused = paused;
      stats.postID = postId;

      // The post is written only after the stats write succeeds; a failure here stops the chain
      // with runStarted still false.
      LiveRun.Stats.update(liveRunId, stats, success -> {
        if (success) {
          insertPost();
        }
      });
    } catch (Exception e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  private void insertPost() {
    try {
      BroadcastedRunPost post = new BroadcastedRunPost();
      post.id = postId;
      post.datecreated = stats.date;
      post.liveRunID = liveRunId;
      post.originalID = postId;
      post.type = Post.TYPE_BROADCASTED_RUN;
      // This needs a loaded user; an exception here is caught below, so the post is not written
      // and runStarted stays false.
      post.userID = UserSingleton.getInstance().user.id;

      Post.insertCompletePost(post, BroadcastedRunPost.class, (success, postDB) -> {
        if (runFinished) {
          // The run ended while the insert was pending, so remove what the insert created.
          BroadcastedRunPost.delete(postId, null);
          return;
        }
        if (success && postDB != null) {
          runStarted = true;
          // listen for cheers
          addCheerListener();
        } else {
          // A failed post write removes the stats record created before it.
          liveRunInitFailed();
        }
      });
    } catch (Exception e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  private void liveRunInitFailed() {
    LiveRun.delete(liveRunId);
  }

  void addPoint(LatLng location) {
    // Counter cycles 1..4, so only every 4th point is sent to the live run
    if (this.pointCounter > 3) {
      this.pointCounter = 0;
    }

    this.pointCounter++;

    // Only the first call of each cycle, where the counter is 1, gets past this check: calls 1, 5,
    // 9 and so on. The counter advances even before the run has started.
    if (!runStarted || runFinished || stats == null || pointCounter > 1) {
      return;
    }

    updateDate();

    LiveRunPoint point = new LiveRunPoint();
    point.index = id;
    point.pLat = location.latitude;
    point.pLong = location.longitude;

    try {
      // No completion callback is passed, so a failed remote write is not seen here.
      LiveRunPoint.insert(liveRunId, point, null);
      this.id++;
    } catch (Exception e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  /**
   * The distance arrives in metres and is stored in kilometres. Distance and duration are written
   * only when they grow, and paused whenever it flips.
   */
  void updateStats(double distance, long duration, boolean paused) {
    if (runFinished || stats == null) {
      return;
    }

    double prevDistance = this.distance;
    long prevDuration = this.duration;
    boolean prevPaused = this.paused;

    double distanceKM = distance / 1000;
    boolean updated = false;

    // For example, with 2.5 km stored, 2400 m gives 2.4, which is not written; 2600 m gives 2.6,
    // which is.
    if (prevDistance < distanceKM) {
      this.distance = distanceKM;
      stats.updateField("distance", this.distance);
      updated = true;
    }

    if (prevDuration < duration) {
      this.duration = duration;
      stats.updateField("duration", this.duration);
      updated = true;
    }

    if (prevPaused != paused) {
      this.paused = paused;
      stats.updateField("paused", this.paused);
      updated = true;
    }

    if (updated) {
      // The date is written once per call, however many fields changed.
      updateDate();
    }
  }

  /**
   * Repeat calls do nothing; the first call deletes both records whether or not they were ever
   * written.
   */
  void endBroadcasting() {
    if (runFinished) {
      return;
    }

    runFinished = true;
    // Clearing stats makes addPoint and updateStats return at once from now on.
    stats = null;

    BroadcastedRunPost.delete(postId, null);
    LiveRun.delete(liveRunId);

    if (cheersListener != null) {
      CheersUtils.stopListener(liveRunId, cheersListener);
      cheersListener = null;
    }
  }

  private void updateDate() {
    stats.updateField("date", Functions.convertToTorontoDateTime(LocalDateTime.now()));
  }

  private void addCheerListener() {
    // Without a speech helper no listener starts, so onCheerAddedListener never gets cheers
    // either.
    if (speechHelper == null) {
      return;
    }

    // Each incoming cheer first loads its sender; cheers whose user lookup returns null are
    // dropped.
    cheersListener = CheersUtils.startListener(liveRunId, cheer ->
        User.getById(cheer.userID, new User.OnGetUserListener() {

          @Override
          public void onUser(User user) {
            if (user == null) {
              return;
            }

            cheer.user = user;
            if (onCheerAddedListener != null) {
              onCheerAddedListener.onCheerAdded(cheer);
            }

            // Cheers are spoken only when run settings exist and allow audio cheers during a run.
            if (runSettings != null && runSettings.isAllowAudioCheersWhileRunning()) {
              addCheerToQueueTextToSpeech();
            }
          }

          private void addCheerToQueueTextToSpeech() {
            if (cheer.type == Cheer.TYPE_TEXT) {
              speechHelper.addCheerToSpeech(cheer);
            } else if (cheer.type == Cheer.TYPE_RECORDED) {
              // A recorded cheer is queued only after loading, and only if a recording was found.
              cheer.loadVoiceRecording(() -> {
                if (cheer.voiceRecording != null) {
                  speechHelper.addCheerToSpeech(cheer);
                }
              });
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {

          }
        }));
  }

  interface OnCheerAddedListener {
    void onCheerAdded(@NonNull Cheer cheer);
  }
}
