/*
 * Reads a string from the application's manifest meta-data by key. It returns an empty string when
 * there is no activity, the key is missing, or the value is not a string.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class GetCustomInfoFunction {

    public static String getCustomInfo(String key) {
        Cocos2dxActivityWrapper ctx = Cocos2dxActivityWrapper.getContext();
        if (null != ctx) {
            String value;
            try {
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                // With no meta-data in the manifest, metaData is null; the exception this raises
                // is caught and turned into "".
                value = appInfo.metaData.getString(key);
            } catch (Exception ex) {
                return "";
            }
            if( null == value ) {
                value = "";
            }
            return value;
        }
        return "";
    }
}
