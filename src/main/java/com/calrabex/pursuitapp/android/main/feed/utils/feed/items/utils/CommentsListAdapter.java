/*
 * Adapts a list of Comment objects into rows that first show the comment text alone. Once the
 * author is known, each row shows the author's name in front of the text, as a bold link that
 * opens that user's profile. Authors are looked up in a map keyed by user id. Cached users are
 * used at once; others are fetched with User.getById and added to the map when they arrive. The
 * list and map are kept by reference, so changes the owner makes and notifies are reflected in the
 * rows.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Comment;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

import java.util.HashMap;
import java.util.List;

class CommentsListAdapter extends RecyclerView.Adapter<CommentsListAdapter.ViewHolder> {

    private BaseActivity activity;
    private List<Comment> comments;
    /**
     * Keyed by user id. The adapter adds every user it fetches, and the caller's map object is the
     * same one, so other users of that map see the cached users too.
     */
    private HashMap<String, User> userHashMap;

    CommentsListAdapter(BaseActivity activity, List<Comment> comments, HashMap<String, User> userHashMap) {
        this.activity = activity;
        this.comments = comments;
        this.userHashMap = userHashMap;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_main_feed_comment_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Comment comment = comments.get(position);

        // A null entry is skipped without touching the row.
        if (comment == null)
            return;

        // The bare content is shown first so the row has text before the author lookup returns.
        // updateUserValues later replaces it with the name-prefixed version.
        holder.tvComment.setText(comment.content);
        // The tag records which comment this holder currently shows. The asynchronous user
        // callback compares against it.
        holder.itemView.setTag(comment);

        if (userHashMap.containsKey(comment.userID)) {
            final User user = userHashMap.get(comment.userID);
            updateUserValues(holder, user, comment);
        } else {
            // If the fetch is cancelled, or returns a null user, the row keeps the plain comment
            // text and nothing is cached.
            User.getById(comment.userID, new User.OnGetUserListener() {
                @Override
                public void onUser(User user) {

                    if (user != null) {
                        // The user is stored under its own id, which the later containsKey check
                        // for comment.userID relies on matching.
                        userHashMap.put(user.id, user);
                        // The holder may have been rebound to another comment by the time this
                        // callback runs; it is only updated if it still shows this comment.
                        if (holder.itemView.getTag() == comment)
                            updateUserValues(holder, user, comment);
                    }

                }

                @Override
                public void onCancelled(DatabaseError e) {
                    /* do nothing */
                }
            });

        }

    }

    private void updateUserValues(ViewHolder holder, final User user, Comment comment) {
        // For fname "first" and lname "last" with content "nice pace", the row reads "first last
        // nice pace".
        final String name = user.fname + " " + user.lname;
        holder.tvComment.setText(name + " " + comment.content);

        // LinkBuilder styles the name text inside tvComment as a bold link in the primary color,
        // with no underline. Tapping it opens ProfileActivity with the author's id as "userId".
        LinkBuilder.on(holder.tvComment)
                .addLink(new Link(name)
                        .setUnderlined(false)
                        .setBold(true)
                        .setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                        .setOnClickListener(v -> {
                            Intent intent = new Intent(activity, ProfileActivity.class);
                            intent.putExtra("userId", user.id);
                            activity.startActivity(intent);
                        }))
                .build();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return (comments != null) ? comments.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvComment;

        public ViewHolder(View view) {
            super(view);
            tvComment = (TextView) view.findViewById(R.id.tvComment);
        }
    }

}
