/*
 * Receives FCM token refreshes and passes the new token to PyzeManager for registration, or keeps
 * it in PyzeManager.fcmToken while PyzeManager has no context yet.
 */
package com.valravik.android.push.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valravik.android.PyzeManager;
import com.valravik.android.utils.Log;

/**
 * An {@link FirebaseInstanceIdService} subclass to receive FCM instance ID
 * token. 
 */
public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Log.d("FcmInstanceIDListenerService: onTokenRefresh() invoked");

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null context is taken as PyzeManager not yet initialized, so the token is held in a
        // static field instead of being sent now.
        if (PyzeManager.getContext() != null) {
            PyzeManager.sendFCMRegisteration(refreshedToken);
        } else {
            Log.d("Stored the FCM token to use after initialization!");
            PyzeManager.fcmToken = refreshedToken;
        }
    }
}
