package com.valravik.android.push;

/**
 * The app's listener for push registration.
 */
public interface IPyzePushListener {

    /**
     * Registration succeeded and the token was sent to the server.
     */
    void onRegistrationSuccess(String token);

    /**
     * There is no push token yet.
     */
    void onRegistrationFailure();
}
