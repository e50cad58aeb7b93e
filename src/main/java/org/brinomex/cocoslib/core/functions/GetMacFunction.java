package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Reads the Wi-Fi MAC address: first from WifiManager, then from the wlan0 interface (the
 * only source left from Android 6, where WifiManager gives a masked address). Gives "" when there
 * is none or only the masked 02:00:00:00:00:00.
 */
public class GetMacFunction {
    private static final String TAG = "GetMacFunction";
    private static final String MASKED_MAC = "02:00:00:00:00:00";

    public static String apply() {
        String mac = "";
        Context context = Cocos2dxActivityWrapper.getContext();
        try {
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
        if (TextUtils.isEmpty(mac) || MASKED_MAC.equalsIgnoreCase(mac)) {
            mac = readInterfaceMac("wlan0");
        }
        if (TextUtils.isEmpty(mac) || MASKED_MAC.equalsIgnoreCase(mac)) {
            return "";
        }
        return mac.toLowerCase();
    }

    private static String readInterfaceMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] address = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (address == null || address.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.d(TAG, "interface mac: " + e);
            return "";
        }
    }
}
