/*
 * Adapter that shows notifications in a RecyclerView, using one row layout for all of them. Each
 * bind writes the bold and plain text, a relative time, the sender's photo and a click listener
 * chosen by the notification's type. It then marks an unread notification read under the signed-in
 * user, so displaying a row is what marks it read. The click listener must be set before rows
 * bind, because rows bound without one get no click handler.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.notifications;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.ocpsoft.prettytime.PrettyTime;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder ignores viewType, so every
     * type inflates the same layout.
     */
    private static final int TYPE_PROFILE = 1;
    private static final int TYPE_POST = 2;
    private static final int TYPE_CHAT = 3;

    private Context context;
    /**
     * The caller's list is kept rather than copied, so later changes show once the adapter is
     * notified; the list may be null, and a null entry binds as an empty row.
     */
    private List<Notification> notifications;

    private PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
    /**
     * Parses notification dates in the same format that post items use for their creation dates.
     */
    private SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();
    private OnNotificationClickListener onNotificationClickListener;

    public ListAdapter(Context context, List<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_main_feed_notifications_item, parent, false);

        return new ViewHolder(view);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Notification notification = notifications.get(position);

        // A null entry clears the recycled holder so it shows no previous content.
        if (notification == null) {
            viewHolder.tvDescription.setText("");
            viewHolder.tvTime.setText("");
            loadDefaultProfilePic(viewHolder.civPhoto);
            viewHolder.rlView.setOnClickListener(null);
            return;
        }

        // The colour follows the read flag as it stands before this bind marks the notification
        // read below.
        if (notification.read) {
            viewHolder.tvDescription.setTextColor(ContextCompat.getColor(context, R.color.darkGray));
        } else {
            viewHolder.tvDescription.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        }

        // Both fields are HTML-escaped and only boldedText is wrapped in bold, so boldedText "X"
        // and text " followed you" render as a bold X followed by plain text; markup in either
        // field shows literally, and a null field shows as "null".
        if (Build.VERSION.SDK_INT >= 24) {
            viewHolder.tvDescription.setText(Html.fromHtml(
                    String.format(Locale.getDefault(), "<b>%1$s</b>%2$s",
                            TextUtils.htmlEncode(String.valueOf(notification.boldedText)), TextUtils.htmlEncode(String.valueOf(notification.text))),
                    Html.FROM_HTML_MODE_LEGACY)
            );
        } else {
            viewHolder.tvDescription.setText(Html.fromHtml(
                    String.format(Locale.getDefault(), "<b>%1$s</b>%2$s",
                            TextUtils.htmlEncode(String.valueOf(notification.boldedText)), TextUtils.htmlEncode(String.valueOf(notification.text))))
            );
        }

        try {
            // If the date fails to parse, the raw date string is shown instead of a relative time.
            viewHolder.tvTime.setText(prettyTime.format(dateFormat.parse(notification.date)));
        } catch (ParseException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            viewHolder.tvTime.setText(notification.date);
        }

        // Loads the sender's photo from images/users/<userID>; if building the reference throws or
        // the load task is rejected, the default picture is shown instead.
        try {
            StorageReference storageReference =
                    FirebaseStorage.getInstance().getReference("images/users/" + notification.userID);

            Functions.setFirebaseUserImage(
                    context,
                    storageReference,
                    viewHolder.civPhoto,
                    false,
                    null
            );
        } catch (IllegalArgumentException | RejectedExecutionException e) {
            XLog.e(e.getMessage(), e);
            loadDefaultProfilePic(viewHolder.civPhoto);
        }

        // Only the three known types get a click listener; an unknown type is reported, and this
        // bind sets no listener for it.
        switch (notification.type) {
            case "profile":
                bindProfileViewHolder(viewHolder, notification);
                break;
            case "post":
                bindPostViewHolder(viewHolder, notification);
                break;
            case "chat":
                bindChatViewHolder(viewHolder, notification);
                break;
            default:
                FirebaseCrash.report(new Exception("Unexpected type"));
                break;
        }

        if (!notification.read) {
            // Writes read=true for this notification under the signed-in user's ID, so binding the
            // row alone marks it read.
            notification.updateField(UserSingleton.getInstance().user.id, "read", true);
        }
    }

    /**
     * Each of these binders attaches a listener only if one was set before this row was bound.
     */
    private void bindProfileViewHolder(ViewHolder viewHolder, Notification notification) {
        if (onNotificationClickListener != null) {
            viewHolder.rlView.setOnClickListener(v -> onNotificationClickListener.onProfileClick(notification));
        }
    }

    private void bindPostViewHolder(ViewHolder viewHolder, Notification notification) {
        if (onNotificationClickListener != null) {
            viewHolder.rlView.setOnClickListener(v -> onNotificationClickListener.onPostClick(notification));
        }
    }

    private void bindChatViewHolder(ViewHolder viewHolder, Notification notification) {
        if (onNotificationClickListener != null) {
            viewHolder.rlView.setOnClickListener(v -> onNotificationClickListener.onChatClick(notification));
        }
    }

    /**
     * Used for empty rows and when the sender's photo cannot be requested.
     */
    private void loadDefaultProfilePic(CircleImageView civPhoto) {
        civPhoto.setImageDrawable(
                ContextCompat.getDrawable(civPhoto.getContext(), R.drawable.default_picture_74dp)
        );
    }

    /**
     * Maps the type string to a code; null entries and unknown types fall back to
     * RecyclerView.Adapter's default type, 0.
     */
    @Override
    public int getItemViewType(int position) {
        Notification notification = notifications.get(position);
        if (notification != null) {
            switch (notification.type) {
                case "profile":
                    return TYPE_PROFILE;
                case "post":
                    return TYPE_POST;
                case "chat":
                    return TYPE_CHAT;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Affects only rows bound after this call; rows already bound keep their earlier listeners.
     */
    public void setOnClickListener(OnNotificationClickListener onNotificationClickListener) {
        this.onNotificationClickListener = onNotificationClickListener;
    }

    public interface OnNotificationClickListener {

        void onProfileClick(Notification notification);

        void onPostClick(Notification notification);

        void onChatClick(Notification notification);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlView;
        CircleImageView civPhoto;
        TextView tvDescription;
        TextView tvTime;

        public ViewHolder(View view) {
            super(view);

            // The row's root view is the RelativeLayout that serves as the click target.
            rlView = (RelativeLayout) view;
            civPhoto = (CircleImageView) view.findViewById(R.id.civPhoto);
            tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
        }
    }
}
