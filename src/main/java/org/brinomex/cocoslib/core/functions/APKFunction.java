/*
 * Offers two static helpers for an APK at an absolute path: one hands the file to the system
 * installer through an ACTION_VIEW intent, the other reads the archive's package name and version
 * into a JSON string. Both take their context from Cocos2dxActivityWrapper and print exceptions
 * instead of throwing them, so a caller sees failure only as no installer screen or an empty
 * string.
 */
package org.brinomex.cocoslib.core.functions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class APKFunction {
    public static final String TAG = APKFunction.class.getSimpleName();

    public static final String APK_MIME_TYPE_STRING = "application/vnd.android.package-archive";
    public static final String FILE_PROVIDER_AUTHORITY_POSTFIX = ".fileprovider";


    /**
     *  Install APK from the absolute path.
     *  @param apkPath APK path.
     */
    public static void installApk(final String apkPath){
        // A null or empty path returns before anything is posted to the UI thread.
        if (TextUtils.isEmpty(apkPath)) return;
        try{
            // The outer catch only covers posting the Runnable. Exceptions thrown inside run()
            // happen later, on the UI thread, so run() catches the ones it expects there (chmod,
            // a file outside the provider's paths).
            Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(apkPath);
                    final Context context = Cocos2dxActivityWrapper.getContext();
                    try  {
                        // Mode 755 on the parent directory lets other processes traverse it to
                        // reach the file; a failure is only printed and the install still goes
                        // ahead.
                        String[] command = {"chmod", "755", file.getParent()};
                        ProcessBuilder builder = new ProcessBuilder(command);
                        Process process = builder.start();
                        process.waitFor();
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try  {
                        // Mode 644 makes the APK readable by others while only the owner can write
                        // it.
                        String[] command = {"chmod", "644", file.getPath()};
                        ProcessBuilder builder = new ProcessBuilder(command);
                        Process process = builder.start();
                        process.waitFor();
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Authority is the package name plus .fileprovider, e.g.
                        // com.example.app.fileprovider; it must match a provider the app declares
                        // or getUriForFile throws.
                        String authority = context.getPackageName() + FILE_PROVIDER_AUTHORITY_POSTFIX;
                        Log.d(TAG, "authority = " + authority);
                        final Uri apkUri;
                        try {
                            apkUri = FileProvider.getUriForFile(context, authority, file);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return;
                        }
                        Log.d(TAG, "Build.VERSION.SDK_INT >= 24, apkUri = " + apkUri.toString());
                        // Gives the receiving installer temporary read access to the content Uri;
                        // without it the installer cannot open the file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkUri, APK_MIME_TYPE_STRING);
                    } else {
                        // Below API 24 the receiver opens the path itself, which relies on the
                        // file permissions set above.
                        final Uri apkUri = Uri.fromFile(file);
                        Log.d(TAG, "Build.VERSION.SDK_INT < 24, apkUri = " + apkUri.toString());
                        intent.setDataAndType(apkUri, APK_MIME_TYPE_STRING);
                    }
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Get APK information via JSON from the absolute path.
     * If not possible to get any information regarding the APK, this will return empty string.
     * @param apkPath APK path.
     * @return APK information. Empty String when error.
     */
    public static String getAPKInformations(String apkPath) {
        try {
            Log.d(TAG, "getAPKInformations: " + apkPath);
            // Bad input, a missing file and a parse failure all give the same empty string.
            if (TextUtils.isEmpty(apkPath)) return "";

            File file = new File(apkPath);
            if (!file.exists()) return "";

            PackageManager manager = Cocos2dxActivityWrapper.getContext().getPackageManager();
            // Parses the archive without installing it; a null result, for a file that is not a
            // readable package, falls through to the empty string.
            PackageInfo packageInfo = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String packageName = packageInfo.packageName;
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;

                // Keys are packageName, versionName and versionCode; a null versionName is left
                // out, because JSONObject.put with a null value removes the key.
                JSONObject json = new JSONObject();
                json.put("packageName", packageName);
                json.put("versionName", versionName);
                json.put("versionCode", versionCode);
                return json.toString();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
