/*
 * Lets Lua code request a screen orientation and read the current one, using the class's own codes
 * 0 to 4 in place of Android's Configuration and ActivityInfo values. changeScreenOrientation
 * works in two hops. On the UI thread it reads the orientation in effect and applies the request.
 * It then moves to the GL thread to pass a JSON result to the Lua function handle and release that
 * handle. getCurrentScreenOrientation does the same reading and mapping at once, on the calling
 * thread.
 */
package org.brinomex.cocoslib.core.functions;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class OrientationFunction {

	/**
	 * Codes 0 to 2 are what both readers report. Codes 3 and 4 are only accepted as requests.
	 */
	public static final int ORIENTATION_UNKNOWN     = 0;
    public static final int ORIENTATION_LANDSCAPE   = 1;
    public static final int ORIENTATION_PORTRAIT    = 2;
    
    public static final int ORIENTATION_SENSOR_LANDSCAPE    = 3;
    public static final int ORIENTATION_SENSOR_PORTRAIT     = 4;
	
    private static final String TAG = "OrientationFunction";

    /**
     * 強制變更設備方向
     * Change device orientation
     * 
     * @param orientation Orientation constants
     */
    public static void changeScreenOrientation(int orientation, int callback) {
        Log.d(TAG, "changeScreenOrientation: " + orientation + ", " + callback);

        Cocos2dxActivityUtil.runOnUIThread(new Runnable(){
            @Override
            public void run() {
                // The activity is used without a null check, so it must exist when this runs.
                Activity context = Cocos2dxActivityWrapper.getContext();
                
                int lastOrientation = ORIENTATION_UNKNOWN;
                int currentOrientation = context.getResources().getConfiguration().orientation;
                
                // Any other Configuration value, such as undefined or square, maps to
                // ORIENTATION_UNKNOWN.
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    lastOrientation = ORIENTATION_PORTRAIT;
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lastOrientation = ORIENTATION_LANDSCAPE;
                } else {
                    lastOrientation = ORIENTATION_UNKNOWN;
                }
                
                switch (orientation) {
                // Code 0 and any value outside 1 to 4 change nothing, but the Lua callback still
                // fires.
                case ORIENTATION_UNKNOWN:
                    break;
                case ORIENTATION_LANDSCAPE:
                    // A fixed request is skipped when the screen already matches; for example, a
                    // request of 1 while landscape makes no call. The sensor variants below are
                    // always applied, because they can't be compared with a two-valued reading.
                    if (lastOrientation != ORIENTATION_LANDSCAPE) {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case ORIENTATION_PORTRAIT:
                    if (lastOrientation != ORIENTATION_PORTRAIT) {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case ORIENTATION_SENSOR_LANDSCAPE:
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case ORIENTATION_SENSOR_PORTRAIT:
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                default:
                    break;
                }
                
                // Needs a copy because an anonymous class can capture only effectively final
                // locals, and lastOrientation is reassigned above.
                final int finalLastOrientation = lastOrientation;
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject();
                            // Switching from portrait to landscape sends
                            // {"orientation":1,"last_orientation":2}. last_orientation is the
                            // configuration read before the request was applied.
                            result.put("orientation", orientation);
                            result.put("last_orientation", finalLastOrientation);

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result.toString());
                            // Released right after its one call, so this handle is used once per
                            // request.
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                
            }});
    }

    /**
     * 取得當前設備方向
     * Return device orientation
     * 
     * @return unknown, portrait or landscape
     */
    public static int getCurrentScreenOrientation() {
        // Uses the same mapping as changeScreenOrientation: portrait gives 2, landscape gives 1,
        // anything else gives 0.
        int orientation = Cocos2dxActivityWrapper.getContext().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ORIENTATION_LANDSCAPE;
        } else {
            return ORIENTATION_UNKNOWN;
        }
    }
}
