/*
 * Binds a list of Comment objects into RecyclerView rows that show the comment text, a relative
 * creation time, and the author's name, handle and photo. Authors come from a users map keyed by
 * user id, which the caller passes in. Any author missing from that map is fetched through
 * User.getById and written back into the same map, so later binds of that author's comments skip
 * the fetch. setUserData fills a row from a User and makes the photo and both name views open
 * ProfileActivity for that user.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.comments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Comment;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * The activity is used as the Glide context and to start ProfileActivity from a tapped row.
     */
    private BaseActivity activity;
    /**
     * The constructor stores the list and map references as given, so users.put in
     * onBindViewHolder writes into the caller's map.
     */
    private List<Comment> comments;
    private HashMap<String, User> users;
    /**
     * Formats a parsed Date as a phrase relative to now, in the device's default locale.
     */
    private PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
    /**
     * Parses the comment.datecreated strings before PrettyTime formats them.
     */
    private SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();

    public ListAdapter(BaseActivity activity, List<Comment> comments, HashMap<String, User> users) {
        this.activity = activity;
        this.comments = comments;
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_main_feed_comments_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        // Listeners are cleared before the null check, so a recycled holder never keeps a click
        // target from its previous author, even if this entry is null or its author is not loaded
        // yet.
        holder.civPhoto.setOnClickListener(null);
        holder.tvFullName.setOnClickListener(null);
        holder.tvName.setOnClickListener(null);

        if (comment == null) return;

        // The names are blanked so that, while a fetch is pending, a recycled row does not show
        // the previous author.
        holder.tvFullName.setText(null);
        holder.tvName.setText(null);
        holder.tvComment.setText(comment.content);
        // If parsing fails, the error is logged and reported, and the raw datecreated string is
        // shown in place of the relative time.
        try {
            Date date = dateFormat.parse(comment.datecreated);
            holder.tvDate.setText(prettyTime.format(date));
        } catch (ParseException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            holder.tvDate.setText(comment.datecreated);
        }

        // A key that maps to null counts as uncached, the same as a missing key, so either case
        // starts a fetch.
        if (!users.containsKey(comment.userID) || users.get(comment.userID) == null) {
            User.getById(comment.userID, new User.OnGetUserListener() {
                @Override
                public void onUser(User user) {
                    // A fetched user is cached for later binds and applied to the holder captured
                    // here only if it is still showing a comment by this author.
                    if (user != null) {
                        // The cache is keyed by the fetched record's own id.
                        users.put(user.id, user);
                        int pos = holder.getAdapterPosition();
                        // The size check covers a list that has shrunk since this bind started.
                        if (pos != RecyclerView.NO_POSITION && pos < comments.size()
                                && comments.get(pos) != null
                                && comment.userID.equals(comments.get(pos).userID))
                            setUserData(holder, user);
                    }
                }

                // On cancellation the row keeps blank names and no click listeners.
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });
        } else
            setUserData(holder, users.get(comment.userID));
    }

    private void setUserData(ViewHolder holder, User user) {
        holder.tvFullName.setText(user.fname + " " + user.lname);
        holder.tvName.setText("@" + user.displayID);

        // The lambda captures this user, so each of the three views opens the profile of this
        // row's author, passed under the "userId" extra.
        View.OnClickListener clickListener = v -> {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("userId", user.id);
            activity.startActivity(intent);
        };

        holder.civPhoto.setOnClickListener(clickListener);
        holder.tvFullName.setOnClickListener(clickListener);
        holder.tvName.setOnClickListener(clickListener);

        try {
            // The photo is read from Firebase Storage at "images/users/" plus the user id.
            StorageReference picReference = FirebaseStorage.getInstance().getReference("images/users/" + user.id);
            // Clearing first cancels any load still pending on this recycled view, so an earlier
            // author's picture cannot arrive after this one.
            Glide.clear(holder.civPhoto);
            Glide.with(activity)
                    .using(new FirebaseImageLoader())
                    .load(picReference)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.default_picture_74dp)
                    .error(R.drawable.default_picture_74dp)
                    .into(holder.civPhoto);
        } catch (IllegalArgumentException e) {
            // Only logged: the text and listeners set above stay in place, and the photo is not
            // loaded.
            XLog.e(e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one.
        return comments != null ? comments.size() : 0;
    }

    /**
     * Finds the five row views once per holder, so later binds do not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView civPhoto;
        TextView tvFullName;
        TextView tvName;
        TextView tvDate;
        TextView tvComment;

        public ViewHolder(View view) {
            super(view);
            civPhoto = (CircleImageView) view.findViewById(R.id.civPhoto);
            tvFullName = (TextView) view.findViewById(R.id.tvFullName);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvComment = (TextView) view.findViewById(R.id.tvComment);
        }
    }
}
