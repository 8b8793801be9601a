/*
 * Shows an event post as a feed card that looks up its event in three places: the cache map first,
 * then the signed-in user's followed events, then the API. The followed-event and API paths pass
 * the event through EventUtil.loadAdditionalInfo and then store it in the cache. They fill the
 * holder only if it is still bound to this item. fillEvent sets the name, date, address, the
 * friends who follow, a thumbnail and a click that opens EventDetailsActivity.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiCallback;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.api.SingleEventResponse;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.firebase.models.EventPost;
import com.calrabex.pursuitapp.android.main.events.EventDetailsActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils.CommentsPostItemAbstract;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

import java.util.HashMap;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import retrofit2.Call;
import retrofit2.Response;

public class EventItem extends CommentsPostItemAbstract {

    /**
     * Besides its views, the holder records which item was bound to it last, so async results for
     * a recycled card can be dropped.
     */
    public static class ViewHolder extends CommentsPostItemAbstract.ViewHolder {
        TextView tvName;
        TextView tvDate;
        TextView tvAddress;
        TextView tvNumOfFollowers;

        LinearLayout llEventInfo;
        LinearLayout llFriends;

        ImageView ivThumbnail;

        PursuitFollowersView pfvFollowers;

        View vFriendsDivider;

        /**
         * Set on every bind, and callbacks compare it with their own item before they write into
         * the views.
         */
        EventItem boundItem;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDate = view.findViewById(R.id.tvDate);
            tvAddress = view.findViewById(R.id.tvAddress);
            tvNumOfFollowers = view.findViewById(R.id.tvNumOfFollowers);

            llEventInfo = view.findViewById(R.id.llEventInfo);
            llFriends = view.findViewById(R.id.llFriends);

            ivThumbnail = view.findViewById(R.id.ivThumbnail);

            pfvFollowers = view.findViewById(R.id.pfvFollowers);
            vFriendsDivider = view.findViewById(R.id.vFriendsDivider);
        }
    }

    private ApiClient apiClient;
    private EventPost eventPost;
    /**
     * Cache of loaded events by event id, where entries are added only after the extra info has
     * loaded.
     */
    private HashMap<String, Event> eventHashMap = new HashMap<>();

    public EventItem(ApiClient apiClient, EventPost eventPost) {
        super(eventPost);
        this.apiClient = apiClient;
        this.eventPost = eventPost;
    }

    /**
     * Replaces the map reference, so items given the same map share the events loaded by any of
     * them.
     */
    public void setEventHashMap(HashMap<String, Event> eventHashMap) {
        this.eventHashMap = eventHashMap;
    }

    /**
     * Clears the old click listener so a recycled card cannot open the previous event before this
     * one is filled, then marks the holder as bound to this item.
     */
    public void onBindViewHolder(ViewHolder viewHolder, BaseActivity activity) {
        super.onBindViewHolder(viewHolder, activity);

        viewHolder.llEventInfo.setOnClickListener(null);
        viewHolder.boundItem = this;

        getEvent(activity, viewHolder);
    }

    private void getEvent(BaseActivity activity, ViewHolder viewHolder) {
        // A cached non-null event fills the card at once, while a missing key or a null value goes
        // on to the other lookups.
        if (eventHashMap.containsKey(eventPost.eventID)) {
            if (eventHashMap.get(eventPost.eventID) != null) {
                fillEvent(activity, viewHolder, eventHashMap.get(eventPost.eventID));
                return;
            }
        }

        // When a followed event matches, the lookup fills the card later and no API call is made.
        if (findInFollowedEvents(activity, viewHolder)) {
            return;
        }

        // The callback fills the viewHolder only if it is still bound to this item.
        apiClient.getEvent(eventPost.eventID)
                .enqueue(new ApiCallback<SingleEventResponse>() {
                    @Override
                    public void onSuccess(@NonNull Call<SingleEventResponse> call, @NonNull Response<SingleEventResponse> response) {
                        SingleEventResponse singleEventResponse = response.body();
                        // Unsuccessful responses, an empty body or a missing event leave the card
                        // unchanged.
                        if (!response.isSuccessful() || singleEventResponse == null) {
                            return;
                        }

                        Event event = singleEventResponse.getEvent();
                        if (event == null) {
                            return;
                        }

                        // Caches the event only after the extra info has loaded, and fills the
                        // card only if the holder still shows this item.
                        EventUtil.loadAdditionalInfo(event, () -> {
                            eventHashMap.put(eventPost.eventID, event);
                            if (viewHolder.boundItem == EventItem.this) {
                                fillEvent(activity, viewHolder, event);
                            }
                        });
                    }

                    // Errors are ignored and leave the card unchanged.
                    @Override
                    public void onError(@NonNull Call<SingleEventResponse> call) {
                    }
                });
    }

    /**
     * Returns true as soon as a matching followed event is cloned and its loading has started, and
     * the clone keeps loadAdditionalInfo away from the shared followEvents instance. A failed
     * clone is logged and the scan goes on, and the method returns false when nothing matches.
     */
    private boolean findInFollowedEvents(BaseActivity activity, ViewHolder viewHolder) {
        if (UserSingleton.getInstance().followEvents == null || UserSingleton.getInstance().followEvents.isEmpty()) {
            return false;
        }

        for (Event event : UserSingleton.getInstance().followEvents) {
            if (TextUtils.equals(eventPost.eventID, event.getId())) {
                try {
                    Event clonedEvent = (Event) event.clone();
                    EventUtil.loadAdditionalInfo(clonedEvent, () -> {
                        eventHashMap.put(eventPost.eventID, clonedEvent);
                        if (viewHolder.boundItem == EventItem.this) {
                            fillEvent(activity, viewHolder, clonedEvent);
                        }
                    });

                    return true;
                } catch (CloneNotSupportedException e) {
                    XLog.e(e.getMessage(), e);
                }
            }
        }

        return false;
    }

    private void fillEvent(BaseActivity activity, ViewHolder viewHolder, @NonNull Event event) {
        Event.Attributes attributes = event.getAttributes();

        viewHolder.tvName.setText(attributes.getName());
        viewHolder.tvDate.setText(attributes.getEventStartAtStr(viewHolder.tvDate.getContext()));
        viewHolder.tvAddress.setText(attributes.getFullAddress());

        // With no friends following, the friends row and its divider are hidden, and otherwise the
        // plural count text and the avatars are shown.
        int size = event.getFriendsWhoFollowing().size();
        if (size == 0) {
            viewHolder.llFriends.setVisibility(View.GONE);
            viewHolder.vFriendsDivider.setVisibility(View.GONE);
        } else {
            viewHolder.tvNumOfFollowers.setText(activity.getResources()
                    .getQuantityString(R.plurals.number_of_friend_followers, size, size));

            viewHolder.pfvFollowers.setFollowers(event.getFriendsWhoFollowing());
            viewHolder.llFriends.setVisibility(View.VISIBLE);
            viewHolder.vFriendsDivider.setVisibility(View.VISIBLE);
        }

        try {
            // Clears any earlier load on a recycled view, loads the logo or the default drawable
            // with rounded corners, and keys the cache on the event id plus updatedAt so a changed
            // event gets a new image.
            Glide.clear(viewHolder.ivThumbnail);
            Glide.with(viewHolder.ivThumbnail.getContext())
                    .load(TextUtils.isEmpty(attributes.getLogoUrl()) ? R.drawable.ic_event_default : attributes.getLogoUrl())
                    .bitmapTransform(new RoundedCornersTransformation(viewHolder.ivThumbnail.getContext(), 10, 0))
                    .signature(new StringSignature(event.getId() + "_" + attributes.getUpdatedAt()))
                    .into(viewHolder.ivThumbnail);
        } catch (IllegalArgumentException e) {
            XLog.e(e.getMessage(), e);
        }

        // Serializes the event with Gson into the "event" extra for the details screen.
        viewHolder.llEventInfo.setOnClickListener(view -> {
            Intent intent = new Intent(viewHolder.llEventInfo.getContext(), EventDetailsActivity.class);
            intent.putExtra("event", new Gson().toJson(event));
            activity.startActivity(intent);
        });
    }

    /**
     * Returns the view type code for event post cards.
     */
    @Override
    public int getType() {
        return TYPE_EVENT;
    }

}
