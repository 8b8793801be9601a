/*
 * Robolectric tests for creating, renaming, leaving and extending chat groups from the leaders
 * screens, checked against stored chat data read through Runners.read. setUp signs up four users,
 * makes Bob, Cy and Dee friends of Ann, and signs in as Ann, so Ann owns every group created here.
 * A group lives under chatsRoot/groups/<id> with an info node and a recipients map. Each member
 * also has a chatsRoot/recipients/<user>/<id> entry, and the tests assert that both sides stay in
 * step on create, add and leave. open() starts any screen that takes a group, passing its id in
 * the leadersGroupId extra.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.EditText;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.ChatUtils;
import com.google.firebase.database.DataSnapshot;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private String ann, bob, cy, dee;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        cy = Runners.signUp("Cy", "Fox", "2000-01-01", "Other");
        dee = Runners.signUp("Dee", "Ray", "1995-01-01", "Female");
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
        Runners.befriend(dee, ann);
        Runners.signIn(ann);
    }

    @After
    public void tearDown() {
        Runners.signOut();
    }

    /**
     * Builds the given screen with the group id in leadersGroupId and runs it through setup. It
     * settles before returning so later reads see what the screen loaded.
     */
    private static <T extends Activity> T open(Class<T> screen, String groupId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("leadersGroupId", groupId);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    /**
     * Runners.menuItem finds the menu view by its title, and the enabled flag is read through that
     * ActionMenuItemView's item data.
     */
    private static boolean enabled(Activity activity, String menuTitle) {
        return ((ActionMenuItemView) Runners.menuItem(activity.getWindow().getDecorView(), menuTitle)).getItemData().isEnabled();
    }

    @Test
    public void createGroupWithANameAndTwoFriends() throws Exception {
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        StandIns.settle();
        ((EditText) screen.findViewById(R.id.etName)).setText("Morning crew");
        Runners.tap(screen.getWindow().getDecorView(), "Bob Day");
        // One friend is not enough, so Create stays disabled until a second friend is picked.
        assertFalse(enabled(screen, "Create"));
        Runners.tap(screen.getWindow().getDecorView(), "Cy Fox");
        assertTrue(enabled(screen, "Create"));

        Runners.menu(screen, "Create");

        assertTrue(screen.isFinishing());
        DataSnapshot groups = Runners.read("chatsRoot/groups");
        assertEquals(1, groups.getChildrenCount());
        DataSnapshot group = groups.getChildren().iterator().next();
        assertEquals("Morning crew", group.child("info/title").getValue());
        // Type 1 marks a multi-member group. The one-to-one chat in MemberCompareTest is stored as
        // type 0.
        assertEquals(1L, group.child("info/type").getValue());
        assertEquals(ann, group.child("info/ownerID").getValue());
        // Inside the group's recipients map, the owner is stored as true and invited members as
        // false, while each member's own recipients index entry is true.
        assertEquals(true, group.child("recipients/" + ann).getValue());
        assertEquals(false, group.child("recipients/" + bob).getValue());
        assertEquals(false, group.child("recipients/" + cy).getValue());
        // Dee was never picked, so she has no entry.
        assertFalse(group.hasChild("recipients/" + dee));
        assertEquals(true, Runners.read("chatsRoot/recipients/" + cy + "/" + group.getKey()).getValue());
    }

    @Test
    public void aGroupWithoutANameIsStoredWithoutTitleAndOneFriendIsNotEnough() throws Exception {
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        StandIns.settle();
        Runners.tap(screen.getWindow().getDecorView(), "Bob Day");
        // With only one friend, Create does nothing and the screen stays open.
        Runners.menu(screen, "Create");
        assertFalse(screen.isFinishing());

        Runners.tap(screen.getWindow().getDecorView(), "Dee Ray");
        Runners.menu(screen, "Create");

        DataSnapshot group = Runners.read("chatsRoot/groups").getChildren().iterator().next();
        // A blank name leaves title out of info entirely instead of storing an empty value.
        assertFalse(group.child("info").hasChild("title"));
        // The three recipients are Ann, Bob and Dee.
        assertEquals(3, group.child("recipients").getChildrenCount());
    }

    @Test
    public void settingsRenameListMembersInviteAndLeave() throws Exception {
        String crew = Runners.group("Morning crew", bob, cy);
        GroupSettingsActivity settings = open(GroupSettingsActivity.class, crew);
        EditText name = settings.findViewById(R.id.etName);
        assertEquals("Morning crew", name.getText().toString());
        // The count includes Ann: she, Bob and Cy make 3.
        assertEquals("Members (3)", ((TextView) settings.findViewById(R.id.tvMembers)).getText().toString());

        // tvEdit toggles editing. The first click opens the name for editing, and the second saves
        // it to info/title.
        StandIns.click(settings.findViewById(R.id.tvEdit));
        name.setText("Evening crew");
        StandIns.click(settings.findViewById(R.id.tvEdit));
        assertEquals("Evening crew", Runners.read("chatsRoot/groups/" + crew + "/info/title").getValue());

        StandIns.click(settings.findViewById(R.id.llInviteFriends));
        // Invite opens AddMembersActivity for this same group.
        Intent invite = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddMembersActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(crew, invite.getStringExtra("leadersGroupId"));

        // Leaving finishes settings with RESULT_OK, which LeaderboardTest shows makes the group's
        // board close.
        StandIns.click(settings.findViewById(R.id.cvLeaveGroup));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Ann is removed from both the group's map and her own index, while the other members
        // stay.
        assertFalse(Runners.read("chatsRoot/groups/" + crew + "/recipients").hasChild(ann));
        assertFalse(Runners.read("chatsRoot/recipients/" + ann).hasChild(crew));
        assertTrue(Runners.read("chatsRoot/groups/" + crew + "/recipients").hasChild(bob));
    }

    @Test
    public void theLastMemberLeavingRemovesTheGroupAndItsMessages() throws Exception {
        String crew = Runners.group("Morning crew", bob);
        // Stores a message under the group so the test can check that the group's messages are
        // removed.
        ChatUtils.sendTextMessage(RuntimeEnvironment.getApplication(), Collections.singleton(bob), crew, "hi", ok -> { });
        StandIns.settle();
        // Ann leaves first, and the group survives with Bob as its only member.
        StandIns.click(open(GroupSettingsActivity.class, crew).findViewById(R.id.cvLeaveGroup));
        Runners.signIn(bob);

        // Bob's leave empties the group, so the group, its messages and his index entry are all
        // removed.
        StandIns.click(open(GroupSettingsActivity.class, crew).findViewById(R.id.cvLeaveGroup));

        assertFalse(Runners.read("chatsRoot/groups/" + crew).exists());
        assertFalse(Runners.read("chatsRoot/messages/" + crew).exists());
        assertFalse(Runners.read("chatsRoot/recipients/" + bob).hasChild(crew));
    }

    @Test
    public void addMembersOffersOnlyFriendsOutsideTheGroup() throws Exception {
        String crew = Runners.group("Morning crew", bob);
        AddMembersActivity screen = open(AddMembersActivity.class, crew);
        // Of Ann's three friends, only Cy and Dee are offered, because Bob is already in the
        // group.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.rvFriendsList)).getAdapter().getItemCount());
        assertNull(Runners.shown(screen.getWindow().getDecorView(), "Bob Day"));

        Runners.tap(screen.getWindow().getDecorView(), "Cy Fox");
        Runners.menu(screen, "Add");

        assertTrue(screen.isFinishing());
        // An added member gets the same shape as on create: false in the group's map and true in
        // their own index.
        assertEquals(false, Runners.read("chatsRoot/groups/" + crew + "/recipients/" + cy).getValue());
        assertEquals(true, Runners.read("chatsRoot/recipients/" + cy + "/" + crew).getValue());
        assertFalse(Runners.read("chatsRoot/groups/" + crew + "/recipients").hasChild(dee));
    }
}
