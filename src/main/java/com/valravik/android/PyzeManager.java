package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.events.dto.TraitsModel;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;
import com.valravik.android.utils.PlatformDependentUtils;
import com.valravik.android.utils.PyzeNetworkListner;
import com.valravik.android.utils.ReflectionUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's state: the application context, its preferences, the payloads queued on disk
 * and the in-app message dialog.
 */
public class PyzeManager {

    private static final String PREFERENCES = "com.valravik.android.preferences";
    private static final String META_APP_KEY = "com.valravik.android.AppKey";
    private static final String KEY_OPT_OUT = "~optOut";
    private static final String IN_APP_DIALOG_TAG = "com.valravik.android.inapp";

    /** A token that arrived before initialize, sent by it. */
    public static String fcmToken;

    private static Context sContext;

    private static InAppNotificationTemplateDialogFragment.OnButtonClickListener sOnButtonClickListener;

    /** Ids of the stored payloads being sent, so that two flushes send each once. */
    private static final Set<Long> sPayloadsInFlight = new HashSet<>();

    /**
     * Reads the app key from the manifest meta-data and goes on as
     * {@link #initialize(Application, String, String)}.
     */
    public static void initialize(Application app, String logLevel) {
        // The meta-data comes back as an Object and is used through toString, so a non-string
        // value is taken in its text form.
        Object appKey = ReflectionUtils.getMetaData(app, META_APP_KEY);
        if (appKey == null || TextUtils.isEmpty(appKey.toString())) {
            // Logging is switched on first so that the missing key is reported. sContext stays
            // null, so checked calls throw 101 and a push token is kept for later.
            Log.setEnabled(true);
            Log.setLogLevel(logLevel);
            Log.e("No app key: add the meta-data " + META_APP_KEY + " to the manifest.");
            return;
        }
        initialize(app, appKey.toString(), logLevel);
    }

