/*
 * Builds the endpoint URLs the SDK calls. One base serves the class-based REST API. The in-app
 * message and personalization tag bases each have a production and a dev-mode form, chosen on each
 * call from PyzeMetrics.getDevModeMetaValue with the PyzeManager context. Every base that is
 * returned goes through onServer, so the valravik.server system property can redirect all of them
 * while keeping their paths. The in-app getters append a relative path, such as count/, to the
 * chosen base.
 */
package com.valravik.android.service;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

/**
 * Utility class for PyzeRestAPI REST services.
 */
public class PyzeRestAPI {

	/* Constants */
    private static final String PyzeRestAPI_API_URL = "https://mj.vendor-sdk.example";
    
    /**
     * Appended to the API base, so the classes URL is that base followed by a single slash.
     */
    private static String PyzeRestAPI_API_URL_CLASSES = "/";
    
    private static final String GET_TAGS = "https://growth.vendor-sdk.example/api/user-personalization/gettags";
    
    private static final String PYZE_IN_APP_END_POINT = "https://growth.vendor-sdk.example/api/inapp/";
    
    private static final String PYZE_PER_ENDPOINT = "https://growth.vendor-sdk.example/api/user-personalization/gettags";
    
    private static final String IN_APP_MSG_COUNT = "count/";
    private static final String IN_APP_MSG_METADATA = "newUnFetched/";
    private static final String IN_APP_MSG_GET_MESSAGE = "getmessage/";
    
    private static final String IN_APP_MSG_GET_MESSAGE_ALL = "getInAppMessages";
    
    private static final String PYZE_DEVMODE_PER_ENDPOINT = "https://growth.vendor-sdk.example/api/devmode/user-personalization/gettags";
    private static final String PYZE_DEVMODE_INAPP_ENDPOINT = "https://growth.vendor-sdk.example/api/devmode/inapp/";
    /*
     * Get PyzeRestAPI Url.
     */
    public static String getPyzeRestAPIAPIUrl () {
        return onServer(PyzeRestAPI_API_URL);
    }

    /**
     * The Java system property "valravik.server" (such as http://127.0.0.1:8080), when set, takes
     * the place of the scheme and host of both servers' URLs; the path stays.
     */
    private static String onServer(String url) {
        String server = System.getProperty("valravik.server");
        if (server == null || server.isEmpty())
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
    
    /*
     * Get Pyze Url classes
     */
    public static String getPyzeRestApiUrlClasses () {
         return getPyzeRestAPIAPIUrl() + PyzeRestAPI_API_URL_CLASSES;
    }

    public static String getUnreadMessageCountApi() {
    	return getPyzeInAppEndPoint() + IN_APP_MSG_COUNT;
    }
    
    public static String getPyzeInAppEndPoint() {
    	// Evaluated on every call rather than cached, so each URL reflects the dev-mode flag at
    	// that moment.
    	boolean devMode = PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext());
    	if(devMode)
    		return onServer(PYZE_DEVMODE_INAPP_ENDPOINT);
    	else
    		return onServer(PYZE_IN_APP_END_POINT);
    }
    
    public static String getUnreadMessageMetadataApi() {
    	return getPyzeInAppEndPoint() + IN_APP_MSG_METADATA;
    }
    
    public static String getUnreadMessageApi() {
    	return getPyzeInAppEndPoint() + IN_APP_MSG_GET_MESSAGE;
    }
    
    public static String getAllUnreadMessagesApi() {
    	// Unlike the other in-app paths, this one has no trailing slash.
    	return getPyzeInAppEndPoint() + IN_APP_MSG_GET_MESSAGE_ALL;
    }
    
    public static String getTagsUrl() {
    	boolean devMode = PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext());
    	if(devMode)
    		return onServer(PYZE_DEVMODE_PER_ENDPOINT);
    	else
    		return onServer(PYZE_PER_ENDPOINT);
    }
}
