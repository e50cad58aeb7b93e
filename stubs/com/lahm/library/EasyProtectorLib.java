/*
 * Working replacement for the EasyProtector library's entry point (com.lahm.library), which is not
 * served here. Only the members the project calls; each looks at the real state of the app and the
 * device: the debuggable flag, emulator signs (EmulatorCheckUtil), another app's data directory in
 * the process's mappings (an app container), TracerPid, and the Xposed classes.
 */
package com.lahm.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EasyProtectorLib {
    private static final String TAG = "EasyProtectorLib";
    private static final String XPOSED_BRIDGE = "de.robv.android.xposed.XposedBridge";
    private static final Pattern DATA_DIR = Pattern.compile("/data/(?:data|user/\\d+)/([^/\\s]+)");

    /** Told when the app seems to run inside another app. */
    public interface VirtualCheckCallback {
        void findSuspect(String info);
    }

    /**
     * True when the process maps files from another app's data directory, which happens when the
     * app is loaded by an app container rather than installed.
     */
    public static boolean checkIsRunningInVirtualApk(String packageName, VirtualCheckCallback callback) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = DATA_DIR.matcher(line);
                if (matcher.find() && !matcher.group(1).equals(packageName)) {
                    if (callback != null) {
                        callback.findSuspect(line.substring(matcher.start()));
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "checkIsRunningInVirtualApk: " + e);
        }
        return false;
    }

    public static boolean checkIsDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when EmulatorCheckUtil finds a sign; the callback then gets what was found. */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String info = EmulatorCheckUtil.check(context);
        if (TextUtils.isEmpty(info)) {
            return false;
        }
        if (callback != null) {
            callback.findEmulator(info);
        }
        return true;
    }

    /** Logs a warning when another process traces this one (TracerPid in /proc/self/status). */
    public static void checkIsBeingTracedByC() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    int tracer = Integer.parseInt(line.substring("TracerPid:".length()).trim());
                    if (tracer != 0) {
                        Log.w(TAG, "being traced by process " + tracer);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "checkIsBeingTracedByC: " + e);
        }
    }

    public static boolean checkIsXposedExist() {
        return findXposedBridge() != null;
    }

    /** When Xposed is loaded, switches its hooks off through its disableHooks flag. */
    public static boolean checkXposedExistAndDisableIt() {
        Class<?> bridge = findXposedBridge();
        if (bridge == null) {
            return false;
        }
        try {
            Field disableHooks = bridge.getDeclaredField("disableHooks");
            disableHooks.setAccessible(true);
            disableHooks.setBoolean(null, true);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "checkXposedExistAndDisableIt: " + e);
            return false;
        }
    }

    private static Class<?> findXposedBridge() {
        for (ClassLoader loader : new ClassLoader[]{ClassLoader.getSystemClassLoader(),
                Thread.currentThread().getContextClassLoader(), EasyProtectorLib.class.getClassLoader()}) {
            try {
                return Class.forName(XPOSED_BRIDGE, false, loader);
            } catch (Throwable ignored) {
                // not in this loader
            }
        }
        return null;
    }
}
