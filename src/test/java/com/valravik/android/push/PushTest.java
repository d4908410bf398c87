/*
 * Checks push registration, token delivery, and what happens when a push message is received,
 * shown or opened, mostly by reading the payloads the SDK sends. startService() finds the service
 * through the app manifest by the intent's action, so the tests also cover which service classes
 * the manifest binds to the Firebase actions. The token is read once when the test object is
 * built, and the registration tests expect that same value to reach the server.
 */
package com.valravik.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.Pyze;
import com.valravik.android.PyzeManager;
import com.valravik.android.SdkTestCase;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.push.fcm.FcmPushListenerService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTestCase {

    /**
     * The FirebaseInstanceId in use returns one token for the life of the process, so this matches
     * what the SDK reads later.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /** Starts the service that the manifest declares for the action, as Android does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // setPackage limits the lookup to this app's own manifest; if no service declares the
        // action, info is null and the next line fails the test.
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(intent).setPackage(app.getPackageName()), 0);
        // The resolved class is loaded by name and built by Robolectric, which runs onCreate and
        // then onStartCommand with flags 0 and start id 1.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private JSONObject acknowledgement() throws Exception {
        return payload("n").getJSONObject("attributes");
    }

    @Test
    public void registerSendsTheTokenAndTellsTheListener() throws Exception {
        init();
        final String[] registered = {null};
        Pyze.registerForPushNotification(new IPyzePushListener() {
            public void onRegistrationSuccess(String t) {
                registered[0] = t;
            }

            public void onRegistrationFailure() {
            }
        });
        // The "t" payload and the listener must both carry the same token.
        assertEquals(token, payload("t").getString("fcmToken"));
        assertEquals(token, registered[0]);
    }

    @Test
    public void tokenSetBeforeInitializeIsSentByIt() throws Exception {
        // A token set before initialize is held back, and nothing is sent until initialize runs.
        Pyze.setPushToken("early");
        assertNothingSent();
        Pyze.initialize(app, "test-app-key", "PyzelogLevelAll");
        JSONObject first = payload("t"), second = payload("t");
        // The test reads two "t" payloads after initialize: the early token must be in the first,
        // or in the second when the first has no fcmToken.
        assertEquals("early", first.optString("fcmToken", second.optString("fcmToken")));
        Pyze.setPushToken("later");
        // After initialize, a new token is sent at once.
        assertEquals("later", payload("t").getString("fcmToken"));
    }

    @Test
    public void tokenRefreshServiceSendsOrParksTheToken() throws Exception {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        startService(refresh);
        // Before init, the refresh only keeps the token in PyzeManager.fcmToken.
        assertEquals(token, PyzeManager.fcmToken);
        // Cleared so that the payload after init can come only from the second refresh.
        PyzeManager.fcmToken = null;
        init();
        startService(refresh);
        assertEquals(token, payload("t").getString("fcmToken"));
    }

    @Test
    public void receivedPushIsAcknowledgedAndShown() throws Exception {
        init();
        // The string extras become the message data; pyze_actions is a JSON array of buttons, here
        // one named Go.
        startService(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("mid", "pm1").putExtra("cid", "pc1")
                .putExtra("title", "Hello").putExtra("msg", "World")
                .putExtra("pyze_actions", "[{\"btnName\":\"Go\",\"btnId\":\"1\",\"a_type\":\"dl\",\"a_info\":\"app://go\"}]"));
        JSONObject ack = acknowledgement();
        assertEquals("delivered", ack.getString("action"));
        assertEquals("pm1", ack.getString("mid"));
        Notification shown = notifications().get(0);
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Go", shown.actions[0].title.toString());

        // A message with an empty data map has no ids, so it must send nothing and add no second
        // notification.
        Robolectric.buildService(FcmPushListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        assertNothingSent();
        assertEquals(1, notifications().size());
    }

    @Test
    public void showPushNotificationNeedsBothIdsAndShowsThePicture() {
        init();
        PyzePushMessage message = new PyzePushMessage();
        message.title = "No ids";
        // Without messageId and campaignId nothing is shown. Once both are set, the image on
        // StandInServer must end up in the one notification's picture, which the test waits for.
        Pyze.showPushNotification(message);
        message.messageId = "pm2";
        message.campaignId = "pc2";
        message.imageUrl = server.address() + "/images/m1.png";
        Pyze.showPushNotification(message);
        await(() -> notifications().size() == 1);
        assertTrue(notifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void openedPushIsAcknowledged() throws Exception {
        init();
        PyzePushMessage message = new PyzePushMessage();
        // Without ids, opening a message sends nothing; with both set, a "clicked" acknowledgement
        // carries the campaign id.
        Pyze.notifyPushOpened(message);
        assertNothingSent();
        message.messageId = "pm3";
        message.campaignId = "pc3";
        Pyze.notifyPushOpened(message);
        JSONObject ack = acknowledgement();
        assertEquals("clicked", ack.getString("action"));
        assertEquals("pc3", ack.getString("cid"));
    }
}
