/*
 * Answers Lua questions about Android runtime permissions through XXPermissions, taking permission
 * names as one comma-separated string. hasPermission and hasPermissions check the current state
 * and return at once, the latter as a JSON object that maps each name to a boolean.
 * requestPermissions shows the system request and reports the outcome later through a Lua callback
 * on the GL thread, in the JSON form described on that method.
 */
package org.brinomex.cocoslib.core.functions;

import android.text.TextUtils;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class RuntimePermissionFunction {

    /**
     * Used as a split regex; trailing empty names are dropped, and other empty names survive, for
     * example "A,,B" gives "A", "" and "B".
     */
    private static String PERMISSION_NAME_SEPERATOR = ",";

    private static String TAG = "RuntimePermissionFunction";
    public static boolean hasPermission(String permissionName) {
        return XXPermissions.isGranted(Cocos2dxActivityWrapper.getContext(), permissionName);
    }

    /**
     * Empty names are skipped, so "A,,B" gives {"A":..,"B":..}; any exception, such as a null
     * list, returns "".
     */
    public static String hasPermissions(String permissionNameList) {

        try {
            final String[] names = permissionNameList.split(PERMISSION_NAME_SEPERATOR);
            JSONObject resultObj = new JSONObject();
            for ( String name : names){
                if(!TextUtils.isEmpty(name)){
                    boolean result = XXPermissions.isGranted(Cocos2dxActivityWrapper.getContext(), name);
                    resultObj.put(name, result);
                }
            }

            return resultObj.toString();

        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Answers Lua once with {"requestCode":code,"result":{name:granted}} on the GL thread and then
     * releases the callback. Lua is answered from onGranted, or from onDenied when none is granted.
     */
    public static void requestPermissions(String permissionNameList, final int code, final int callback) {
        // Names are neither trimmed nor filtered, so "A, B" requests " B" with its leading space.
        final String[] permissionNamesArray = permissionNameList.split(PERMISSION_NAME_SEPERATOR);
        XXPermissions.with(Cocos2dxActivityWrapper.getContext())
                .permission(permissionNamesArray)

                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        // With all granted, every requested name maps to true without consulting
                        // the granted list.
                        if(all) {
                            try{
                                JSONObject resultJson = new JSONObject();
                                JSONObject resultObj = new JSONObject();
                                for(int i=0; i<permissionNamesArray.length; i++){
                                    String permissionName = permissionNamesArray[i];
                                    resultObj.put(permissionName, true);
                                }
                                resultJson.put("requestCode", code);
                                resultJson.put("result", resultObj);
                                final String retStr = resultJson.toString();
                                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, retStr);
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                    }
                                });

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // Each requested name is true only if it appears in the granted list;
                            // for example, asking for CAMERA and RECORD_AUDIO with only CAMERA
                            // granted gives
                            // {"requestCode":code,"result":{CAMERA:true,RECORD_AUDIO:false}}.
                            try {
                                JSONObject resultJson = new JSONObject();
                                JSONObject resultObj = new JSONObject();
                                for(int i=0; i<permissionNamesArray.length; i++){
                                    String permissionName = permissionNamesArray[i];
                                    boolean result = false;
                                    if(granted.contains(permissionName)){
                                        Log.d(TAG, permissionName + " granted");
                                        result = true;
                                    }else{
                                        Log.d(TAG, permissionName + " denied");
                                        result = false;
                                    }

                                    resultObj.put(permissionName, result);
                                }
                                resultJson.put("requestCode", code);
                                resultJson.put("result", resultObj);
                                final String retStr = resultJson.toString();
                                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, retStr);
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                    }
                                });

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        // onGranted has answered when any is granted: only all denied is answered here.
                        if (denied.containsAll(Arrays.asList(permissionNamesArray))) {
                            // An empty granted list makes onGranted mark every requested name
                            // false.
                            onGranted(new ArrayList<String>(), false);
                        }
                    }
                });
    }

}
