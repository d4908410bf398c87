/*
 * Downloads an image over HTTP on AsyncTask's thread pool, decodes it into a Bitmap and hands the
 * result to a listener on the main thread. Each download call starts its own DownloadTask.
 * doInBackground reads the whole body into memory, publishing percent steps when asked to, and
 * stores a failure reason in the task's error field. onPostExecute then reads that field to choose
 * between onComplete and onError. The messageIndex given to download comes back unchanged with the
 * bitmap, so a caller can match results to requests.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valravik.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the main thread and reports the result on the main thread.
 */
public class PyzeImageDownloader {

    /**
     * Receives the download's progress and result, on the main thread.
     */
    public interface OnImageLoaderListener {
        /**
         * Called with the reason when the URL is null or empty, the request throws, or the bytes
         * do not decode.
         */
        void onError(ImageError error);

        /**
         * Gets percentages from 0 to 100, once per change, only when progress was requested and
         * the server sent a content length.
         */
        void onProgressChange(int progress);

        /**
         * messageIndex is the value passed to download, returned as it was.
         */
        void onComplete(Bitmap bitmap, int messageIndex);
    }

    /**
     * Why a download failed.
     */
    public static class ImageError {
        private final String message;

        public ImageError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Used for both the connect and the read timeout, so a silent server fails the download
     * instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    private final OnImageLoaderListener mListener;

    public PyzeImageDownloader(OnImageLoaderListener listener) {
        mListener = listener;
    }

    /**
     * Fetches and decodes the image; the listener gets onComplete with messageIndex, or onError.
     * Progress percentages are reported only if displayProgress and the length is known.
     */
    public void download(String imageUrl, boolean displayProgress, int messageIndex) {
        // The thread pool keeps image downloads from queueing behind the SDK's other tasks.
        new DownloadTask(imageUrl, displayProgress, messageIndex)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Bitmap> {
        private final String imageUrl;
        private final boolean displayProgress;
        private final int messageIndex;
        /**
         * Set on the worker thread just before doInBackground returns null, and read by
         * onPostExecute, which runs after doInBackground returns.
         */
        private String error;

        DownloadTask(String imageUrl, boolean displayProgress, int messageIndex) {
            this.imageUrl = imageUrl;
            this.displayProgress = displayProgress;
            this.messageIndex = messageIndex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Fails without opening a connection; onPostExecute then reports "No image url".
            if (imageUrl == null || imageUrl.isEmpty()) {
                error = "No image url";
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getContentLength gives -1 when the length is unknown, which turns off progress
                // reporting below.
                int length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    // Starting at -1 lets the first chunk publish even 0%.
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (displayProgress && length > 0) {
                            // The multiplication is done in long so that total * 100 cannot
                            // overflow for large bodies; e.g. 40960 of 81920 bytes gives 50.
                            int percent = (int) (total * 100L / length);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                publishProgress(percent);
                            }
                        }
                    }
                } finally {
                    // Closes the stream even when a read throws; the outer catch then records the
                    // failure.
                    in.close();
                }
                byte[] bytes = out.toByteArray();
                // decodeByteArray returns null for bytes it cannot decode, such as an error page.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    error = "Could not decode image from " + imageUrl;
                }
                return bitmap;
            } catch (IOException | RuntimeException e) {
                // A malformed URL is an IOException; a bad scheme can surface as a runtime error.
                error = "Image download failed for " + imageUrl + ": " + e;
                return null;
            } finally {
                if (connection != null) {
                    // Runs on success and on failure alike, after the return value is fixed.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the single value passed to publishProgress.
            mListener.onProgressChange(values[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result always has error set by one of the three failing paths above.
            if (bitmap != null) {
                Log.d("Image downloaded: " + imageUrl);
                mListener.onComplete(bitmap, messageIndex);
            } else {
                Log.e(error);
                mListener.onError(new ImageError(error));
            }
        }
    }
}
