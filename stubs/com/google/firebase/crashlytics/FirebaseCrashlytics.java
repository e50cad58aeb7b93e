/*
 * Plain stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics),
 * whose service is Google's servers. It keeps custom keys (a null value clears one), the user id
 * and log lines; each recorded exception becomes an unsent report holding them as they were.
 * sendUnsentReports logs the unsent reports and moves them to `sentReports`;
 * deleteUnsentReports drops them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /** A non-fatal report: the exception with the keys, user id and log lines of its time. */
    public static final class Report {
        public final Throwable exception;
        public final Map<String, String> keys;
        public final String userId;
        public final List<String> logs;

        Report(Throwable exception, Map<String, String> keys, String userId, List<String> logs) {
            this.exception = exception;
            this.keys = keys;
            this.userId = userId;
            this.logs = logs;
        }

        @Override
        public String toString() {
            return exception + " keys=" + keys + " user=" + userId + " logs=" + logs;
        }
    }

    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Report> unsent = new ArrayList<>();
    /** The reports sent so far. */
    public final List<Report> sentReports = new ArrayList<>();
    private String userId;
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        if (value == null) {
            keys.remove(key);
        } else {
            keys.put(key, value);
        }
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        for (Map.Entry<String, String> entry : keysAndValues.keysAndValues.entrySet()) {
            setCustomKey(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        unsent.add(new Report(throwable, new LinkedHashMap<>(keys), userId, new ArrayList<>(logs)));
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void sendUnsentReports() {
        for (Report report : unsent) {
            Log.i(TAG, "send report " + report);
            sentReports.add(report);
        }
        unsent.clear();
    }

    public synchronized void deleteUnsentReports() {
        unsent.clear();
    }
}
