package com.valravik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanbebex.stnlctr.BuildConfig;
import com.valravik.android.utils.Log;
import com.valravik.android.utils.ReflectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifiers, settings and device state that the payloads and requests are built from.
 */
public class PyzeMetrics {

    static final String KEY_APP_KEY = "~pak";
    static final String KEY_APP_INSTANCE_ID = "~paid";
    static final String KEY_APP_INSTANCE_ID2 = "~paid2";
    private static final String META_DEV_MODE = "com.valravik.android.DevMode";

    /**
     * Seconds from a clock that only moves forward, for timing on the host app's side.
     */
    public static double getTimerReference() {
        // Milliseconds since boot, sleep included, as seconds: 123456 ms gives 123.456. Only
        // differences between two readings have meaning.
        return SystemClock.elapsedRealtime() / 1000.0;
    }

    /**
     * The app key that initialize kept, or null before it.
     */
    public static String getPyzeAppKey(Context context) {
        if (context == null) {
            return null;
        }
        // Null until initialize has stored the key.
        return PyzeManager.getPyzePreferences(context).getString(KEY_APP_KEY, null);
    }

    /**
     * The parsed object, or null when the text is null, empty or not a JSON object.
     */
    public static JSONObject getJSONObject(String text) {
        // Null and "" return null without a parse attempt.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The boolean meta-data "com.valravik.android.DevMode" of the app's manifest, false when absent.
     */
    public static boolean getDevModeMetaValue(Context context) {
        Object devMode = ReflectionUtils.getMetaData(context, META_DEV_MODE);
        // Only a Boolean true counts. A string value "true" gives false.
        return Boolean.TRUE.equals(devMode);
    }

    public static boolean haveNetworkConnection(Context context) {
        // A null context counts as offline, so a flush before initialize stops at once.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static String getPyzeVersionHeader() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * A UUID made on the first call and kept in the SDK's preferences.
     */
    public static synchronized String getPyzeAppInstanceId(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = PyzeManager.getPyzePreferences(context);
        // The method is synchronized so that two first calls cannot make and store two different
        // ids.
        String paid = sp.getString(KEY_APP_INSTANCE_ID, null);
        if (paid == null) {
            paid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_APP_INSTANCE_ID, paid).apply();
        }
        return paid;
    }

    /**
     * The advertising id that initialize fetched, empty when there is none.
     */
    public static String getPyzeAppInstanceId2(Context context) {
        if (context == null) {
            return null;
        }
        // "" also when initialize has not fetched an advertising id yet.
        return PyzeManager.getPyzePreferences(context).getString(KEY_APP_INSTANCE_ID2, "");
    }

    /**
     * Reads the whole stream as one JSON object; null on failure.
     */
    public static JSONObject getJsonFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            inputStream.close();
            // The whole body must be one UTF-8 JSON object. Anything else gives null, and the
            // in-app listener is then not called.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("Could not read the response", e);
            return null;
        }
    }
}
