/*
 * Gets the Wi-Fi MAC through the application context of the current activity. Any exception on the
 * way is logged and treated as no address. Non-empty results are lower-cased.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Reads the Wi-Fi MAC address from WifiManager. Gives "" when there is none or only the masked
 * 02:00:00:00:00:00 that Android 6 and later report.
 */
public class GetMacFunction {
    private static final String TAG = "GetMacFunction";
    private static final String MASKED_MAC = "02:00:00:00:00:00";

    public static String apply() {
        String mac = "";
        Context context = Cocos2dxActivityWrapper.getContext();
        try {
            // Before onCreate there is no activity, and the result is "".
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                if (info != null && info.getMacAddress() != null) {
                    mac = info.getMacAddress();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "WifiManager mac: " + e);
        }
        // Case-insensitive, so an upper-case masked value also gives "".
        if (TextUtils.isEmpty(mac) || MASKED_MAC.equalsIgnoreCase(mac)) {
            return "";
        }
        // "AA:BB:CC:DD:EE:FF" becomes "aa:bb:cc:dd:ee:ff".
        return mac.toLowerCase();
    }
}
