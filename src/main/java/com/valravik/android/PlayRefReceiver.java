/*
 * Handles the Play Store install-referrer broadcast. Once an app key is found and parses, it sends
 * the device traits to the server, with the referrer parsed as JSON under properties.refID. It
 * then records a Pyze.Attribution custom event that carries the raw referrer text. Any exception
 * along the way is logged and swallowed, so the receiver always returns normally.
 */
package com.valravik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valravik.android.events.dto.TraitsModel;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class PlayRefReceiver extends BroadcastReceiver {
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        TraitsModel traitsModel = TraitsModel.getInstance(context);

        JSONObject properties = new JSONObject();

        try {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                extras.containsKey(null);
            }

            // Only the install-referrer action goes on; every other broadcast exits before any
            // work is done.
            if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
                return;

            String pyzeDetails = PyzeMetrics.getPyzeAppKey(context);

            // The parsed key serves only as a gate: if it does not parse, nothing is sent, and obj
            // is reused later for the referrer.
            JSONObject obj = PyzeMetrics.getJSONObject(pyzeDetails);

            if (obj == null)
                return;

            String rawReferrerString = intent.getStringExtra(KEY_REFERRER);

            //If no referer then, return
            if(rawReferrerString == null || rawReferrerString.length() == 0) {
                return;
            }

            obj = PyzeMetrics.getJSONObject(rawReferrerString);

            properties.put("refID", obj);

            JSONObject jsonObject = traitsModel.toJson(context);

            jsonObject = jsonObject.put("properties", properties);

            // The reply only drives logging; a null or failed response is reported as an error.
            PyzePost.save(context, "t", jsonObject, new PyzePost.PyzeServiceResponseListener() {
                @Override
                public void handleResponse(PyzeRestAPIResponse response) {

                    if (response == null || response.isFailed()) {
                        Log.e("Some problem occured. Please follow the setup instructions.");
                    } else {
                        Log.d("refID synced successfully.");
                    }
                }
            },false);

            HashMap<String, Object> campaignProperties = new HashMap<>();
            campaignProperties.put("source", rawReferrerString);
            // This event carries the unparsed referrer string, unlike the traits post above.
            PyzeEvents.postCustomEventWithAttributes("Pyze.Attribution",campaignProperties);


        } catch (Exception e) {
            Log.e("Error while saving device traits", e);
        }
    }
}
