/*
 * Handles Firebase Cloud Messaging callbacks by packing each event into a JSON string and passing
 * it to FirebaseBridge.callLua. A new registration token is sent with ptype "updateToken" and is
 * also kept in FirebaseBridge.pushToken. A message received in the foreground is flattened into
 * one object with ptype "userInfo" and pfrom "foreground".
 */
package org.brinomex.cocoslib.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseService extends FirebaseMessagingService {

    private final static String TAG = "FireBaseService";

    @Override
    public void onNewToken(String token) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ptype", "updateToken");
            obj.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = obj.toString();
        Log.d(TAG, ret);
        // pushToken holds this whole JSON string, not the bare token.
        FirebaseBridge.pushToken = ret;
        FirebaseBridge.callLua(ret, true);
    }

    /**
     * Receive message in foreground
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = message.getData();

        JSONObject jobj = new JSONObject();
        // A message whose data carries this key is dropped before anything is built or sent to
        // Lua.
        if (data.containsKey("af-uinstall-tracking")) {
            return;
        }
        if (data.size() > 0) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    jobj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            try {
                // This is written after the data entries, so a data key named "body" is replaced
                // by the notification text.
                jobj.put("body", message.getNotification().getBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // These are set last, so they overwrite any data entries of the same name. For
            // example, data {"a":"1"} with notification body "Hi" yields keys a, body, ptype
            // "userInfo" and pfrom "foreground".
            jobj.put("ptype", "userInfo");
            jobj.put("pfrom", "foreground");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = jobj.toString();
        Log.d(TAG, ret);
        FirebaseBridge.callLua(ret, true);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }


}
