/*
 * Classifies connectivity into integer codes: 1 when Wi-Fi is connected, 2 when only the mobile
 * network is connected, and 0 otherwise or when there is no activity.
 * isInternetConnectionAvailable runs the Wi-Fi check first, so getInternetConnectionStatus asks
 * about Wi-Fi twice when Wi-Fi is down.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class GetInternetConnectionStatus {

    // kNetworkStatusNone
    // kNetworkStatusWifi
    // kNetworkStatusWWAN

    public static boolean isLocalWiFiAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        else {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing Wi-Fi NetworkInfo counts as DISCONNECTED. Only CONNECTED returns true, so
            // CONNECTING does not.
            State wifi = wifiInfo != null ? wifiInfo.getState() : State.DISCONNECTED; // wifi
            if (State.CONNECTED == wifi) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public static boolean isInternetConnectionAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        else {
            if(isLocalWiFiAvailable(ctx)) {
                return true;
            }
            else {
                try {
                    // A null mobile NetworkInfo throws here; the catch swallows the exception and
                    // the method falls through to the final false.
                    State routerWap = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState(); // mobile wap
                    if (State.CONNECTED == routerWap) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                catch (Exception e) {
                }
            }
        }

        return false;
    }

    public static int getInternetConnectionStatus() {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null == ctx) return 0;
        // Wi-Fi is tested first, so a device connected to both networks reports 1.
        if (isLocalWiFiAvailable(ctx)) {
            return 1;
        }
        else if (isInternetConnectionAvailable(ctx)) {
            return 2;
        }

        return 0;
    }
}
