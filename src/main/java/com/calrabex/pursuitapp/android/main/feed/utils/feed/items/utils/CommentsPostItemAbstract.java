/*
 * A post feed item extended with star and comment counts and a preview of the most recent
 * comments, kept live by Firebase Realtime Database listeners. On first bind, and again after a
 * listener is cancelled, the item attaches a value listener to its post's postBumps node and its
 * postComments node. Counts, flags and the preview list live on the item itself, so they survive
 * view recycling. Because holders are reused across items, the holder's boundItem and the item's
 * boundHolder/boundActivity let callbacks write to views only while the holder still shows this
 * item. Comment keys are resolved one by one from postsRoot/comment, and the preview is trimmed
 * from the front to COMMENTS_LIMIT.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.PostUtils;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.Comment;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.main.feed.CommentsActivity;
import com.calrabex.pursuitapp.android.main.feed.StarGazersActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public abstract class CommentsPostItemAbstract extends PostItemAbstract {

    /**
     * Size of the comment preview, and the count above which the "see all" link appears.
     */
    private static int COMMENTS_LIMIT = 3;

    /**
     * Set only when the first data snapshot arrives. Non-null means the counts are real data, and
     * it also gives onDestroy the reference to remove.
     */
    private ValueEventListener starsListener = null;
    private ValueEventListener commentsListener = null;
    private List<Comment> commentList = new ArrayList<>();
    /**
     * True when the current user's id is a child key of this post's postBumps node.
     */
    private boolean isStarring = false;
    /**
     * Set true once any fetched comment belongs to the current user. It is reset only when the
     * post's comments node is empty.
     */
    private boolean isCommenting = false;
    private int stars = 0;
    private int comments = 0;
    /**
     * Set as soon as attaching starts, before any data, so a rebind during that wait does not
     * attach a second listener.
     */
    private boolean listeningForStars = false;
    private boolean listeningForComments = false;
    /**
     * The last holder this item was bound to. Listener callbacks write to it only after isBoundTo
     * confirms it has not been taken by another item.
     */
    private ViewHolder boundHolder = null;
    private BaseActivity boundActivity = null;

    protected CommentsPostItemAbstract(Post post) {
        super(post);

    }

    public void onBindViewHolder(ViewHolder holder, BaseActivity activity) {
        super.onBindViewHolder(holder, activity);

        /* listeners may be cached by recycler view, therefore we should set their listeners to null */
        holder.tvComments.setOnClickListener(null);
        holder.tvAddComment.setOnClickListener(null);
        holder.tvAllComments.setOnClickListener(null);
        holder.tvStars.setOnClickListener(null);
        holder.ibStar.setOnClickListener(null);

        // The holder is claimed for this item before any listener can fire. When the holder is
        // rebound to another item, boundItem changes and this item's callbacks stop touching it.
        holder.boundItem = this;
        boundHolder = holder;
        boundActivity = activity;

        // A non-null listener means data has arrived, so the stored counts can be shown with click
        // handlers. Otherwise only counts and icons are set and a listener is attached if none is yet.
        if (commentsListener != null) {
            setCommentsNo(holder, activity, comments, isCommenting);
        } else {
            setCommentsNoInit(holder, activity, comments, isCommenting);
            if (!listeningForComments)
                listenForComments(holder, activity);
        }

        if (starsListener != null) {
            setStarsNo(holder, activity, stars, isStarring);
        } else {
            setStarsNoInit(holder, activity, stars, isStarring);
            if (!listeningForStars)
                listenForStars(holder, activity);
        }

        // The inner list's adapter is rebuilt on every bind over this item's own commentList, so a
        // recycled holder never shows another post's preview.
        startCommentsRecycler(holder, activity);

    }

    private void setCommentsNoInit(ViewHolder holder, BaseActivity activity, int comments, boolean activeUserInTheList) {
        // The plural form and number both come from the count. For example, a count of 3 picks the
        // resource's quantity form for 3 and formats 3 into it. The filled icon marks that the
        // current user has commented.
        holder.tvComments.setText(activity.getResources().getQuantityString(R.plurals.format_comments, comments, comments));
        Drawable drawable = ContextCompat.getDrawable(activity, (activeUserInTheList) ? R.drawable.ic_feed_comment_filled : R.drawable.ic_feed_comment_border);
        holder.tvComments.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void setStarsNoInit(ViewHolder holder, BaseActivity activity, int stars, boolean activeUserInTheList) {
        holder.tvStars.setText(activity.getResources().getQuantityString(R.plurals.format_stars, stars, stars));
        Drawable drawable = ContextCompat.getDrawable(activity, (activeUserInTheList) ? R.drawable.ic_feed_star_filled : R.drawable.ic_feed_star_border);
        holder.ibStar.setImageDrawable(drawable);
    }

    /**
     * This method adds the comment click handlers that the Init variant leaves unset. The
     * thresholds below read the field this.comments, and every caller passes that same field as
     * the argument.
     */
    private void setCommentsNo(ViewHolder holder, BaseActivity activity, int comments, boolean activeUserInTheList) {

        setCommentsNoInit(holder, activity, comments, activeUserInTheList);

        final View.OnClickListener commentsOnClickListener = view -> {
            Intent intent = new Intent(activity, CommentsActivity.class);
            intent.putExtra("postId", postId);
            intent.putExtra("userId", post.userID);
            activity.startActivity(intent);
        };

        holder.tvComments.setOnClickListener(commentsOnClickListener);
        holder.tvAddComment.setOnClickListener(commentsOnClickListener);

        // With 5 comments, 5 > 3, so the "see all" link is shown with the count 5. With exactly 3,
        // the link is hidden.
        if (this.comments > COMMENTS_LIMIT) {
            holder.tvAllComments.setVisibility(View.VISIBLE);
            holder.tvAllComments.setOnClickListener(commentsOnClickListener);
            holder.tvAllComments.setText(activity.getResources().getQuantityString(R.plurals.format_see_all_comments, comments, comments));
        } else {
            holder.tvAllComments.setVisibility(View.GONE);
        }

        holder.rvComments.setVisibility((this.comments > 0) ? View.VISIBLE : View.GONE);

    }

    private void setStarsNo(ViewHolder holder, BaseActivity activity, int stars, boolean activeUserInTheList) {

        setStarsNoInit(holder, activity, stars, activeUserInTheList);

        // Whether tapping removes or adds a star is fixed by the flag passed at this call. When
        // the stars listener fires, it calls setStarsNo again, which installs a handler with the
        // new flag.
        holder.ibStar.setOnClickListener(view -> {

            try {

                if (activeUserInTheList) {
                    PostUtils.removeStar(post);
                } else {
                    // Failure of addStar arrives through its callback. Exceptions thrown
                    // synchronously by either call are caught below and logged, and an error toast
                    // is shown.
                    PostUtils.addStar(activity, post, success -> {
                        if (!success)
                            showErrorToast(activity);
                    });
                }

            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
                showErrorToast(activity);
            }

        });


        holder.tvStars.setOnClickListener(view -> {
            Intent intent = new Intent(activity, StarGazersActivity.class);
            intent.putExtra("postId", postId);
            activity.startActivity(intent);
        });

    }

    private void listenForStars(final ViewHolder holder, final BaseActivity activity) {
        // keepSynced keeps this node's data cached locally while the listener is attached.
        DatabaseReference postFireBase = FirebaseDatabase.getInstance().getReference("postsRoot/postBumps").child(postId);
        postFireBase.keepSynced(true);
        listeningForStars = true;
        postFireBase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Storing the listener on its first callback tells later binds that data has
                // arrived and lets onDestroy detach it.
                starsListener = this;

                if (dataSnapshot.exists()) {

                    isStarring = UserSingleton.getInstance().user != null && dataSnapshot.hasChild(UserSingleton.getInstance().user.id);
                    // The star count is the number of child keys. For example, 4 children means 4
                    // stars.
                    stars = (int) dataSnapshot.getChildrenCount();
                    if (isBoundTo(boundHolder))
                        setStarsNo(boundHolder, boundActivity, stars, isStarring);

                } else {

                    isStarring = false;
                    stars = 0;
                    if (isBoundTo(boundHolder))
                        setStarsNo(boundHolder, boundActivity, stars, false);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Both markers are cleared, so the next bind attaches a fresh listener.
                starsListener = null;
                listeningForStars = false;
            }
        });
    }

    private void listenForComments(final ViewHolder holder, final BaseActivity activity) {

        DatabaseReference postFireBase = FirebaseDatabase.getInstance().getReference("postsRoot/postComments").child(postId);
        postFireBase.keepSynced(true);
        listeningForComments = true;

        postFireBase.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                commentsListener = this;

                if (dataSnapshot.exists()) {
                    // The comment count is the number of child keys under the post's postComments
                    // node.
                    comments = (int) dataSnapshot.getChildrenCount();
                    if (isBoundTo(boundHolder))
                        setCommentsNo(boundHolder, boundActivity, comments, isCommenting);

                    // The preview is refreshed even when the item is not bound, so the list is
                    // already filled when the item is shown again.
                    getComments(boundHolder, boundActivity, dataSnapshot.getChildren());

                } else {

                    // Only the count and the flag are reset here. The preview list keeps its
                    // entries.
                    isCommenting = false;
                    comments = 0;
                    if (isBoundTo(boundHolder))
                        setCommentsNo(boundHolder, boundActivity, comments, false);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                commentsListener = null;
                listeningForComments = false;
            }

        });

    }

    /**
     * Detaches the star and comment listeners once they have data, and stops keeping their data
     * synced.
     */
    public void onDestroy() {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference("postsRoot");
        if (starsListener != null) {
            database.child("postBumps").child(postId).removeEventListener(starsListener);
            database.child("postBumps").child(postId).keepSynced(false);
        }
        if (commentsListener != null) {
            database.child("postComments").child(postId).removeEventListener(commentsListener);
            database.child("postComments").child(postId).keepSynced(false);
        }
    }

    /**
     * Every key is fetched so that isCommenting can be found, but only the last COMMENTS_LIMIT
     * keys in iteration order go into the preview. For example, with 5 children, skip starts at 2.
     * The first two children test 2 and 1, so they are not latest; the third through fifth test 0,
     * -1 and -2, so they are latest. With 2 children, skip starts at -1 and both are latest.
     */
    private void getComments(final ViewHolder holder, final BaseActivity activity, Iterable<DataSnapshot> dataSnapshotIterable) {

        int skip = comments - COMMENTS_LIMIT;

        for (DataSnapshot ds : dataSnapshotIterable) {

            final boolean isLatest = skip-- <= 0;

            DatabaseReference commentFireBase = FirebaseDatabase.getInstance().getReference("postsRoot/comment").child(ds.getKey());
            commentFireBase.keepSynced(true);
            // These reads complete independently, so the order of commentList follows the order in
            // which their results arrive.
            commentFireBase.addListenerForSingleValueEvent(new SimpleValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (!dataSnapshot.exists())
                        return;

                    final Comment comment = Comment.fromDataSnapshot(dataSnapshot);

                    if (comment == null)
                        return;

                    if (UserSingleton.getInstance().user != null && TextUtils.equals(comment.userID, UserSingleton.getInstance().user.id))
                        isCommenting = true;

                    // The comments listener fires again on every change and refetches all keys.
                    // The id check stops comments already in the preview from being added twice.
                    if (isLatest && !isCommentAlreadyExits(comment)) {
                        commentList.add(comment);
                        if (isBoundTo(boundHolder))
                            boundHolder.rvComments.getAdapter().notifyItemInserted(commentList.indexOf(comment));
                        // After an insert, the oldest entries at the front are dropped until the
                        // preview is back to its limit.
                        removeCommentsToLimit(boundHolder);
                    }

                    if (isBoundTo(boundHolder))
                        setCommentsNo(boundHolder, boundActivity, comments, isCommenting);

                }

            });

        }

    }

    /**
     * A linear scan that matches comments by id, not by object identity.
     */
    private boolean isCommentAlreadyExits(Comment comment) {

        for (Comment c : commentList) {
            if (TextUtils.equals(comment.id, c.id))
                return true;
        }

        return false;

    }

    /**
     * The method drops index 0 and recurses until the list holds COMMENTS_LIMIT entries. For
     * example, a list of 5 loses two entries in two calls and ends at 3. The inner adapter is
     * notified only if the holder is still bound to this item.
     */
    private void removeCommentsToLimit(ViewHolder holder) {
        if (commentList.size() > COMMENTS_LIMIT) {
            commentList.remove(0);
            if (isBoundTo(holder))
                holder.rvComments.getAdapter().notifyItemRemoved(0);
        }

        if (commentList.size() > COMMENTS_LIMIT)
            removeCommentsToLimit(holder);

    }

    private boolean isBoundTo(ViewHolder holder) {
        // The comparison is by reference, against the item that last bound this holder.
        return holder.boundItem == this;
    }

    private void startCommentsRecycler(final ViewHolder holder, final BaseActivity activity) {

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        // The adapter is given commentList itself, so the notifyItemInserted and notifyItemRemoved
        // calls in this class refer to the same list it renders.
        final RecyclerView.Adapter commentsListAdapter = new CommentsListAdapter(activity, commentList, userHashMap);

        holder.rvComments.setLayoutManager(llm);
        holder.rvComments.setAdapter(commentsListAdapter);
        holder.rvComments.setItemAnimator(new DefaultItemAnimator());
        // With nested scrolling off and auto-measure on, the inner list sizes itself to its rows
        // inside the outer feed instead of scrolling on its own. Change animations are turned off
        // on the next line.
        holder.rvComments.setNestedScrollingEnabled(false);
        holder.rvComments.getLayoutManager().setAutoMeasureEnabled(true);
        ((SimpleItemAnimator) holder.rvComments.getItemAnimator()).setSupportsChangeAnimations(false);

    }

    private void showErrorToast(BaseActivity activity) {
        Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
    }


    public static class ViewHolder extends PostItemAbstract.ViewHolder {

        TextView tvComments;
        TextView tvAddComment;
        TextView tvAllComments;
        TextView tvStars;
        ImageButton ibStar;
        RecyclerView rvComments;
        /**
         * The item that most recently bound this holder, checked by isBoundTo before any callback
         * updates the holder's views.
         */
        CommentsPostItemAbstract boundItem;

        public ViewHolder(View view) {
            super(view);

            tvComments = (TextView) view.findViewById(R.id.tvComments);
            tvAddComment = (TextView) view.findViewById(R.id.tvAddComment);
            tvAllComments = (TextView) view.findViewById(R.id.tvAllComments);
            tvStars = (TextView) view.findViewById(R.id.tvStars);
            ibStar = (ImageButton) view.findViewById(R.id.ibStar);
            rvComments = (RecyclerView) view.findViewById(R.id.rvComments);

        }
    }

}
