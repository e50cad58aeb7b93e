/*
 * Connects the game to Firebase Analytics, Crashlytics and Cloud Messaging. initialize registers
 * the object as a lifecycle observer. onCreate then obtains the analytics instance, creates the
 * notification channel and keeps the launch intent. The setters that take a JSON object string
 * turn each value into a string before handing it to Firebase. Messaging data reaches Lua from
 * init, which requests the current token and forwards the kept launch intent; intents arriving
 * later through onNewIntent are forwarded at once.
 */
package org.brinomex.cocoslib.firebase;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.torlerel.zzmjvn.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class FirebasePlugin extends LifecycleObserverAdapter implements IPlugin {
    private final static String TAG = FirebasePlugin.class.getSimpleName();

    private String pluginId;
    private boolean init = false;
    /**
     * This is the launch or latest intent, held so that init can forward its extras later.
     */
    private Intent mIntent = null;

    @Override
    public void initialize() {
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mIntent = activity.getIntent();

        // The analytics methods below return without effect until this has run, because each
        // checks this field for null.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // Notification channels exist only from API 26. The id and name come from string
        // resources, and the channel is created with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = activity.getString(R.string.default_notification_channel_id);
            String channelName = activity.getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Log the launch intent extras
        if (activity.getIntent().getExtras() != null) {
            for (String key : activity.getIntent().getExtras().keySet()) {
                Object value = activity.getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        // Unlike the launch intent, a new intent is forwarded right away, whether or not init has
        // been called.
        mIntent = intent;
        sendData2Lua(intent);
    }

    private FirebaseAnalytics mFirebaseAnalytics; // google analytic

    /**
     * This expects a JSON object string, and each value goes in as a string via optString, so
     * {"level":3} sets level to "3". Malformed JSON prints a stack trace and sets nothing.
     */
    public void setDefaultEventParameters(String values) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(values);
            Iterator<String> keys = jsonObject.keys();
            Bundle bundle = new Bundle();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, jsonObject.optString(key));
            }
            mFirebaseAnalytics.setDefaultEventParameters(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are built the same way, so every value reaches Analytics as a string. An invalid
     * params string means the event is not logged at all.
     */
    public void logEvent(String name, String params) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            Iterator<String> keys = jsonObject.keys();
            Bundle bundle = new Bundle();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, jsonObject.optString(key));
            }

            mFirebaseAnalytics.logEvent(name, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setUserProperty(String name, String value) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void setUserId(String userId) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.setUserId(userId);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Crashlytics
     */
    public void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * The value is unboxed, so a null Boolean throws NullPointerException.
     */
    public void setCustomKey(String key, Boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value.booleanValue());
    }

    public void setCustomKey(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * A key is cleared by setting it to a null string value.
     */
    public void delCustomKey(String key) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, (String) null);
    }

    /**
     * Values are turned into strings as in setDefaultEventParameters and applied in one batch.
     * Invalid JSON leaves Crashlytics unchanged.
     */
    public void setCustomKeys(String values) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            JSONObject jsonObject = new JSONObject(values);
            Iterator<String> keys = jsonObject.keys();
            CustomKeysAndValues.Builder builder = new CustomKeysAndValues.Builder();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.putString(key, jsonObject.optString(key));
            }
            CustomKeysAndValues kvs = builder.build();
            crashlytics.setCustomKeys(kvs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logCustom(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void recordException(String message) {
        // The message is wrapped in a new Exception, so the recorded stack trace points at this
        // method rather than at wherever the problem arose.
        Exception exception = new Exception(message);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public void setUserIdCustom(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    public void sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    public void deleteUnsentReports() {
        FirebaseCrashlytics.getInstance().deleteUnsentReports();
    }

    /**
     * Request a registration token
     */
    private void refresh() {
        // The token arrives asynchronously. The log line after this call runs once the listener is
        // attached, not when the token comes back.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure only a warning is logged, and Lua receives nothing.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();

                        JSONObject jobj = new JSONObject();
                        try {
                            // The message has the same shape as a token refresh in the messaging
                            // service, but FirebaseBridge.pushToken is not updated here.
                            jobj.put("ptype", "updateToken");
                            jobj.put("token", token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String ret = jobj.toString();
                        Log.d(TAG, ret);
                        FirebaseBridge.callLua(ret, true);
                    }
                });
        Log.d(TAG, "refresh");
    }

    private void sendData2Lua(Intent intent) {
        // Nothing is sent when the intent has no extras.
        if (intent.getExtras() != null) {
            JSONObject jobj = new JSONObject();
            for (String key : intent.getExtras().keySet()) {
                try {
                    // Extra values are copied as objects, so their JSON type follows the type of
                    // the extra.
                    jobj.put(key, intent.getExtras().get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // These are added after the extras, so they win over extras of the same name.
                // pfrom "click" tells this path apart from the foreground message path.
                jobj.put("ptype", "userInfo");
                jobj.put("pfrom", "click");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String ret = jobj.toString();
            Log.d(TAG, ret);
            FirebaseBridge.callLua(ret, true);
        }
    }

    /**
     * The token is requested on every call, and the kept intent is forwarded each time, so calling
     * init twice sends its extras twice.
     */
    public void init() {
        init = true;
        refresh();
        if (mIntent != null) {
            sendData2Lua(mIntent);
        }
    }

}
