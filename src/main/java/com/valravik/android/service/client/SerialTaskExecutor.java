/*
 * Runs queued network tasks in the background through AsyncTask, or stores their payload when it
 * cannot run them. addToQueue starts a task only while there is a network connection and fewer
 * than MAXIMUM_POOL_SIZE tasks are counted as running. Otherwise a payload that did not come from
 * disk is saved as a PyzeStorageEntity of type SAVE. scheduleNext raises the static
 * taskRunningCount and launches a ServiceAsyncTask. Its doInBackground sends SAVE operations
 * through PyzeNetworkManager, and its onPostExecute passes the result to the task's listener and
 * lowers the count. Low free memory switches the work to the serial executor.
 */
package com.valravik.android.service.client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The executor class implements the asynchronous service execution. 
 */
public class SerialTaskExecutor {

    /* Constants */
    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();

    /**
     * With 4 processors this is 9. It caps how many tasks addToQueue lets run before further ones
     * are sent to storage.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    /* Variables */
    private static SerialTaskExecutor mSerialTaskExecutor = null;

    /**
     * Static and shared by all tasks. It is raised in scheduleNext before launch and lowered in
     * onPostExecute, and addToQueue compares it with MAXIMUM_POOL_SIZE.
     */
    private static int taskRunningCount = 0;

    /**
     * Returns an instance of {@link SerialTaskExecutor}.
     * @return {@link SerialTaskExecutor} instance.
     */
    public static SerialTaskExecutor NewInstance() {
        // Lazily creates the single shared instance on the first call.
        if (mSerialTaskExecutor == null) {
            mSerialTaskExecutor = new SerialTaskExecutor();
        }
        return mSerialTaskExecutor;
    }

    /**
     * Private constructor prevent any other class from instantiating.
     */
    private SerialTaskExecutor() {

    }

    /**
     * Schedules a task for execution.
     * @param serialTask - the {@link Task} object to execute.
     * @param context - the {@link Context} object.
     */
    public void addToQueue(Task serialTask, Context context) {
        // A null task is dropped without being stored.
        if (serialTask == null)
            return;

        if (PyzeMetrics.haveNetworkConnection(context)
                && taskRunningCount < MAXIMUM_POOL_SIZE) {
            scheduleNext(context, serialTask);
        } else {
            // Tasks read back from disk are not saved again, which avoids duplicate stored
            // entries.
            if (!serialTask.isDataFromDisk()) {
                PyzeStorageEntity pyzeEntity = new PyzeStorageEntity();
                pyzeEntity.setClassName(serialTask.getClassName());
                try {
                    // If the JSON cannot be rendered, setJsonData is skipped, but the entity is
                    // still saved with its class name, timestamp and type.
                    pyzeEntity.setJsonData(serialTask.getJsonObject()
                            .toString(2));
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
                pyzeEntity.setTimestamp(System.currentTimeMillis());
                pyzeEntity.setType(PyzePost.OperationType.SAVE.getType());
                PyzeStorageEntity.save(context, pyzeEntity);
            } else {
                Log.d("SerialTaskExecutor: Duplicate File write avoided.");
            }
        }
    }

    /*
     * Schedule task.
     */
    private synchronized void scheduleNext(Context context, Task serialTask) {
        if (serialTask != null) {

            // Counted before launch, so later addToQueue calls see this task as running at once.
            taskRunningCount++;
            int platformAPIVersion = -1;
            // A release such as "4.4.2" yields 4; an unparsable release, such as a codename, takes
            // the API level, which is 3 or more on every release that has executeOnExecutor.
            try {
                // Major release number, e.g. "4" of "4.4.2" or "10" of "10"
                platformAPIVersion = Integer.parseInt(Build.VERSION.RELEASE
                        .split("\\.")[0]);
            } catch (NumberFormatException e) {
                platformAPIVersion = Build.VERSION.SDK_INT;
            }

            if (platformAPIVersion >= 3) {
                // Under low memory, tasks run one at a time on the serial executor instead of in
                // parallel on the thread pool.
                if (isFreeMemoryLow(context)) {
                    new ServiceAsyncTask(serialTask).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR, "ExecuteToken"
                                    + taskRunningCount);
                } else {
                    try {
                        new ServiceAsyncTask(serialTask).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, "ExecuteToken"
                                        + taskRunningCount);
                    } catch (NoSuchFieldError e) {
                        // If the executor field is missing at run time, plain execute is used
                        // instead.
                        new ServiceAsyncTask(serialTask).execute();
                    }
                }

            }
        }
    }

    /**
     * Checks if the memory low or not.
     * @param context the {@link Context} object.
     * @return true if low memory, false otherwise.
     */
    public boolean isFreeMemoryLow(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        if (memoryInfo.lowMemory) {
            return true;
        }
        // Memory also counts as low within a 5% margin. For example, with a threshold of 100 MB,
        // anything up to 105 MB available is treated as low.
        if (memoryInfo.threshold * 1.05 >= memoryInfo.availMem) {
            return true;
        }

        return false;
    }

    /**
     * Async task for service execution.
     */
    public static class ServiceAsyncTask extends
            AsyncTask<String, Void, PyzeRestAPIResponse> {

        private Context context;

        private String className;

        private PyzePost.PyzeServiceResponseListener listener;

        private JSONObject jsonObject;

        private PyzePost.OperationType type;

        private boolean mIsDataFromDisk;

        /**
         * Constructs a {@link ServiceAsyncTask} instance.
         * @param serialTask {@link Task} instance.
         */
        public ServiceAsyncTask(Task serialTask) {
            this.context = serialTask.getContext();
            this.className = serialTask.getClassName();
            this.listener = serialTask.getListener();
            this.jsonObject = serialTask.getJsonObject();
            this.type = serialTask.getType();
            this.mIsDataFromDisk = serialTask.isDataFromDisk();
        }

        @Override
        protected PyzeRestAPIResponse doInBackground(String... token) {
            try {
                // Only SAVE is handled. Any other type returns null, as does a PyzeException,
                // which is logged.
                switch (type) {
                case SAVE:
                    PyzeNetworkManager pyzeServiceSaveClient = new PyzeNetworkManager(
                            className, jsonObject, context, mIsDataFromDisk);
                    // save can itself return null, for example when a failed payload came from
                    // disk or its JSON could not be built.
                    return pyzeServiceSaveClient.save();
                }
            } catch (PyzeException pe) {
                Log.e("Error-" + pe.getMessage(), pe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(PyzeRestAPIResponse response) {

            super.onPostExecute(response);
            // Runs on the main thread, and the listener may receive a null response.
            if (listener != null) {
                listener.handleResponse(response);
            }
            // The guard keeps the shared count from going below zero.
            if (taskRunningCount != 0) {
                taskRunningCount--;
            }
        }
    }

}
