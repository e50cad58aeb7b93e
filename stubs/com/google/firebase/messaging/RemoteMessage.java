/*
 * Plain stand-in for an FCM message (com.google.firebase.messaging.RemoteMessage), read from the
 * extras of the intent FirebaseMessagingService is started with (format: see there).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public RemoteMessage(Bundle extras) {
        from = extras.getString(FirebaseMessagingService.EXTRA_FROM);
        String body = extras.getString(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
        // Unlike FCM's class, which leaves reserved google. and gcm. keys out of the data map,
        // every other string extra lands in it here.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(FirebaseMessagingService.EXTRA_FROM)
                    && !key.equals(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY)) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
