/*
 * Holds the one Lua callback that receives screenshot events. All access to luaCallbackFunc is
 * guarded by the TAG string used as a lock. Registering releases any earlier handle first.
 * callLuaCallback posts the JSON to the GL thread.
 */
package org.brinomex.cocoslib.screenshotdetector;

import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;

public class ScreenShotDetectorBridge {

	private static final String TAG = ScreenShotDetectorBridge.class
			.getSimpleName();

	/**
	 * -1 means no Lua function is registered.
	 */
	private static int luaCallbackFunc = -1;

	/**
	 * Returns the first registered plugin of that class, or null when the wrapper context is
	 * absent or no such plugin is registered.
	 */
	public static ScreenShotDetectorPlugin getPlugin() {
		if (null != Cocos2dxActivityWrapper.getContext()) {
			List<IPlugin> plugins = Cocos2dxActivityWrapper.getContext()
					.getPluginManager()
					.findPluginByClass(ScreenShotDetectorPlugin.class);
			if (null != plugins && plugins.size() > 0) {
				return (ScreenShotDetectorPlugin) plugins.get(0);
			}
		}
		Log.d(TAG, "ScreenShotDetectorPlugin is not found");
		return null;
	}

	public static void registerScreenShotDetectorCallback(
			final int callback) {
		synchronized (TAG) {
			Log.d(TAG, "registerScreenShotDetectorCallback: " + callback);
			// The previous handle is released before the new one is stored, so at most one Lua
			// function reference is held.
			releaseScreenShotDetectorCallback();
			luaCallbackFunc = callback;
		}
	}

	public static void releaseScreenShotDetectorCallback() {
		synchronized (TAG) {
			if (luaCallbackFunc != -1) {
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunc);
				luaCallbackFunc = -1;
			}
		}
	}

	/**
	 * Returns at once when no callback is set; otherwise the string is delivered later on the GL
	 * thread.
	 */
	static void callLuaCallback(final String jsonStr) {
		synchronized (TAG) {
			if (luaCallbackFunc == -1) {
				return;
			}
			Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
				public void run() {
					// Read again under the lock: the callback may have been released or replaced
					// since the call was posted.
					synchronized (TAG) {
						if (luaCallbackFunc != -1) {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunc, jsonStr);
						}
					}
				}
			});
		}
	}

}
