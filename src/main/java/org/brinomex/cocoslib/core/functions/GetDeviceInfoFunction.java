/*
 * Gathers device facts: a JSON string holding a composite model descriptor, the hardware serial,
 * the Android ID, and a vibration helper. Screen-class detection is layered: a TV feature flag
 * first, then the UI mode, then the smallest screen width from the resource configuration, and
 * finally the physical diagonal computed from display metrics. Unavailable serial and model values
 * come back as empty strings.
 */
package org.brinomex.cocoslib.core.functions;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class GetDeviceInfoFunction {
    /**
     * Produces {"deviceModel": "..."}. If building the JSON fails, the empty string is returned.
     */
    public static String apply() {
        String result = "";
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceModel", getDeviceModel());
            result = deviceInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getDeviceModel() {
        String brand = "";
        String model = "";
        int sdk = 0;
        String release = "";
        try {
            brand = Build.BRAND;
            model = Build.MODEL;
            sdk = Build.VERSION.SDK_INT;
            release = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The format is brand_model|sdk|release: brand b, model m, API 30 and release "11" give
        // "b_m|30|11". A failure while reading leaves the defaults "" and 0 in place.
        return brand + "_" + model + "|" + sdk + "|" + release;
    }
    public static  String getSerialNo() {
        // From API 26 (O) on, the serial is not read at all and "" is returned. Earlier levels
        // also map an empty or "unknown" value to "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "";
        }
        String serial_no = Build.SERIAL;
        if (!TextUtils.isEmpty(serial_no)) {
            if (!serial_no.equals("unknown")) {
                return serial_no;
            }
        }
        return "";
    }

    public static String getAndroidId() {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This one fixed value is treated as having no ID and is mapped to "". Any other value
            // is returned as is.
            if ("9774d56d682e549c".equals(androidId)) {
                return "";
            }
            return androidId;
        }
        return "";
    }

    /**
     * Uses the single-argument vibrate with a duration in milliseconds. A missing service is only
     * logged, and no context means no effect.
     */
    public static void vibrate(final int milliseconds) {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (null != vibrator) {
                vibrator.vibrate(milliseconds);
            } else {
                Log.e("VibrateFunction", "VIBRATOR_SERVICE not availiable");
            }
        }
    }

    private static String getDeviceId() {
        return "";
    }

    private static String getNetworkType() {
        return "";
    }

    private static Boolean isTablet() {
        return getDeviceType() == DeviceType.TABLET;
    }

    /**
     * Checks run from most to least specific and the first decisive answer wins, so a device in
     * television UI mode is TV even when its smallest width is 600dp or more.
     */
    private static DeviceType getDeviceType() {
        Context context = Cocos2dxActivityWrapper.getContext();

        // Checks if running on Fire tv.
        // Amazon builds for Fire devices return true for "amazon.hardware.fire_tv"
        if (context.getApplicationContext().getPackageManager()
                .hasSystemFeature("amazon.hardware.fire_tv")) {
            return DeviceType.TV;
        }

        // Use the UiModeManager to check the current mode.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DeviceType.TV;
        }

        DeviceType resourceDeviceType = getDeviceTypeFromResourceConfiguration(context);
        // A null or UNKNOWN result from the resource check falls through to the physical
        // measurement.
        if (resourceDeviceType != null && resourceDeviceType != DeviceType.UNKNOWN) {
            return resourceDeviceType;
        }

        // Inspect the device size as a final check.
        return getDeviceTypeFromPhysicalSize(context);
    }

    private static DeviceType getDeviceTypeFromResourceConfiguration(Context context) {
        int configScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // Zero means the configuration carries no width and is reported as UNKNOWN. Otherwise
        // 600dp is the cut: 360 gives HANDSET and 800 gives TABLET.
        if (configScreenWidthDp == 0) {
            return DeviceType.UNKNOWN;
        }
        return configScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.HANDSET;
    }

    private static DeviceType getDeviceTypeFromPhysicalSize(Context context) {
        // Inspect the device size as a last ditch effort before returning unknown.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        if (windowManager == null) {
            return DeviceType.UNKNOWN;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // From API 17, getRealMetrics covers the full display including system decorations;
        // earlier versions use getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        // Computes the diagonal in inches by Pythagoras on pixels over dpi for each axis. For
        // example, 1080 px wide and 1920 px high at 420 dpi give about 2.571 and 4.571 inches, a
        // diagonal near 5.24, so the result is HANDSET.
        double x = Math.pow((double) metrics.widthPixels / (double) metrics.xdpi, 2);
        double y = Math.pow((double) metrics.heightPixels / (double) metrics.ydpi, 2);
        double screenSize = Math.sqrt(x + y);

        // A diagonal below 3.0 or above 18.0 inches falls through to UNKNOWN.
        if (screenSize >= 3.0 && screenSize <= 6.9) {
            // Typical device size for a handset.
            return DeviceType.HANDSET;
        } else if (screenSize > 6.9 && screenSize <= 18.0) {
            // Typical device size for a tablet.
            return DeviceType.TABLET;
        } else {
            return DeviceType.UNKNOWN;
        }
    }
}
