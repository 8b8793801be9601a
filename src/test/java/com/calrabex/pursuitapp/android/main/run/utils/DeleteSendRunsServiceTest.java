/*
 * Tests the service that uploads each signed-in user's unsent TempRun tracks to Firebase Storage
 * under files/runs/<runId> and removes the tracks of deleted runs. Each test seeds TempRun rows in
 * the default Realm, starts the service once through Robolectric, waits with StandIns.settle, then
 * checks storage, the Realm rows and that the service stopped itself. All rows carry the uid
 * created in setUp, so every query filters on that user.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.main.SignedInUser;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;
import com.google.firebase.storage.FirebaseStorage;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeleteSendRunsServiceTest {
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Fresh data must come before sign-up, so each test starts with only this one user and no
        // runs.
        StandIns.freshData();
        uid = SignedInUser.signUp("ann@example.com", "Ann", "Lee", "annlee");
        // The loaded user is put on the singleton before any test adds runs or starts the service.
        UserSingleton.getInstance().user = SignedInUser.load(uid);
    }

    @Test
    public void uploadsEveryUnsentTrackAndMarksItSent() throws Exception {
        addTempRun("run1");
        addTempRun("run2");

        ServiceController<DeleteSendRunsService> service = runService();

        assertTrue(stored("run1"));
        assertTrue(stored("run2"));
        // Rows are kept after upload, so the count of rows with sent false for this user must fall
        // from 2 to 0.
        assertEquals(0, Realm.getDefaultInstance().where(TempRun.class)
                .equalTo("userId", uid).equalTo("sent", false).findAll().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removesTheTracksOfDeletedRunsBeforeSending() throws Exception {
        addTempRun("run1");
        addTempRun("run2");
        // The first pass uploads run1 and run2, so their files exist. Without it the later
        // assertFalse checks would pass even if nothing were removed.
        runService();
        // Delete run marks the TempRun deleted (RunSummaryActivity.deleteRun); a new run waits unsent.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (TempRun tempRun : r.where(TempRun.class).equalTo("userId", uid).findAll()) tempRun.setDeleted(true);
        });
        addTempRun("run3");

        ServiceController<DeleteSendRunsService> service = runService();

        assertFalse(stored("run1"));
        assertFalse(stored("run2"));
        assertTrue(stored("run3"));
        // Only run3's row is left, so deleted rows are removed from Realm and not just flagged.
        assertEquals(1, realm.where(TempRun.class).equalTo("userId", uid).findAll().size());
        assertTrue(realm.where(TempRun.class).equalTo("runId", "run3").findFirst().isSent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void addTempRun(String runId) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            TempRun tempRun = r.createObject(TempRun.class);
            tempRun.setUserId(uid);
            tempRun.setRunId(runId);
        });
    }

    private static ServiceController<DeleteSendRunsService> runService() throws Exception {
        // The service is created and given one start command with flags 0 and startId 1.
        ServiceController<DeleteSendRunsService> service = Robolectric.buildService(DeleteSendRunsService.class).create().startCommand(0, 1);
        // Settling lets the upload and delete work finish before the caller asserts.
        StandIns.settle();
        return service;
    }

    private static boolean stored(String runId) throws Exception {
        // A download with no size limit that succeeds is taken as proof the file is stored.
        return FirebaseStorage.getInstance().getReference().child("files/runs/" + runId)
                .getBytes(Long.MAX_VALUE).isSuccessful();
    }
}
