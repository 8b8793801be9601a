/*
 * Robolectric tests of the group chat screen: sending text, sending a gallery image, sender labels
 * in the message list and per-member unread flags. setUp creates three accounts, makes Bob and Cy
 * each Ann's friend, signs in as Ann and has her create the group "Morning crew" with both of
 * them. Each test opens ChatActivity for that group through chat() as whoever is signed in, then
 * checks the screen and the database paths read through Runners.read. Tests switch users with
 * Runners.signIn, which signs out any current user first, and tearDown signs out because
 * UserSingleton outlives a test.
 */
package com.calrabex.pursuitapp.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.main.leaders.GroupSettingsActivity;
import com.calrabex.pursuitapp.android.main.leaders.Runners;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Directory from StandIns.freshData; the gallery test writes its picture here and expects the
     * stored image under its storage/images/chats subpath.
     */
    private File data;
    /**
     * User ids from Runners.signUp and the group id from Runners.group.
     */
    private String ann, bob, cy, crew;

    @Before
    public void setUp() throws Exception {
        data = StandIns.freshData();
        // signUp builds the email and displayID from the lower-cased first name, so "Bob" gets
        // display id "bob", which the sender-label test expects as "@bob".
        ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        cy = Runners.signUp("Cy", "Fox", "2000-01-01", "Other");
        // Bob asks and Ann accepts, which leaves Ann signed in; Cy's friendship follows the same
        // way.
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
        Runners.signIn(ann);
        // The group is created by the signed-in user, so Ann must be signed in here; Bob and Cy
        // are the other members.
        crew = Runners.group("Morning crew", bob, cy);
    }

    @After
    public void tearDown() {
        Runners.signOut();
    }

    /**
     * Opens the chat for crew, passed as the "chatId" extra, through the full activity lifecycle;
     * each call builds a new activity as the current user.
     */
    private ChatActivity chat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("chatId", crew);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    @Test
    public void sendsTextShowsItFlagsTheOthersUnreadNotifiesThemAndOffersGroupSettings() throws Exception {
        ChatActivity activity = chat();
        assertEquals("Morning crew", activity.getSupportActionBar().getTitle().toString());

        ((EditText) activity.findViewById(R.id.etMessage)).setText("Run at 7?");
        StandIns.click(activity.findViewById(R.id.ibSend));

        assertNotNull(Runners.shown(activity.findViewById(R.id.rvList), "Run at 7?"));
        // Sending empties the input field.
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
        // Only one message has been sent, so the first child under the group's messages is it.
        DataSnapshot message = Runners.read("chatsRoot/messages/" + crew).getChildren().iterator().next();
        assertEquals(ann, message.child("senderid").getValue());
        assertEquals(0L, message.child("type").getValue());
        // Recipients map the sender to true and every other member to false, per the test name
        // marking the others unread.
        DataSnapshot flags = Runners.read("chatsRoot/groups/" + crew + "/recipients");
        assertEquals(true, flags.child(ann).getValue());
        assertEquals(false, flags.child(bob).getValue());
        assertEquals(false, flags.child(cy).getValue());
        for (String other : new String[] {bob, cy}) {
            DataSnapshot note = chatNotification(other);
            assertEquals(crew, note.child("targetID").getValue());
            // The stored text begins with a space before "sent you a message:", followed by the
            // message itself.
            assertEquals(" sent you a message: Run at 7?", note.child("text").getValue());
        }
        // The sender gets no chat notification.
        assertEquals(null, chatNotification(ann));

        Runners.menu(activity, "Settings");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GroupSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings starts GroupSettingsActivity for a result, with the group id under
        // "leadersGroupId".
        assertEquals(crew, settings.intent.getStringExtra("leadersGroupId"));
    }

    @Test
    public void aPictureFromTheGalleryIsStoredUnderTheChatAndSentAsAnImageMessage() throws Exception {
        File picture = new File(data, "picture.png");
        // A blank 1600 by 1200 RGB PNG written into the data directory serves as the gallery pick.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Storage read permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity activity = chat();

        StandIns.click(activity.findViewById(R.id.ibAttach));
        // The attach button opens a dialog, and this taps its "Choose from gallery" row.
        Runners.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The chooser result hands back the picture file's Uri.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StandIns.settle();
        StandIns.settle();

        DataSnapshot message = Runners.read("chatsRoot/messages/" + crew).getChildren().iterator().next();
        assertEquals(1L, message.child("type").getValue());
        assertEquals(true, message.child("imageFlag").getValue());
        // The uploaded image is stored under the group id and named by the message key; a
        // non-empty file proves the upload.
        assertTrue(new File(data, "storage/images/chats/" + crew + "/" + message.getKey()).length() > 0);
        assertEquals(" sent you an image", chatNotification(bob).child("text").getValue());
    }

    /**
     * Sets the text and presses send without settling afterwards.
     */
    private static void send(ChatActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        StandIns.click(activity.findViewById(R.id.ibSend));
    }

    @Test
    public void theSendersNameShowsUnderTheLastOfTheirMessagesInARow() throws Exception {
        Runners.signIn(bob);
        ChatActivity bobs = chat();
        send(bobs, "One");
        send(bobs, "Two");
        Runners.signIn(cy);
        // Bob's "One" and "Two" come before Cy's "Three", so Bob's run ends at "Two".
        send(chat(), "Three");
        Runners.signIn(ann);

        // Ann, reopening the chat, sees Bob's label from his display id "bob".
        assertNotNull(Runners.shown(chat().findViewById(R.id.rvList), "@bob"));
    }

    /** The user's notification of a chat message, if any. */
    private static DataSnapshot chatNotification(String uid) throws Exception {
        // Returns the first notification of type "chat", or null when none exists, including when
        // the user has no notifications.
        for (DataSnapshot note : Runners.read("notificationsRoot/" + uid).getChildren()) {
            if ("chat".equals(note.child("type").getValue())) return note;
        }
        return null;
    }

    /**
     * Loads the only group in chatsRoot/groups, which is crew, and returns its unreadMessage for
     * the signed-in user; it stays false if the read is cancelled.
     */
    private static boolean unread() throws Exception {
        boolean[] unread = new boolean[1];
        ChatGroup.getById(Runners.read("chatsRoot/groups").getChildren().iterator().next().getKey(), new ChatGroup.OnGetChatGroupListener() {
            @Override
            public void onChatGroup(ChatGroup chatGroup) {
                unread[0] = chatGroup.unreadMessage;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        StandIns.settle();
        return unread[0];
    }

    @Test
    public void aNewMessageIsUnreadForTheOthersUntilTheyOpenTheChat() throws Exception {
        ChatActivity activity = chat();
        ((EditText) activity.findViewById(R.id.etMessage)).setText("Run at 7?");
        StandIns.click(activity.findViewById(R.id.ibSend));
        // The sender's own view of the group is not unread.
        assertFalse(unread());

        Runners.signIn(bob);
        // Bob sees it unread before opening the chat.
        assertTrue(unread());
        ChatActivity bobs = chat();
        assertNotNull(Runners.shown(bobs.findViewById(R.id.rvList), "Run at 7?"));
        // Opening the chat clears Bob's unread state, while Cy's recipient flag stays false.
        assertFalse(unread());
        assertEquals(false, Runners.read("chatsRoot/groups/" + crew + "/recipients/" + cy).getValue());
    }
}
