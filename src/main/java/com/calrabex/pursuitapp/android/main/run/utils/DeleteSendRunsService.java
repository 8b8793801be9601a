/*
 * Syncs the current user's runs kept locally as Realm TempRun records with Firebase Storage. First
 * it deletes the remote file of each run flagged deleted. When all of those tasks have completed
 * it uploads the JSON of each unsent run, marking a run sent when its upload succeeds. Completion
 * callbacks are counted against the number of runs, so each phase moves on only after its last
 * task reports. The Realm opened in onStartCommand is shared by the callbacks and closed when
 * uploading ends or in onDestroy.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;

import io.realm.Realm;
import io.realm.RealmResults;

public class DeleteSendRunsService extends Service {

  /**
   * Opened only when a network and a user are present; the completion callbacks use it, so it must
   * stay open until the last task reports.
   */
  private Realm realm;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Used only as a started service; binding returns no binder.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Without a network, or with no user, it stops at once and the Realm is never opened.
    if (Functions.isNetworkAvailable(getApplicationContext())) {
      User currentUser = UserSingleton.getInstance().user;

      if (currentUser != null) {
        realm = Realm.getDefaultInstance();
        deleteRuns(currentUser);
      } else {
        stopSelf();
      }
    } else {
      stopSelf();
    }

    // START_STICKY is returned in every branch, even after stopSelf has been called.
    return Service.START_STICKY;
  }

  private void deleteRuns(User user) {
    final RealmResults<TempRun> tempRuns = realm.where(TempRun.class)
        .equalTo("userId", user.id)
        .equalTo("deleted", true)
        .findAll();

    if (tempRuns.isEmpty()) {
      sendRuns(user);
    } else {
      // A one-element array lets the lambdas, which can only capture effectively final variables,
      // share a counter. Every completion counts, failed or not: with total 3, the third callback
      // brings the count to 3 and starts the upload phase.
      final int[] count = {0};
      final int total = tempRuns.size();
      for (final TempRun tempRun : tempRuns) {
        // The path files/runs/<runId> is the same one the upload phase writes to.
        FirebaseStorage.getInstance().getReference().child("files/runs/" + tempRun.getRunId())
            .delete()
            .addOnCompleteListener(task -> {
              try {
                // The local record is removed whenever the delete task completes, whatever its
                // outcome.
                realm.executeTransaction(realm -> tempRun.deleteFromRealm());
              } catch (Exception e) {
                XLog.e(e.getMessage(), e);
              }

              // The count is raised even after a caught exception, so the upload phase still
              // starts.
              count[0]++;

              if (count[0] >= total) {
                sendRuns(user);
              }
            });
      }
    }
  }

  private void sendRuns(User user) {
    final RealmResults<TempRun> tempRuns = realm.where(TempRun.class)
        .equalTo("userId", user.id)
        .equalTo("sent", false)
        .findAll();

    // With nothing to upload, the Realm is closed here before the service stops, because no
    // callback will do it.
    if (tempRuns.isEmpty()) {
      if (realm != null && !realm.isClosed()) {
        realm.close();
      }

      stopSelf();
    } else {
      StorageMetadata metadata = new StorageMetadata.Builder()
          .setContentType("application/octet-stream")
          .build();

      final int[] count = {0};
      final int total = tempRuns.size();
      for (final TempRun tempRun : tempRuns) {
        // The JSON is turned into bytes with String.getBytes(), which uses the platform default
        // charset.
        FirebaseStorage.getInstance().getReference().child("files/runs/" + tempRun.getRunId())
            .putBytes(tempRun.getFinalJson().getBytes(), metadata)
            .addOnCompleteListener(task -> {
              try {
                // A run is marked sent only when the upload task succeeded.
                if (task.isSuccessful()) {
                  realm.executeTransaction(realm -> tempRun.setSent(true));
                }
              } catch (Exception e) {
                XLog.e(e.getMessage(), e);
              }

              // Failed uploads still count, and since they stay unsent, a later start picks them
              // up again.
              count[0]++;

              if (count[0] >= total) {
                if (realm != null && !realm.isClosed()) {
                  realm.close();
                }

                stopSelf();
              }
            });
      }
    }
  }

  @Override
  public void onDestroy() {
    // Closes the Realm if the service is stopped before the last callback has closed it.
    if (realm != null && !realm.isClosed()) {
      realm.close();
    }
    stopSelf();

    super.onDestroy();
  }

  public static boolean isRunning(Context context) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // With no ActivityManager the service is reported as not running; otherwise each running
    // service is matched by class name.
    if (manager != null) {
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (DeleteSendRunsService.class.getName().equals(service.service.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }
}
