/*
 * Builds the shared header of a feed post row from a post: its creation time becomes the item's
 * date, and binding fills in the author's title sentence, @handle, photo, relative time and an
 * overflow menu. onBindViewHolder takes one of two paths. Posts by the signed-in user bind at once
 * from UserSingleton and get Delete, plus Edit for run posts. Anyone else's post resolves its
 * author through getOtherUser, which tries the user map, then a ProfileActivity's loaded user,
 * then a remote lookup, and gets Flag and Hide. setUserHashMap must be called before binding, and
 * successful deletes are reported through OnActionsListener.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.firebase.models.BroadcastedRunPost;
import com.calrabex.pursuitapp.android.firebase.models.EventPost;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.main.run.RunShareActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.ocpsoft.prettytime.PrettyTime;

public abstract class PostItemAbstract extends ListItem {

    /**
     * The post this item renders; its runtime type selects the title sentence, the delete call and
     * which menu entries appear.
     */
    protected Post post;
    /**
     * Author cache keyed by user ID, supplied through setUserHashMap and filled by getOtherUser;
     * binding throws if it was never set.
     */
    HashMap<String, User> userHashMap;

    /**
     * Called only after a delete from the own-post menu succeeds; it may be null, and then success
     * has no visible effect.
     */
    private OnActionsListener onActionsListener;

    /**
     * Relative-time formatter for the post time, fixed to the device locale at the moment the item
     * is created.
     */
    private PrettyTime prettyTime = new PrettyTime(Locale.getDefault());

    /**
     * Copies the post ID into the inherited postId and parses datecreated with the format from
     * Functions.getTorontoDateFormat into the inherited dateTime.
     */
    protected PostItemAbstract(Post post) {
        this.post = post;
        this.postId = post.id;
        try {
            this.dateTime =
                    LocalDateTime.fromDateFields(Functions.getTorontoDateFormat().parse(post.datecreated));
        } catch (ParseException e) {
            // An unparseable date is logged and reported, then replaced by the current time, so
            // the post shows as just created and construction does not fail.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            this.dateTime = LocalDateTime.now();
        }
    }

    /**
     * getOtherUser also writes fetched authors into this same map, so later lookups against it can
     * skip the fetch.
     */
    public void setUserHashMap(HashMap<String, User> userHashMap) {
        this.userHashMap = userHashMap;
    }

    /**
     * Binds the header for this item into a possibly recycled holder; throws if setUserHashMap was
     * not called first.
     */
    public void onBindViewHolder(ViewHolder viewHolder, BaseActivity activity) {
        if (userHashMap == null) {
            throw new RuntimeException("userHashMap is null");
        }

        // The holder may still carry profile links from another post, and the other-user path sets
        // new ones only after an asynchronous lookup, so the old links are dropped first.
        viewHolder.civPhoto.setOnClickListener(null);
        viewHolder.tvUserName.setOnClickListener(null);

        // PrettyTime turns the stored date into a relative phrase in the device locale, for
        // example something like "5 minutes ago" in English.
        viewHolder.tvPostTime.setText(prettyTime.format(dateTime.toDate()));
        // Set before any lookup starts, so a late callback can compare it and skip a holder that
        // has since been bound to another item.
        viewHolder.boundItem = this;

        User currentUser = UserSingleton.getInstance().user;
        // With no signed-in user the own-post path is taken, and it returns without binding any
        // user fields.
        if (currentUser == null || TextUtils.equals(post.userID, currentUser.id)) {
            loadCurrentUserData(viewHolder, activity);
        } else {
            loadOtherUserData(viewHolder, activity);
        }
    }

    public void setOnActionsListener(OnActionsListener onActionsListener) {
        this.onActionsListener = onActionsListener;
    }

    /**
     * Uses the signed-in user directly, labelled with R.string.you, so no cache or remote lookup
     * is involved.
     */
    private void loadCurrentUserData(ViewHolder viewHolder, BaseActivity activity) {
        User user = UserSingleton.getInstance().user;
        if (user == null) {
            return;
        }

        loadUserData(viewHolder, activity, user, activity.getString(R.string.you), true);

        // The popup is rebuilt on each tap, with Delete for every own post and Edit only when the
        // post is a RunPost.
        viewHolder.ibContextMenu.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(activity, viewHolder.ibContextMenu);
            popupMenu.getMenu().add(R.string.delete).setOnMenuItemClickListener(menuItem -> {
                // Shared completion for whichever delete call runs: failure shows a toast, and
                // success calls onDeleted when a listener is set.
                Utils.OnCompleteListener listener = success -> {
                    if (!success) {
                        showErrorToast(activity);
                    } else {
                        if (onActionsListener != null) {
                            onActionsListener.onDeleted();
                        }
                    }
                };
                // Deleting a run post also deletes its stored image.
                if (post instanceof EventPost) {
                    // BroadcastedRunPost is tested before RunPost, so a post that is an instance
                    // of both goes through BroadcastedRunPost.delete; a post of none of the three
                    // types is not deleted and the listener never fires.
                    EventPost.delete(postId, listener);
                } else if (post instanceof BroadcastedRunPost) {
                    BroadcastedRunPost.delete(postId, listener);
                } else if (post instanceof RunPost) {
                    RunPost.delete(postId, listener);
                }
                return true;
            });

            if (post instanceof RunPost) {
                // Opens RunShareActivity with the post ID under the "postId" extra.
                popupMenu.getMenu().add(R.string.edit).setOnMenuItemClickListener(menuItem -> {
                    Intent intent = new Intent(activity, RunShareActivity.class);
                    intent.putExtra("postId", postId);
                    activity.startActivity(intent);
                    return true;
                });
            }

            popupMenu.show();
        });
    }

    private void loadOtherUserData(ViewHolder viewHolder, BaseActivity activity) {
        getOtherUser(activity, new User.OnGetUserListener() {

            @Override
            public void onUser(User user) {
                // The lookup can finish after the holder was rebound, and comparing boundItem
                // drops that stale result; a null user leaves the header unbound.
                if (user == null || viewHolder.boundItem != PostItemAbstract.this) {
                    return;
                }

                // Other users are titled with their first name rather than R.string.you.
                loadUserData(viewHolder, activity, user, user.fname, false);

                viewHolder.ibContextMenu.setOnClickListener(view -> {
                    PopupMenu popupMenu = new PopupMenu(activity, viewHolder.ibContextMenu);

                    // Flag is offered only on run posts, while Hide is added for every post by
                    // another user.
                    if (post instanceof RunPost) {
                        popupMenu.getMenu()
                                .add(R.string.flag_post)
                                .setOnMenuItemClickListener(menuItem -> {
                                    // Flagging first hides the post, and only when that succeeds
                                    // does it ask whether to block the author; a yes calls
                                    // User.blockUser with no completion listener.
                                    Post.hide(postId, success -> {
                                        if (!success) {
                                            showErrorToast(activity);
                                            return;
                                        }

                                        MaterialDialog materialDialog = new MaterialDialog.Builder(activity).title(R.string.privacy_settings_u)
                                                .content(R.string.remove_and_block_user_question)
                                                .contentColor(ContextCompat.getColor(activity, R.color.blackTransparent))
                                                .negativeText(R.string.no)
                                                .positiveText(R.string.yes)
                                                .onPositive((dialog, which) -> User.blockUser(post.userID, null))
                                                .build();

                                        materialDialog.show();
                                    });
                                    return true;
                                });
                    }

                    popupMenu.getMenu()
                            .add(R.string.hide_post)
                            .setOnMenuItemClickListener(menuItem -> {
                                // Hiding reports only failure; unlike delete, it sends nothing to
                                // OnActionsListener.
                                Post.hide(postId, success -> {
                                    if (!success) {
                                        showErrorToast(activity);
                                    }
                                });
                                return true;
                            });

                    popupMenu.show();
                });
            }

            // A cancelled lookup leaves the header unbound, with the profile links already cleared
            // by onBindViewHolder.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // ignored
            }
        });
    }

    /**
     * Resolves the post's author in three steps: a non-null entry in the user map, then the friend
     * user already loaded by a ProfileActivity host, then User.getById. The first two steps answer
     * synchronously inside this call, and the fetch answers later. Results from the last two steps
     * are stored in the map, so later calls using the same map skip the lookup.
     */
    protected void getOtherUser(BaseActivity activity, @NonNull final User.OnGetUserListener onGetUserListener) {
        // A key mapped to null counts as missing, so that author is looked up again.
        if (userHashMap.containsKey(post.userID) && userHashMap.get(post.userID) != null) {
            onGetUserListener.onUser(userHashMap.get(post.userID));
            return;
        }

        if (activity instanceof ProfileActivity) {
            ProfileActivity profileActivity = ((ProfileActivity) activity);
            if (profileActivity.friendUser.user != null) {
                userHashMap.put(post.userID, profileActivity.friendUser.user);
                onGetUserListener.onUser(profileActivity.friendUser.user);
                return;
            }
        }

        User.getById(post.userID, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                // Only a non-null result is cached, but null is still passed on, and the callback
                // in loadOtherUserData ignores it.
                if (user != null) {
                    userHashMap.put(post.userID, user);
                }

                onGetUserListener.onUser(user);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failure is logged and forwarded, and nothing is cached, so the next bind of this
                // item tries the fetch again.
                XLog.e(databaseError.getMessage(), databaseError.toException());
                onGetUserListener.onCancelled(databaseError);
            }
        });
    }

    private void loadUserData(
            ViewHolder viewHolder,
            BaseActivity activity,
            User user,
            String name,
            boolean isCurrentUser) {
        viewHolder.tvTitle.setText(getTitle(activity, name, isCurrentUser));

        viewHolder.tvUserName.setText("@" + user.displayID);

        loadProfilePhoto(activity, viewHolder.civPhoto, user.id);

        View.OnClickListener viewProfileListener = view -> {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("userId", user.id);
            activity.startActivity(intent);
        };

        viewHolder.tvUserName.setOnClickListener(viewProfileListener);
        viewHolder.civPhoto.setOnClickListener(viewProfileListener);
    }

    /**
     * The name is wrapped in <b> before it is formatted into the localized sentence, so only the
     * name renders bold. The name is escaped first, so markup inside it shows as typed. Posts
     * of an unrecognized type show the bold name alone.
     */
    private Spanned getTitle(BaseActivity activity, String name, boolean isCurrentUser) {
        // String.valueOf turns a null name into the literal text "null" instead of throwing; a
        // name such as A<B becomes <b>A&lt;B</b>.
        name = "<b>" + TextUtils.htmlEncode(String.valueOf(name)) + "</b>";

        String title;
        if (post instanceof EventPost) {
            title = String.format(Locale.getDefault(),
                    activity.getString(R.string.followed_an_event_format),
                    name);
        } else if (post instanceof RunPost) {
            title = String.format(Locale.getDefault(), activity.getString(R.string.posted_a_run_format), name);
        } else if (post instanceof BroadcastedRunPost) {
            // isCurrentUser only matters here, choosing between two separate format resources;
            // every other post type uses the same wording for every viewer.
            if (isCurrentUser) {
                title = String.format(Locale.getDefault(),
                        activity.getString(R.string.are_broadcasting_a_run),
                        name);
            } else {
                title = String.format(Locale.getDefault(),
                        activity.getString(R.string.is_broadcasting_a_run),
                        name);
            }
        } else {
            title = name;
        }

        // Html.fromHtml with a flags argument exists only from API 24, so older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(title);
        }
    }

    /**
     * Loads the image stored at images/users/<userId>. For the signed-in user it also passes the
     * last picture update time kept by UserUtils; every other user gets null.
     */
    private void loadProfilePhoto(BaseActivity activity, CircleImageView civPhoto, String userId) {
        try {
            StorageReference storageReference =
                    FirebaseStorage.getInstance().getReference("images/users/" + userId);
            if (UserSingleton.getInstance().user != null && TextUtils.equals(userId, UserSingleton.getInstance().user.id)) {
                Functions.setFirebaseUserImage(activity,
                        storageReference,
                        civPhoto,
                        false,
                        UserUtils.getLastProfilePictureUpdate(activity, userId));
            } else {
                Functions.setFirebaseUserImage(activity,
                        storageReference,
                        civPhoto,
                        false,
                        null);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while building the reference or loading the image
            // is only logged, and this method does not reset the photo view.
            XLog.e(e.getMessage(), e);
        }
    }

    private void showErrorToast(BaseActivity activity) {
        Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the header views shared by all post rows; boundItem is the item last bound here and is
     * read by the asynchronous author lookup.
     */
    public static class ViewHolder extends ListItem.ViewHolder {

        CircleImageView civPhoto;
        TextView tvTitle;
        TextView tvUserName;
        TextView tvPostTime;
        ImageButton ibContextMenu;
        PostItemAbstract boundItem;

        public ViewHolder(View view) {
            super(view);

            civPhoto = (CircleImageView) view.findViewById(R.id.civPhoto);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvPostTime = (TextView) view.findViewById(R.id.tvPostTime);
            ibContextMenu = (ImageButton) view.findViewById(R.id.ibContextMenu);
        }
    }

    /**
     * Callback for feed changes made from the menu; delete is the only action reported.
     */
    public interface OnActionsListener {

        void onDeleted();
    }
}
