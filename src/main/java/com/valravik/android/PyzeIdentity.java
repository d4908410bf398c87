/*
 * Keeps the user identifier in the Pyze shared preferences under "~uid" and posts identity
 * payloads to the server. Setting an identifier and posting traits both go through one private
 * post, which puts the traits under identityTraits in the common identity model. A successful
 * reply records the time of that sync in the preferences.
 */
package com.valravik.android;

import android.content.SharedPreferences;

import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeIdentity {

    public static void setUserIdentifer(String uid) {
        SharedPreferences sp = PyzeManager.getPyzePreferences(PyzeManager.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("~uid", uid);
        editor.apply();
        // It posts with empty traits. The stored value is already in memory, because apply()
        // updates it at once and only delays the disk write.
        postIdentityDataToserver(new JSONObject());
    }

    /**
     * Clears the stored user identifier.
     */
    public static void resetUserIdentifer() {
        SharedPreferences sp = PyzeManager.getPyzePreferences(PyzeManager.getContext());
        SharedPreferences.Editor editor = sp.edit();
        // It resets the value to an empty string instead of removing the key, and posts nothing to
        // the server.
        editor.putString("~uid", "");
        editor.apply();
    }

    public static void postTraits(HashMap<String, Object> m) {
        postIdentityDataToserver(new JSONObject(m));
    }

    private static void postIdentityDataToserver(JSONObject identityTraits) {
        CommonModel model = CommonModel.getInstanceForType(PyzeManager.getContext(), "identity");
        JSONObject jsonObject = null;
        try {
            jsonObject = model.toJson(PyzeManager.getContext()).put("identityTraits", identityTraits);
            PyzePost.save(PyzeManager.getContext(), "u", jsonObject, new PyzePost.PyzeServiceResponseListener() {
                @Override
                public void handleResponse(PyzeRestAPIResponse response) {
                    if (response == null || response.isFailed()) {
                        Log.e("Some problem occured. Please follow the setup instructions.");
                    } else {
                        SharedPreferences sp = PyzeManager.getPyzePreferences(PyzeManager.getContext());
                        SharedPreferences.Editor editor = sp.edit();
                        // The timestamp is written only on success, in milliseconds since 1970.
                        editor.putLong("u-msSince1970", System.currentTimeMillis());
                        editor.apply();
                        // A successful response with a status code that is not positive is
                        // accepted without logging.
                        if (response.getStatusCode() > 0) {
                            Log.d("Pyze Identity Saved. status code:" + response.getStatusCode());
                        }
                    }
                }
            }, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
