/*
 * Follows the ev1021 event ("Thames Path") from its Discover card and checks what the follow
 * writes to the database. The first test accepts the notification question that follows the first
 * follow. It then checks the follows index, which holds the new post id, and the followers index.
 * It also checks the post's event id and type, its wall and event indexes, and the stored
 * notification permission. It ends by checking that a second follow asks nothing. The second test
 * declines the question and shows that unfollowing deletes every follow record.
 */
package com.calrabex.pursuitapp.android.main.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    private User user;

    @Before
    public void setUp() throws Exception {
        user = EventsScreens.signedInUser();
    }

    @Test
    public void followFromDiscoverWritesThePostAndBothIndexesAndAsksAboutNotificationsOnce() throws Exception {
        RecyclerView list = EventsScreens.discoverEvent(EventsScreens.openEvents(1), "Thames Path");

        StandIns.click(followButton(list));
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        StandIns.click(question.getActionButton(DialogAction.POSITIVE));
        // The button changes only once the asynchronous writes finish, so the test waits on its
        // text.
        EventsScreens.await(() -> "Following".contentEquals(followButton(list).getText()));

        // The follows entry's value is the id of the post made for the follow, which keys the
        // reads below.
        String postId = (String) EventsScreens.read("eventsRoot/follows/" + user.id + "/ev1021").getValue();
        assertNotNull(postId);
        assertEquals(Boolean.TRUE, EventsScreens.read("eventsRoot/followers/ev1021/" + user.id).getValue());
        assertEquals("ev1021", EventsScreens.read("postsRoot/posts/" + postId + "/eventID").getValue());
        assertEquals(1L, EventsScreens.read("postsRoot/posts/" + postId + "/type").getValue());
        assertTrue(EventsScreens.read("postsRoot/walls/" + user.id + "/" + postId).exists());
        assertTrue(EventsScreens.read("postsRoot/events/ev1021/" + postId).exists());
        // Accepting the question stores a true notification permission for this user.
        assertEquals(Boolean.TRUE, UserUtils.getStatusPermissionForNotification(list.getContext(), user.id));

        // Unfollow, then follow again: the question is not asked a second time.
        StandIns.click(followButton(list));
        EventsScreens.await(() -> "Follow".contentEquals(followButton(list).getText()));
        StandIns.click(followButton(list));
        EventsScreens.await(() -> "Following".contentEquals(followButton(list).getText()));
        // No newer dialog was shown, so the question came only with the first follow.
        assertSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void followThenUnfollowLeavesNoTrace() throws Exception {
        RecyclerView list = EventsScreens.discoverEvent(EventsScreens.openEvents(1), "Thames Path");
        StandIns.click(followButton(list));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Waits until the follow is stored, so the unfollow below does not start before the
        // follow's writes.
        EventsScreens.await(() -> EventsScreens.read("eventsRoot/follows/" + user.id + "/ev1021").exists());

        StandIns.click(followButton(list));
        // Both whole roots must be gone, so the unfollow leaves no empty follows, followers, post
        // or index entries.
        EventsScreens.await(() -> !EventsScreens.read("postsRoot").exists() && !EventsScreens.read("eventsRoot").exists());

        assertFalse(EventsScreens.read("postsRoot").exists());
        assertFalse(EventsScreens.read("eventsRoot").exists());
        assertEquals("Follow", followButton(list).getText().toString());
    }

    private static Button followButton(RecyclerView list) {
        // Lays out every row first, so a view holder is bound at position 0 before it is looked
        // up.
        EventsScreens.names(list);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnFollowing);
    }
}
