/*
 * Extends the common payload with type "traits" and adds the OS release, device model and
 * manufacturer, the default locale and the host app's version name; PyzeManager sends it as device
 * traits and, with a push token added, as the push registration.
 */
package com.valravik.android.events.dto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device traits payload: the common part and what Android tells of the device and the app
 * without permissions.
 */
public class TraitsModel extends CommonModel {

    private TraitsModel() {
        super("traits");
    }

    public static TraitsModel getInstance(Context context) {
        return new TraitsModel();
    }

    @Override
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = super.toJson(context);
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("model", Build.MODEL);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("locale", Locale.getDefault().toString());
        // If the package lookup throws, appVersion is sent as an empty string, so the key is
        // always present.
        try {
            json.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            json.put("appVersion", "");
        }
        return json;
    }
}
