/*
 * A single friends-list entry standing for all of the user's friends. It shows a fixed title, the
 * member count and thumbnails for the given friend ids. A click opens GroupActivity with only the
 * ALL_FRIENDS type and no group id.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.leaders.GroupActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;

import java.util.Date;
import java.util.List;

public class AllFriendsItem extends FriendsItemAbstract {

    private List<String> friendIds;

    public AllFriendsItem(List<String> friendIds){
        this.friendIds = friendIds;

        this.id = "";
        // One millisecond below Long.MAX_VALUE is later than any real activity date and than the
        // base default of Long.MIN_VALUE, so ordering by this date puts this entry at the latest
        // end.
        this.dateLastActivity = new Date(Long.MAX_VALUE - 1);
    }

    void onBind(FriendsAdapter.ViewHolder holder, Context context) {
        int friends = friendIds.size();
        holder.tvName.setText(R.string.pursuit_friends);
        holder.tvNumOfMembers.setVisibility(View.VISIBLE);
        // The count is the size of the id list given to the constructor, e.g. 5 ids yield the
        // plural form with 5.
        holder.tvNumOfMembers.setText(context.getResources().getQuantityString(R.plurals.number_of_members, friends, friends));
        holder.pfvThumbnails.setThumbnails(friendIds);

        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("leadersGroupType", getType());
            context.startActivity(intent);
        });
    }

    @Override
    public int getType() {
        return GroupType.ALL_FRIENDS;
    }
}
