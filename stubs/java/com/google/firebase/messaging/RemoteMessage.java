// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService): the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Copies every key, unlike Firebase, which leaves out its own reserved keys.
        for (String key : bundle.keySet())
            data.put(key, bundle.getString(key));
        return data;
    }
}
