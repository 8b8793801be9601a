/*
 * Shows a feed card of pending friend requests as a nested list of user ids, so the user can open
 * a requester's profile, accept or decline. Each accept or decline goes through FriendsUtils, and
 * its callback removes that id from the list and tells the adapter only when the call succeeds.
 * Once the list is empty, the optional OnAnyActionListener is fired so the owner can react. The
 * card's dateTime is pushed to 500 years past the current year, later than SuggestedFriendsItem
 * (+400) and WelcomeEventsItem (+300).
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
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.main.profile.utils.friends.ListAdapter;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FriendRequestsItem extends ListItem {
    private List<String> friendRequests = new ArrayList<>();
    private Utils.OnAnyActionListener onAnyActionListener;

    public FriendRequestsItem(List<String> friendRequests,
                              Utils.OnAnyActionListener onAnyActionListener) {
        this.friendRequests = friendRequests;
        this.onAnyActionListener = onAnyActionListener;
        // Keeps the inherited dateTime's other fields and replaces only its year with the current
        // year plus 500.
        this.dateTime = dateTime.withYear(new DateTime().getYear() + 500);
    }

    public void onBindViewHolder(final ViewHolder holder, final BaseActivity activity) {
        holder.tvTitle.setText(R.string.friend_requests);

        // The adapter is given the same list object the constructor received, so removals below
        // change both the adapter's data and the caller's list.
        final ListAdapter listAdapter = new ListAdapter(activity, friendRequests, true);
        listAdapter.setListener(new ListAdapter.AdapterListener() {
            @Override
            public void onItemClick(User user) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("userId", user.id);
                activity.startActivity(intent);
            }

            @Override
            public void onAcceptRequestClick(User user) {
                FriendsUtils.accept(activity, user.id, success -> onAcceptedOrDeclined(user, success));
            }

            @Override
            public void onDeclineRequestClick(User user) {
                FriendsUtils.discardRequest(user.id, success -> onAcceptedOrDeclined(user, success));
            }

            // Shared by the accept and decline paths. A failed call shows a toast and leaves the
            // list untouched, so the row stays and the user can try again.
            private void onAcceptedOrDeclined(User user, boolean success) {
                if (!success) {
                    Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
                    return;
                }
                // Looks up the position by id. A negative result means the id is already gone, for
                // example after a second callback for the same user, so nothing is removed twice.
                int userIndex = friendRequests.indexOf(user.id);
                if (userIndex < 0) {
                    return;
                }
                friendRequests.remove(userIndex);
                // Notifying with the same index that was just removed keeps the adapter's rows in
                // step with the list without rebinding the whole card.
                listAdapter.notifyItemRemoved(userIndex);
                // Fires only on the removal that empties the list, not on every accept or decline.
                if (friendRequests.isEmpty() && onAnyActionListener != null) {
                    onAnyActionListener.onAnyAction();
                }
            }
        });

        // The inner list sits inside the scrolling feed, so turning off its nested scrolling
        // leaves scroll gestures to the outer list.
        holder.rvList.setNestedScrollingEnabled(false);
        // Requires rvList to already have a layout manager, or this call throws. Auto-measure lets
        // the inner list grow to fit all its rows.
        holder.rvList.getLayoutManager().setAutoMeasureEnabled(true);
        holder.rvList.setAdapter(listAdapter);

        // A divider is added only the first time this holder's list is bound.
        if (holder.rvList.getItemDecorationCount() == 0) {
            RecyclerViewDivider.with(activity)
                    .drawable(ContextCompat.getDrawable(activity, R.drawable.friends_notifications_divider))
                    .hideLastDivider()
                    .build().addTo(holder.rvList);
        }
    }

    @Override
    public int getType() {
        return TYPE_FRIEND_REQUESTS;
    }

    public static class ViewHolder extends ListItem.ViewHolder {
        TextView tvTitle;
        RecyclerView rvList;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvList = (RecyclerView) itemView.findViewById(R.id.rvList);
        }
    }
}
