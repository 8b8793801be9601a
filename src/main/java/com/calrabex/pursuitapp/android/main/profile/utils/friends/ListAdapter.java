/*
 * Binds a list of friend user ids to rows: each id is fetched asynchronously with User.getById,
 * and when the record arrives the row gets its name, handle, photo and click handlers. The
 * friendRequests flag is fixed by the constructor. It selects one of two row layouts and decides
 * whether the accept and decline buttons are looked up; in the plain layout they stay null, so
 * every use of them is null-checked. Each holder remembers the id it was last bound to, so a late
 * result for a recycled row is dropped. Clicks are forwarded to an AdapterListener set with
 * setListener.
 */
package com.calrabex.pursuitapp.android.main.profile.utils.friends;

import android.content.Context;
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
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private Context context;
    private List<String> friends;
    /**
     * When true, rows use the request layout and get accept and decline buttons; the two-argument
     * constructor leaves it false.
     */
    private boolean friendRequests = false;
    /**
     * Optional; while it is null, the lookup callback attaches no row or button click handlers.
     */
    private AdapterListener listener;

    public ListAdapter(Context context, List<String> friends) {
        this.context = context;
        this.friends = friends;
    }

    public ListAdapter(Context context, List<String> friends, boolean friendRequests) {
        this.context = context;
        this.friends = friends;
        this.friendRequests = friendRequests;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (friendRequests) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_profile_friends_item_request, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_profile_friends_item_member, viewGroup, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // The lookup is asynchronous, so a recycled holder can be filled by a callback for an
        // earlier position; the callback is ignored unless the holder still shows the same id.
        final String friendId = friends.get(i);
        holder.boundFriendId = friendId;
        User.getById(friendId, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (!friendId.equals(holder.boundFriendId)) {
                    return;
                }
                // A user that cannot be found clears the row so nothing from an earlier user
                // remains.
                if (user == null) {
                    holder.tvFullName.setText(null);
                    holder.tvName.setVisibility(View.GONE);
                    loadDefaultProfilePic(holder.civPhoto);
                    holder.llContent.setOnClickListener(null);
                    if (holder.ibAccept != null) {
                        holder.ibAccept.setOnClickListener(null);
                    }
                    if (holder.ibDecline != null) {
                        holder.ibDecline.setOnClickListener(null);
                    }
                    return;
                }

                // With fname "A" and lname "B" the row reads "A B"; a null part is formatted as
                // the text "null".
                holder.tvFullName.setText(String.format(Locale.getDefault(), "%1$s %2$s", user.fname, user.lname));
                if (user.displayID != null) {
                    // A displayID of "runner" is shown as "@runner"; without one the handle line
                    // is hidden rather than left showing a previous user's text.
                    holder.tvName.setText(String.format(Locale.getDefault(), "@%s", user.displayID));
                    holder.tvName.setVisibility(View.VISIBLE);
                } else {
                    holder.tvName.setVisibility(View.GONE);
                }
                try {
                    // The photo is looked up under images/users/<user id> in Firebase Storage. If
                    // either call throws one of the two caught exceptions, the error is logged and
                    // reported and the default picture is shown instead.
                    StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("images")
                            .child("users").child(user.id);
                    Functions.setFirebaseUserImage(context, storageRef, holder.civPhoto, false, null);
                } catch (IllegalArgumentException | RejectedExecutionException e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                    loadDefaultProfilePic(holder.civPhoto);
                }

                // Button handlers are cleared first, so a recycled holder does not keep handlers
                // bound to an earlier user when no listener is set.
                if (holder.ibAccept != null) {
                    holder.ibAccept.setOnClickListener(null);
                }
                if (holder.ibDecline != null) {
                    holder.ibDecline.setOnClickListener(null);
                }
                // The listener is checked when the lookup completes, not when the row is bound,
                // and each handler passes the fetched User rather than the id.
                if (listener != null) {
                    holder.llContent.setOnClickListener(v -> listener.onItemClick(user));
                    if (holder.ibAccept != null) {
                        holder.ibAccept.setOnClickListener(v -> listener.onAcceptRequestClick(user));
                    }
                    if (holder.ibDecline != null) {
                        holder.ibDecline.setOnClickListener(v -> listener.onDeclineRequestClick(user));
                    }
                } else {
                    holder.llContent.setOnClickListener(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed lookup is only logged and reported; the row's views are left as they
                // were.
                XLog.e(databaseError.getMessage(), databaseError.toException());
                FirebaseCrash.report(databaseError.toException());
            }
        });
    }

    /**
     * Shows the bundled default picture, resolved through the image view's own context.
     */
    private void loadDefaultProfilePic(CircleImageView civPhoto) {
        civPhoto.setImageDrawable(ContextCompat.getDrawable(civPhoto.getContext(),
                R.drawable.default_picture_74dp));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows.
        if (friends != null) {
            return friends.size();
        }
        return 0;
    }

    public void setListener(AdapterListener listener) {
        // Rows whose lookups have already completed keep the handlers attached at that time until
        // they are bound again.
        this.listener = listener;
    }

    /**
     * Non-static so that its constructor can read the adapter's friendRequests flag.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llContent;
        CircleImageView civPhoto;
        TextView tvFullName;
        TextView tvName;
        ImageButton ibAccept;
        ImageButton ibDecline;
        String boundFriendId;

        public ViewHolder(View v) {
            super(v);

            // The inflated root itself is the clickable content, so each row layout must have a
            // LinearLayout root.
            llContent = (LinearLayout) v;
            civPhoto = (CircleImageView) v.findViewById(R.id.civPhoto);
            tvFullName = (TextView) v.findViewById(R.id.tvFullName);
            tvName = (TextView) v.findViewById(R.id.tvName);
            // In the member layout the buttons are not looked up and stay null.
            if (friendRequests) {
                ibAccept = (ImageButton) v.findViewById(R.id.ibAccept);
                ibDecline = (ImageButton) v.findViewById(R.id.ibDecline);
            }
        }
    }

    /**
     * Each callback receives the User fetched for its row; accept and decline can fire only from
     * the request layout, since only its holders have those buttons.
     */
    public interface AdapterListener {
        void onItemClick(User user);

        void onAcceptRequestClick(User user);

        void onDeclineRequestClick(User user);
    }

}