    public static void initialize(Application app, String appKey, String logLevel) {
        Log.setEnabled(true);
        Log.setLogLevel(logLevel);
        // Stored before anything is sent, because every payload reads the app key from these
        // preferences.
        getPyzePreferences(app).edit().putString(PyzeMetrics.KEY_APP_KEY, appKey).apply();
        // Must run before the callback below, which reads sContext.
        initializeEvents(app);
        PlatformDependentUtils.getAdvertisingId(sContext, new PlatformDependentUtils.AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdReceived(String aid) {
                // A missing advertising id is kept as "", the same value getPyzeAppInstanceId2
                // returns when nothing is stored.
                getPyzePreferences(sContext).edit()
                        .putString(PyzeMetrics.KEY_APP_INSTANCE_ID2, aid == null ? "" : aid).apply();
                // Posted only after the advertising id is stored, so the traits carry it as paid2.
                postDeviceTraits();
                if (fcmToken != null) {
                    // The field is cleared before sending. sContext is set by now, so
                    // sendFCMRegisteration sends the token instead of keeping it again.
                    String token = fcmToken;
                    fcmToken = null;
                    sendFCMRegisteration(token);
                }
            }
        });
    }

    /**
     * Keeps the application context and sends the payloads queued on disk, now and whenever the
     * network comes back.
     */
    public static void initializeEvents(Application app) {
        // The application context is kept rather than the caller's, so this static field never
        // holds an activity.
        sContext = app.getApplicationContext();
        PyzeNetworkListner.RegisterPyzeNetworkListner(sContext, new PyzeNetworkListner.PyzeNetworkStatus() {
            @Override
            public void onChangeNetwork(boolean isConnected) {
                if (isConnected) {
                    // Every reconnect starts a new flush. sPayloadsInFlight keeps two flushes from
                    // sending the same row.
                    sendStoredPayloads();
                }
            }
        });
        // Also flush at once, for when the network is already up.
        sendStoredPayloads();
    }

    private static void postDeviceTraits() {
        try {
            JSONObject traits = TraitsModel.getInstance(sContext).toJson(sContext);
            PyzePost.save(sContext, "t", traits, logResponse("Device traits"), false);
        } catch (JSONException e) {
            Log.e("Could not build the device traits", e);
        }
    }

    /**
     * Sends the payloads that are stored on disk one after another, each from the previous one's
     * response, so that a flush never meets the executor's cap on running requests. Each is deleted
     * once its response has not failed and stays on disk for a later flush otherwise. While the
     * user has opted out they stay on disk: PyzePost would drop them without an answer.
     */
    private static void sendStoredPayloads() {
        // Each flush has its own set of tried ids. sPayloadsInFlight is shared by all flushes.
        sendNextStoredPayload(new HashSet<Long>());
    }

    /**
     * Sends the first stored payload that this flush has not tried and that no other flush is
     * sending, then goes on from its response.
     */
    private static void sendNextStoredPayload(final Set<Long> tried) {
        // Checked before every send, so a flush stops part-way when the network drops or the user
        // opts out. Unsent rows stay on disk.
        if (!PyzeMetrics.haveNetworkConnection(sContext) || isUserOptedOut(sContext)) {
            return;
        }
        // Rows are re-read on each step, oldest first, so rows stored during the flush are picked
        // up too.
        for (final PyzeStorageEntity entity : PyzeStorageEntity.getAll(sContext)) {
            JSONObject payload = PyzeMetrics.getJSONObject(entity.getJsonData());
            synchronized (sPayloadsInFlight) {
                // The tried set ends the flush after one pass even when sends fail and rows stay.
                // A row that another flush is sending is marked tried here and not waited for.
                if (payload == null || !tried.add(entity.getId()) || !sPayloadsInFlight.add(entity.getId())) {
                    continue;
                }
            }
            // The stored class name is the payload type ("e", "t", "u"), as given when it was
            // saved.
            PyzePost.save(sContext, entity.getClassName(), payload, new PyzePost.PyzeServiceResponseListener() {
                @Override
                public void handleResponse(PyzeRestAPIResponse response) {
                    // A null response counts as a failure and the row is kept.
                    if (response != null && !response.isFailed()) {
                        PyzeStorageEntity.delete(sContext, entity.getId());
                    }
                    // Released only after the delete, so another flush never finds a sent row that
                    // is both still stored and not in flight.
                    synchronized (sPayloadsInFlight) {
                        sPayloadsInFlight.remove(entity.getId());
                    }
                    // Goes on from the response thread with the same tried set.
                    sendNextStoredPayload(tried);
                }
            }, true);
            // Only one request per flush is open at any time.
            return;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getPyzePreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPyzeAppInstanceId() {
        return PyzeMetrics.getPyzeAppInstanceId(sContext);
    }

    /**
     * Sends the push token with the device traits; before initialize it is kept for initialize.
     */
    public static void sendFCMRegisteration(String token) {
        // Before initialize only the last token is kept. A second call replaces the first.
        if (sContext == null) {
            Log.d("Stored the FCM token to use after initialization!");
            fcmToken = token;
            return;
        }
        try {
            JSONObject traits = TraitsModel.getInstance(sContext).toJson(sContext);
            // The token travels inside a full traits payload.
            traits.put("fcmToken", token);
            PyzePost.save(sContext, "t", traits, logResponse("FCM registration"), false);
        } catch (JSONException e) {
            Log.e("Could not build the FCM registration", e);
        }
    }

    public static void setUserOptOut(boolean shouldOptOut) {
        // Takes effect at the next flush step, which checks it before each send.
        getPyzePreferences(sContext).edit().putBoolean(KEY_OPT_OUT, shouldOptOut).apply();
    }

    public static boolean isUserOptedOut(Context context) {
        return getPyzePreferences(context).getBoolean(KEY_OPT_OUT, false);
    }

    /**
     * Asks the server to delete the user's data, forgets the user id and, for an EU opt-out, opts
     * the user out from then on.
     */
    public static void deleteUser(boolean isEuOptOut) {
        try {
            // Built before resetUserIdentifer, so the request still carries the current user id
            // read by CommonModel.
            JSONObject payload = CommonModel.getInstanceForType(sContext, "identity").toJson(sContext);
            payload.put("deleteUser", true);
            payload.put("euOptOut", isEuOptOut);
            PyzePost.save(sContext, "u", payload, logResponse("Delete user"), false);
        } catch (JSONException e) {
            Log.e("Could not build the delete request", e);
        }
        PyzeIdentity.resetUserIdentifer();
        // Set only after the request is handed to PyzePost, which drops payloads while the user
        // has opted out.
        if (isEuOptOut) {
            setUserOptOut(true);
        }
    }

    /**
     * A listener that logs whether the payload described by {@code what} was synced.
     */
    public static PyzePost.PyzeServiceResponseListener logResponse(final String what) {
        return new PyzePost.PyzeServiceResponseListener() {
            @Override
            public void handleResponse(PyzeRestAPIResponse response) {
                // A null response is reported as a failure.
                if (response == null || response.isFailed()) {
                    Log.e(what + ": some problem occured. Please follow the setup instructions.");
                } else {
                    Log.d(what + " synced successfully.");
                }
            }
        };
    }

    private static void checkInitialized() throws PyzeException {
        if (sContext == null) {
            throw new PyzeException(101, "The SDK is not initialized: call Pyze.initialize first.");
        }
    }

    /**
     * Asks the server for the headers of the given type and shows them in the in-app dialog on the
     * activity; with none, nothing is shown.
     */
    public static void displayNotification(Constants.PyzeInAppMessageType type, final CustomMessage customMessage,
            final Activity activity, InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener)
            throws PyzeException {
        checkInitialized();
        // Only the listener from the latest call is kept. It also receives taps on dialogs opened
        // by earlier calls.
        sOnButtonClickListener = onButtonClickListener;
        getMetadataForGivenType(type, new PyzeInAppMessagesManager.GetMetadataListener() {
            @Override
            public void onMetadataReceived(MetadataList metadataList) {
                // Runs on the main thread. A failed request never gets here, so nothing is shown
                // or logged through this path.
                if (metadataList.isEmpty()) {
                    Log.d("No in-app messages to show.");
                    return;
                }
                // The answer can arrive after the activity has started finishing. No dialog is
                // shown then.
                if (activity.isFinishing()) {
                    return;
                }
                Bundle arguments = new Bundle();
                arguments.putParcelableArrayList("metadataList", metadataList);
                arguments.putSerializable("customMsg", customMessage);
                InAppNotificationTemplateDialogFragment dialog = new InAppNotificationTemplateDialogFragment();
                dialog.setArguments(arguments);
                // Shown under the same tag that closeInAppMessageDialog looks up.
                dialog.show(activity.getFragmentManager(), IN_APP_DIALOG_TAG);
            }
        });
    }

    public static void closeInAppMessageDialog(Activity activity) {
        // Does nothing when no dialog with the tag is shown.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(IN_APP_DIALOG_TAG);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    public static void getUnreadMsgCount(PyzeInAppMessagesManager.GetMessageCountListener listener)
            throws PyzeException {
        checkInitialized();
        PyzeInAppMessagesManager.getInstance().getMessageCount(sContext, listener);
    }

    public static void getMetadataForGivenType(Constants.PyzeInAppMessageType type,
            PyzeInAppMessagesManager.GetMetadataListener listener) throws PyzeException {
        checkInitialized();
        PyzeInAppMessagesManager.getInstance().getMetadata(sContext, type, listener);
    }

    public static void getMessage(String mid, String cid, PyzeInAppMessagesManager.GetMessageListener listener)
            throws PyzeException {
        checkInitialized();
        PyzeInAppMessagesManager.getInstance().getMessage(sContext, mid, cid, listener);
    }

    /**
     * Hands the result of a tap on an in-app message button to the app's listener.
     */
    public static void onInAppButtonClicked(Pyze.InAppStatus inAppStatus) {
        // Taps are ignored until displayNotification has set a listener.
        if (sOnButtonClickListener != null) {
            sOnButtonClickListener.onButtonClicked(inAppStatus);
        }
    }
}
