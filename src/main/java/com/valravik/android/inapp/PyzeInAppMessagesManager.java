/*
 * Fetches in-app message data from three endpoints: the unread count, the headers of one message
 * type, and one message by its ids. Each call builds a JSON body, lets InAppRequest add the app
 * key and both instance ids, and runs a PUT on the shared AsyncTask thread pool; a 200 answer is
 * parsed and handed to the listener on the main thread through onPostExecute. A non-200 code, an
 * I/O error, an unreadable body or a missing field is logged and the listener is never called.
 * makeWebHookRequest is separate: a GET whose answer is only logged.
 */
package com.valravik.android.inapp;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the growth server for the in-app messages off the main thread and hands each answer to its
 * listener on the main thread. A failed request is logged and its listener is not called.
 */
public class PyzeInAppMessagesManager {

    private static PyzeInAppMessagesManager sInstance;

    public interface GetMessageCountListener {
        void onMessageCountReceived(int count);
    }

    public interface GetMetadataListener {
        void onMetadataReceived(MetadataList metadataList);
    }

    public interface GetMessageListener {
        void onMessageDownloaded(Message message);
    }

    /**
     * Synchronized so two threads calling at once still share one instance; the manager holds no
     * state, so the instance only gives one place to call.
     */
    public static synchronized PyzeInAppMessagesManager getInstance() {
        if (sInstance == null) {
            sInstance = new PyzeInAppMessagesManager();
        }
        return sInstance;
    }

    private PyzeInAppMessagesManager() {
    }

    /**
     * The number of messages that this app instance has not fetched yet.
     */
    public void getMessageCount(Context context, final GetMessageCountListener listener) {
        // The count endpoint takes no fields of its own, so the body carries only the ids added by
        // InAppRequest.
        new InAppRequest(context, PyzeRestAPI.getUnreadMessageCountApi(), new JSONObject()) {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                listener.onMessageCountReceived(answer.getInt("count"));
            }
        }.start();
    }

    /**
     * The headers (message and content ids) of the messages of the given type.
     */
    public void getMetadata(Context context, Constants.PyzeInAppMessageType type, final GetMetadataListener listener) {
        JSONObject body = new JSONObject();
        try {
            // The enum's name, e.g. "PyzeInAppTypeUnread", is what the server is given as the
            // type.
            body.put("type", type.name());
        } catch (JSONException e) {
            Log.e("Could not build the request", e);
        }
        new InAppRequest(context, PyzeRestAPI.getUnreadMessageMetadataApi(), body) {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                // A missing "metadata" array throws JSONException, which onPostExecute logs, so
                // the listener is not called rather than given an empty list.
                listener.onMetadataReceived(new MetadataList(answer.getJSONArray("metadata")));
            }
        }.start();
    }

    /**
     * The message with the given message and content ids.
     */
    public void getMessage(Context context, String mid, String cid, final GetMessageListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", mid);
            body.put("cid", cid);
        } catch (JSONException e) {
            Log.e("Could not build the request", e);
        }
        new InAppRequest(context, PyzeRestAPI.getUnreadMessageApi(), body) {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                listener.onMessageDownloaded(new Message(answer));
            }
        }.start();
    }

    /**
     * Calls the webhook of a message button: a GET of the URL, off the main thread.
     */
    public void makeWebHookRequest(Context context, final String url) {
        // Runs on the same pool as InAppRequest; no request method is set, so HttpURLConnection
        // sends a GET, and getResponseCode is what actually sends it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Log.d("Webhook " + url + " answered " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("Webhook " + url + " failed", e);
                }
            }
        });
    }

    /**
     * A PUT of the app and instance ids, with the request's own fields, to one in-app endpoint.
     */
    private abstract static class InAppRequest extends AsyncTask<Void, Void, JSONObject> {

        private final String url;
        private final JSONObject body;

        /**
         * Adds the ids to the caller's body object in place, on the calling thread, so they
         * reflect the preferences when the request is built rather than when it runs.
         */
        InAppRequest(Context context, String url, JSONObject body) {
            this.url = url;
            this.body = body;
            try {
                body.put("pak", PyzeMetrics.getPyzeAppKey(context));
                body.put("paid", PyzeMetrics.getPyzeAppInstanceId(context));
                body.put("paid2", PyzeMetrics.getPyzeAppInstanceId2(context));
            } catch (JSONException e) {
                Log.e("Could not build the request", e);
            }
        }

        void start() {
            // executeOnExecutor with the thread pool lets requests run side by side instead of
            // waiting in AsyncTask's default serial queue.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        abstract void onAnswer(JSONObject answer) throws JSONException;

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.addRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int responseCode = connection.getResponseCode();
                // Only 200 counts as an answer; any other code, including other 2xx codes, gives
                // null, so the listener is skipped.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d("In-app request " + url + " failed with response code: " + responseCode);
                    return null;
                }
                // getJsonFromInputStream closes the stream and yields null on bad JSON; the
                // finally block disconnects on every path.
                return PyzeMetrics.getJsonFromInputStream(connection.getInputStream());
            } catch (IOException e) {
                Log.e("In-app request " + url + " failed", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // Null here means a failure that the background step has already logged.
            if (answer == null) {
                return;
            }
            try {
                onAnswer(answer);
            } catch (JSONException e) {
                Log.e("Invalid answer from " + url, e);
            }
        }
    }
}
