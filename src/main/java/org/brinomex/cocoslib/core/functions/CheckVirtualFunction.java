/*
 * Wraps EasyProtectorLib, EmulatorCheckUtil and SecurityCheckUtil checks for virtual-app
 * containers, emulators, debuggers and Xposed, and edits the detection lists that the emulator
 * check consults. Most checks read the current activity from Cocos2dxActivityWrapper.getContext()
 * and answer false when it is null. The add and del methods turn comma-separated strings or JSON
 * objects into lists, sets or maps and pass them on. Any exception in them is printed, not thrown.
 * The emulator check can also report what it finds to a Lua callback through callLuaCallback,
 * which queues the call for the GL thread once the activity is resumed.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lahm.library.EasyProtectorLib;
import com.lahm.library.EmulatorCheckCallback;
import com.lahm.library.EmulatorCheckUtil;
import com.lahm.library.SecurityCheckUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class CheckVirtualFunction {


    private static final String TAG = "CheckVirtual";

    /**
     * Sends result to a Lua callback, only after the activity is resumed and always on the GL
     * thread. With isNeedDelay it waits a further 50 ms. With releaseCallback the callback is
     * released after the call.
     */
    static void callLuaCallback(final String result, boolean isNeedDelay, final int callback, final boolean releaseCallback) {
        Log.d(TAG, "CheckVirtualFunction:callLuaCallback "+result);
        // When a delay is requested but no activity context exists, nothing is scheduled, so the
        // callback is neither invoked nor released.
        if (isNeedDelay) {
            Context context = Cocos2dxActivityWrapper.getContext();
            if (context != null) {
                // Scheduling is nested: the outer runnable waits for the resumed state, and the
                // inner one moves the Lua call onto the GL thread.
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {

                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                                // The release comes after the call so the handle stays valid while
                                // Lua runs. Once released, the same handle cannot be invoked
                                // again.
                                if (releaseCallback) {
                                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                }
                            }
                        }, 50);
                    }
                });
            }
        } else {
            // Unlike the delayed branch, this path schedules without first checking for an
            // activity context.
            Cocos2dxActivityUtil.runOnResumed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxActivityUtil.runOnGLThread(new Runnable() {

                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                                    if (releaseCallback) {
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }
    /**
     * Passes the app's own package name to the virtual-container check with no callback, so the
     * answer is synchronous. A missing context yields false.
     */
    public static  boolean isRunInVirtual(int callback) {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            String pkgName = ctx.getPackageName();
            return  EasyProtectorLib.checkIsRunningInVirtualApk(pkgName, null);
        }
        return false;
    }
    /**
     * Delegates to EasyProtectorLib.checkIsDebug with the activity, giving the same result as
     * checkDebuggable.
     */
    public static  boolean checkIsDebug() {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            return EasyProtectorLib.checkIsDebug(ctx);
        }
        return false;
    }
    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b", and trailing empties are
     * dropped, so "a,b," yields [a, b]. Arrays.asList gives a fixed-size list backed by the array.
     * A null argument throws inside the try and is only printed, so the library is not called.
     */
    public static  void addSimuPkgs(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.addSimuPkgs(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same comma splitting as addSimuPkgs, applied to the file list.
     */
    public static  void addSimuFiles(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.addSimuFiles(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same comma splitting as addSimuPkgs, applied to the receiver list.
     */
    public static  void addSimuReceivers(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.addSimuReceivers(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same comma splitting as addSimuPkgs, applied to the scheme list.
     */
    public static  void addSimuScheme(String names) {
        try {
            String[] params = names.split(",");
            List<String> list = Arrays.asList(params);
            EmulatorCheckUtil.addSimuScheme(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Both arguments are JSON objects whose values are read with optString, so {"k":1} becomes the
     * entry k to "1". A null or empty string gives an empty map rather than skipping the call.
     * Malformed JSON throws before the library call, so neither map is passed.
     */
    public static  void addShellProps(String strMap, String strExtraMap) {
        try {
            JSONObject jsonObj = TextUtils.isEmpty(strMap)  ? null : new JSONObject(strMap);
            Map<String, String> map = new HashMap<String, String>();
            if (jsonObj != null) {
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val =jsonObj.optString(key);
                    map.put(key, val);
                }
            }

            JSONObject jsonExtraObj = TextUtils.isEmpty(strExtraMap) ? null : new JSONObject(strExtraMap);
            Map<String, String> extraMap = new HashMap<String, String>();
            if (jsonExtraObj != null) {
                Iterator<String> iter = jsonExtraObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val =jsonExtraObj.optString(key);
                    extraMap.put(key, val);
                }
            }
            EmulatorCheckUtil.addShellProps(map, extraMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mirrors addSimuPkgs with the same comma split, but removes entries instead of adding them.
     */
    public static  void delSimuPkgs(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.delSimuPkgs(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mirrors addSimuFiles, but removes entries instead of adding them.
     */
    public static  void delSimuFiles(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.delSimuFiles(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mirrors addSimuReceivers, but removes entries instead of adding them.
     */
    public static  void delSimuReceivers(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.delSimuReceivers(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mirrors addSimuScheme, but removes entries instead of adding them.
     */
    public static  void delSimuScheme(String names) {
        try {
            String[] arr = names.split(",");
            List<String> list = Arrays.asList(arr);
            EmulatorCheckUtil.delSimuScheme(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Both strings are comma-separated key names turned into sets, so duplicates collapse: "a,a,b"
     * gives {a, b}. If either argument is null, the code throws before the library call and only
     * prints the error.
     */
    public static  void delShellProps(String names, String extraNames) {
        try {
            String[] arr = names.split(",");
            String[] extraArr = extraNames.split(",");
            Set<String> set = new HashSet<String>(Arrays.asList(arr));
            Set<String> extraSet = new HashSet<String>(Arrays.asList(extraArr));
            EmulatorCheckUtil.delShellProps(set, extraSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A nonzero callback is a Lua function handle. For it, a listener is registered that wraps the
     * reported info as {"emulatorInfo": info}, forwards it without delay and releases the handle
     * afterwards. Zero registers no listener. The boolean returned comes straight from the library
     * call in both cases.
     */
    public static  boolean checkIsRunningInEmulator(final int callback) {
        Log.d(TAG, "checkIsRunningInEmulator-callback:"+callback);
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            if (callback != 0) {

                return EasyProtectorLib.checkIsRunningInEmulator(ctx, new EmulatorCheckCallback() {
                    @Override
                    public void findEmulator(String info) {
                        Log.d(TAG, "checkIsRunningInEmulator-findEmulator:"+info);
                        if (callback != 0) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("emulatorInfo", info);
                                // Here false means no extra delay, and true releases the handle
                                // after the single invocation.
                                callLuaCallback(object.toString(), false, callback, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            } else {
                return EasyProtectorLib.checkIsRunningInEmulator(ctx, null);
            }
        }
        return false;
    }

    public static  void checkIsBeingTracedByC() {
        EasyProtectorLib.checkIsBeingTracedByC();
    }

    public static  boolean checkIsXposedExist() {
        return EasyProtectorLib.checkIsXposedExist();
    }
    public static  boolean checkXposedExistAndDisableIt() {
        return EasyProtectorLib.checkXposedExistAndDisableIt();
    }
    /**
     * A debugger is reported only while the device is charging over USB. checkIsDebuggerConnected
     * runs only when checkIsUsbCharging is true, and otherwise the result is false.
     */
    public static  boolean checkDebuggerAttach() {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            if (SecurityCheckUtil.getSingleInstance().checkIsUsbCharging(ctx)) {
                return SecurityCheckUtil.getSingleInstance().checkIsDebuggerConnected();
            }
        }
        return false;
    }
    /**
     * Performs the same delegation as checkIsDebug.
     */
    public static  boolean checkDebuggable() {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            return EasyProtectorLib.checkIsDebug(ctx);
        }
        return false;
    }

}
