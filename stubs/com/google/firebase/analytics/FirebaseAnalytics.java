/*
 * Plain stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), whose
 * service is Google's servers. It keeps the default parameters, user id, user properties and the
 * collection flag it is given, and logs each event with the default parameters merged in (the
 * event's own values win) to logcat and to `events`; none while collection is off.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final Context app;
    private final Bundle defaults = new Bundle();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private boolean collectionEnabled = true;
    /** The events logged so far: name with its merged parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public synchronized void setDefaultEventParameters(Bundle parameters) {
        defaults.clear();
        if (parameters != null) {
            defaults.putAll(parameters);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.d(TAG, "collection off, event dropped: " + name);
            return;
        }
        Bundle merged = new Bundle(defaults);
        if (params != null) {
            merged.putAll(params);
        }
        events.add(Pair.create(name, merged));
        Log.i(TAG, "event " + name + " " + merged + " user " + userId + " " + userProperties);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
