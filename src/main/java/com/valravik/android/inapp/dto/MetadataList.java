package com.valravik.android.inapp.dto;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * List of in-app message headers, in the order the server gave them.
 */
public class MetadataList extends ArrayList<Metadata> {

    private static final long serialVersionUID = 1L;

    public MetadataList() {
    }

    /**
     * Builds the list from a JSON array of {"mid", "cid"} objects.
     */
    public MetadataList(JSONArray array) throws JSONException {
        // An element that is not a JSON object throws, and no list is returned. Entries keep the
        // array's order.
        for (int i = 0; i < array.length(); i++) {
            add(new Metadata(array.getJSONObject(i)));
        }
    }
}
