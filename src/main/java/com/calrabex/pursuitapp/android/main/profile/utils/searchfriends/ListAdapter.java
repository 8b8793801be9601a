/*
 * Binds a list of API User objects to search result rows. Each row shows a name, a second line, a
 * photo, an add-friend button and, when the layout has one, an ignore button. The second line is
 * the user's @handle or, in suggested-friends mode with a signed-in user, a mutual-friend count
 * that may arrive asynchronously. Button state comes from UserSingleton: the signed-in user's own
 * row hides the add button, and users found in the friend, incoming or outgoing id sets get a
 * faded, unclickable check icon. Clicks go to an AdapterListener set with setListener.
 */
package com.calrabex.pursuitapp.android.main.profile.utils.searchfriends;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private Context context;
    private List<User> users;
    /**
     * suggestedFriends and isFeed are set only through setSuggestedFriends; the feed layout is
     * used only when both are true.
     */
    private boolean suggestedFriends = false;
    private boolean isFeed = false;
    private AdapterListener listener;

    public ListAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // The flags are read when a holder is created, so setSuggestedFriends must run before rows
        // are first created; holders already made keep their layout.
        if (suggestedFriends && isFeed) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_search_friends_item_member_feed, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_search_friends_item_member, viewGroup, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        UserSingleton userSingleton = UserSingleton.getInstance();
        User user = users.get(i);
        holder.tvFullName.setText(String.format(Locale.getDefault(), "%1$s %2$s", user.getAttributes().getFirstName(), user.getAttributes().getLastName()));
        // The tag records which User object the row currently shows, and the count callback
        // compares against it by reference, not by id.
        holder.tvName.setTag(user);
        if (suggestedFriends && userSingleton.user != null) {
            // A common-friend count already in the attributes is used directly. Otherwise it is
            // counted asynchronously, and the callback writes only if the holder still shows
            // this user.
            if (user.getAttributes() == null || user.getAttributes().getCommonFriends() == null) {
                userSingleton.user.countMutualFriendsWithUser(
                        user.getId(), count -> {
                            if (holder.tvName.getTag() == user) {
                                setMutualFriends(holder, count);
                            }
                        }, 0);
            } else {
                setMutualFriends(holder, user.getAttributes().getCommonFriends());
            }
        } else {
            // With no display name the text would read "@null", but the line is hidden in that
            // case.
            holder.tvName.setText(String.format(Locale.getDefault(), "@%s", user.getAttributes().getDisplayName()));
            if (user.getAttributes().getDisplayName() != null) {
                holder.tvName.setVisibility(View.VISIBLE);
            } else {
                holder.tvName.setVisibility(View.GONE);
            }
        }
        // A user without an id gets the default picture. Otherwise the photo is looked up under
        // images/users/<id>, with the default picture used if either call throws one of the caught
        // exceptions.
        if (user.getId() != null) {
            try {
                StorageReference storageRef = FirebaseStorage.getInstance().getReference()
                        .child("images")
                        .child("users")
                        .child(user.getId());
                Functions.setFirebaseUserImage(context, storageRef, holder.civPhoto, false, null);
            } catch (IllegalArgumentException | RejectedExecutionException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
                loadDefaultProfilePic(holder.civPhoto);
            }
        } else {
            loadDefaultProfilePic(holder.civPhoto);
        }

        // The signed-in user's own row hides the add button and makes it unclickable; the else
        // branch makes it visible again, so recycled holders are restored.
        if (userSingleton.user != null && userSingleton.user.id.equals(user.getId())) {
            holder.ibAddFriend.setVisibility(View.GONE);
            holder.ibAddFriend.setClickable(false);
            holder.ibAddFriend.setOnClickListener(null);
            if (holder.ibIgnore != null) {
                holder.ibIgnore.setOnClickListener(null);
            }
        } else {
            holder.ibAddFriend.setVisibility(View.VISIBLE);
            // Membership in any of the three id sets shows a check instead of the plus icon.
            if (userSingleton.friendsIds.contains(user.getId()) || userSingleton.incomingFriendsIds.contains(user.getId()) || userSingleton.outgoingFriendsIds.contains(user.getId())) {
                Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_circle_check_blue_35dp);
                // mutate gives this drawable its own state, so setting alpha to 80 of 255 fades
                // only this button and not other drawables loaded from the same resource.
                d.mutate();
                d.setAlpha(80);
                holder.ibAddFriend.setImageDrawable(d);
                holder.ibAddFriend.setClickable(false);
                holder.ibAddFriend.setOnClickListener(null);
                if (holder.ibIgnore != null) {
                    holder.ibIgnore.setOnClickListener(null);
                }
            } else {
                // The plus icon and clickability are set explicitly because a recycled holder may
                // still carry the faded check state.
                holder.ibAddFriend.setImageResource(R.drawable.ic_run_mode_plus_35dp);
                holder.ibAddFriend.setClickable(true);
                if (listener != null) {
                    holder.ibAddFriend.setOnClickListener(v -> listener.onAddClick(user));
                    // ibIgnore may be absent from the inflated layout, so it is null-checked. It
                    // gets a listener only in this branch; the other branches clear it.
                    if (holder.ibIgnore != null) {
                        holder.ibIgnore.setOnClickListener(v -> listener.onIgnoreClick(user));
                    }
                } else {
                    holder.ibAddFriend.setOnClickListener(null);
                    if (holder.ibIgnore != null) {
                        holder.ibIgnore.setOnClickListener(null);
                    }
                }
            }
        }

        // The row click reaches the listener for every user, including the signed-in user and
        // existing friends.
        if (listener != null) {
            holder.llContent.setOnClickListener(v -> listener.onItemClick(user));
        } else {
            holder.llContent.setOnClickListener(null);
        }
    }

    /**
     * A count of 0 uses the no-mutual-friends text. Any other count both picks the plural form and
     * fills the format argument, so 3 selects the form for 3 and shows 3.
     */
    private void setMutualFriends(ViewHolder holder, int count) {
        if (count == 0) {
            holder.tvName.setText(context.getString(R.string.no_mutual_friends));
        } else {
            holder.tvName.setText(context.getResources().getQuantityString(
                    R.plurals.format_mutual_friends, count, count));
        }
    }

    private void loadDefaultProfilePic(CircleImageView civPhoto) {
        civPhoto.setImageDrawable(ContextCompat.getDrawable(civPhoto.getContext(),
                R.drawable.default_picture_74dp));
    }

    @Override
    public int getItemCount() {
        // No null guard: the list given to the constructor must be non-null.
        return users.size();
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * onBindViewHolder also reads suggestedFriends on every bind, so rows bound after this call
     * fill their second line by the new mode.
     */
    public void setSuggestedFriends(boolean suggestedFriends, boolean isFeed) {
        this.suggestedFriends = suggestedFriends;
        this.isFeed = isFeed;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llContent;
        CircleImageView civPhoto;
        TextView tvFullName;
        TextView tvName;
        /**
         * ibAddFriend is used without a null check, so both row layouts are expected to contain
         * it; ibIgnore is null-checked on every use.
         */
        ImageButton ibAddFriend;
        ImageButton ibIgnore;

        public ViewHolder(View v) {
            super(v);

            // The inflated root is the clickable content view, so both layouts must have a
            // LinearLayout root.
            llContent = (LinearLayout) v;
            civPhoto = (CircleImageView) v.findViewById(R.id.civPhoto);
            tvFullName = (TextView) v.findViewById(R.id.tvFullName);
            tvName = (TextView) v.findViewById(R.id.tvName);
            ibAddFriend = (ImageButton) v.findViewById(R.id.ibAddFriend);
            ibIgnore = (ImageButton) v.findViewById(R.id.ibIgnore);
        }
    }

    /**
     * onAddClick and onIgnoreClick fire only for users who are not the signed-in user and are not
     * in any of the three id sets.
     */
    public interface AdapterListener {
        void onItemClick(User user);

        void onAddClick(User user);

        void onIgnoreClick(User user);
    }

}
