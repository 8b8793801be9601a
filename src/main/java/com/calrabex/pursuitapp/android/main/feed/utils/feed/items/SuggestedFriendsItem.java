/*
 * Shows a feed card of suggested friends as a nested list of User objects, where the user can open
 * a profile, send a friend request or ignore a suggestion. A successful add or ignore removes that
 * user from the list and tells the adapter; a failure only shows a toast. Once the list is empty,
 * the optional OnAnyActionListener fires. The card's dateTime year is set to the current year plus
 * 400, between FriendRequestsItem (+500) and WelcomeEventsItem (+300).
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.User;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.main.profile.utils.searchfriends.ListAdapter;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SuggestedFriendsItem extends ListItem {
    /**
     * Replaced by the list passed to the constructor, and the adapter gets that same object, so
     * removals affect the caller's list too.
     */
    private List<User> suggestedFriends = new ArrayList<>();
    private Utils.OnAnyActionListener onAnyActionListener;

    public SuggestedFriendsItem(List<User> suggestedFriends,
                                Utils.OnAnyActionListener onAnyActionListener) {
        this.suggestedFriends = suggestedFriends;
        this.onAnyActionListener = onAnyActionListener;
        // Only the year of the inherited dateTime changes: current year plus 400.
        this.dateTime = dateTime.withYear(new DateTime().getYear() + 400);
    }

    public void onBindViewHolder(final ViewHolder holder, final BaseActivity activity) {
        holder.tvTitle.setText(R.string.suggested_friends);

        final ListAdapter listAdapter = new ListAdapter(activity, suggestedFriends);
        listAdapter.setSuggestedFriends(true, true);
        listAdapter.setListener(new ListAdapter.AdapterListener() {
            @Override
            public void onItemClick(User user) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("userId", user.getId());
                activity.startActivity(intent);
            }

            @Override
            public void onAddClick(User user) {
                FriendsUtils.add(activity, user.getId(), success -> onAddOrIgnore(user, success));
            }

            @Override
            public void onIgnoreClick(User user) {
                FriendsUtils.ignoreSuggestion(user.getId(), success -> onAddOrIgnore(user, success));
            }

            // Shared by the add and ignore paths. On failure the row is kept so the user can try
            // again.
            private void onAddOrIgnore(User user, boolean success) {
                if (!success) {
                    Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
                    return;
                }
                // Looks the user up with List.indexOf, which compares User objects with equals
                // rather than by id as FriendRequestsItem does. A negative index means the entry
                // is already gone, and nothing is removed.
                int userIndex = suggestedFriends.indexOf(user);
                if (userIndex < 0) {
                    return;
                }
                suggestedFriends.remove(userIndex);
                listAdapter.notifyItemRemoved(userIndex);
                // Fires only on the removal that empties the list.
                if (suggestedFriends.isEmpty() && onAnyActionListener != null) {
                    onAnyActionListener.onAnyAction();
                }
            }
        });

        // The inner list lives inside the scrolling feed, so the outer list handles scroll
        // gestures.
        holder.rvList.setNestedScrollingEnabled(false);
        // Requires rvList to already have a layout manager, or this throws. Auto-measure lets the
        // list grow to fit all its rows.
        holder.rvList.getLayoutManager().setAutoMeasureEnabled(true);
        holder.rvList.setAdapter(listAdapter);

        // A divider decoration is added once per holder.
        if (!holder.dividerAdded) {
            RecyclerViewDivider.with(activity)
                    .drawable(ContextCompat.getDrawable(activity, R.drawable.friends_notifications_divider))
                    .hideLastDivider()
                    .build().addTo(holder.rvList);
            holder.dividerAdded = true;
        }
    }

    @Override
    public int getType() {
        return TYPE_SUGGESTED_FRIENDS;
    }

    public static class ViewHolder extends ListItem.ViewHolder {
        TextView tvTitle;
        RecyclerView rvList;
        /**
         * Starts false and is set once the divider has been attached to rvList.
         */
        boolean dividerAdded;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvList = (RecyclerView) itemView.findViewById(R.id.rvList);
        }
    }
}
