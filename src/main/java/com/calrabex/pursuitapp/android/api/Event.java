package com.calrabex.pursuitapp.android.api;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.LocalDateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gson model for one event item ({"id", "type", "attributes"}). The follower fields are filled in
 * on the device (EventUtil.loadAdditionalInfo); they are kept in the JSON so the event survives
 * the round trip through the "event" extra.
 */
public class Event implements Cloneable {
    private String id;
    private Attributes attributes;
    private boolean following;
    private List<String> followers = new ArrayList<>();
    private List<String> friendsWhoFollowing = new ArrayList<>();

    public String getId() {
        return id;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public List<String> getFollowers() {
        return followers;
    }

    public void setFollowers(List<String> followers) {
        this.followers = followers;
    }

    public List<String> getFriendsWhoFollowing() {
        return friendsWhoFollowing;
    }

    public void setFriendsWhoFollowing(List<String> friendsWhoFollowing) {
        this.friendsWhoFollowing = friendsWhoFollowing;
    }

    /**
     * Shallow copy: the follower setters replace the lists rather than change them, so a copy can
     * be given new follower info without touching the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static class Attributes {
        private String name;
        private String fullAddress;
        /**
         * ISO 8601 with a zone, e.g. "2027-03-14T09:00:00Z"; kept as the string so the default
         * Gson (no date format) reads and writes it unchanged.
         */
        private String eventStartAt;
        private String logoUrl;
        private String updatedAt;
        private Double latitude;
        private Double longitude;
        private String primaryColor;
        private String websiteUrl;

        public String getName() {
            return name;
        }

        public String getFullAddress() {
            return fullAddress;
        }

        /**
         * Null when the date is missing or not ISO 8601.
         */
        public Date getEventStartAt() {
            if (eventStartAt == null) return null;
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(eventStartAt);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * Date and time in the device's locale and time zone, e.g. "Sun, Mar 14, 2027, 9:00 AM";
         * empty when there is no date.
         */
        public String getEventStartAtStr(Context context) {
            Date date = getEventStartAt();
            if (date == null) return "";
            return DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        }

        /**
         * The start in the device's time zone.
         */
        public LocalDateTime getEventStartAtLocalDateTime() {
            Date date = getEventStartAt();
            return date != null ? new LocalDateTime(date) : null;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public String getPrimaryColor() {
            return primaryColor;
        }

        public String getWebsiteUrl() {
            return websiteUrl;
        }
    }
}
