/*
 * Plain stand-in for TradPlus' TestDeviceUtil (com.tradplus.ads.mobileads.util): keeps the test
 * mode flag and the AdMob test device id it is given.
 */
package com.tradplus.ads.mobileads.util;

import android.util.Log;

public class TestDeviceUtil {
    private static final TestDeviceUtil instance = new TestDeviceUtil();
    private boolean needTestDevice;
    private String admobTestDevice;

    public static TestDeviceUtil getInstance() {
        return instance;
    }

    public void setNeedTestDevice(boolean needTestDevice) {
        this.needTestDevice = needTestDevice;
        Log.d("TradPlus", "test mode " + needTestDevice);
    }

    public void setAdmobTestDevice(String hashedId) {
        admobTestDevice = hashedId;
        Log.d("TradPlus", "AdMob test device " + hashedId);
    }
}
