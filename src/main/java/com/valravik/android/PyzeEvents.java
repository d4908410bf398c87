/*
 * Builds a custom event payload from the common fields of an "event" model plus the event name and
 * its attributes, and hands it to PyzePost under type "e" with no response listener; a payload
 * that cannot be built is logged and dropped.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends custom events to the server.
 */
public class PyzeEvents {

    /**
     * Sends the event with its attributes as an event payload, type "e".
     */
    public static void postCustomEventWithAttributes(String eventName, HashMap<String, Object> attributes) {
        // Null until PyzeManager.initializeEvents has run.
        Context context = PyzeManager.getContext();
        try {
            JSONObject payload = CommonModel.getInstanceForType(context, "event").toJson(context);
            payload.put("event", eventName);
            payload.put("attributes", new JSONObject(attributes));
            PyzePost.save(context, "e", payload, null, false);
        } catch (JSONException e) {
            Log.e("Could not build the event " + eventName, e);
        }
    }
}
