/*
 * Sends an AppsFlyer attribution map to the server as an event named "[AppsFlyer] Install", built
 * on the common event payload with the map under attributes.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.service.client.PyzePost;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeAttributtion {
    public static void postAppsFlyerAttribution(Map<String, String> properties) {
        JSONObject propertiesJSON = new JSONObject(properties);

        Context context = PyzeManager.getContext();
        try {
            JSONObject payload = CommonModel.getInstanceForType(context, "event").toJson(context);

            payload = payload.put("attributes", propertiesJSON);
            payload.put("event", "[AppsFlyer] Install");
            // It is posted with no response listener, so the outcome is not reported, and JSON
            // failures are only printed.
            PyzePost.save(PyzeManager.getContext(), "e", payload, null, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
