/*
 * Game activity that starts the Cocos2dx wrapper and asks for external storage access on devices
 * below API 29. It then stores itself as a static context, caches the device IP when Wi-Fi or
 * Ethernet is active, and sets the orientation from a native flag. onSetupPlugins registers SDK
 * plugins by class name, loading each one by reflection so that a class absent from the app is
 * skipped. The static context and the cached IP are filled in only when onCreate runs to its end,
 * and getContext and getLocalIpAddress depend on that.
 */
package org.brinomex.gamehall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.PluginManager;

public class AppActivity extends Cocos2dxActivityWrapper {

    private static final String TAG = AppActivity.class.getSimpleName();
    /**
     * Set only when onCreate gets past the task-root check; until then it is null, and getContext
     * returns null.
     */
    public static Context STATIC_REF;
    public static Cocos2dxActivityWrapper getContext(){return (Cocos2dxActivityWrapper)STATIC_REF;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so that call already sees the setting.
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        // If this activity is not the root of its task, setup stops after the base onCreate,
        // leaving STATIC_REF, the IP and the orientation untouched.
        if(!isTaskRoot()){return;}
        // 动态申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // Requested only below API 29, and only the granted case is handled: it just logs.
            XXPermissions.with(this)
                    // 申请多个权限
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            Log.d(TAG,"Manifest.permission.READ_EXTERNAL_STORAGE & Manifest.permission.WRITE_EXTERNAL_STORAGE are granted.");
                        }
                    });
        }
        // Set once the permission request has started, without waiting for its answer.
        STATIC_REF = this;
        if (isNetworkConnected()) {
            hostIPAdress = getHostIpAddress();
        }

        // A native method, so the native library must already be loaded here or the call throws
        // UnsatisfiedLinkError.
        if( nativeIsLandScape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Forwards the result unchanged to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true only when the active network is Wi-Fi or, where the platform defines it,
     * Ethernet; mobile data or no network gives false.
     */
    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if(cm != null)
        {
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            ArrayList<Integer> connParamList = new ArrayList( ){{
                add(ConnectivityManager.TYPE_WIFI);
            }};

            // TYPE_ETHERNET is read by reflection. If the field is missing, the list stays Wi-Fi
            // only, while an access failure is rethrown as a RuntimeException.
            try{
                int typeEthernet = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
                connParamList.add(typeEthernet);
            }
            catch (NoSuchFieldException e){}
            catch (IllegalAccessException e){throw new RuntimeException(e);}

            if ( netWorkInfo != null && connParamList.contains(netWorkInfo.getType()) ) {
                return true;
            }
        }
        return false;
    }

    public String getHostIpAddress() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        // The platform gives the IPv4 address as an int with the first octet in the lowest byte,
        // so it is printed low byte first: 0x0101A8C0 gives 192.168.1.1.
        return (ipAddress & 0xFF) + "." +
                (ipAddress >> 8 & 0xFF) + "." +
                (ipAddress >> 16 & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    /**
     * Shared by all instances; onCreate writes it and getLocalIpAddress reads it.
     */
    static String hostIPAdress = "0.0.0.0";

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    @Override
    protected void onSetupPlugins(PluginManager pluginManager)
    {
        // A HashMap has no fixed iteration order, so the plugins reach the manager in an
        // unspecified order.
        Map<String, String> pluginPathMap = new HashMap();
        pluginPathMap.put("GameNative",         "org.brinomex.cocoslib.gamenative.GameNativePlugin");
        pluginPathMap.put("PatchUpdate",        "org.brinomex.cocoslib.patchupdate.PatchUpdatePlugin");
        pluginPathMap.put("ScreenShotDetector", "org.brinomex.cocoslib.screenshotdetector.ScreenShotDetectorPlugin");
        pluginPathMap.put("WeChat",             "org.brinomex.cocoslib.wechat.WeChatPlugin");
        pluginPathMap.put("Amap",               "org.brinomex.cocoslib.amap.AmapPlugin");
        pluginPathMap.put("Facebook",           "org.brinomex.cocoslib.facebook.FacebookPlugin");
        pluginPathMap.put("GooglePay",          "org.brinomex.cocoslib.googlepay.GooglePayPlugin");
        pluginPathMap.put("GeTui",              "org.brinomex.cocoslib.getui.GetuiPlugin");
        pluginPathMap.put("LBS",                "org.brinomex.cocoslib.lbs.LBSPlugin");
        pluginPathMap.put("XianLiao",           "org.brinomex.cocoslib.xianliao.XianLiaoPlugin");
        pluginPathMap.put("Firebase",           "org.brinomex.cocoslib.firebase.FirebasePlugin");
        pluginPathMap.put("Line",               "org.brinomex.cocoslib.line.LinePlugin");
        pluginPathMap.put("Admob",              "org.brinomex.cocoslib.admob.AdmobPlugin");
        pluginPathMap.put("Mopub",              "org.brinomex.cocoslib.mopub.MopubPlugin");
        pluginPathMap.put("TradPlus",              "org.brinomex.cocoslib.tradplus.TradPlusPlugin");
        pluginPathMap.put("AppsFlyerPlugin",    "org.brinomex.cocoslib.appsflyer.AppsFlyerPlugin");
        pluginPathMap.put("Zalo",    "org.brinomex.cocoslib.zalo.ZaloPlugin");
        for(Map.Entry<String, String> pluginPath : pluginPathMap.entrySet())
        {
            try
            {
                // Needs a public no-argument constructor and a class that implements IPlugin. Any
                // failure, including a missing class, is logged and skips that plugin while the
                // rest continue.
                IPlugin iPlugin = (IPlugin)Class.forName(pluginPath.getValue()).newInstance();
                pluginManager.addPlugin(pluginPath.getKey(),iPlugin);
                Log.d(TAG, "add plugin name: " + pluginPath.getKey());
            }
            catch(Exception e)
            {
                Log.d(TAG, "error add plugin name: " + pluginPath.getKey());
            }
        }
    }

    private static native boolean nativeIsDebug();
    private static native boolean nativeIsLandScape();
}
