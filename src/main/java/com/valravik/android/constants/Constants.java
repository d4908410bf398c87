package com.valravik.android.constants;

/**
 * Enumerations shared by the SDK's public calls.
 */
public class Constants {

    /**
     * Which in-app messages to ask the server for.
     */
    public enum PyzeInAppMessageType {
        /**
         * Sent by name() as the request's "type", so renaming a constant changes what the server
         * is asked for.
         */
        PyzeInAppTypeUnread
    }

    /**
     * The outcome of opening a deep link, reported to the server by its ordinal.
     */
    public enum DeeplinkStatus {
        /**
         * Order matters, because the ordinal is what gets reported. New values go at the end.
         */
        PyzeDeepLinkCallSuccessfull,
        PyzeDeepLinkCallFailed
    }
}
