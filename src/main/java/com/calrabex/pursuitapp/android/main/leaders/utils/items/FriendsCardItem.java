/*
 * A card that shows friends and chat groups in a nested RecyclerView, or an add-friends panel when
 * it has no rows. It keeps its own items list: an optional AllFriendsItem built from the friend
 * ids, plus one ChatItem or GroupFriendsItem per chat group, sorted by last activity with the
 * newest first. onBind creates the adapter over that list and rebuilds it. The other methods then
 * insert, remove, redraw or move single rows and send the matching adapter notification. Each
 * change returns early until onBind has created the adapter.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.friends.AllFriendsItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.friends.ChatItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.friends.FriendsAdapter;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.friends.FriendsItemAbstract;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.friends.GroupFriendsItem;
import com.calrabex.pursuitapp.android.main.profile.SearchFriendsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsCardItem extends CardListItem {

    private Context context;
    /**
     * The friend ids are held by reference. refreshAllFriendsItem checks whether the list is empty
     * to decide if the all-friends row should exist.
     */
    private List<String> allFriends;
    /**
     * This list is read only by buildItemsList. Later additions and removals change items directly
     * and leave this list as it is.
     */
    private List<ChatGroup> chatGroups;
    private FriendsAdapter adapter;
    private ViewHolder viewHolder;

    /**
     * These are the rows the adapter shows, and every position sent in a notification is an index
     * into this list.
     */
    private List<FriendsItemAbstract> items = new ArrayList<>();
    /**
     * Keeping this reference lets the row be found again by identity after sorting has moved it.
     */
    private AllFriendsItem allFriendsItem;

    public FriendsCardItem(Context context, @NonNull List<String> allFriends, @NonNull List<ChatGroup> chatGroups){
        this.context = context;
        this.allFriends = allFriends;
        this.chatGroups = chatGroups;
    }

    public void onBind(final FriendsCardItem.ViewHolder viewHolder){
        this.viewHolder = viewHolder;

        viewHolder.tvName.setText(context.getString(R.string.friends));

        adapter = new FriendsAdapter(context, items);
        viewHolder.rvList.setNestedScrollingEnabled(false);
        viewHolder.rvList.getLayoutManager().setAutoMeasureEnabled(true);
        viewHolder.rvList.setAdapter(adapter);

        // Add a divider
        if(!viewHolder.dividerAdded) {
            RecyclerViewDivider.with(context)
                    .drawable(ContextCompat.getDrawable(context,R.drawable.friends_notifications_divider))
                    .hideLastDivider()
                    .build()
                    .addTo(viewHolder.rvList);
            viewHolder.dividerAdded = true;
        }

        // This must come after the adapter is created, because buildItemsList returns early while
        // adapter is null.
        buildItemsList();

        if(items.isEmpty()) {
            enableAddFriendsView(true);
        }

        viewHolder.bAddFriends.setOnClickListener(view -> {
            Intent intent = new Intent(context, SearchFriendsActivity.class);
            context.startActivity(intent);
        });
    }

    public void refreshAllFriendsItem() {
        if(allFriends.isEmpty()) {
            removeAllFriendsItem();
        } else {
            addAllFriendsItem();
        }
    }

    public void addChatGroup(ChatGroup chatGroup) {
        if(adapter==null) {
            return;
        }
        // The check happens before the add. If the list was empty, the panel was showing, so the
        // list view is brought back.
        if(items.isEmpty()) {
            enableAddFriendsView(false);
        }
        GroupFriendsItem groupFriendsItem;
        // type 0 is a one-to-one chat
        if(chatGroup.info.type==ChatGroup.TYPE_CHAT) {
            groupFriendsItem = new ChatItem(chatGroup);
        } else {
            groupFriendsItem = new GroupFriendsItem(chatGroup);
        }
        items.add(groupFriendsItem);
        // Rows are sorted by date, newest first. Example: dates [9, 5] plus a new row dated 7
        // gives [9, 7, 5], so insertion is reported at index 1. The stable sort leaves other rows
        // in their relative order only if the list was already in date order.
        Collections.sort(items, (item1, item2) -> item2.getDateLastActivity().compareTo(item1.getDateLastActivity()));
        int position = items.indexOf(groupFriendsItem);
        adapter.notifyItemInserted(position);
    }

    public void onChatGroupRemoved(String chatGroupId){
        if(adapter==null) {
            return;
        }
        // The first row whose getId equals the given id is removed. An unknown id changes nothing.
        int position = getPositionOnList(chatGroupId);
        if(position<0) {
            return;
        }
        FriendsItemAbstract friendsItemAbstract = items.get(position);
        items.remove(friendsItemAbstract);
        adapter.notifyItemRemoved(position);
        if(items.isEmpty()) {
            enableAddFriendsView(true);
        }
    }

    public void refreshChatGroupView(String chatGroupId){
        if(adapter==null) {
            return;
        }
        int position = getPositionOnList(chatGroupId);
        if(position<0) {
            return;
        }
        // Only the row is redrawn. Its place in the sorted order is not rechecked.
        adapter.notifyItemChanged(position);
    }

    public void updateDateLastActivityChatGroupAndOrderItems(ChatGroup chatGroup){
        if(adapter==null) {
            return;
        }
        int position = getPositionOnList(chatGroup.id);
        if(position<0) {
            return;
        }
        // The cast relies on the matched id belonging to a chat-group row.
        GroupFriendsItem groupFriendsItem = (GroupFriendsItem) items.get(position);
        groupFriendsItem.setDateLastActivity(chatGroup.dateLastActivity);
        int oldPosition = items.indexOf(groupFriendsItem);
        // Example: dates [9, 7, 5], and the row at index 2 gets date 10. After sorting it is at
        // index 0, so notifyItemMoved(2, 0) is sent.
        Collections.sort(items, (FriendsItemAbstract friendsItemAbstract1, FriendsItemAbstract friendsItemAbstract2) -> friendsItemAbstract2.getDateLastActivity().compareTo(friendsItemAbstract1.getDateLastActivity()));
        int newPosition = items.indexOf(groupFriendsItem);
        adapter.notifyItemMoved(oldPosition, newPosition);
    }

    /**
     * Rebuilds the whole list. It clears items, adds the all-friends row only when there is at
     * least one friend id, then adds one row per chat group. One-to-one chats get a ChatItem.
     */
    private void buildItemsList() {
        if(adapter==null) {
            return;
        }
        items.clear();
        if(!allFriends.isEmpty()) {
            allFriendsItem = new AllFriendsItem(allFriends);
            items.add(allFriendsItem);
        }

        GroupFriendsItem groupFriendsItem;
        for (ChatGroup chatGroup : chatGroups) {
            if(chatGroup.info.type==ChatGroup.TYPE_CHAT) {
                groupFriendsItem = new ChatItem(chatGroup);
            } else {
                groupFriendsItem = new GroupFriendsItem(chatGroup);
            }
            items.add(groupFriendsItem);
        }

        // After sorting, the all-friends row sits wherever its date places it, not necessarily
        // first.
        Collections.sort(items, (item1, item2) -> item2.getDateLastActivity().compareTo(item1.getDateLastActivity()));

        // A full refresh is sent because every row may have changed.
        adapter.notifyDataSetChanged();
    }

    private void addAllFriendsItem() {
        if(adapter==null) {
            return;
        }
        // The check runs before any insertion, so the panel is hidden only when this row will be
        // the first one.
        if(items.isEmpty()) {
            enableAddFriendsView(false);
        }
        // The all-friends row is looked up by object, since sorting by date does not keep it at
        // index 0.
        if(allFriendsItem !=null && items.indexOf(allFriendsItem)>=0) {
            adapter.notifyItemChanged(items.indexOf(allFriendsItem));
        } else {
            // A new row goes in at index 0 without re-sorting, so it stays on top until the next
            // sort.
            allFriendsItem = new AllFriendsItem(allFriends);
            items.add(0,allFriendsItem);
            adapter.notifyItemInserted(0);
        }
    }

    private void removeAllFriendsItem() {
        if(adapter==null) {
            return;
        }
        // When allFriends is empty, the row is dropped and its actual index is notified.
        if(allFriends.isEmpty()) {
            int position = items.indexOf(allFriendsItem);
            if(position>=0) {
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }
        } else {
            adapter.notifyItemChanged(0);
        }
        // Removing the last row brings back the add-friends panel.
        if(items.isEmpty()) {
            enableAddFriendsView(true);
        }
    }

    private void enableAddFriendsView(boolean addFriends) {
        if(viewHolder==null) {
            return;
        }
        // Exactly one of the list and the panel is visible after each call.
        viewHolder.rvList.setVisibility(addFriends ? View.GONE : View.VISIBLE);
        viewHolder.llAddFriends.setVisibility(addFriends ? View.VISIBLE : View.GONE);
    }

    /**
     * This is a linear scan that returns the index of the first row with a matching id, or -1 if
     * none matches.
     */
    private int getPositionOnList(String id) {
        for (int i = 0; i < items.size() ; i++) {
            if(items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getType() {
        return TYPE_FRIENDS_CARD;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.rvList)
        RecyclerView rvList;
        @BindView(R.id.llAddFriends)
        LinearLayout llAddFriends;
        @BindView(R.id.bAddFriends)
        Button bAddFriends;
        boolean dividerAdded;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
