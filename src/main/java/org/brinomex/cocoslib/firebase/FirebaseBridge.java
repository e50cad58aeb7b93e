package org.brinomex.cocoslib.firebase;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Static bridge from Firebase to Lua. Push tokens and messages reach the Lua function handle set
 * through setLuaCallback, as JSON strings tagged with "ptype".
 */
public class FirebaseBridge {
    private static final String TAG = FirebaseBridge.class.getSimpleName();

    /**
     * The last push token JSON that FireBaseService received, or null before the first one.
     */
    public static String pushToken = null;

    /**
     * Lua function handle, or -1 when none is set. The setter owns it and releases the old one.
     */
    private static int luaCallback = -1;

    public static void setLuaCallback(int callback) {
        Log.d(TAG, "setLuaCallback " + callback);
        if (luaCallback != -1) {
            Log.d(TAG, "release lua function " + luaCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
            luaCallback = -1;
        }

        luaCallback = callback;
    }

    /**
     * Delivers result to Lua once the activity is resumed, on the GL thread; with isNeedDelay
     * 50 ms later. Dropped when no callback is set.
     */
    static void callLua(final String result, boolean isNeedDelay) {
        final int callback = luaCallback;
        if (callback == -1) {
            return;
        }
        if (isNeedDelay) {
            if (Cocos2dxActivityWrapper.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "call lua function callLua delay " + callback + " " + result);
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
                            Log.d(TAG, "call lua function callLua " + callback + " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                        }
                    });
                }
            });
        }
    }
}
