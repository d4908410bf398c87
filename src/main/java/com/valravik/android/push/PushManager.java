/*
 * Handles push messages, from registration to notification and acknowledgement.
 * registerForPushNotification sends the current FCM token through PyzeManager. handlePushReceived
 * drops messages that lack either id and passes the rest to processAndShowNotificationMessage.
 * That method builds a notification with one PendingIntent for its body and one for each button,
 * then posts it either at once or when the image download ends. notifyPyzeForPushAction queues an
 * event payload of class "n" through PyzePost. Every PendingIntent built here takes its request
 * code from the shared static counter.
 */
package com.valravik.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valravik.android.PyzeManager;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.push.dto.PyzePushButton;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers for push messages, shows them as notifications and acknowledges them.
 */
public class PushManager {

    /**
     * Channel used for every notification on Android O and later.
     */
    private static final String CHANNEL_ID = "com.valravik.android.push";
    /**
     * Each PendingIntent gets a new request code because PendingIntent matching ignores extras;
     * with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
     * notification's intents.
     */
    private static final AtomicInteger sRequestCode = new AtomicInteger();

    /**
     * Sends the FCM token to the server and tells the listener.
     */
    public static void registerForPushNotification(IPyzePushListener listener) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token counts as unregistered, so nothing is sent to the server.
        if (TextUtils.isEmpty(token)) {
            Log.d("No FCM token yet.");
            listener.onRegistrationFailure();
            return;
        }
        // The token is handed to PyzeManager before the listener hears of success.
        PyzeManager.sendFCMRegisteration(token);
        listener.onRegistrationSuccess(token);
    }

    /**
     * Shows the message when it carries both the message and the campaign id.
     */
    public static void handlePushReceived(Context context, PyzePushMessage message) {
        // Both ids are required because they form the notification id and the extras of every
        // intent.
        if (!TextUtils.isEmpty(message.messageId) && !TextUtils.isEmpty(message.campaignId)) {
            processAndShowNotificationMessage(context, message);
        }
    }

    /**
     * Posts a notification with the message's title, text, buttons and picture.
     */
    public static void processAndShowNotificationMessage(final Context context, final PyzePushMessage message) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        // Channels exist only from Android O on; older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // A notification needs a valid small icon, so an app that declares no icon (0) falls back
        // to the system default.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(context, message.actionInfo, message));
        if (message.actionButtons != null) {
            // Each button opens its own link, or the app, and carries the same message and
            // campaign ids.
            for (PyzePushButton button : message.actionButtons) {
                builder.addAction(new Notification.Action.Builder(null, button.buttonName,
                        pendingIntent(context, button.actionInfo, message)).build());
            }
        }
        // Built from both ids so that the same message delivered again replaces its notification;
        // e.g. ids "m1" and "c1" hash the string "m1c1".
        final int notificationId = (message.messageId + message.campaignId).hashCode();
        if (TextUtils.isEmpty(message.imageUrl)) {
            // Without an image, the notification is posted at once.
            manager.notify(notificationId, builder.build());
            return;
        }
        // With an image, notify runs only in onError or onComplete, so the notification appears
        // once, whether or not the picture loads.
        new PyzeImageDownloader(new PyzeImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(PyzeImageDownloader.ImageError error) {
                // A failed download still shows the notification, without a picture.
                manager.notify(notificationId, builder.build());
            }

            @Override
            public void onProgressChange(int progress) {
            }

            @Override
            public void onComplete(Bitmap bitmap, int messageIndex) {
                // The picture is shown when the notification is expanded; the download call below
                // asks for no progress and passes index 0, which is not used.
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
                manager.notify(notificationId, builder.build());
            }
        }).download(message.imageUrl, false, 0);
    }

    /**
     * Opens the link when there is one, else the app, with the message and campaign ids.
     */
    private static PendingIntent pendingIntent(Context context, String link, PyzePushMessage message) {
        // An empty link opens the app's launch intent; any other link becomes an ACTION_VIEW of
        // that URI.
        Intent intent = TextUtils.isEmpty(link)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // getLaunchIntentForPackage returns null when the app has no launcher activity, so a MAIN
        // intent limited to this package is used instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        // The opened activity can read the ids from the "mid" and "cid" extras.
        intent.putExtra("mid", message.messageId);
        intent.putExtra("cid", message.campaignId);
        // NEW_TASK is needed because the activity is started from a notification rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, sRequestCode.incrementAndGet(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Acknowledges an action on a push message (delivered, clicked) to the server, type "n".
     */
    public static void notifyPyzeForPushAction(String mid, String cid, String action) {
        // If the SDK is not initialized, this is null and PyzePost.save logs an error and drops
        // the payload.
        Context context = PyzeManager.getContext();
        try {
            JSONObject atts = new JSONObject();
            atts.put("mid", mid);
            atts.put("cid", cid);
            atts.put("action", action);
            // Builds the common event envelope, then sets a fixed event name and puts the ids and
            // action under "attributes".
            JSONObject jo = CommonModel.getInstanceForType(context, "event").toJson(context);
            jo.put("event", "Reach out action taken");
            jo.put("attributes", atts);
            // false marks the payload as new rather than read back from disk.
            PyzePost.save(context, "n", jo, PyzeManager.logResponse("Push acknowledgement for action " + action), false);
        } catch (JSONException e) {
            // If the JSON cannot be built, the error is logged and nothing is queued.
            Log.e("Could not build the push acknowledgement", e);
        }
    }
}
