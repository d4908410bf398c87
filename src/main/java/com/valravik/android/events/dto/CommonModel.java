/*
 * Builds the JSON fields shared by every payload: the type given to the factory plus the app key,
 * the app instance UUID, the advertising id and the stored user id, each read from PyzeMetrics or
 * the SDK preferences at the moment toJson runs.
 */
package com.valravik.android.events.dto;

import android.content.Context;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part that every payload carries: its type and the app, instance and user ids.
 */
public class CommonModel {

    private final String type;

    protected CommonModel(String type) {
        this.type = type;
    }

    public static CommonModel getInstanceForType(Context context, String type) {
        return new CommonModel(type);
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("pak", PyzeMetrics.getPyzeAppKey(context));
        json.put("paid", PyzeMetrics.getPyzeAppInstanceId(context));
        json.put("paid2", PyzeMetrics.getPyzeAppInstanceId2(context));
        // Empty when no user id is stored.
        json.put("uid", PyzeManager.getPyzePreferences(context).getString("~uid", ""));
        return json;
    }
}
