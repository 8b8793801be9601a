/*
 * Model for one row in a group member list. It holds a member id, fetches that member's User on
 * demand, and fills a GroupSettingsMemberAdapter holder with photo, full name and handle. onBind
 * tags the row with the id, then either fills it from the cached user or starts loadUser. The
 * loadUser callback caches the user and fills the row only if the tag still matches. onBind also
 * sets up a popup remove action, hidden for the signed-in user, that reports to the adapter's
 * listener, and a row click that opens the profile screen.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupSettingsMemberAdapter;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class for members list item, used to display group participants
 */

public class MemberItem {

    private String id;
    private User user;
    /**
     * This becomes true only when a non-null user arrives. After a null result or a cancelled read
     * it stays false, so the next bind fetches again.
     */
    private boolean isUserLoaded = false;

    public MemberItem(@NonNull String id){
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void onBind(final GroupSettingsMemberAdapter.ViewHolder viewHolder, final Context context, final GroupSettingsMemberAdapter.OnActionListener listener){
        // Until a user is loaded, every bind starts a new fetch. A late reply fills its holder
        // only if that holder is still bound to this member.
        viewHolder.llMember.setTag(id);
        if(!isUserLoaded || user==null){
            loadUser(viewHolder, context);
        } else {
            fillMemberRow(viewHolder, context);
        }

        // Don't show/allow option for current user
        if(!id.equals(UserSingleton.getInstance().user.id)) {
            // The ellipsis icon is tinted with the primary color before it is shown.
            Drawable drawableMenu = Functions.getDrawableWithColor(context, R.drawable.ic_ellipsis_gray_44dp, R.color.colorPrimary);
            viewHolder.ibContextMenu.setImageDrawable(drawableMenu);
            viewHolder.ibContextMenu.setVisibility(View.VISIBLE);
            viewHolder.ibContextMenu.setOnClickListener(view -> {
                PopupMenu menu = new PopupMenu(context, viewHolder.ibContextMenu);
                menu.getMenu().add(R.string.remove)
                        .setOnMenuItemClickListener(item -> {
                            // provide listener for removal
                            if(listener!=null) {
                                // The listener receives this item, so it can read the member id
                                // and any user already loaded.
                                listener.onRemoved(this);
                            }
                            return true;
                        });
                menu.show();
            });
        } else {
            viewHolder.ibContextMenu.setVisibility(View.GONE);
        }

        viewHolder.llMember.setOnClickListener(v -> {
            // A tap made before the user has loaded does nothing.
            if(user==null) {
                return;
            }
            // open the profile activity
            Intent start = new Intent(context, ProfileActivity.class);
            // The profile screen receives the loaded user's id under the "userId" extra.
            start.putExtra("userId", user.id);
            context.startActivity(start);
        });
    }

    private void loadUser(final GroupSettingsMemberAdapter.ViewHolder viewHolder, final Context context) {
        User.getById(id, new User.OnGetUserListener() {
            @Override
            public void onUser(User u) {
                // A null reply leaves both the cached user and the loaded flag unchanged.
                if(u==null){
                    return;
                }
                user = u;
                isUserLoaded = true;
                // Example: a holder bound to member A starts a fetch, then is recycled for member
                // B, which sets its tag to B. A's late reply still caches A's user, but it no
                // longer writes into B's row.
                if(id.equals(viewHolder.llMember.getTag())) {
                    fillMemberRow(viewHolder, context);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void fillMemberRow(final GroupSettingsMemberAdapter.ViewHolder viewHolder, final Context context) {
        try {
            // The photo is read from images/users/<user id> in the default storage bucket.
            StorageReference imgRef = FirebaseStorage.getInstance().getReference().child("images").child("users").child(user.id);
            Functions.setFirebaseUserImage(context, imgRef, viewHolder.civPhoto, false, null);
        } catch (IllegalArgumentException | RejectedExecutionException e){
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            viewHolder.civPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_picture_74dp));
        }
        viewHolder.tvFullName.setText(String.format(Locale.getDefault(), "%1$s %2$s", user.fname, user.lname));
        // The handle is shown with an @ prefix, so "sam" becomes "@sam". When there is no handle
        // it is hidden, which also clears a handle left on a recycled holder.
        if(user.displayID!=null){
            viewHolder.tvName.setText(String.format(Locale.getDefault(), "@%s", user.displayID));
            viewHolder.tvName.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvName.setVisibility(View.GONE);
        }
    }

}
