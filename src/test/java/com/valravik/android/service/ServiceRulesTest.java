/*
 * Covers the rules under the network layer. First, how the valravik.server system property and the
 * DevMode manifest flag shape API URLs. Second, how PyzeRestAPIResponse maps status codes and
 * bodies to failure flags and exception codes. Third, when a failed send is written to local
 * storage. send() posts one empty event through PyzeNetworkManager and stored() counts stored
 * rows, so the storage test is a running total across its steps.
 */
package com.valravik.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.valravik.android.Pyze;
import com.valravik.android.SdkTestCase;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.client.PyzeNetworkManager;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.service.client.SerialTaskExecutor;
import com.valravik.android.service.client.Task;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceRulesTest extends SdkTestCase {

    private PyzeRestAPIResponse send(boolean fromDisk) throws PyzeException {
        return new PyzeNetworkManager("e", new JSONObject(), app, fromDisk).save();
    }

    private int stored() {
        return PyzeStorageEntity.getAll(app).size();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void serverSettingReplacesSchemeAndHostOnly() {
        // Only scheme and host change; each API path and its trailing slash stay as they are.
        System.setProperty("valravik.server", "http://localhost:9");
        assertEquals("http://localhost:9/", PyzeRestAPI.getPyzeRestApiUrlClasses());
        assertEquals("http://localhost:9/api/inapp/count/", PyzeRestAPI.getUnreadMessageCountApi());
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.valravik.android.DevMode", true);
        // Sets DevMode to true in the app's manifest metadata; once initializeEvents reads it, API
        // paths gain /devmode/.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Pyze.initializeEvents(app);
        assertEquals("http://localhost:9/api/devmode/inapp/count/", PyzeRestAPI.getUnreadMessageCountApi());
        System.clearProperty("valravik.server");
        // Clearing the property brings back the built-in host while DevMode stays on.
        assertEquals("https://growth.vendor-sdk.example/api/devmode/user-personalization/gettags", PyzeRestAPI.getTagsUrl());
    }

    @Test
    public void responseFailuresAndExceptionCodes() {
        // 200 with a JSON body is a success, and 204 with an empty body yields code 119; 300
        // counts as failed and 199 as an error code.
        assertFalse(new PyzeRestAPIResponse(200, "{}").isFailed());
        assertEquals(119, new PyzeRestAPIResponse(204, "").getException().getCode());
        assertTrue(new PyzeRestAPIResponse(300, "{}").isFailed());
        assertTrue(new PyzeRestAPIResponse(199, "{}").hasErrorCode());

        // A response for a lost connection is failed, carries an empty JSON object and code 100,
        // the same code as status 0 with a null body.
        PyzeRestAPIResponse offline = new PyzeRestAPIResponse(true);
        assertTrue(offline.isFailed());
        assertEquals(0, offline.getJsonObject().length());
        assertEquals(100, offline.getException().getCode());
        assertEquals(100, new PyzeRestAPIResponse(0, null).getException().getCode());

        // An error body supplies both code and message; with only a code, a fixed default message
        // is used.
        PyzeException fromBody = new PyzeRestAPIResponse(404, "{\"code\":7,\"error\":\"no app\"}").getException();
        assertEquals(7, fromBody.getCode());
        assertEquals("no app", fromBody.getMessage());
        PyzeException codeOnly = new PyzeRestAPIResponse(404, "{\"code\":8}").getException();
        assertEquals(8, codeOnly.getCode());
        assertEquals("Error undefinted by PyzeRestAPI server.", codeOnly.getMessage());
        // With no code in the body, 401 maps to 109 and a body that is not JSON to 107.
        assertEquals(109, new PyzeRestAPIResponse(401, "{}").getException().getCode());
        assertEquals(107, new PyzeRestAPIResponse(500, "not json").getException().getCode());
    }

    @Test
    public void networkManagerStoresFailedPayloadsOnce() throws Exception {
        assertFalse(send(false).isFailed());
        assertEquals(0, stored());

        // StandInServer answers a POST to any path but "/" with 404, so the send fails and is
        // stored once; a resend with fromDisk true returns null and adds no row.
        System.setProperty("valravik.server", server.address() + "/missing");
        assertTrue(send(false).isFailed());
        assertEquals(1, stored());
        assertNull(send(true));
        assertEquals(1, stored());

        // Port 0 lets the system pick a free port; this server answers every request with 503 and
        // no body, which adds a second row.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        busy.start();
        System.setProperty("valravik.server", "http://127.0.0.1:" + busy.getAddress().getPort());
        assertTrue(send(false).isFailed());
        busy.stop(0);
        assertEquals(2, stored());

        // Nothing is expected to listen on loopback port 1, so the send throws PyzeException with
        // code 100 and still stores the payload.
        System.setProperty("valravik.server", "http://127.0.0.1:1");
        try {
            send(false);
            fail();
        } catch (PyzeException e) {
            assertEquals(100, e.getCode());
        }
        assertEquals(3, stored());

        // With no active network the response reports a connection failure and is stored, and a
        // fromDisk resend again adds nothing.
        goOffline();
        assertTrue(send(false).hasConnectionFailed());
        assertEquals(4, stored());
        assertNull(send(true));
        assertEquals(4, stored());
    }

    @Test
    public void executorQueuesToDiskWhenOffline() {
        // Offline, a task built with true as its last argument leaves storage empty and one built
        // with false adds a row; neither reaches the server.
        goOffline();
        SerialTaskExecutor.NewInstance().addToQueue(new Task(app, "e", new JSONObject(), null,
                PyzePost.OperationType.SAVE, true), app);
        assertEquals(0, stored());
        SerialTaskExecutor.NewInstance().addToQueue(new Task(app, "e", new JSONObject(), null,
                PyzePost.OperationType.SAVE, false), app);
        assertEquals(1, stored());
        assertNothingSent();
    }
}
