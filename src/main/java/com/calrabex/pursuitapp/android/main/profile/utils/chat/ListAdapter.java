/*
 * Shows the messages of one chat in a RecyclerView, using four row layouts picked from the message
 * type and whether the signed-in user sent it. Binding a row looks at its neighbours in the
 * message list to trim spacing and to show the sender's name and photo only once per run of
 * messages from one sender, then fills a text bubble or an image. Text rows toggle a timestamp
 * whose on/off state is kept on the Message objects themselves. Images and profile pictures load
 * asynchronously through Glide from Firebase Storage, and senders are looked up through a user map
 * that fills in as users are fetched.
 */
package com.calrabex.pursuitapp.android.main.profile.utils.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Message;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; -1 stands for a null message, an unknown type
     * or an empty list.
     */
    private final static int TYPE_TEXT = 0;
    private final static int TYPE_TEXT_ME = 1;
    private final static int TYPE_IMAGE = 2;
    private final static int TYPE_IMAGE_ME = 3;

    /**
     * Same map object the caller passed in; getUser adds fetched users to it, so later lookups
     * skip the network.
     */
    private HashMap<String, User> users;
    private String chatId;
    private Activity activity;

    private List<Message> messages = new ArrayList<>();

    /**
     * Parses the stored message.date strings; the two formats below come from the device's date
     * and time settings, and only their patterns are used, through Joda.
     */
    private SimpleDateFormat sourceSimpleDateFormat = Functions.getTorontoDateFormat();
    private SimpleDateFormat targetDateFormat;
    private SimpleDateFormat targetTimeFormat;

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * paddingTop keeps the layout's original top padding, so onBindViewHolder can restore it
         * after a recycled holder had it set to zero.
         */
        int viewType = -1;
        int paddingTop;
        View vContainter;
        TextView tvMessage, tvTime, tvUserName;
        CircleImageView civPhoto;
        RoundedImageView ivImage;
        ImageView ivImageInvisible;

        public ViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            this.vContainter = view;
            this.paddingTop = view.getPaddingTop();
            // Only incoming rows have a photo and a name, so for the _ME types civPhoto and
            // tvUserName stay null and binding must check the view type before using them.
            if (viewType == TYPE_TEXT || viewType == TYPE_IMAGE) {
                civPhoto = (CircleImageView) view.findViewById(R.id.civPhoto);
                tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            }
            if (viewType == TYPE_TEXT || viewType == TYPE_TEXT_ME) {
                tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                tvTime = (TextView) view.findViewById(R.id.tvTime);
            } else if (viewType == TYPE_IMAGE || viewType == TYPE_IMAGE_ME) {
                ivImage = (RoundedImageView) view.findViewById(R.id.ivImage);
                // Off-screen view that receives the full loaded bitmap so it can be handed to
                // Functions.showLargeImage when the image is tapped.
                ivImageInvisible = new ImageView(view.getContext());
            }
        }
    }

    public ListAdapter(Activity activity, List<Message> messages, HashMap<String, User> users, String chatId) {
        this.activity = activity;
        this.messages = messages;
        this.users = users;
        this.chatId = chatId;
        targetDateFormat = (SimpleDateFormat)
                android.text.format.DateFormat.getLongDateFormat(activity);
        targetTimeFormat = (SimpleDateFormat)
                android.text.format.DateFormat.getTimeFormat(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TEXT:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_main_profile_chat_item_text, parent, false), viewType);
            case TYPE_TEXT_ME:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_main_profile_chat_item_text_me, parent, false), viewType);
            case TYPE_IMAGE:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_main_profile_chat_item_image, parent, false), viewType);
            case TYPE_IMAGE_ME:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_main_profile_chat_item_image_me, parent, false), viewType);
        }

        // Any other view type, such as -1, gets an empty View, and all its view fields stay null.
        return new ViewHolder(new View(parent.getContext()), viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Message message = messages.get(position);
        if (message == null) {
            return;
        }

        boolean showPhoto = true;
        boolean showUserName = true;
        // Holders are recycled, so the top padding is put back to its original value before it may
        // be zeroed below.
        holder.vContainter.setPadding(
                holder.vContainter.getPaddingLeft(),
                holder.paddingTop,
                holder.vContainter.getPaddingRight(),
                holder.vContainter.getPaddingBottom());
        try {
            // For the last row get(position + 1) throws IndexOutOfBoundsException, which the catch
            // below turns into showing the name; e.g. with 3 messages, position 2 asks for index
            // 3.
            Message nextMessage = messages.get(position + 1);
            if (nextMessage != null && TextUtils.equals(nextMessage.senderid, message.senderid)) {
                //remove top padding if next message is from the same user
                holder.vContainter.setPadding(
                        holder.vContainter.getPaddingLeft(),
                        0,
                        holder.vContainter.getPaddingRight(),
                        holder.vContainter.getPaddingBottom());

                //hide user name when the next message is from the same user
                if (holder.viewType == TYPE_TEXT || holder.viewType == TYPE_IMAGE) {
                    // In a run from one sender only the last message keeps the name: for A, A, B
                    // the name is hidden at 0 and shown at 1.
                    showUserName = false;
                    try {
                        // Refreshes the next row so its own name and photo are worked out again;
                        // calling this during a layout pass can throw IllegalStateException, which
                        // is ignored.
                        notifyItemChanged(position + 1);
                    } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
                    }
                }
            } else {
                showUserName = true;
            }
        } catch (IndexOutOfBoundsException | IllegalStateException ingored) {
            showUserName = true;
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        //show user photo only for the first message in a row from the same user
        if (holder.viewType == TYPE_TEXT || holder.viewType == TYPE_IMAGE) {
            try {
                // At position 0 get(-1) throws, so the first message shows a photo; in a run only
                // the first message shows one: for A, A, B the photo is shown at 0 and hidden at
                // 1.
                Message prevMessage = messages.get(position - 1);
                if (prevMessage == null || !TextUtils.equals(prevMessage.senderid, message.senderid)) {
                    showPhoto = true;
                } else {
                    showPhoto = false;
                    try {
                        notifyItemChanged(position - 1);
                    } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
                    }
                }
            } catch (IndexOutOfBoundsException | IllegalStateException ingored) {
                showPhoto = true;
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }


            // The message is stored as a tag so the async callbacks can tell whether this holder
            // has since been rebound to another message.
            holder.tvUserName.setTag(message);
            holder.tvUserName.setVisibility(showUserName ? View.VISIBLE : View.GONE);
            if (showPhoto) {
                holder.civPhoto.setVisibility(View.VISIBLE);
                setUserPicture(message, holder.civPhoto, holder.tvUserName);
            } else {
                holder.civPhoto.setVisibility(View.INVISIBLE);
                holder.civPhoto.setImageDrawable(null);
                if (showUserName) {
                    // The photo is hidden but the name is shown, so only the name is fetched here;
                    // setUserPicture sets both.
                    getUser(message.senderid, user -> {
                        if (user != null && holder.tvUserName.getTag() == message) {
                            holder.tvUserName.setText("@" + user.displayID);
                        }
                    });
                }
            }
        }

        // Content is bound from message.type, which also decided the view type, so the matching
        // view fields exist.
        if (message.type == Message.TYPE_TEXT) {
            onBindTypeText(holder, message);
        } else if (message.type == Message.TYPE_IMAGE) {
            onBindTypeImage(holder, message);
        }
    }

    /**
     * The click flips showTime on the Message itself, so the choice survives scrolling and
     * recycling.
     */
    private void onBindTypeText(final ViewHolder holder, final Message message) {
        holder.tvMessage.setText(message.message);
        toggleTime(holder, message);
        holder.tvMessage.setOnClickListener(view -> {
            if (!message.showTime) {
                message.showTime = true;
                //toggle off for previous visible message
                for (Message visibleMessage : messages) {
                    if (visibleMessage.showTime && !visibleMessage.id.equals(message.id)) {
                        visibleMessage.showTime = false;
                        notifyItemChanged(messages.indexOf(visibleMessage));
                        break;
                    }
                }
            } else {
                message.showTime = false;
            }

            // Redraws the clicked row so toggleTime runs again with the new flag.
            notifyItemChanged(messages.indexOf(message));
        });
    }

    private void toggleTime(final ViewHolder holder, final Message message) {
        // The type is computed again only to choose between the own and the friend bubble
        // drawables.
        int type = getTypeOfMessage(message);
        if (message.showTime == false) {
            holder.tvTime.setVisibility(View.GONE);
            holder.tvMessage.setBackground(ContextCompat.getDrawable(activity, type == TYPE_TEXT_ME
                    ? R.drawable.chat_message_me_default
                    : R.drawable.chat_message_friend_default));
        } else {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvMessage.setBackground(ContextCompat.getDrawable(activity, type == TYPE_TEXT_ME
                    ? R.drawable.chat_message_me_active
                    : R.drawable.chat_message_friend_active));
            try {
                // Parses with the source format and reformats with the device's date and time
                // patterns; on a ParseException the error is logged and reported and tvTime's text
                // is not set.
                LocalDateTime dt = LocalDateTime.fromDateFields(sourceSimpleDateFormat.parse(message.date));
                String date = dt.toString(targetDateFormat.toPattern(), Locale.getDefault());
                String time = dt.toString(targetTimeFormat.toPattern(), Locale.getDefault());
                holder.tvTime.setText(date + " " + time);
            } catch (ParseException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }
    }

    private void onBindTypeImage(final ViewHolder holder, final Message message) {
        // Chat images are stored under images/chats/<chatId>/<messageId>.
        final StorageReference imageRef = FirebaseStorage.getInstance()
                .getReference("images/chats/" + chatId + "/" + message.id);
        //set proper height for loading image, image should be full visible
        holder.ivImage.post(() -> {
            holder.ivImage.setMaxHeight(holder.ivImage.getMeasuredWidth() / 4 * 3);
            // A second post lets the new max height take effect before Glide sizes the request.
            holder.ivImage.post(() -> {
                try {
                    // Clears any load still running from this holder's earlier binding so an old
                    // image cannot land in the recycled views.
                    Glide.clear(holder.ivImage);
                    Glide.clear(holder.ivImageInvisible);
                    Glide.with(activity)
                            .using(new FirebaseImageLoader())
                            .load(imageRef)
                            .asBitmap()
                            .fitCenter()
                            .signature(new StringSignature(imageRef.toString() + "_" + message.date))
                            .placeholder(com.calrabex.pursuitapp.android.R.drawable.default_picture_74dp)
                            .error(com.calrabex.pursuitapp.android.R.drawable.default_picture_74dp)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .into(new BitmapImageViewTarget(holder.ivImage) {
                                      @Override
                                      public void onResourceReady(
                                              Bitmap resource,
                                              GlideAnimation<? super Bitmap> glideAnimation) {
                                          super.onResourceReady(resource, glideAnimation);
                                          // The click listener is set only after the bitmap
                                          // reaches the invisible view, so a tap always has an
                                          // image to enlarge.
                                          holder.ivImageInvisible.setImageBitmap(resource);
                                          holder.ivImage.setOnClickListener(v ->
                                                  Functions.showLargeImage(activity, holder.ivImageInvisible)
                                          );
                                      }
                                  }
                            );
                } catch (IllegalArgumentException e) {
                    XLog.e(e.getMessage(), e);
                }
            });
        });
        // Runs at once, before the posted code, removing a listener left from an earlier binding
        // so a tap while loading does nothing.
        holder.ivImage.setOnClickListener(null);
    }

    private void setUserPicture(final Message message, final CircleImageView iv, final TextView tvUserName) {
        getUser(message.senderid, user -> {
            if (tvUserName.getTag() != message) {
                return;
            }
            if (user == null) {
                // Users that cannot be found or loaded get the default picture.
                loadDefaultProfilePic(iv);
                return;
            }

            // The name and photo are set asynchronously. Each callback checks that the holder
            // is still bound to this message before touching its views.
            tvUserName.setText("@" + user.displayID);

            final StorageReference storageReference = FirebaseStorage.getInstance().getReference();
            // Profile pictures live at images/users/<userId>; a failed URL lookup falls back to
            // the default picture.
            storageReference.child("images").child("users").child(user.id).getDownloadUrl().addOnCompleteListener(urlTask -> {
                if (tvUserName.getTag() != message) {
                    return;
                }
                if (urlTask.isSuccessful()) {
                    try {
                        Glide.clear(iv);
                        Uri uri = urlTask.getResult();
                        Glide.with(activity)
                                .load(uri)
                                .signature(new StringSignature(user.id + "_" + LocalDate.now().toString("yyyy-MM")))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter()
                                .dontAnimate()
                                .into(iv);
                    } catch (IllegalArgumentException e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                } else {
                    loadDefaultProfilePic(iv);
                }
            });
        });
    }

    private void loadDefaultProfilePic(ImageView iv) {
        iv.setImageDrawable(ContextCompat.getDrawable(iv.getContext(), R.drawable.default_picture_74dp));
    }

    /**
     * Calls back synchronously when the user is already in the map; otherwise it calls back once
     * User.getById answers.
     */
    private void getUser(final String userId, final OnGetUserListener onGetUserListener) {
        if (!users.isEmpty() && users.containsKey(userId)) {
            onGetUserListener.onGetUser(users.get(userId));
        } else {
            User.getById(userId, new User.OnGetUserListener() {
                @Override
                public void onUser(User user) {
                    if (user != null) {
                        // Only users that were found are cached, so a missing user is requested
                        // again on each bind.
                        users.put(userId, user);
                    }
                    onGetUserListener.onGetUser(user);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is reported as a null user, the same as one that was not
                    // found.
                    onGetUserListener.onGetUser(null);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (messages == null || messages.isEmpty()) {
            // Returning -1 makes onCreateViewHolder return an empty holder. The same happens for
            // a null message or an unknown message type.
            return -1;
        }
        // Uses the same mapping as toggleTime, so the holder and the bound message always agree on
        // the type.
        return getTypeOfMessage(messages.get(position));
    }

    /**
     * When no user is signed in, every message counts as coming from someone else.
     */
    private int getTypeOfMessage(Message message) {
        User user = UserSingleton.getInstance().user;
        if (message == null) {
            return -1;
        }
        switch (message.type) {
            case Message.TYPE_TEXT:
                if (user == null || !message.senderid.equals(user.id)) {
                    return TYPE_TEXT;
                }
                return TYPE_TEXT_ME;
            case Message.TYPE_IMAGE:
                if (user == null || !message.senderid.equals(user.id)) {
                    return TYPE_IMAGE;
                }
                return TYPE_IMAGE_ME;
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return messages != null ? messages.size() : 0;
    }

    /**
     * Receives null when the user was not found or the read was cancelled.
     */
    interface OnGetUserListener {
        void onGetUser(@Nullable User user);
    }

}
