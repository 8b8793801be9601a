package com.calrabex.pursuitapp.android.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the event search: {"data": [{"id", "type": "events"}...], "meta": {...}}. The meta says
 * which search it is: "myEvents" returns the events listed in data, "discover" filters all events
 * by start date (at or after), text and distance from "lat,lng".
 */
public class EventsRequest {
    private List<Item> data = new ArrayList<>();
    private SearchMeta meta;

    public void addAllEventsIdsToData(List<String> eventIds) {
        for (String eventId : eventIds) {
            data.add(new Item(eventId));
        }
    }

    public void initMetaForMyEvents() {
        meta = new SearchMeta("myEvents", null, null, null);
    }

    /**
     * @param date   earliest start, "yyyy-MM-dd'T'HH:mm:ssZ"
     * @param latLng "lat,lng" to sort by distance, or null
     * @param query  text to find in the name or address, or null
     */
    public void initMetaForDiscoverEvents(String date, String latLng, String query) {
        meta = new SearchMeta("discover", date, latLng, query);
    }

    private static class Item {
        private String id;
        private String type = "events";

        Item(String id) {
            this.id = id;
        }
    }

    private static class SearchMeta {
        private String search;
        private String date;
        private String latLng;
        private String query;

        SearchMeta(String search, String date, String latLng, String query) {
            this.search = search;
            this.date = date;
            this.latLng = latLng;
            this.query = query;
        }
    }
}
