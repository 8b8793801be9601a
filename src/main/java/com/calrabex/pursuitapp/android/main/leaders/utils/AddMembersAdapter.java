/*
 * Shows a list of users as RecyclerView rows, each with the full name, an optional "@" handle, a
 * profile photo loaded from Firebase Storage, and an action button. The button's icon depends on
 * whether the user's id is in the selected-ids list. A click on either the row or the button goes
 * to one AdapterListener, which receives the bound position and User. The adapter keeps the list
 * references the caller passed in. setUsers only swaps the reference, so the caller must notify
 * the RecyclerView itself.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class AddMembersAdapter extends RecyclerView.Adapter<AddMembersAdapter.ViewHolder> {
    private Context context;
    private List<User> users;
    /**
     * Each bind checks this list with contains. Because the adapter holds the caller's list, any
     * changes the caller makes show up on the next rebind.
     */
    private List<String> selectedUsersIds;
    /**
     * Stays true when the three-argument constructor is used. When false, unselected rows hide the
     * button instead of showing the plus icon.
     */
    private boolean visiblePlusIcon = true;

    private AdapterListener listener;

    public AddMembersAdapter(Context context, List<User> users, List<String> selectedUsersIds) {
        this.context = context;
        this.users = users;
        this.selectedUsersIds = selectedUsersIds;
    }

    public AddMembersAdapter(Context context, List<User> users, List<String> selectedUsersIds,
                             boolean visiblePlusIcon) {
        this.context = context;
        this.users = users;
        this.selectedUsersIds = selectedUsersIds;
        this.visiblePlusIcon = visiblePlusIcon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_search_friends_item_member, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final User user = users.get(position);

        // Formats first name, a space, then last name. String.format renders a null part as the
        // text "null".
        holder.tvFullName.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                user.fname, user.lname));

        // Hides the handle line when displayID is null or empty. Both branches set visibility
        // because recycled holders keep the state from their previous row.
        if (!TextUtils.isEmpty(user.displayID)) {
            holder.tvName.setVisibility(View.VISIBLE);
            holder.tvName.setText(String.format(Locale.getDefault(), "@%s", user.displayID));
        } else {
            holder.tvName.setVisibility(View.GONE);
        }

        try {
            //set image
            StorageReference imagesRef = FirebaseStorage.getInstance()
                    .getReference().child("images").child("users").child(user.id);
            // Only the signed-in user's own photo gets the last profile-picture update value from
            // UserUtils. Every other user gets null.
            if (TextUtils.equals(UserSingleton.getInstance().user.id,
                    user.id)) {
                Functions.setFirebaseUserImage(context, imagesRef,
                        holder.civPhoto, false,
                        UserUtils.getLastProfilePictureUpdate(context,
                                user.id));
            } else {
                Functions.setFirebaseUserImage(context, imagesRef,
                        holder.civPhoto, false, null);
            }
        } catch (RejectedExecutionException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);

            loadDefaultProfilePic(holder.civPhoto);
        }

        if (selectedUsersIds.contains(user.id)) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_circle_check_blue_35dp);
            // mutate gives this drawable its own state, so the green filter does not tint other
            // uses of the same resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.buttonGreen), PorterDuff.Mode.SRC_ATOP);

            holder.ibAddFriend.setImageDrawable(drawable);
            holder.ibAddFriend.setVisibility(View.VISIBLE);
        } else {
            // The button's visibility is set on every path because a recycled holder may still be
            // GONE from an earlier row.
            if (visiblePlusIcon) {
                holder.ibAddFriend.setImageResource(R.drawable.ic_run_mode_plus_35dp);
                holder.ibAddFriend.setVisibility(View.VISIBLE);
            } else {
                holder.ibAddFriend.setVisibility(View.GONE);
            }
        }

        // The listener is read at click time, so setListener still works after rows are bound. The
        // position and user are the values captured when the row was bound.
        View.OnClickListener clickListener = v -> {
            if (listener != null) {
                listener.onItemClick(position, user);
            }
        };
        holder.llContent.setOnClickListener(clickListener);
        holder.ibAddFriend.setOnClickListener(clickListener);
    }

    private void loadDefaultProfilePic(CircleImageView civPhoto) {
        civPhoto.setImageDrawable(ContextCompat.getDrawable(
                civPhoto.getContext(), R.drawable.default_picture_74dp));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llContent;
        CircleImageView civPhoto;
        TextView tvFullName;
        TextView tvName;
        ImageButton ibAddFriend;

        public ViewHolder(View itemView) {
            super(itemView);

            // The root of the item layout is cast directly, so it must be a LinearLayout or a
            // ClassCastException is thrown.
            llContent = (LinearLayout) itemView;
            civPhoto = (CircleImageView) itemView.findViewById(R.id.civPhoto);
            tvFullName = (TextView) itemView.findViewById(R.id.tvFullName);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            ibAddFriend = (ImageButton) itemView.findViewById(R.id.ibAddFriend);
        }
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call any notify method. Callers must refresh the RecyclerView after replacing the
     * list.
     */
    public void setUsers(List<User> users) {
        this.users = users;
    }

    public interface AdapterListener {
        void onItemClick(int position, User user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
