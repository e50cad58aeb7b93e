/*
 * Reports network changes to Lua as gtype "networkChange" with the integer status from
 * GetInternetConnectionStatus.
 */
package org.brinomex.cocoslib.gamenative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.functions.GetInternetConnectionStatus;

public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not inspected, so every registered broadcast triggers a report of
        // the current status.
        int ret = GetInternetConnectionStatus.getInternetConnectionStatus();
        try {
            JSONObject json = new JSONObject();
            json.put("gtype", "networkChange");
            json.put("state", ret);
            GameNativeBridge.callLuaNotify(json.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
