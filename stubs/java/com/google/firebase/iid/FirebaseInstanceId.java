/*
 * Stand-in for Firebase's FirebaseInstanceId, which no registry here serves: only the members that
 * the SDK calls. The token is made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "stand-in-token-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike Firebase.
     */
    public String getToken() {
        return token;
    }
}
