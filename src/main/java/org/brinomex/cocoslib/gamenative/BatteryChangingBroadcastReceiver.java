/*
 * Turns battery-changed broadcasts into a JSON notification with gtype "BatteryLevelChange", sent
 * through GameNativeBridge.callLuaNotify. GameNativePlugin registers and unregisters this
 * receiver.
 */
package org.brinomex.cocoslib.gamenative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryChangingBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            try {
                JSONObject json = new JSONObject();
                json.put("gtype", "BatteryLevelChange");
                // The level is a fraction of scale, so level 45 with scale 100 gives 0.45. The
                // extras default to 0 and 100 when they are absent.
                json.put("level", (double)level / scale);
                String ret = json.toString();
                GameNativeBridge.callLuaNotify(ret, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
