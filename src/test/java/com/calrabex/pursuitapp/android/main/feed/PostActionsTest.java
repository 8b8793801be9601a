/*
 * Checks the actions a user can take on feed posts and what they leave in the stored data:
 * starring and unstarring, commenting, opening notifications, viewing one post, and deleting,
 * hiding or flagging posts from a card's menu. setUp gives every test two befriended users and one
 * run post by alice, whose id is kept in post. Each test acts through views with StandIns.click or
 * the popup helper and then settles. It then reads raw paths under postsRoot and usersRoot to
 * confirm every index that was written or removed.
 */
package com.calrabex.pursuitapp.android.main.feed;

import static com.calrabex.pursuitapp.android.main.feed.FeedData.card;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.feed;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.read;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.run.RunShareActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.storage.FirebaseStorage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does to a post: star, comment, manage, notifications, one post. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
    private User alice;
    private User bob;
    /**
     * Id of alice's "Hills" run post, created in setUp before each test.
     */
    private String post;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        FeedData.startApi();
        alice = FeedData.signUp("Alice", "Runner", "alice");
        bob = FeedData.signUp("Bob", "Jogger", "bob");
        FeedData.befriend(alice, bob);
        post = FeedData.runPost(alice, "Hills");
    }

    @Test
    public void starringAPostAndUndoingIt() throws Exception {
        FeedData.signIn(bob);
        RecyclerView list = feed(FeedData.openFeed());
        View card = card(list, 0);

        // One star writes to three places: post to user, user to post, and a counter on the
        // starring user. The author, alice, gets a "post" notification naming the target and the
        // actor.
        StandIns.click(card.findViewById(R.id.ibStar));
        assertEquals(true, read("postsRoot/postBumps/" + post + "/" + bob.id));
        assertEquals(true, read("postsRoot/userBumps/" + bob.id + "/" + post));
        assertEquals(1L, read("usersRoot/users/" + bob.id + "/numBumps"));
        Map<?, ?> starred = FeedData.notifications(alice, "post").get(0);
        assertEquals(post, starred.get("targetID"));
        assertEquals(bob.id, starred.get("userID"));
        assertEquals("1 star", text(card, R.id.tvStars));

        // Tapping the star count opens the star gazers list. It is built here from the captured
        // intent to check that bob is listed.
        StandIns.click(card.findViewById(R.id.tvStars));
        Intent gazers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StarGazersActivity.class.getName(), gazers.getComponent().getClassName());
        StarGazersActivity stars = Robolectric.buildActivity(StarGazersActivity.class, gazers).setup().get();
        StandIns.settle();
        assertEquals("Bob Jogger", text(card(stars.findViewById(R.id.rvList), 0), R.id.tvFullName));

        // Each entry was the only child of its parent, so unstarring leaves the parent nodes
        // reading null; the counter drops back to 0.
        StandIns.click(card.findViewById(R.id.ibStar));
        assertNull(read("postsRoot/postBumps/" + post));
        assertNull(read("postsRoot/userBumps/" + bob.id));
        assertEquals(0L, read("usersRoot/users/" + bob.id + "/numBumps"));
        assertEquals("0 stars", text(card, R.id.tvStars));
    }

    @Test
    public void tenthStarEarnsTheAchievementAndUndoingTakesItBack() throws Exception {
        FeedData.signIn(bob);
        // numBumps is set to 9 so that this star is the tenth. That star writes achievement 16 and
        // shows a dialog, and removing the star deletes the achievement again.
        UserSingleton.getInstance().user.updateField("numBumps", 9);
        View card = card(feed(FeedData.openFeed()), 0);

        StandIns.click(card.findViewById(R.id.ibStar));
        assertEquals(true, read("usersRoot/achievements/" + bob.id + "/16"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        StandIns.click(card.findViewById(R.id.ibStar));
        assertNull(read("usersRoot/achievements/" + bob.id + "/16"));
    }

    @Test
    public void commentingInOrderAndNotifyingTheAuthor() throws Exception {
        FeedData.signIn(bob);
        View card = card(feed(FeedData.openFeed()), 0);
        StandIns.click(card.findViewById(R.id.tvAddComment));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(post, open.getStringExtra("postId"));
        assertEquals(alice.id, open.getStringExtra("userId"));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, open).setup().get();
        StandIns.settle();
        EditText message = comments.findViewById(R.id.etMessage);

        // Text made only of spaces is not sent, so nothing appears under postComments.
        message.setText("   ");
        StandIns.click(comments.findViewById(R.id.ibSend));
        assertNull(read("postsRoot/postComments/" + post));

        message.setText("Nice pace");
        StandIns.click(comments.findViewById(R.id.ibSend));
        message.setText("See you Sunday");
        StandIns.click(comments.findViewById(R.id.ibSend));

        // Each of the two comments gets an id listed under the post, a comment record holding
        // userID, and a user index entry. Alice gets one notification per comment, and the rows
        // appear in the order the comments were sent.
        Map<?, ?> ids = (Map<?, ?>) read("postsRoot/postComments/" + post);
        assertEquals(2, ids.size());
        for (Object id : ids.keySet()) {
            assertEquals(bob.id, read("postsRoot/comment/" + id + "/userID"));
            assertEquals(true, read("postsRoot/userComments/" + bob.id + "/" + id));
        }
        assertEquals(2, FeedData.notifications(alice, "post").size());
        RecyclerView rows = comments.findViewById(R.id.rvList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Nice pace", text(card(rows, 0), R.id.tvComment));
        assertEquals("See you Sunday", text(card(rows, 1), R.id.tvComment));
    }

    @Test
    public void notificationsAreMarkedReadAndOpenTheirPost() throws Exception {
        FeedData.signIn(bob);
        // Bob's star gives alice exactly one notification. Loading the list marks it read before
        // any row is tapped.
        StandIns.click(card(feed(FeedData.openFeed()), 0).findViewById(R.id.ibStar));
        FeedData.signIn(alice);
        MainActivity main = FeedData.openFeed();

        StandIns.click(main.findViewById(R.id.menu_notifications));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        StandIns.settle();
        View row = card(notifications.findViewById(R.id.rvList), 0);
        assertEquals(true, FeedData.notifications(alice, "post").get(0).get("read"));

        StandIns.click(row);
        Intent expanded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExpandedPostActivity.class.getName(), expanded.getComponent().getClassName());
        assertEquals(post, expanded.getStringExtra("postId"));
    }

    @Test
    public void onePostShowsItsCardAndClosesOnceDeleted() throws Exception {
        FeedData.signIn(bob);
        // The intent carries only postId; the activity loads the card itself.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ExpandedPostActivity.class).putExtra("postId", post);
        ExpandedPostActivity expanded = Robolectric.buildActivity(ExpandedPostActivity.class, open).setup().get();
        StandIns.settle();
        assertEquals("Alice posted a run", text(card(expanded.findViewById(R.id.rvList), 0), R.id.tvTitle));

        FeedData.signIn(alice);
        // Alice signs in before deleting her own post. The activity recreated from the same intent
        // then finds no post, shows a toast and finishes.
        com.calrabex.pursuitapp.android.firebase.models.Post.delete(post, null);
        StandIns.settle();
        ExpandedPostActivity gone = Robolectric.buildActivity(ExpandedPostActivity.class, open).setup().get();
        StandIns.settle();
        assertTrue(gone.isFinishing());
        assertEquals(gone.getString(R.string.this_post_no_longer_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownRunPostOpensItsEditScreen() throws Exception {
        FeedData.signIn(alice);
        View card = card(feed(FeedData.openFeed()), 0);
        // On the author's own run post the menu offers Edit, which opens RunShareActivity with the
        // post id.
        StandIns.click(card.findViewById(R.id.ibContextMenu));
        FeedData.tapPopupItem("Edit");

        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RunShareActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(post, edit.getStringExtra("postId"));
        assertNotNull(card);
    }

    @Test
    public void deletingOwnLiveAndRunPostsClearsEveryIndex() throws Exception {
        // The live run creates its own post, whose id is read from the stats postID field. Bob
        // stars and comments on it so there are entries to clear.
        String liveRun = FeedData.liveRun(alice);
        String live = (String) read("usersRoot/liveRuns/" + liveRun + "/stats/postID");
        FeedData.signIn(bob);
        com.calrabex.pursuitapp.android.firebase.PostUtils.addStar(FeedData.context(), postOf(live), success -> { });
        com.calrabex.pursuitapp.android.firebase.models.Comment comment = new com.calrabex.pursuitapp.android.firebase.models.Comment();
        comment.content = "Go!";
        comment.userID = bob.id;
        // The insert callback hands back the new comment id; the one-element array lets the lambda
        // store it.
        String[] commentId = new String[1];
        com.calrabex.pursuitapp.android.firebase.models.Comment.insert(live, comment, (ok, id) -> commentId[0] = id);
        StandIns.settle();
        FeedData.signIn(alice);
        RecyclerView list = feed(FeedData.openFeed());
        // Two cards: the live post first, then the run post.
        assertEquals(2, list.getAdapter().getItemCount());

        StandIns.click(card(list, 0).findViewById(R.id.ibContextMenu));
        FeedData.tapPopupItem("Delete");

        // Deleting the live post must clear the post itself, alice's profile index, both walls,
        // the stars, the user references, the comment and the comment's user index. Alice's run
        // post must survive.
        for (String path : new String[] {"posts/" + live, "profiles/" + alice.id + "/" + live, "postBumps/" + live,
                "userBumps/" + bob.id + "/" + live, "walls/" + alice.id + "/" + live, "walls/" + bob.id + "/" + live,
                "postUserReferences/" + live, "postComments/" + live, "comment/" + commentId[0],
                "userComments/" + bob.id + "/" + commentId[0]}) {
            assertNull(path, read("postsRoot/" + path));
        }
        assertNotNull(read("postsRoot/posts/" + post));
        assertEquals(1, list.getAdapter().getItemCount());

        // The run post goes the same way, with its image.
        StandIns.click(card(list, 0).findViewById(R.id.ibContextMenu));
        FeedData.tapPopupItem("Delete");
        assertNull(read("postsRoot/posts/" + post));
        assertNull(read("postsRoot/walls/" + bob.id + "/" + post));
        // The image is checked through storage: a fetch of up to 1 << 20 bytes (1 MiB) must not
        // succeed once the run post is deleted.
        assertFalse(FirebaseStorage.getInstance().getReference().child("images/posts/" + post).getBytes(1 << 20).isSuccessful());
    }

    @Test
    public void hidingAndFlaggingAnotherUsersPosts() throws Exception {
        // The event post is newer, so it is card 0, above the run post.
        String event = FeedData.eventPost(alice, "1");
        FeedData.signIn(bob);
        RecyclerView list = feed(FeedData.openFeed());
        assertEquals(2, list.getAdapter().getItemCount());

        StandIns.click(card(list, 0).findViewById(R.id.ibContextMenu));
        // Hiding writes the same flaggedPosts entry for bob as flagging does. Only flagging then
        // offers to block the author, and confirming writes usersRoot/blocks.
        FeedData.tapPopupItem("Hide post");
        assertEquals(true, read("postsRoot/flaggedPosts/" + bob.id + "/" + event));
        assertEquals(1, list.getAdapter().getItemCount());

        StandIns.click(card(list, 0).findViewById(R.id.ibContextMenu));
        FeedData.tapPopupItem("Flag post");
        assertEquals(true, read("postsRoot/flaggedPosts/" + bob.id + "/" + post));
        // Once both posts are gone only welcome cards may remain, so their count is subtracted
        // before comparing to zero.
        assertEquals(0, list.getAdapter().getItemCount() - FeedData.welcomeCards(list));
        MaterialDialog block = (MaterialDialog) ShadowDialog.getLatestDialog();
        StandIns.click(block.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE));
        assertEquals(true, read("usersRoot/blocks/" + bob.id + "/" + alice.id));
    }

    /**
     * Loads a post model by id through PostUtils. The callback stores it in a one-element array,
     * and settle lets the callback run before returning. The result is null if the callback never
     * fires.
     */
    private static com.calrabex.pursuitapp.android.firebase.models.Post postOf(String id) throws Exception {
        com.calrabex.pursuitapp.android.firebase.models.Post[] found = new com.calrabex.pursuitapp.android.firebase.models.Post[1];
        com.calrabex.pursuitapp.android.firebase.PostUtils.getPostSnapshot(id, true,
                snapshot -> found[0] = com.calrabex.pursuitapp.android.firebase.PostUtils.convertDataSnapshotToPost(snapshot));
        StandIns.settle();
        return found[0];
    }
}
