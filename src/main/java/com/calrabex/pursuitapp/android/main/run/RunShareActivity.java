/*
 * Lets the user share a finished run, or edit an existing run post, to the in-app feed (the
 * Pursuit switch), and optionally to Facebook and Twitter. onCreate reads the run id, snapshot
 * paths and overlay flags from the intent extras. It then either loads an existing post, which is
 * edit mode and applies when a postId extra is present, or decodes the map snapshot into mapBitmap
 * for the thumbnail. The Facebook and Twitter switches share immediately when turned on, using the
 * snapshot chosen by overlayVisible, while the feed post is written only when the Done menu item
 * is pressed. A successful new post bumps the user's share count and may award achievements, shown
 * one dialog at a time. finishActivity then either returns RESULT_OK or restarts MainActivity on
 * the feed tab.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Switch;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class RunShareActivity extends AuthActivity {
    //region View binding
    @BindView(R.id.ivShareThumbnail)
    ImageView thumbnail;
    @BindView(R.id.llContainer)
    LinearLayout llContainer;
    @BindView(R.id.etShareContentDescription)
    EditText etShareContentDescription;
    @BindView(R.id.lToolbar)
    View lToolbar;
    //endregion

    private Switch switchPursuitShare, switchFacebookShare, switchTwitterShare;
    /**
     * Created fresh on every Twitter share; onActivityResult forwards to whichever instance was
     * created last.
     */
    private TwitterAuthClient mTwitterAuthClient;

    /**
     * Icons for the Done item: check when Done will write a post, clear when Done only closes the
     * screen.
     */
    private Drawable checkIcon, dismissIcon;

    /**
     * Registered at most once, on the first Twitter share, and unregistered in onDestroy.
     */
    private BroadcastReceiver twitterReceiver = null;

    private User user;
    private String runId;
    /**
     * Set either by the edit-mode load in onCreate or by shareOnPursuit when a new post is built;
     * null until one of those happens.
     */
    private RunPost runPost;

    private String overlayColor;
    /**
     * true while the Pursuit switch is off, in which case Done closes the screen without posting.
     */
    private boolean shouldDismissSharing = false;
    /**
     * Chooses which snapshot is shared externally: the one with run statistics when true, the
     * plain map otherwise. The value is also stored on a new post.
     */
    private boolean overlayVisible = false;
    private String mapSnapshotFilePath, mapWithStatsSnapshotFilePath;
    /**
     * Decoded only for a new share; it serves both as the thumbnail and as the JPEG uploaded with
     * the post, and is recycled in onDestroy.
     */
    private Bitmap mapBitmap;

    /**
     * null until the achievement load started in onCreate returns; a post that succeeds before
     * then skips the achievement checks entirely.
     */
    private SparseBooleanArray achievements = null;
    /**
     * Achievement ids earned by this share, queued for showNewAchievementDialog, which removes one
     * id per dialog.
     */
    private SparseBooleanArray newAchievements = new SparseBooleanArray(0);

    /**
     * true when a postId extra is given; then only the post text can change and the Pursuit switch
     * can't be toggled.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_run_share);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.share, true);

        checkIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_check);
        dismissIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_clear);

        user = UserSingleton.getInstance().user;

        String postId = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            postId = extras.getString("postId");
            // A postId puts the screen into edit mode; every other extra is read either way.
            isEdit = postId != null;
            mapSnapshotFilePath = extras.getString("mapSnapshotFilePath");
            mapWithStatsSnapshotFilePath = extras.getString("mapWithRunStatisticsSnapshotFilePath");
            overlayVisible = extras.getBoolean("overlayVisible", false);
            overlayColor = extras.getString("overlayColor");
            runId = extras.getString("runId");
            // Falls back to the field's own initial value (false) when the extra is absent.
            startMainActivity = extras.getBoolean("startMainActivityOnFinish", startMainActivity);
        }

        // Edit mode: the post text arrives asynchronously from the database and the image from
        // Firebase Storage, so mapBitmap stays null.
        if (isEdit && postId != null) {
            RunPost.getById(postId, new RunPost.OnGetRunPostListener() {
                @Override
                public void onRunPost(RunPost postData) {
                    runPost = postData;
                    // append rather than setText keeps anything typed before the load returned and
                    // adds the stored text after it.
                    etShareContentDescription.append(runPost.content);
                    Functions.hideKeyboard(RunShareActivity.this, etShareContentDescription);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The error dialog's dismissal sends the user to the main feed, so a failed
                    // post load ends this screen.
                    showErrorDialog();
                }
            });
            setThumbnail(postId);
        } else {
            try {
                // New share: the snapshot file is decoded once here and reused for the upload in
                // shareOnPursuit.
                File file = new File(mapSnapshotFilePath);
                mapBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                thumbnail.setImageBitmap(mapBitmap);
            } catch (IOException e) {
                // Same dialog as a failed post load, so dismissing it leaves for the main feed.
                showErrorDialog();
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }

        switchPursuitShare = new Switch(this, R.string.pursuit);
        // Only reflects the choice in the Done icon and shouldDismissSharing; no post is written
        // until Done is pressed. Changes made while menuItem is still null leave both untouched.
        switchPursuitShare.setOnChangedListener((switchItem, isChecked) -> {
            if (menuItem != null) {
                if (isChecked) {
                    menuItem.setIcon(checkIcon);
                    shouldDismissSharing = false;
                } else {
                    menuItem.setIcon(dismissIcon);
                    shouldDismissSharing = true;
                }
            }
        }).setExtraLeftIcon(R.drawable.ic_social_pursuit_transparent).setClickable(!isEdit);

        switchFacebookShare = new Switch(this, R.string.facebook);
        switchFacebookShare.setOnChangedListener((switchItem, isChecked) -> {
            // Turning the switch on shares right away; turning it off does nothing, so a finished
            // share can't be undone from here.
            if (isChecked) {
                shareOnFacebook();
            }
        }).setChecked(false).setExtraLeftIcon(R.drawable.ic_social_facebook_transparent);

        switchTwitterShare = new Switch(this, R.string.twitter);
        switchTwitterShare.setOnChangedListener((switchItem, isChecked) -> {
            if (isChecked) {
                shareOnTwitter();
            }
        }).setChecked(false).setExtraLeftIcon(R.drawable.ic_social_twitter_transparent);


        Card titleCard = new Card(this);
        titleCard.addViews(
                new Title(this, R.string.share_to).getView(),
                switchPursuitShare.getView(true),
                switchFacebookShare.getView(true),
                switchTwitterShare.getView()
        );
        llContainer.addView(titleCard.getView());

        // Loaded asynchronously; if it hasn't returned when a post succeeds, achievements are
        // skipped for that share.
        Achievements.getFirebaseAchievements(user.id, (achievements) -> this.achievements = achievements);
    }

    private void shareOnFacebook() {
        // Each failed precondition unchecks the switch so it shows that nothing was shared.
        if (!isFacebookInstalled()) {
            switchFacebookShare.setChecked(false);
            showInfoDialog(R.string.facebook_app_required);
            return;
        }

        if (!Functions.isNetworkAvailable(this)) {
            switchFacebookShare.setChecked(false);
            showInfoDialog(R.string.internet_connection_required);
            return;
        }

        // The statistics snapshot is used only when overlayVisible was passed as true.
        String imageFilePath = overlayVisible ? mapWithStatsSnapshotFilePath : mapSnapshotFilePath;

        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(Uri.fromFile(new File(imageFilePath)))
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        ShareDialog dialog = new ShareDialog(this);
        // Only the native app dialog is used; if it can't show this content, nothing opens and the
        // switch stays on.
        if (dialog.canShow(content, ShareDialog.Mode.NATIVE)) {
            dialog.show(content);
        }
    }

    private void shareOnTwitter() {
        // Same preconditions and unchecking as shareOnFacebook, for the Twitter app.
        if (!isTwitterInstalled()) {
            switchTwitterShare.setChecked(false);
            showInfoDialog(R.string.twitter_app_required);
            return;
        }

        if (!Functions.isNetworkAvailable(this)) {
            switchTwitterShare.setChecked(false);
            showInfoDialog(R.string.internet_connection_required);
            return;
        }

        String imageFilePath = overlayVisible ? mapWithStatsSnapshotFilePath : mapSnapshotFilePath;

        // Listen for the composer's upload result broadcasts; unregistered in onDestroy.
        if (twitterReceiver == null) {
            // Because of the null check, later shares reuse the receiver registered on the first
            // one.
            twitterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter admits only the two composer actions, so anything that is not the
                    // success action is the failure action.
                    if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
                        switchTwitterShare.setChecked(true);
                    } else {
                        // if you are here, then posting the tweet failed.
                        switchTwitterShare.setChecked(false);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
            filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
            registerReceiver(twitterReceiver, filter);
        }

        // Declared final so the sign-in callback below can reuse the same file.
        final File mapFile = new File(imageFilePath);
        mTwitterAuthClient = new TwitterAuthClient();
        TwitterSession currentSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // With an existing session the composer opens straight away; otherwise the user signs in
        // first and the composer opens from the success callback.
        if (currentSession != null) {
            startTwitterIntent(currentSession, Uri.fromFile(mapFile), etShareContentDescription.getText().toString());
        } else {
            mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession currentSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    // The text is read when the callback runs, so edits made during sign-in are
                    // included.
                    startTwitterIntent(currentSession, Uri.fromFile(mapFile), etShareContentDescription.getText().toString());
                }

                @Override
                public void failure(TwitterException exception) {
                    // A failed or cancelled sign-in unchecks the switch because nothing was
                    // shared.
                    switchTwitterShare.setChecked(false);
                }
            });
        }
    }

    private void startTwitterIntent(TwitterSession currentSession, Uri image, String content) {
        // The composer activity does the upload; its outcome comes back as a broadcast to
        // twitterReceiver, not as an activity result.
        Intent intent = new ComposerActivity.Builder(RunShareActivity.this)
                .session(currentSession)
                .image(image)
                .text(content)
                .createIntent();

        startActivity(intent);
    }

    private void shareOnPursuit() {
        // New post: built from the cached run and uploaded with the map image. The edit branch
        // below only rewrites the text of the loaded post.
        if (!isEdit) {
            // Get the run by passed id
            Run existingRun = null;
            // Linear search of the runs cached in UserSingleton; the run has to be there already
            // for the post to be built.
            for (Run runData : UserSingleton.getInstance().runs) {
                if (runData.id.equals(runId)) {
                    existingRun = runData;
                    break;
                }
            }

            if (existingRun == null) {
                // Nothing is posted; the switch is turned off and the screen stays open.
                switchPursuitShare.setChecked(false);
                Toast.makeText(this, getString(R.string.unable_to_load_run_data), Toast.LENGTH_SHORT).show();
                return;
            }

            // Create run post
            runPost = new RunPost();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 85 on a 0–100 scale; the resulting bytes are what RunPost.insert
            // receives alongside the post.
            mapBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] mapBitmapData = baos.toByteArray();

            runPost.content = etShareContentDescription.getText().toString();
            runPost.distance = existingRun.distance;
            runPost.overlayColour = overlayColor;
            runPost.overlayVisible = overlayVisible;
            runPost.picFlag = true;
            runPost.runDate = existingRun.date;
            runPost.runID = existingRun.id;
            // The run's pace is stored in the post's speed field.
            runPost.speed = existingRun.pace;
            runPost.time = existingRun.time;
            runPost.title = user.fname + user.lname; // Concatenation of first and last names.

            try {
                // The callback decides how the screen ends: with achievements loaded it may show
                // dialogs first, otherwise it finishes at once. On failure the switch is turned
                // off and the screen stays open for another try.
                RunPost.insert(runPost, mapBitmapData, (success, key) -> {
                    if (success) {
                        if (achievements != null) {
                            updateAchievementsIfNeededAndFinish();
                        } else {
                            finishActivity();
                        }
                    } else {
                        switchPursuitShare.setChecked(false);
                        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting the insert is only logged and reported; the
                // user sees no message and the screen stays.
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }

        } else {
            // runPost is still null if the edit-mode load hasn't returned yet or has failed.
            if (runPost == null) {
                switchPursuitShare.setChecked(false);
                Toast.makeText(this, getString(R.string.unable_to_load_post_data), Toast.LENGTH_SHORT).show();
                return;
            }
            runPost.content = etShareContentDescription.getText().toString();
            try {
                // On success this calls finish() directly rather than finishActivity, so no result
                // is set and startMainActivityOnFinish has no effect on edits.
                RunPost.update(runPost, (success) -> {
                    if (success) {
                        finish();
                    } else {
                        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Records one more share and queues each of achievements ROOKIEPOST, HEARMEROAR and SOCIALITE
     * that isn't held yet and whose threshold is met: ROOKIEPOST on any share, HEARMEROAR at 10 or
     * more shares, SOCIALITE at 20 or more. The thresholds use user.numShares as read at the
     * checks. For example, with none held and numShares reading 12, ROOKIEPOST and HEARMEROAR are
     * sent and queued but SOCIALITE is not.
     */
    private void updateAchievementsIfNeededAndFinish() {
        user.updateField("numShares", user.numShares + 1);

        // get(key, false) treats an id missing from the loaded map as not yet earned.
        if (!achievements.get(Achievements.ACHIEVEMENT_ROOKIEPOST, false)) {
            Achievements.sendFirebaseAchievement(user.id, Achievements.ACHIEVEMENT_ROOKIEPOST);
            newAchievements.put(Achievements.ACHIEVEMENT_ROOKIEPOST, true);
        }
        if (!achievements.get(Achievements.ACHIEVEMENT_HEARMEROAR, false) && user.numShares >= 10) {
            Achievements.sendFirebaseAchievement(user.id, Achievements.ACHIEVEMENT_HEARMEROAR);
            newAchievements.put(Achievements.ACHIEVEMENT_HEARMEROAR, true);
        }
        if (!achievements.get(Achievements.ACHIEVEMENT_SOCIALITE, false) && user.numShares >= 20) {
            Achievements.sendFirebaseAchievement(user.id, Achievements.ACHIEVEMENT_SOCIALITE);
            newAchievements.put(Achievements.ACHIEVEMENT_SOCIALITE, true);
        }

        // The dialog chain calls finishActivity after its last dialog, so this method finishes
        // directly only when nothing new was earned.
        if (newAchievements.size() > 0) {
            showNewAchievementDialog();
        } else {
            finishActivity();
        }
    }

    //region Menu handling
    private MenuItem menuItem;

    /**
     * Adds the Done item, which posts to the feed or just closes, then turns the Pursuit switch
     * on. menuItem is assigned before that setChecked so the switch listener, which ignores calls
     * while menuItem is null, can set the icon and shouldDismissSharing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem = menu.add(R.string.done);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener((item) -> {
            if (shouldDismissSharing) {
                finishActivity();
            } else {
                shareOnPursuit();
            }
            // Returning false leaves the click unconsumed, so the menu's normal handling still
            // runs after this listener.
            return false;
        });
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        switchPursuitShare.setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    private boolean isFacebookInstalled() {
        // getApplicationInfo throws NameNotFoundException when no package with the given name is
        // installed, which maps to false.
        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same check as isFacebookInstalled, for the package named below.
     */
    private boolean isTwitterInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.twitter.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Set from the startMainActivityOnFinish extra; finishActivity uses it to choose between
     * returning a result and restarting the main activity.
     */
    private boolean startMainActivity = false;

    /**
     * Clears the task and opens the main activity on the feed tab.
     */
    private void startMainActivityWithFeedTab() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openFeedTab", true);
        // finishAffinity closes this activity and those below it with the same affinity before
        // MainActivity starts, so back doesn't return here.
        finishAffinity();
        startActivity(intent);
    }

    private void finishActivity() {
        if (startMainActivity) {
            startMainActivityWithFeedTab();
        } else {
            // RESULT_OK tells the caller that the share flow completed.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pass the Twitter login result to the auth client
        if (requestCode == 140) {
            // Only request code 140 is forwarded; mTwitterAuthClient is assigned only once
            // shareOnTwitter has run.
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    //region Dialogs
    private void showErrorDialog() {
        // Any dismissal, by the button or otherwise, leaves for the main feed and discards this
        // screen.
        new MaterialDialog.Builder(this)
                .title(R.string.share_run)
                .content(R.string.unexpected_error_occured)
                .positiveText(R.string.ok)
                .dismissListener((dialogInterface) -> startMainActivityWithFeedTab())
                .build()
                .show();
    }

    /**
     * Information only; dismissing it leaves the screen open.
     */
    private void showInfoDialog(@StringRes int stringRes) {
        new MaterialDialog.Builder(this)
                .title(R.string.share_run)
                .content(stringRes)
                .positiveText(R.string.dismiss)
                .build()
                .show();
    }

    private void showNewAchievementDialog() {
        // Shows the lowest queued id, since keyAt(0) in a SparseBooleanArray is the smallest key,
        // and removes that id right after show() returns, before the user dismisses it. That early
        // delete is what lets the dismiss listener count what remains. With 11 and 12 queued, 11
        // shows and 12 is left; dismissing 11 shows 12, and dismissing 12 finds the queue empty
        // and finishes.
        if (newAchievements.size() > 0) {
            int achievementKey = newAchievements.keyAt(0);
            if (newAchievements.get(achievementKey)) {
                final Achievements.Achievement achievement = Achievements.getById(achievementKey);
                if (achievement != null) {
                    new MaterialDialog.Builder(this)
                            .icon(Functions.getDrawableWithColor(this, achievement.getIcon(), R.color.colorPrimary))
                            .title(achievement.getTitle())
                            .content(achievement.getDescription())
                            .positiveText(R.string.dismiss)
                            .dismissListener((dialogInterface -> {
                                if (newAchievements.size() > 0) {
                                    // Show the next achievement
                                    showNewAchievementDialog();
                                } else {
                                    // Finish the activity as there are no more achievements to show
                                    finishActivity();
                                }
                            }))
                            .build()
                            .show();
                }
            }
            // Runs even when no dialog was shown, so an id with no matching achievement is still
            // dropped.
            newAchievements.delete(achievementKey);
        }
    }
    //endregion

    private void setThumbnail(String postId) {
        try {
            // Edit mode reads the image from the post's Storage path instead of a local snapshot.
            StorageReference photoRef = FirebaseStorage.getInstance().getReference("images/posts/" + postId);
            // Cancels any load already bound to the view before starting a new one.
            Glide.clear(thumbnail);
            Glide.with(this)
                    .using(new FirebaseImageLoader())
                    .load(photoRef)
                    .asBitmap()
                    .fitCenter()
                    .into(thumbnail);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building the reference or the request is logged and
            // reported, and the thumbnail stays empty.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded snapshot's pixel memory; the field is null in edit mode or when
        // decoding failed.
        if (mapBitmap != null) {
            mapBitmap.recycle();
        }
        if (twitterReceiver != null) {
            unregisterReceiver(twitterReceiver);
            // Resetting the field keeps a later pass from unregistering the same receiver twice.
            twitterReceiver = null;
        }
    }
}
