package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

public class GetPackageInfoFunction {
    private static final String TAG = "GetPackageInfoFunction";

    /**
     * Logs and returns the Base64 of the SHA digest of the app's signing certificate, the key hash
     * that sign-in consoles ask for. "" when there is none or it cannot be read.
     */
    public static String getApplicationHashKey(Context context) {
        String hashKey = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    hashKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    Log.d(TAG, "KeyHash: " + hashKey);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getApplicationHashKey", e);
        }
        return hashKey;
    }
}
