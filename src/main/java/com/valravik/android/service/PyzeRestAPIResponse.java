package com.valravik.android.service;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents the PyzeRestAPI REST service response.
 */
public class PyzeRestAPIResponse {
    /** The response body. */
    private String mResponse;

    /** The response code. */
    private int mResponseCode;

    /** The error code key constant. */
    static final String RESPONSE_CODE_JSON_KEY = "code";

    /** The error code message constant. */
    static final String RESPONSE_ERROR_JSON_KEY = "error";

	/**
	 * Marks a response that stands for a payload queued on disk instead of sent; such a response
	 * always counts as failed.
	 */
	private boolean isSavedOffline = false;

    /**
     * Construct a REST service Response object from response body and response
     * code.
     * 
     * @param responseStatusCode
     *            - the HTTP response status code.
     * @param responseContent
     *            - the HTTP response body content.
     */
    public PyzeRestAPIResponse(int responseStatusCode, String responseContent) {
        this.mResponseCode = responseStatusCode;
        this.mResponse = responseContent;
    }
    
    /**
     * Status code 0 is the same value hasConnectionFailed treats as no connection.
     */
    public PyzeRestAPIResponse(boolean bIsSavedOffline) {
    	this.mResponseCode = 0;
    	this.isSavedOffline = bIsSavedOffline;
    }

    /**
     * Returns the Json Object from the response body.
     * 
     * @return the JsonObject representing the response body.
     */
    public JSONObject getJsonObject() {
        try {
        	// An offline response yields an empty object rather than null.
        	if(this.isSavedOffline) {
        		return new JSONObject();
        	}
            // A body that is not a JSON object yields null.
            return new JSONObject(mResponse);
        } catch (ParseException exp) {
            return null;
        } catch (JSONException exp) {
            return null;
        }
    }

    /**
     * Checks if the response has failed. This is true if the connection to the
     * PyzeRestAPI servers failed, or if the returned error code from PyzeRestAPI was
     * not a 2xx (successful) response.
     * 
     * @return true if the error response was returned, false otherwise.
     */
    public boolean isFailed() {
        return (this.isSavedOffline || hasConnectionFailed() || hasErrorCode());
    }

    /**
     * Checks if the response connection has failed. This is true if there in an
     * exception while connecting to the servers.
     * 
     * @return true if connection to the server failed, false otherwise.
     */
    public boolean hasConnectionFailed() {
        // A status of 0 means no HTTP exchange completed.
        return (this.isSavedOffline || mResponseCode == 0);
    }

    /**
     * Checks if the response has an error code. This returns true if the
     * returned HTTP status code from PyzeRestAPI was not a 2xx (successful) code.
     * 
     * @return true if error code is returned from PyzeRestAPI servers, false otherwise.
     */
    public boolean hasErrorCode() {
    	if(this.isSavedOffline)
    		return true;
        // Only 200 to 299 count as success; 199 and 300 are both errors.
        return (this.mResponseCode < HttpStatus.SC_OK || this.mResponseCode >= HttpStatus.SC_MULTIPLE_CHOICES);
    }

    /**
     * Returns an exception object based on the error returned from PyzeRestAPI
     * servers.
     * 
     * @return the PyzeException object; for a successful response it describes
     *         that no error occurred.
     */
    public PyzeException getException() {
        PyzeException exception;

        // Checked first, so an offline or zero-status response always maps to code 100 even though
        // it also has an error code.
        if (hasConnectionFailed()) {
            exception = new PyzeException(
                    100,
                    "Connection to PyzeRestAPI servers failed.");
        } else if (hasErrorCode()) {
            JSONObject response = getJsonObject();

            if (response == null) {
                exception = new PyzeException(
                        107,
                        "Invalid response from PyzeRestAPI servers.");
            } else {
                // Defaults used when the body lacks "code" or "error"; each key is read separately
                // so one missing key keeps the other's value.
                int code = 109;
                String message = "Error undefinted by PyzeRestAPI server.";

                try {
                    code = response.getInt(RESPONSE_CODE_JSON_KEY);
                } catch (JSONException exep) {
                    // ignored.
                }

                try {
                    message = response.getString(RESPONSE_ERROR_JSON_KEY);
                } catch (JSONException exep) {
                    // ignored.
                }

                exception = new PyzeException(code, message);
            }
        } else {
            exception = new PyzeException(
                              119,
                              "getException called with successful response");
        }

        return exception;
    }

    /**
     * Returns a {@link PyzeException} on the throwable.
     * 
     * @param exception
     *            the runtime exception as a string.
     * @return the PyzeException object with exception log/message.
     */
    public static PyzeException getConnectionFailedException(String exception) {
        exception = "Connection failed with PyzeRestAPI servers."
                + "  Log: " + exception;  
        return new PyzeException(
                100, exception);
    }

    /**
     * Returns a {@link PyzeException} on the throwable.
     * 
     * @param thr
     *            the throwable exception.
     * @return the PyzeException object with exception log/message.
     */
    public static PyzeException getConnectionFailedException(Throwable thr) {
        // Only the throwable's message is kept, so the stack and cause are lost; a null message
        // becomes the text "null".
        return PyzeRestAPIResponse.getConnectionFailedException(thr.getMessage());
    }
    
    /*
     * Get API status code
     */
    public int getStatusCode(){
    	return this.mResponseCode;
    }
}
