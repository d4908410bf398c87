package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.PyzeManager;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import org.json.JSONObject;

/**
 * Hands payloads to the {@link SerialTaskExecutor} for sending.
 */
public class PyzePost {

    /**
     * Gets the response of a sent payload on the main thread; null when the request failed.
     */
    public interface PyzeServiceResponseListener {
        void handleResponse(PyzeRestAPIResponse response);
    }

    /**
     * The operation of a task, kept with a payload stored on disk.
     */
    public enum OperationType {
        /**
         * 1 is the value stored with SAVE payloads. Renumbering would change what already stored
         * payloads mean.
         */
        SAVE(1);

        private final int type;

        OperationType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Queues the payload for sending to the collector under the given class; while the user has
     * opted out it is dropped, unsent and unstored.
     */
    public static void save(Context context, String className, JSONObject jsonObject,
            PyzeServiceResponseListener listener, boolean isDataFromDisk) {
        // A null context means the SDK was never initialized. The payload is dropped with an error
        // log, and the listener is never called.
        if (context == null) {
            Log.e("The SDK is not initialized: call Pyze.initialize first.");
            return;
        }
        // Opt-out is checked on every call, so turning it off resumes sending with the next
        // payload.
        if (PyzeManager.isUserOptedOut(context)) {
            Log.d("User opted out: payload dropped.");
            return;
        }
        Task task = new Task(context, className, jsonObject, listener, OperationType.SAVE, isDataFromDisk);
        SerialTaskExecutor.NewInstance().addToQueue(task, context);
    }
}
