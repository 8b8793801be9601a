/*
 * Lists friend groups, the all-friends entry and one-to-one chats in one RecyclerView. Every row
 * uses the same layout. Each item's getType serves as the view type, and onBindViewHolder casts
 * the item to its class and lets it fill the holder itself. The item list is kept by reference, so
 * changes to it show after the adapter is notified.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;
import com.calrabex.pursuitapp.android.utils.views.PursuitFriendsView;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {

    private Context context;
    private List<FriendsItemAbstract> items;

    public FriendsAdapter(Context context, List<FriendsItemAbstract> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public FriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_leaders_item_friends, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(FriendsAdapter.ViewHolder holder, int position) {
        // view types: 1 = group, 2 = all friends, 3 = chat
        switch (getItemViewType(position)) {
            case GroupType.GROUP_FRIENDS :
                // The cast holds only while getType matches the class. ChatItem extends
                // GroupFriendsItem but reports CHAT, so it is routed to the CHAT branch.
                GroupFriendsItem item = (GroupFriendsItem)items.get(position);
                if (item != null) item.onBind(holder, context);
                break;
            case GroupType.ALL_FRIENDS :
                AllFriendsItem allItem = (AllFriendsItem)items.get(position);
                if (allItem != null) allItem.onBind(holder, context);
                break;
            case GroupType.CHAT :
                ChatItem chatItem = (ChatItem)items.get(position);
                if (chatItem != null) chatItem.onBind(holder, context);
                break;
            // An unknown type leaves the holder untouched, showing whatever it held before.
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * RecyclerView pools holders per view type, so a holder is reused only for items of the same
     * kind. This matters because the kinds set different subsets of the row's views.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Holds the root view for click listeners and the views that the items fill in onBind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        @BindView(R.id.pfvThumbnails) public PursuitFriendsView pfvThumbnails;
        @BindView(R.id.tvName) public TextView tvName;
        @BindView(R.id.tvNumOfMembers) public TextView tvNumOfMembers;
        @BindView(R.id.ivUnreadMessage) public ImageView ivUnreadMessage;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            ButterKnife.bind(this, view);
        }
    }

}
