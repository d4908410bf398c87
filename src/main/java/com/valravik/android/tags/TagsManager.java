package com.valravik.android.tags;

import android.os.AsyncTask;

import java.util.HashSet;

/**
 * Downloads the personalization tags off the main thread.
 */
public class TagsManager {

    public interface OnRequestTagsListener {
        void onTagsRequested(HashSet<String> tags);
    }

    public interface OnTagsDownloadListener {
        void onTagsDownloaded(HashSet<String> tags);
    }

    /**
     * Hands the tags, or null when the request failed, to the listener on the main thread.
     */
    public static void getTags(final String pak, final String paid, final String paid2,
            final OnTagsDownloadListener listener) {
        // Runs on the thread pool, so the request does not wait behind tasks on AsyncTask's serial
        // executor. onPostExecute runs on the main thread.
        new AsyncTask<Void, Void, HashSet<String>>() {
            @Override
            protected HashSet<String> doInBackground(Void... params) {
                return TagsNetworkManager.getTags(pak, paid, paid2);
            }

            @Override
            protected void onPostExecute(HashSet<String> tags) {
                // The listener is called even when tags is null, so the listener itself must not
                // be null.
                listener.onTagsDownloaded(tags);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
