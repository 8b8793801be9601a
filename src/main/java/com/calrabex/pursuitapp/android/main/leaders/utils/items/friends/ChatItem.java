/*
 * A friends-list entry for a one-to-one chat. It shows the other participant rather than the
 * group. The first bind starts an asynchronous lookup of that user through User.getById; later
 * binds reuse the cached user. Because a holder may be recycled before the lookup answers, the
 * view's tag records which item it currently shows, and the callback fills the row only when the
 * tag still points at this item. A click opens ChatActivity for the chat's id.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatItem extends GroupFriendsItem {

    private boolean isUserLoaded = false;
    private User user;

    public ChatItem(ChatGroup chatGroup){
        super(chatGroup);
    }

    /**
     * Returns the first recipient who is not the signed-in user, or an empty string when the
     * recipient list holds no one else.
     */
    private String getFriendId(){
        String myId = UserSingleton.getInstance().user.id;
        for (String recipientId : getChatGroup().recipients){
            if (!myId.equals(recipientId)) return recipientId;
        }
        return "";
    }

    @Override
    public void onBind(FriendsAdapter.ViewHolder holder, Context context) {
        // The tag must be set before any early return so the callback in loadUser can tell whether
        // this holder still belongs to this item.
        holder.view.setTag(this);
        // Until a user has arrived, every bind requests it again. A null result or a cancellation
        // leaves isUserLoaded false, so the next bind retries.
        if (!isUserLoaded || user == null) {
            loadUser(holder, context);
            return;
        }
        fillChat(holder, context);
    }

    private void loadUser(FriendsAdapter.ViewHolder holder, Context context){
        // The callback can fire after the holder has been recycled for another position; it then
        // only caches the user and leaves that row alone.
        User.getById(getFriendId(), new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user == null) return;
                ChatItem.this.user = user;
                isUserLoaded = true;
                if (holder.view.getTag() != ChatItem.this) return;
                fillChat(holder, context );
            }
            @Override public void onCancelled(DatabaseError error) {}
        });
    }

    private void fillChat(FriendsAdapter.ViewHolder holder, Context context){
        // Only the friend's own thumbnail is shown, as a one-element list.
        List<String> thumbids = new ArrayList<>(); thumbids.add(user.id);
        holder.pfvThumbnails.setThumbnails(thumbids);
        holder.tvName.setText(String.format(Locale.getDefault(),"%1$s %2$s", user.fname, user.lname));
        if (user.displayID != null) {
            holder.tvNumOfMembers.setText(String.format(Locale.getDefault(),"@%s",user.displayID));
            holder.tvNumOfMembers.setVisibility(View.VISIBLE);
        }
        else{
            // GONE is set explicitly because a recycled holder may still show a handle from an
            // earlier chat.
            holder.tvNumOfMembers.setVisibility(View.GONE);
        }
        holder.ivUnreadMessage.setVisibility(chatGroup.unreadMessage ? View.VISIBLE : View.GONE);
        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("chatId", chatGroup.id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getType() {
        return GroupType.CHAT;
    }
}
