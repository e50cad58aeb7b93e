/*
 * Derives a device identifier and keeps it across runs in private shared preferences and in a file
 * under the external storage root. getOpenUDID yields a candidate from the MAC address, Android ID
 * or serial number, or a random UUID if those fail. tryLoadOpenUDID returns a previously saved id
 * in place of that candidate, and assureSaveOpenUDID writes an id to both stores. PREFS_FILE and
 * PREFS_OPEN_UUID hold the same values as in GetUUIDFunction, and the file path matches the one
 * GetUUIDFunction uses below API 29, so both classes read and write the same saved id.
 */
package org.brinomex.cocoslib.core.functions;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;

public class GetUUIDFunctionOld {

    /**
     * Private preference file that tryLoadOpenUDID and assureSaveOpenUDID share; an empty read
     * means nothing is saved.
     */
    protected static final String PREFS_FILE = "open_uuid.xml";

    protected static final String PREFS_OPEN_UUID = "open_uuid";


    private static final String TAG = GetUUIDFunctionOld.class.getSimpleName();
    /**
     * Returns the first non-empty result of: MAC address, Android ID, serial number, random UUID.
     * Android ID and serial are hashed into name-based UUIDs, so the same Android ID gives the
     * same 36-character string on every call, while the random fallback differs each time.
     */
    public static String getOpenUDID(){
        try {
            String uuid = null;
            // The MAC lookup runs on every API level.
            uuid = GetMacFunction.apply();
            Log.d(TAG, "getOpenUDID-mac:" + uuid);
            if(TextUtils.isEmpty(uuid)){
                uuid = GetDeviceInfoFunction.getAndroidId();
                Log.d(TAG, "getOpenUDID-androidId:"+uuid);
                if (!TextUtils.isEmpty(uuid)){
                    uuid = UUID.nameUUIDFromBytes(uuid.getBytes("utf8")).toString();
                    Log.d(TAG, "getOpenUDID-convertTouuid:"+uuid);
                }
            }
            if(TextUtils.isEmpty(uuid)){
                uuid = GetDeviceInfoFunction.getSerialNo();
                Log.d(TAG, "getOpenUDID-SerialNo:"+uuid);

                if (!TextUtils.isEmpty(uuid)){
                    uuid = UUID.nameUUIDFromBytes(uuid.getBytes("utf8")).toString();
                    Log.d(TAG, "getOpenUDID-SerialNo-convertTouuid:"+uuid);
                }
            }

            if(TextUtils.isEmpty(uuid)){
                uuid = UUID.randomUUID().toString();
                Log.d(TAG, "getOpenUDID- makeRandomuuid:"+uuid);
            }
            return uuid.toString();
        } catch (UnsupportedEncodingException e) {
            // Reachable only through the "utf8" name given to getBytes; the exception is wrapped
            // so callers see an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * A saved id wins: preferences first, then the external storage file if read permission is
     * granted and storage is mounted. If neither holds an id and openUDID is non-empty, openUDID
     * is committed to preferences and returned. Otherwise the saved value is returned, or "" when
     * nothing exists at all. Returns "" without a context.
     */
    public static String tryLoadOpenUDID(String openUDID){
        Context context = Cocos2dxActivityWrapper.getContext();
        if(context != null) {
            //shared pref

            SharedPreferences sharedPres = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String uuid = sharedPres.getString(PREFS_OPEN_UUID, "");
            Log.d(TAG, "tryLoadOpenUDID-getPref uuid:" + uuid + " openUDID:" + openUDID);

            if (TextUtils.isEmpty(uuid)) {
                if (RuntimePermissionFunction.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // 获取sd卡上的ID
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // 拿出公有的SD卡路径
                        String path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                        String folderPath = path + File.separator + "qiqilaiyifan" + File.separator;
                        Log.d(TAG, "getFromSdCard folderPath:" + folderPath);

                        File file = new File(folderPath + "qiqilaiyifan.abc");
                        boolean fileExists = file.exists();
                        Log.d(TAG, "getFromSdCard fileExists:" + fileExists + " filePath:" + folderPath + "qiqilaiyifan.abc");
                        if (!fileExists) {
                            Log.d(TAG, "getFromSdCard file is Empty");
                        } else {
                            try (FileInputStream inputStream = new FileInputStream(file);
                                 BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                                String tempString = null;
                                StringBuilder result = new StringBuilder();
                                // Lines are joined with no separator; assureSaveOpenUDID writes
                                // the id with no newline, so a single line is expected.
                                while ((tempString = br.readLine()) != null) {
                                    result.append(tempString);
                                }

                                uuid = result.toString();
                                Log.d(TAG, "getFromSdCard Succ uuid:" + uuid + " openUDID:" + openUDID);
                            } catch (IOException e) {

                                // On a read error uuid stays empty, so openUDID is saved and
                                // returned below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }


            // 未读到已保存的uuid时，保存传入的openUDID
            if (TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(openUDID)) {
                SharedPreferences.Editor editor = sharedPres.edit();
                editor.putString(PREFS_OPEN_UUID, openUDID);
                editor.commit();
                Log.d("GetUUIDFunctionOld", "sd card commit uuid:" + openUDID + " openUDID:" + openUDID);
            } else {
                openUDID = uuid; // 以已保存的uuid为准
            }

            return openUDID;

        }else{
            return "";
        }
    }

    /**
     * 确保将openUDID保存到SP和外部SD卡中
     */
    public static void assureSaveOpenUDID(String openUDID){
        // Writes openUDID to preferences and, with write permission and mounted storage, to the
        // external storage file, but only when the saved preference differs. Once they match,
        // calls do nothing. Does nothing without a context.
        Context context = Cocos2dxActivityWrapper.getContext();
        if(context != null){
            //若不一致，则尝试保存
            SharedPreferences sharedPres = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String uuid = sharedPres.getString(PREFS_OPEN_UUID, "");
            Log.d(TAG, "assureSaveOpenUDID getPres  uuid:" + uuid + " openUDID:" + openUDID);

            if(uuid.equals(openUDID) == false){
                //save to sp
                SharedPreferences.Editor editor = sharedPres.edit();

                editor.putString(PREFS_OPEN_UUID, openUDID);
                // Committed synchronously before the file write, so preferences hold the id even
                // if the file write is skipped or fails.
                editor.commit();
                Log.d(TAG, "assureSaveOpenUDID savePres Succ  uuid:" + uuid + " openUDID:" + openUDID);

                //save to external sd card
                if (RuntimePermissionFunction.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 保存ID到sd卡上
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // 拿出公有的SD卡路径
                        String path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                        String folderPath = path + File.separator + "qiqilaiyifan" + File.separator;
                        File dic = new File(folderPath);
                        boolean canWrite = dic.exists();
                        if (!canWrite) {
                            // Creates missing parent folders too; on failure canWrite stays false
                            // and no file is written.
                            canWrite = dic.mkdirs();
                        }
                        Log.d(TAG, "assureSaveOpenUDID sd card-canWrite: " + canWrite);
                        if (canWrite) {
                            File dataFile = new File(folderPath + "qiqilaiyifan.abc");

                            // Without append the file is replaced, so it holds exactly this id.
                            try (FileOutputStream fout = new FileOutputStream(dataFile)) {
                                fout.write(openUDID.getBytes());
                                fout.flush();
                                Log.d(TAG, "assureSaveOpenUDID sd card- save succ openUDID:" + openUDID);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        }
    }
}
