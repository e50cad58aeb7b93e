package org.brinomex.cocoslib.patchupdate;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

/**
 * Delivers the outcome of a patch merge to the Lua callback that genApk was given.
 */
public class PatchUpdateBridge {

    private static final String TAG = PatchUpdateBridge.class.getSimpleName();

    /**
     * Calls the Lua function once the activity is resumed, on the GL thread (50 ms later when
     * isNeedDelay), and releases it afterwards when releaseCallback. -1 drops the result. May be
     * called from any thread.
     */
    public static void callLuaNotify(final int callback, final String result, Boolean isNeedDelay,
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
        if (isNeedDelay != null && isNeedDelay) {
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
