/*
 * Routes Google Play billing results from GooglePayPlugin to Lua, with one Lua function handle for
 * each stage: setup, product load, purchase and consume. Lua registers a handle through the
 * matching setter, and the plugin's package-private callLua...Method calls read that stage's field
 * and pass it to callLuaCallback. A handle stays registered after it is called, so one
 * registration serves every later result of its stage. Delivery is deferred: it waits for the
 * activity to resume, then runs on the GL thread.
 */
package org.brinomex.cocoslib.googlepay;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;

/**
 * Static bridge from GooglePayPlugin to Lua. Each result goes to its own Lua function handle.
 */
public class GooglePayBridge {
    private static final String TAG = GooglePayBridge.class.getSimpleName();

    /**
     * Each field holds a handle, or -1 when none is registered. A handle stays stored until its
     * setter is called again.
     */
    public static int setupCompleteCallback = -1;
    public static int loadProductsCompleteCallback = -1;
    public static int purchaseCompleteCallback = -1;
    public static int consumeCompleteCallback = -1;

    /**
     * Each setter releases the handle it replaces before storing the new one. For example, setting
     * 5 and then 7 releases 5 and leaves 7. Passing -1 clears the stage without registering a new
     * handle.
     */
    public static void setSetupCompleteCallback(int callback) {
        Log.d(TAG, "setSetupCompleteCallback " + callback);
        if(setupCompleteCallback != -1) {
            Log.d(TAG, "release lua function " + setupCompleteCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallback);
            setupCompleteCallback = -1;
        }

        setupCompleteCallback = callback;
    }

    public static void setLoadProductsCompleteCallback(int callback) {
        Log.d(TAG, "setLoadProductsCompleteCallback " + callback);
        if(loadProductsCompleteCallback != -1) {
            Log.d(TAG, "release lua function " + loadProductsCompleteCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loadProductsCompleteCallback);
            loadProductsCompleteCallback = -1;
        }

        loadProductsCompleteCallback = callback;
    }

    public static void setPurchaseCompleteCallback(int callback) {
        Log.d(TAG, "setPurchaseCompleteCallback " + callback);
        if(purchaseCompleteCallback != -1) {
            Log.d(TAG, "release lua function " + purchaseCompleteCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCompleteCallback);
            purchaseCompleteCallback = -1;
        }

        purchaseCompleteCallback = callback;
    }

    public static void setConsumeCompleteCallback(int callback) {
        Log.d(TAG, "setConsumeCompleteCallback " + callback);
        if(consumeCompleteCallback != -1) {
            Log.d(TAG, "release lua function " + consumeCompleteCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(consumeCompleteCallback);
            consumeCompleteCallback = -1;
        }

        consumeCompleteCallback = callback;
    }

    /** Lua gets "true" when billing is ready, "false" when it is not supported. */
    static void callLuaSteupCompleteCallbackMethod(boolean isSupported) {
        callLuaCallback(setupCompleteCallback, String.valueOf(isSupported));
    }

    /**
     * The result string goes to Lua unchanged. Its format is whatever GooglePayPlugin builds.
     */
    static void callLuaLoadProductsCompleteCallbackMethod(String result) {
        callLuaCallback(loadProductsCompleteCallback, result);
    }

    static void callLuaPurchaseCompleteCallbackMethod(String result) {
        callLuaCallback(purchaseCompleteCallback, result);
    }

    static void callLuaConsumeCompleteCallbackMethod(String result) {
        callLuaCallback(consumeCompleteCallback, result);
    }

    /**
     * A handle of -1 drops the result. Otherwise the call waits until the activity is resumed
     * (the billing flow pauses it) and runs on the GL thread.
     */
    private static void callLuaCallback(final int callback, final String result) {
        if(callback == -1) {
            return;
        }
        // The handle and result are fixed when this is called. A setter call made after that does
        // not change the handle that the queued call will use.
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "call lua function " + callback + " " + result);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                    }
                });
            }
        });
    }
}
