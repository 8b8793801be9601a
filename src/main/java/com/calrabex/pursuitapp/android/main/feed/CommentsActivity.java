/*
 * Shows the comments of one feed post, read live from Firebase, and posts new ones. onCreate reads
 * the post id and the post owner's id from the intent, builds the list, then listens to the post's
 * comment-id index. Each id that arrives triggers a read of the comment body, which is added to
 * the shared comments list in creation-date order and announced to the adapter. Sending writes a
 * new comment and, unless the sender owns the post, also writes a notification to the owner.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.Comment;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.feed.utils.comments.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public class CommentsActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    public View lToolbar;
    @BindView(R.id.rvList)
    RecyclerView rvList;
    @BindView(R.id.etMessage)
    EditText etMessage;
    @BindView(R.id.ibSend)
    ImageButton ibSend;

    private List<Comment> comments = new ArrayList<>();
    private HashMap<String, User> users = new HashMap<>();
    private ListAdapter listAdapter;

    private DatabaseReference postCommentsRef;
    private SimpleChildEventListener commentsListener;

    private String postId;
    private String userId; /* id user who created post */
    private SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_feed_comments);

        // Both extras are required. If either is missing, the screen shows an error and closes
        // before views are bound, so no later method runs with a null id.
        postId = getIntent().getStringExtra("postId");
        userId = getIntent().getStringExtra("userId");
        if (postId == null || userId == null) {
            Toast.makeText(CommentsActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Seeds the users map, which the adapter shares, with the signed-in user's record.
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser != null) {
            users.put(currentUser.id, currentUser);
        }

        ButterKnife.bind(this);
        setToolbar(R.string.comments, true);
        startRecycler();
        getCommentsList();
    }

    private void startRecycler() {
        // The adapter holds these same list and map instances. addComment and onChildRemoved
        // change them in place and then call the adapter's notify methods.
        listAdapter = new ListAdapter(this, comments, users);
        rvList.setAdapter(listAdapter);
        RecyclerViewDivider
                .with(this)
                .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvList);
    }

    private void getCommentsList() {
        postCommentsRef = FirebaseDatabase
                .getInstance()
                .getReference("postsRoot")
                .child("postComments")
                .child(postId);
        // keepSynced makes Firebase keep this node cached locally and up to date.
        postCommentsRef.keepSynced(true);
        // onChildAdded fires once for each existing child and again for each new one, so this
        // listener both loads the initial comments and picks up later ones. Each child key is a
        // comment id.
        commentsListener = new SimpleChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (!dataSnapshot.exists()) {
                    return;
                }

                getComment(dataSnapshot.getKey());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removal matches by comment id. The loop breaks right after the removal, so the
                // list is never iterated after it changes. A key that is not in the list is
                // ignored.
                for (Comment comment : comments) {
                    if (TextUtils.equals(comment.id, dataSnapshot.getKey())) {
                        int index = comments.indexOf(comment);
                        comments.remove(index);
                        listAdapter.notifyItemRemoved(index);
                        break;
                    }
                }
            }
        };
        postCommentsRef.addChildEventListener(commentsListener);
    }

    private void getComment(String commentId) {
        DatabaseReference commentRef = FirebaseDatabase
                .getInstance()
                .getReference("postsRoot")
                .child("comment")
                .child(commentId);
        commentRef.keepSynced(true);
        // Reads the comment body from the separate comment node, keyed by the id taken from the
        // post's index. A missing node is skipped.
        commentRef.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    return;
                }

                addComment(dataSnapshot);
            }
        });
    }

    private void addComment(DataSnapshot dataSnapshot) {
        Comment comment = Comment.fromDataSnapshot(dataSnapshot);
        comments.add(comment);
        // Re-sorts the whole list by parsed datecreated after every add, so comments that arrive
        // out of order still end up oldest first.
        Collections.sort(comments, (o1, o2) -> {
            try {
                return dateFormat.parse(o1.datecreated).compareTo(dateFormat.parse(o2.datecreated));
            } catch (ParseException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
                // An unparseable date is logged and reported, and the pair is then treated as
                // equal.
                return 0;
            }
        });

        // The index is looked up after sorting, so the insert lands at the comment's sorted
        // position. For example, a comment dated between two existing ones goes to index 1 of 3.
        listAdapter.notifyItemInserted(comments.indexOf(comment));

        // Posting the call defers the scroll until the RecyclerView has handled the insert. size -
        // 1 is the last row; for an empty list it would be -1, which the check clamps to 0.
        rvList.post(() -> {
            int position = comments.size() - 1;
            rvList.scrollToPosition(position > 0 ? position : 0);
        });
    }

    @Override
    protected void onDestroy() {
        if (postCommentsRef != null && commentsListener != null) {
            postCommentsRef.removeEventListener(commentsListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @OnClick(R.id.ibSend)
    public void sendMessage() {
        // The text is trimmed, so blank or whitespace-only input sends nothing.
        String message = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The button stays disabled until Comment.insert reports back or throws, so the same text
        // cannot be sent twice in the meantime.
        ibSend.setEnabled(false);

        Comment comment = new Comment();
        // The creation date is stored in the same Toronto format that addComment parses when
        // sorting.
        comment.datecreated = Functions.convertToTorontoDateTime(LocalDateTime.now());
        comment.content = message;
        comment.userID = UserSingleton.getInstance().user.id;

        try {
            Comment.insert(postId, comment, (success, error) -> {
                // Re-enabled on both outcomes. On failure, the typed text stays in the field.
                ibSend.setEnabled(true);
                if (!success) {
                    return;
                }

                etMessage.setText(null);
                etMessage.clearFocus();

                Functions.hideKeyboard(CommentsActivity.this, etMessage);

                User currentUser = UserSingleton.getInstance().user;
                // do not create notifications about post's owner actions
                if (TextUtils.equals(currentUser.id, userId)) {
                    return;
                }

                // The notification is written to the post owner. It names the sender and quotes
                // the message through the commented_on_your_post string.
                Notification notification = new Notification();
                notification.boldedText = currentUser.fname + " " + currentUser.lname;
                notification.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
                notification.read = false;
                notification.targetID = postId;
                notification.text = " " + String.format(Locale.getDefault(),
                        getString(R.string.commented_on_your_post), message);
                notification.type = "post";
                notification.userID = currentUser.id;

                try {
                    // No callback is passed, so the screen does not react to the notification's
                    // result. An exception here is only logged and reported; the comment has
                    // already been saved.
                    Notification.insert(userId, notification, null);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            });
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            ibSend.setEnabled(true);
            Toast.makeText(CommentsActivity.this,
                    R.string.unexpected_error_occured,
                    Toast.LENGTH_LONG).show();
        }
    }
}
