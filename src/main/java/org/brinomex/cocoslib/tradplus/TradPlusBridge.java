package org.brinomex.cocoslib.tradplus;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;

/**
 * Static bridge from TradPlusPlugin to Lua: rewarded-ad results reach the Lua function handle set
 * through setRewardLuaCallback.
 */
public class TradPlusBridge {
    private static final String TAG = TradPlusBridge.class.getSimpleName();

    /**
     * Lua function handle, or -1 when none is set. The setter owns it and releases the old one.
     */
    private static int rewardLuaCallback = -1;

    public static void setRewardLuaCallback(int callback) {
        Log.d(TAG, "setRewardLuaCallback " + callback);
        if (rewardLuaCallback != -1) {
            Log.d(TAG, "release lua function " + rewardLuaCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(rewardLuaCallback);
            rewardLuaCallback = -1;
        }

        rewardLuaCallback = callback;
    }

    /**
     * Delivers result once the activity is resumed, on the GL thread. Dropped when no callback
     * is set.
     */
    static void callRewardLuaCallback(final String result) {
        final int callback = rewardLuaCallback;
        if (callback == -1) {
            return;
        }
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "call lua function callRewardLuaCallback " + callback + " " + result);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                    }
                });
            }
        });
    }
}
