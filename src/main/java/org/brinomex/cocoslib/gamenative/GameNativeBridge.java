package org.brinomex.cocoslib.gamenative;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Delivers GameNativePlugin's events (deep links, battery, network, timers) to Lua.
 */
public class GameNativeBridge {

    private static final String TAG = GameNativeBridge.class.getSimpleName();

    /**
     * The Lua function that receives every notify event as JSON. -1 means none is registered.
     */
    public static int notifyCallback = -1;

    public static void setNotifyCallback(int callback) {
        Log.d(TAG, "setNotifyCallback " + callback);
        // The previous handle is released before it is overwritten.
        if (notifyCallback != -1) {
            Log.d(TAG, "release lua function " + notifyCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(notifyCallback);
            notifyCallback = -1;
        }

        notifyCallback = callback;
    }

    /**
     * Sends the result to the registered notify callback, which stays registered.
     */
    public static void callLuaNotify(String result, boolean isNeedDelay) {
        callLuaNotifyById(notifyCallback, result, isNeedDelay, false);
    }

    /**
     * Calls the Lua function once the activity is resumed, on the GL thread (50 ms later when
     * isNeedDelay), and releases it afterwards when releaseCallback. -1 drops the result.
     */
    public static void callLuaNotifyById(final int callback, final String result, boolean isNeedDelay,
                                         final boolean releaseCallback) {
        if (callback == -1) {
            return;
        }
        final Runnable call = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "call lua function " + callback + " " + result);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                if (releaseCallback) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                }
            }
        };
        if (isNeedDelay) {
            if (Cocos2dxActivityWrapper.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(call, 50);
                    }
                });
            }
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(call);
                }
            });
        }
    }
}
