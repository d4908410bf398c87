/*
 * Holds a user's personalization tags as a set of strings, replaced as a whole from a JSON array.
 */
package com.valravik.android.tags.dto;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The personalization tags of a user.
 */
public class Tags {

    private final HashSet<String> tags = new HashSet<>();

    public void setTags(JSONArray array) throws JSONException {
        // Clearing first drops tags from earlier calls. Duplicates in the array collapse into one.
        // If getString throws partway, the tags read before the failure stay in the set.
        tags.clear();
        for (int i = 0; i < array.length(); i++) {
            tags.add(array.getString(i));
        }
    }

    /**
     * Returns the field itself, so changes made by the caller change this object.
     */
    public HashSet<String> getTags() {
        return tags;
    }
}
