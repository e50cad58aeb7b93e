package org.brinomex.cocoslib.line;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Static bridge between Lua and LinePlugin. The login result reaches Lua through the function
 * handle stored below, via callLuaLogin.
 */
public class LineBridge {
    private static final String TAG = LineBridge.class.getSimpleName();

    /**
     * Lua function handle for login results, or -1 when none is set. The setter owns it and
     * releases the old one before storing a new one.
     */
    public static int loginResultCallback = -1;

    public static void setLoginCallback(int callback) {
        Log.d(TAG, "setLoginCallback " + callback);
        if (loginResultCallback != -1) {
            Log.d(TAG, "release lua function " + loginResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
            loginResultCallback = -1;
        }

        loginResultCallback = callback;
    }

    /**
     * Delivers a login result to Lua once the activity is resumed, on the GL thread; the delayed
     * path waits another 50 ms and is skipped without an activity context.
     */
    static void callLuaLogin(final String result, boolean delay) {
        final int callback = loginResultCallback;
        if (callback == -1) {
            return;
        }
        if (delay) {
            if (Cocos2dxActivityWrapper.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "call lua function callLuaLogin delay " + callback + " " + result);
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function callLuaLogin " + callback + " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                        }
                    });
                }
            });
        }
    }
}
