/*
 * Plain stand-in for FCM's service (com.google.firebase.messaging.FirebaseMessagingService): it
 * turns each intent it is started with into a callback, in this plain format:
 *   action "com.google.firebase.messaging.NEW_TOKEN", extra "token": the token is kept as this
 *     device's token (see FirebaseMessaging) and passed to onNewToken;
 *   action "com.google.firebase.MESSAGING_EVENT": a RemoteMessage to onMessageReceived; extra
 *     "from" is its sender, extra "notification_body" gives it a notification with that body,
 *     every other string extra is an entry of its data map; with extra "deleted_messages" set to
 *     true, onDeletedMessages is called instead.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";
    public static final String EXTRA_DELETED_MESSAGES = "deleted_messages";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = extras.getString(EXTRA_TOKEN);
                getSharedPreferences(FirebaseMessaging.PREFS, Context.MODE_PRIVATE).edit()
                        .putString(FirebaseMessaging.TOKEN, token).apply();
                onNewToken(token);
            } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                if (extras.getBoolean(EXTRA_DELETED_MESSAGES)) {
                    onDeletedMessages();
                } else {
                    onMessageReceived(new RemoteMessage(extras));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
