/*
 * Application class that enables multidex and turns on scoped storage mode in XXPermissions. It
 * calls a package hash-key helper and, when the Zalo SDK class is present, invokes its static wrap
 * method with this application.
 */
package org.brinomex.gamehall;

import android.app.Application;

import androidx.multidex.MultiDexApplication;

import com.hjq.permissions.XXPermissions;

import java.lang.reflect.Method;

import org.brinomex.cocoslib.core.functions.GetPackageInfoFunction;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        XXPermissions.setScopedStorage(true);

        GetPackageInfoFunction.getApplicationHashKey(this.getApplicationContext());

        // Looked up by reflection so the app also runs without that SDK; any lookup or invocation
        // failure is silently ignored.
        try {
            Class<?> zingSdkApplicationClass = Class.forName("com.zing.zalo.zalosdk.oauth.ZaloSDKApplication");
            if(zingSdkApplicationClass != null){
                Method wrapMethod = zingSdkApplicationClass.getMethod("wrap", Application.class);
                wrapMethod.invoke(null, this);
            }
        } catch (Exception e) {
        }
    }
}
