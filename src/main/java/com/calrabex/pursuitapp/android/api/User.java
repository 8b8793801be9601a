package com.calrabex.pursuitapp.android.api;

/**
 * Gson model for one user item of the REST API ({"id", "type", "attributes"}); the same person as
 * firebase.models.User, as the API returns it.
 */
public class User {
    private String id;
    private Attributes attributes;

    public String getId() {
        return id;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public static class Attributes {
        private String firstName;
        private String lastName;
        private String displayName;
        /**
         * Sent only with friend suggestions.
         */
        private Integer commonFriends;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Integer getCommonFriends() {
            return commonFriends;
        }
    }
}
