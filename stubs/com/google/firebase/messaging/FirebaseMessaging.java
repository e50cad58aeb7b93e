/*
 * Plain stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging),
 * whose service is Google's servers. getToken() answers this device's token: made at random on
 * first use and kept in the app's shared preferences (FirebaseMessagingService stores a new one
 * it is given there), so later calls answer the same token.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    static final String PREFS = "firebase_messaging";
    static final String TOKEN = "token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Context app;
        try {
            // The running application, as the SDK's own start-up provider would hold it.
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        if (app == null) {
            return Tasks.forException(new IllegalStateException("no running application"));
        }
        synchronized (this) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
