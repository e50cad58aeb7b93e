/*
 * Plain stand-in for TradPlus' TradPlusSdk (com.tradplus.ads.open), an ad service. It keeps the
 * privacy settings and listeners it is given; initSdk keeps the app id and answers both listeners
 * on the main looper (success, or failed for an empty app id). isCalifornia judges by the
 * device's time zone, as no region service is asked.
 */
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;

public class TradPlusSdk {
    private static final String TAG = "TradPlus";

    public interface TPGDPRListener {
        void success(String message);

        void failed(String message);
    }

    public interface TPPrivacyListener {
        void success(String message);

        void failed(String message);
    }

    private static boolean gdprChild;
    private static boolean euTraffic;
    private static boolean ccpaDoNotSell;
    private static int gdprDataCollection = -1;
    private static boolean cnLanguageLog;
    private static String appId;
    private static TPGDPRListener gdprListener;
    private static TPPrivacyListener privacyListener;

    public static void setGDPRChild(Context context, boolean child) {
        gdprChild = child;
    }

    public static void setEUTraffic(Context context, boolean eu) {
        euTraffic = eu;
    }

    public static void setCCPADoNotSell(Context context, boolean doNotSell) {
        ccpaDoNotSell = doNotSell;
    }

    public static void setGDPRDataCollection(Context context, int level) {
        gdprDataCollection = level;
    }

    public static void setGDPRListener(TPGDPRListener listener) {
        gdprListener = listener;
    }

    public static void setPrivacyListener(TPPrivacyListener listener) {
        privacyListener = listener;
    }

    public static void setIsCNLanguageLog(boolean cn) {
        cnLanguageLog = cn;
    }

    public static boolean isEUTraffic(Context context) {
        return euTraffic;
    }

    public static boolean isCalifornia(Context context) {
        // Any device set to this zone id counts as California here, including devices in other
        // states that share it, such as Washington. A device in California whose zone id is an
        // alias such as US/Pacific does not count.
        return "America/Los_Angeles".equals(TimeZone.getDefault().getID());
    }

    public static void initSdk(Context context, final String id) {
        appId = id;
        final String state = "appId=" + id + " euTraffic=" + euTraffic + " gdprChild=" + gdprChild
                + " gdprDataCollection=" + gdprDataCollection + " ccpaDoNotSell=" + ccpaDoNotSell;
        Log.i(TAG, "initSdk " + state);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = !TextUtils.isEmpty(id);
                if (gdprListener != null) {
                    if (ok) gdprListener.success(state); else gdprListener.failed("empty app id");
                }
                if (privacyListener != null) {
                    if (ok) privacyListener.success(state); else privacyListener.failed("empty app id");
                }
            }
        });
    }
}
