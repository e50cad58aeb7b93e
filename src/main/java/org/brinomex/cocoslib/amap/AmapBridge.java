package org.brinomex.cocoslib.amap;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;

/**
 * Static bridge from AmapPlugin to Lua. Every location result goes to the one Lua function handle
 * stored below.
 */
public class AmapBridge {
    private static final String TAG = AmapBridge.class.getSimpleName();

    /**
     * Lua function handle, or -1 when none is set. The setter owns it and releases the old one
     * before storing a new one.
     */
    public static int notifyCallback = -1;

    public static void setNotifyCallback(int callback) {
        Log.d(TAG, "setNotifyCallback " + callback);
        if(notifyCallback != -1) {
            Log.d(TAG, "release lua function " + notifyCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(notifyCallback);
            notifyCallback = -1;
        }

        notifyCallback = callback;
    }

    /**
     * Sends a JSON result to Lua once the activity is resumed, on the GL thread; with isNeedDelay
     * the call waits another 50 ms there. The handle is kept, as a continuous location sends
     * many results.
     */
    static void callLuaNotify(final String result, boolean isNeedDelay) {
        final int callback = notifyCallback;
        if(callback == -1) {
            return;
        }
        final boolean delay = isNeedDelay;
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "call lua function callLuaNotify " + callback + " " + result);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                    }
                };
                if(delay) {
                    Cocos2dxActivityUtil.runOnGLThreadDelay(call, 50);
                } else {
                    Cocos2dxActivityUtil.runOnGLThread(call);
                }
            }
        });
    }
}
