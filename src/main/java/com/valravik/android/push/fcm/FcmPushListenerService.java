/*
 * Handles each incoming FCM data message. Messages with no data are dropped. When both a message
 * id and a campaign id are present, a delivered action is reported through PushManager. A
 * PyzePushMessage is then built from the same data map and passed, with this service as context,
 * to PushManager.handlePushReceived.
 */
package com.valravik.android.push.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.utils.Log;

import java.util.Map;

/**
 * A {@link FirebaseMessagingService} subclass to receive/handle FCM push
 * messages. 
 */
public class FcmPushListenerService extends FirebaseMessagingService {

    private static final String KEY_IMAGE_URL = "mediaUrl";
    private static final String KEY_DEEPLINK_URL = "deeplinkUrl";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "msg";
    private static final String KEY_MESSAGE_ID = "mid";
    private static final String KEY_CAMPAIGN_ID = "cid";

    private static int sNotificatioId;
    private static final String FALSE = "false";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        // An empty map would give a PyzePushMessage with every field null, so nothing is reported
        // or handled.
        if (data == null || data.isEmpty()) {
            Log.d("FCM data is empty.");
            return;
        }

        String msgId = data.get(KEY_MESSAGE_ID);
        String campaignId = data.get(KEY_CAMPAIGN_ID);

        // Update server about push delivery
        if (!TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(campaignId)) {
            Log.d("FCM message Id: " + msgId + " campaignID: " + campaignId);
            // The delivery report needs both ids; when either is missing only a log line is
            // written, and the message is still handled below.
            PushManager.notifyPyzeForPushAction(msgId, campaignId,
                    "delivered");
        } else {
            Log.d("FCM message Id or campaignId is null or empty.");
        }

        // Reads the same keys, such as mid, cid and msg, from the map and parses any button
        // actions from it.
        PyzePushMessage pyzeMessage = new PyzePushMessage(data);

        PushManager.handlePushReceived(this, pyzeMessage);
    }
}
