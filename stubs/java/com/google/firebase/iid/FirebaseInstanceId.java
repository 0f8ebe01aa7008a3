/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which issues the
 * push registration token. Only the members the app calls. Tokens are kept in memory: one per
 * sender for the life of the process.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> mTokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the token that lets the given sender (the project's sender ID) push to this
     * installation. This is a blocking call, not to be made on the main thread.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID().toString();
            mTokens.put(key, token);
        }
        return token;
    }
}
