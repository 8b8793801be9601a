/*
 * A friends-list entry backed by a ChatGroup. It shows the group title, or a default name when the
 * title is empty, along with the member count, member thumbnails and an unread marker. The
 * constructor copies the group's id and last-activity date into the base fields. A click opens
 * GroupActivity with the group id and this item's type. ChatItem extends this class for one-to-one
 * chats and replaces the binding.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.main.leaders.GroupActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;

public class GroupFriendsItem extends FriendsItemAbstract {

    ChatGroup chatGroup;

    public GroupFriendsItem(ChatGroup chatGroup){
        this.chatGroup = chatGroup;
        this.id = chatGroup.id;
        this.dateLastActivity = chatGroup.dateLastActivity;
    }

    /**
     * Replaces the group read by the next onBind; id and dateLastActivity keep the values taken in
     * the constructor.
     */
    public void setChatGroup(ChatGroup chatGroup){
        this.chatGroup = chatGroup;
    }

    ChatGroup getChatGroup(){
        return chatGroup;
    }

    public void onBind(FriendsAdapter.ViewHolder holder, Context context) {
        int members = chatGroup.recipients.size();
        holder.tvName.setText( TextUtils.isEmpty(chatGroup.info.title) ? context.getString(R.string.pursuit_group) : chatGroup.info.title );
        holder.tvNumOfMembers.setVisibility(View.VISIBLE);
        // Members are the group's recipients, e.g. 3 recipients give the plural string with 3.
        holder.tvNumOfMembers.setText(context.getResources().getQuantityString(R.plurals.number_of_members, members, members));
        holder.pfvThumbnails.setThumbnails(chatGroup.recipients);
        // The unread flag is set on every bind because holders are recycled between groups.
        holder.ivUnreadMessage.setVisibility(chatGroup.unreadMessage ? View.VISIBLE : View.GONE);

        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("leadersGroupId", chatGroup.id);
            // getType is dispatched on the runtime class, so a subclass that overrides it would
            // send its own type here.
            intent.putExtra("leadersGroupType", getType());
            context.startActivity(intent);
        });
    }

    @Override
    public int getType() {
        return GroupType.GROUP_FRIENDS;
    }

}
