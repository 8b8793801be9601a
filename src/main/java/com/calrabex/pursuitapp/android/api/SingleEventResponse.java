/*
 * Gson model for the single-event endpoint's reply: the JSON "data" member maps onto event, while
 * links and the included list of attachments map by their own field names; each field has a plain
 * getter and setter.
 */
package com.calrabex.pursuitapp.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SingleEventResponse {
    @SerializedName("data")
    private Event event;
    private Links links;
    private List<Attachment> included;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event data) {
        this.event = data;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public List<Attachment> getIncluded() {
        return included;
    }

    public void setIncluded(List<Attachment> included) {
        this.included = included;
    }
}
