package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pyze HTTP network manager for http request.
 */
public class PyzeNetworkManager {

    /* Variables */
    private Context context;

    /**
     * Mutated in save(): "sentEpoch" is added before sending, so the caller's object changes too.
     */
    private JSONObject jsonObject;

    private String className;

	/**
	 * True when the payload was read back from disk; then failures return null instead of writing
	 * it again, avoiding duplicate stored copies.
	 */
	private boolean mIsDataFromLocalDisk;

    /**
     * Constructs {@link PyzeNetworkManager} instance.
     * @param className REST API URL class name
     * @param jsonObject json payload instance
     * @param context {@link Context} instance
     * @param bIsDataFromLocalDisk flag indicating data from local disk
     */
    public PyzeNetworkManager(String className, JSONObject jsonObject,
            Context context, boolean bIsDataFromLocalDisk) {

        this.className = className;

        this.jsonObject = jsonObject;

        this.context = context;

        this.mIsDataFromLocalDisk = bIsDataFromLocalDisk;

    }

    /**
     * HTTP Post network call. Without network, or on an error response code,
     * the payload is written to disk unless it already came from disk.
     */
    public PyzeRestAPIResponse save() throws PyzeException {

        HttpURLConnection httpService = null;
        try {

            if (PyzeMetrics.haveNetworkConnection(context)) {
                /* Get URL and open service connection. */
                URL restAPIBaseUrl = new URL(
                        PyzeRestAPI.getPyzeRestApiUrlClasses());
                httpService = (HttpURLConnection) restAPIBaseUrl
                        .openConnection();

                /* Construct service parameters. */
                httpService.addRequestProperty("t", className);
                httpService.addRequestProperty("Content-Type",
                        "application/json");
                httpService.addRequestProperty("v",
                        PyzeMetrics.getPyzeVersionHeader());
                // Stamped on every attempt, so a payload retried from disk carries the latest send
                // time, not the first.
                jsonObject.put("sentEpoch", System.currentTimeMillis());
                httpService.setDoOutput(true);

                /* Write the service parameters. */
                PrintWriter writer = new PrintWriter(httpService
                        .getOutputStream());
                writer.print(jsonObject.toString());
                writer.flush();
                writer.close();

                /* execute request. */
                int responseCode = httpService.getResponseCode();

                /* check for error response code. */
                if (!checkResponseForError(responseCode)) {
                    return new PyzeRestAPIResponse(
                            responseCode, convertInputStreamToString(httpService
                            .getInputStream()));

                } else {
                    // Returning null here instead of an offline response leaves the disk copy in
                    // place for the caller's retry logic to decide on.
                    if (mIsDataFromLocalDisk) {
                        return null;
                    }
                    PyzeStorageEntity pyzeEntity = new PyzeStorageEntity();
                    pyzeEntity.setClassName(className);
                    pyzeEntity
                            .setJsonData(jsonObject.toString(2));
                    pyzeEntity.setTimestamp(System
                            .currentTimeMillis());
                    pyzeEntity
                            .setType(PyzePost.OperationType.SAVE
                                    .getType());
                    PyzeStorageEntity.save(context, pyzeEntity);
                    Log.d("PyzeServiceClient: File written to disk.");
                    Log.d("Connection to PyzeRestAPI servers failed, "
                            + "with status code: " + responseCode);
                    return new PyzeRestAPIResponse(true);
                }
            } else {
                // Without a connection, no request is made and the payload is queued to disk
                // unless it already came from there.
                if (!mIsDataFromLocalDisk) {
                    PyzeStorageEntity pyzeEntity = new PyzeStorageEntity();
                    pyzeEntity.setClassName(className);
                    pyzeEntity.setJsonData(jsonObject.toString(2));
                    pyzeEntity.setTimestamp(System.currentTimeMillis());
                    pyzeEntity
                            .setType(PyzePost.OperationType.SAVE.getType());
                    PyzeStorageEntity.save(context, pyzeEntity);
                    Log.d("PyzeServiceClient: File written to disk.");
                    return new PyzeRestAPIResponse(true);
                } else {
                    Log.d("PyzeServiceClient: Duplicate File write operation avoided.");
                    return null;
                }

            }

        } catch (IOException e) {
            // IOException from connecting, writing or reading is rethrown as code 100; the payload
            // is first written to disk unless it already came from there.
            e.printStackTrace();
            if (!mIsDataFromLocalDisk) {
                PyzeStorageEntity pyzeEntity = new PyzeStorageEntity();
                pyzeEntity.setClassName(className);
                pyzeEntity.setJsonData(jsonObject.toString());
                pyzeEntity.setTimestamp(System.currentTimeMillis());
                pyzeEntity.setType(PyzePost.OperationType.SAVE.getType());
                PyzeStorageEntity.save(context, pyzeEntity);
            }
            throw PyzeRestAPIResponse.getConnectionFailedException(e);

        } catch (JSONException exp) {
            // Raised by the put or toString(2) calls; the payload is neither sent nor stored.
            exp.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (httpService != null) {
                httpService.disconnect();
            }
        }

    }

    /**
     * Line breaks are dropped while joining lines; the body is concatenated as one string.
     */
    private String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        if(null != inputStream)
        {
            inputStream.close();
        }
        return result;
    }


    /**
     * Returns true if the HTTP response code is treated as an error.
     */
    private boolean checkResponseForError(int status) {
        // Every 4xx and 5xx status, such as 403 or 503, and the pseudo-statuses 0 and -1 are
        // failures; the others count as delivered.
        switch (status) {
            case 0:
            case -1:
                return true;
            default:
                return status >= HttpStatus.SC_BAD_REQUEST;
        }

    }

}
