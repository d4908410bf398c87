/*
 * Holds one queued payload: its context, class name, JSON body, response listener, operation type
 * and whether it was read back from disk. PyzePost.save builds one for each payload it accepts and
 * passes it to SerialTaskExecutor. Every field is set once in the constructor and only read
 * afterwards.
 */
package com.valravik.android.service.client;

import android.content.Context;

import org.json.JSONObject;

/**
 * One payload waiting in the {@link SerialTaskExecutor}.
 */
public class Task {

    private final Context context;
    private final String className;
    private final JSONObject jsonObject;
    private final PyzePost.PyzeServiceResponseListener listener;
    private final PyzePost.OperationType type;
    /**
     * PyzePost.save copies its isDataFromDisk argument here; true marks a payload reloaded from
     * disk storage.
     */
    private final boolean dataFromDisk;

    public Task(Context context, String className, JSONObject jsonObject,
            PyzePost.PyzeServiceResponseListener listener, PyzePost.OperationType type,
            boolean dataFromDisk) {
        this.context = context;
        this.className = className;
        this.jsonObject = jsonObject;
        this.listener = listener;
        this.type = type;
        this.dataFromDisk = dataFromDisk;
    }

    public Context getContext() {
        return context;
    }

    public String getClassName() {
        return className;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public PyzePost.PyzeServiceResponseListener getListener() {
        return listener;
    }

    public PyzePost.OperationType getType() {
        return type;
    }

    public boolean isDataFromDisk() {
        return dataFromDisk;
    }
}
