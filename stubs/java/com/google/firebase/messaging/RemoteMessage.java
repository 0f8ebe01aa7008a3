/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a push
 * message with its data payload. Only the members the app (and the host delivering a message)
 * uses.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData;

    /**
     * Builds the message from the extras of a received push intent: every string extra is a data
     * entry, except the sender ("from"), the collapse key and Google's own "google."/"gcm." keys.
     */
    public RemoteMessage(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                        && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
        }
        mData = Collections.unmodifiableMap(data);
    }

    /** The message's data payload. */
    public Map<String, String> getData() {
        return mData;
    }
}
