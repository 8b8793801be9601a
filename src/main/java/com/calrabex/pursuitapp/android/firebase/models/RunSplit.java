/*
 * Holds one split of a run: a duration plus start and end indexes. It is stored inside Run.splits
 * through the database serializer and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must use the same field order: duration, endIndex,
 * startIndex. toMap produces the same three keys for a manual write, and toString renders the
 * split as JSON through Gson.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class RunSplit implements Parcelable {
    public Double duration;
    public Long endIndex, startIndex;

    @SuppressWarnings("unused")
    public RunSplit() {
        // Zero defaults keep the fields non-null when a stored split lacks a key.
        duration = 0d;
        endIndex = 0L;
        startIndex = 0L;
    }

    protected RunSplit(Parcel in) {
        // readValue restores null boxed values because writeValue records a type tag; reordering
        // these reads would mismatch the fields.
        duration = (Double) in.readValue(Double.class.getClassLoader());
        endIndex = (Long) in.readValue(Long.class.getClassLoader());
        startIndex = (Long) in.readValue(Long.class.getClassLoader());
    }

    @SuppressWarnings("unused")
    public RunSplit(Double duration, Long endIndex, Long startIndex) {
        this.duration = duration;
        this.endIndex = endIndex;
        this.startIndex = startIndex;
    }

    @Override
    @Exclude
    public String toString() {
        return new Gson().toJson(this);
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        map.put("endIndex", endIndex);
        map.put("startIndex", startIndex);
        return map;
    }

    @Override
    @Exclude
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(duration);
        dest.writeValue(endIndex);
        dest.writeValue(startIndex);
    }

    @SuppressWarnings("unused")
    @Exclude
    public static final Creator<RunSplit> CREATOR = new Creator<RunSplit>() {
        @Override
        public RunSplit createFromParcel(Parcel in) {
            return new RunSplit(in);
        }

        @Override
        public RunSplit[] newArray(int size) {
            return new RunSplit[size];
        }
    };

    @Override
    @Exclude
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
}
