/*
 * Robolectric tests of the SDK's public calls. Each test checks the JSON payloads that reach the
 * test server, read with SdkTestCase.payload and picked out by class prefix such as "t", "u" or
 * "e". They cover initialization from the manifest or from a given key, the instance id and timer,
 * identity and traits, attribution events, install-referrer broadcasts, opt-out, user deletion and
 * the offline queue that is sent when the network returns.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.utils.Log;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CoreTest extends SdkTestCase {

    /**
     * These are the SDK's own preferences, used to check values it stores.
     */
    private SharedPreferences preferences() {
        return PyzeManager.getPyzePreferences(app);
    }

    /**
     * Sets Robolectric's active network to a connected Wi-Fi network, or to none so that the SDK
     * sees the device as offline.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void initializeReadsTheKeyFromTheManifestAndSendsTraits() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.valravik.android.AppKey", "manifest-key");
        // Puts the key into the application meta-data through the package manager shadow, so
        // initialize(app), called without a key, reads it from there.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Pyze.initialize(app);
        JSONObject traits = payload("t");
        assertEquals("manifest-key", traits.getString("pak"));
        assertEquals(Pyze.getPyzeAppInstanceId(), traits.getString("paid"));
        assertEquals("15", traits.getString("osVersion"));
        assertFalse(traits.getString("paid2").isEmpty());
    }

    @Test
    public void initializeWithoutAKeySendsNothing() {
        // Only a log level is given, with no key, so nothing is sent, no context is kept and the
        // first line logged under the SDK tag is an error.
        Pyze.initialize(app, "PyzelogLevelErrors");
        assertNothingSent();
        assertNull(PyzeManager.getContext());
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag(Log.TAG).get(0).type);
    }

    @Test
    public void initializeWithAGivenKeySendsTraits() throws Exception {
        Pyze.initialize(app, "given-key", "PyzelogLevelMinimal");
        assertEquals("given-key", payload("t").getString("pak"));
    }

    @Test
    public void instanceIdAndTimer() {
        init();
        String id = Pyze.getPyzeAppInstanceId();
        // The id has a fixed length of 36 and stays the same on later calls.
        assertEquals(36, id.length());
        assertEquals(id, Pyze.getPyzeAppInstanceId());
        double start = Pyze.getTimerReference();
        // Moving the main looper's clock on by two seconds must move the timer on by 2.0 within
        // 0.001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2.0, Pyze.getTimerReference() - start, 0.001);
    }

    @Test
    public void identityAndTraitsReachTheServer() throws Exception {
        init();
        PyzeIdentity.setUserIdentifer("alice");
        JSONObject identity = payload("u");
        assertEquals("alice", identity.getString("uid"));
        assertEquals(0, identity.getJSONObject("identityTraits").length());
        // Waits until the "u-msSince1970" preference is positive before the next post.
        await(() -> preferences().getLong("u-msSince1970", 0) > 0);

        HashMap<String, Object> traits = new HashMap<>();
        traits.put("plan", "gold");
        PyzeIdentity.postTraits(traits);
        assertEquals("gold", payload("u").getJSONObject("identityTraits").getString("plan"));

        // After a reset, traits are sent with an empty uid.
        PyzeIdentity.resetUserIdentifer();
        PyzeIdentity.postTraits(traits);
        assertEquals("", payload("u").getString("uid"));
    }

    @Test
    public void appsFlyerAttributionIsAnEvent() throws Exception {
        init();
        // A single-entry attribution map becomes an event with a fixed name and the map as its
        // attributes.
        PyzeAttributtion.postAppsFlyerAttribution(Collections.singletonMap("media_source", "ads"));
        JSONObject event = payload("e");
        assertEquals("[AppsFlyer] Install", event.getString("event"));
        assertEquals("ads", event.getJSONObject("attributes").getString("media_source"));
    }

    @Test
    public void installReferrerBroadcastSendsTraitsThenTheAttributionEvent() throws Exception {
        // The key is given as a JSON string. The traits payload from initialization is taken
        // first, so the next one found comes from the referrer.
        Pyze.initialize(app, "{\"app\":\"json-key\"}", "PyzelogLevelAll");
        payload("t");
        String referrer = "{\"utm_source\":\"store\"}";
        // The referrer is JSON. The traits carry it parsed under properties.refID, and the event
        // carries it as the unchanged string in attributes.source.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        JSONObject traits = payload("t");
        assertEquals("store", traits.getJSONObject("properties").getJSONObject("refID").getString("utm_source"));
        JSONObject event = payload("e");
        assertEquals("Pyze.Attribution", event.getString("event"));
        assertEquals(referrer, event.getJSONObject("attributes").getString("source"));

        // A different action, or a broadcast without the "referrer" extra, sends nothing.
        new PlayRefReceiver().onReceive(app, new Intent("another.action").putExtra("referrer", referrer));
        new PlayRefReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertNothingSent();
    }

    @Test
    public void optOutStopsSendingUntilItIsOff() throws Exception {
        init();
        HashMap<String, Object> traits = new HashMap<>();
        // While opted out, posted traits never reach the server; once opt-out is off, the next
        // post does.
        Pyze.setUserOptOut(true);
        PyzeIdentity.postTraits(traits);
        assertNothingSent();
        Pyze.setUserOptOut(false);
        PyzeIdentity.postTraits(traits);
        payload("u");
    }

    @Test
    public void deleteUserAsksTheServerForgetsTheUserAndOptsOut() throws Exception {
        init();
        PyzeIdentity.setUserIdentifer("alice");
        payload("u");
        // Sends one "u" payload with both flags and the old uid, clears the stored uid to an empty
        // string and leaves the user opted out, so the later traits post is dropped.
        Pyze.deleteUser(true);
        JSONObject delete = payload("u");
        assertTrue(delete.getBoolean("deleteUser"));
        assertTrue(delete.getBoolean("euOptOut"));
        assertEquals("alice", delete.getString("uid"));
        assertEquals("", preferences().getString("~uid", null));
        PyzeIdentity.postTraits(new HashMap<String, Object>());
        assertNothingSent();
    }

    @Test
    public void offlinePayloadsAreQueuedAndSentWhenTheNetworkComesBack() throws Exception {
        init();
        setNetwork(false);
        // With 4 processors this posts 10 events; each one is stored on disk while offline.
        int queued = Runtime.getRuntime().availableProcessors() * 2 + 2;
        for (int i = 0; i < queued; i++) {
            PyzeEvents.postCustomEventWithAttributes("offline " + i, new HashMap<String, Object>());
        }
        assertNothingSent();
        assertEquals(queued, PyzeStorageEntity.getAll(app).size());

        setNetwork(true);
        // The connectivity broadcast starts sending the stored events, which must arrive in the
        // order they were posted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < queued; i++) {
            assertEquals("offline " + i, payload("e").getString("event"));
        }
        // The store is emptied as the events are sent, and nothing further reaches the server.
        await(() -> PyzeStorageEntity.getAll(app).isEmpty());
        assertNothingSent();
    }

    @Test
    public void initializeEventsSendsWhatIsQueued() throws Exception {
        // An entity stored before initialization is sent by initializeEvents and then removed from
        // the store.
        PyzeStorageEntity stored = new PyzeStorageEntity();
        stored.setClassName("e");
        stored.setJsonData("{\"event\":\"queued\"}");
        PyzeStorageEntity.save(app, stored);
        Pyze.initializeEvents(app);
        assertEquals("queued", payload("e").getString("event"));
        await(() -> PyzeStorageEntity.getAll(app).isEmpty());
    }
}
