/*
 * Produces a device identifier string and keeps it stable across runs by storing it in several
 * places. getOpenUDID builds a candidate through a fallback chain of hardware and system IDs that
 * ends in a random UUID. tryLoadOpenUDID prefers any id already saved in shared preferences, in a
 * file on external storage or in a Downloads entry over a passed-in candidate. assureSaveOpenUDID
 * writes an id back to those stores. All three rely on the static context from
 * Cocos2dxActivityWrapper and share the preference file and key in PREFS_FILE and PREFS_OPEN_UUID,
 * so an id written by one method is the one the other reads.
 */
package org.brinomex.cocoslib.core.functions;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.utils.EncryptUtil;

public class GetUUIDFunction {

    /**
     * Name of the private SharedPreferences file that tryLoadOpenUDID reads and that both
     * tryLoadOpenUDID and assureSaveOpenUDID write.
     */
    protected static final String PREFS_FILE = "open_uuid.xml";

    /**
     * Key for the saved id in that preference file; reads default to an empty string, which
     * callers treat as "nothing saved".
     */
    protected static final String PREFS_OPEN_UUID = "open_uuid";


    private static final String TAG = GetUUIDFunction.class.getSimpleName();
    /**
     * Returns a non-empty id by trying sources in order and stopping at the first non-empty one:
     * MAC address (API 28 and below only), the DRM-derived id, Android ID, serial number, then a
     * random UUID. Android ID and serial are turned into name-based UUIDs, so a given Android ID
     * always maps to the same UUID text; only the random fallback changes between calls.
     */
    public static String getOpenUDID(){
        try {
            String uuid = null;

            // 仅在 Android 10 以下尝试使用mac地址
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Log.d(TAG, "getOpenUDID mac android 10 以下");
                uuid = GetMacFunction.apply();
            }
            Log.d(TAG, "getOpenUDID-mac:" + uuid);
            // getDRMUDID returns "" instead of throwing when the DRM lookup fails, so this check
            // is what moves the chain on to the Android ID.
            if(TextUtils.isEmpty(uuid)) {
                uuid = getDRMUDID();
            }
            Log.d(TAG, "getOpenUDID-DRM:" + uuid);
            if(TextUtils.isEmpty(uuid)){
                uuid = GetDeviceInfoFunction.getAndroidId();
                Log.d(TAG, "getOpenUDID-androidId:"+uuid);
                if (!TextUtils.isEmpty(uuid)){
                    // nameUUIDFromBytes hashes the bytes with MD5 into a version-3 UUID, which
                    // gives the fixed 36-character form whatever the length of the raw Android ID.
                    uuid = UUID.nameUUIDFromBytes(uuid.getBytes("utf8")).toString();
                    Log.d(TAG, "getOpenUDID-getAndroidId-convertTouuid:"+uuid);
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
                // This value is not reproducible, so it stays the same across runs only if it is
                // saved and later reloaded through assureSaveOpenUDID and tryLoadOpenUDID.
                uuid = UUID.randomUUID().toString();
                Log.d(TAG, "getOpenUDID- makeRandomuuid:"+uuid);
            }
            return uuid.toString();
        } catch (UnsupportedEncodingException e) {
            // The "utf8" charset name makes getBytes declare the checked
            // UnsupportedEncodingException; it is rethrown unchecked so callers need no handler.
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves which id to use, and a saved id wins over the passed openUDID. Lookup order is
     * shared preferences, then the file on external storage (needs read permission and mounted
     * storage), then the Downloads entry. Example: preferences empty, no file or entry, openUDID
     * "abc": "abc" is committed and returned. Preferences holding "xyz": "xyz" is returned and
     * openUDID is ignored. Returns "" without a context, and also when nothing is saved and
     * openUDID is empty.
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
                        String path = "";
                        // Below API 29 the public storage root is used. From it the app-specific
                        // directory is used, which needs no storage permission and is deleted when
                        // the app is uninstalled.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                            path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }else{
                            path = context.getExternalFilesDir(null).getAbsolutePath();
                        }
                        String folderPath = path + File.separator + "qiqilaiyifan" + File.separator;
                        Log.d(TAG, "getFromSdCard folderPath:" + folderPath);

                        // assureSaveOpenUDID builds the same folder and file name, so the two
                        // paths must change together or saved ids stop being found.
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
                                // the id with no trailing newline, so normally a single line is
                                // read.
                                while ((tempString = br.readLine()) != null) {
                                    result.append(tempString);
                                }

                                uuid = result.toString();
                                Log.d(TAG, "getFromSdCard Succ uuid:" + uuid + " openUDID:" + openUDID);
                            } catch (IOException e) {

                                // A read failure leaves uuid empty, so the lookup goes on to the
                                // Downloads entry.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // 尝试从External Storage Downloads中读取
            if (TextUtils.isEmpty(uuid)) {
                // Tried even when the file step was skipped for lack of permission; the helper
                // returns "" below API 29.
                uuid = __tryReadFromExternalStorageDownloads();
            }

            // 未读到已保存的uuid时，保存传入的openUDID
            if (TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(openUDID)) {
                SharedPreferences.Editor editor = sharedPres.edit();
                editor.putString(PREFS_OPEN_UUID, openUDID);
                // commit writes synchronously, so the candidate is stored before this method
                // returns; only preferences are written here, not the file or the Downloads entry.
                editor.commit();
                Log.d("GetUUIDFunction", "sd card commit uuid:" + openUDID + " openUDID:" + openUDID);
            } else {
                // Also reached when both uuid and openUDID are empty, in which case "" is
                // returned.
                openUDID = uuid; // 以已保存的uuid为准
            }

            return openUDID;

        }else{
            return "";
        }
    }

    /**
     * Reads the device unique ID property from a MediaDrm for the scheme UUID held in
     * WIDEVINE_UUID, passes the raw bytes with the algorithm name "SHA-256" to EncryptUtil.encrypt
     * and returns the result. Any exception, such as the scheme not being supported, yields "", so
     * getOpenUDID falls through to its next source.
     */
    public static String getDRMUDID() {
        MediaDrm mediaDrm = null;
        try {
            final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return EncryptUtil.encrypt(widevineId, "SHA-256");
        }catch(Exception e){
            Log.d(TAG, "getDRMUDID Exception");
            e.printStackTrace();
            return "";
        }finally {
            // API 28 及以上使用 close，否则使用 release
            if (mediaDrm != null) {
                // MediaDrm.close exists only from API 28; older releases need release to free the
                // native session.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
    }

    /**
     * 尝试从External Storage Downloads目录下读取数据
     * */
    private static String __tryReadFromExternalStorageDownloads(){
        // Finds a Downloads entry whose title matches the one __trySaveToExternalStorageDownloads
        // writes, and returns its first line. Returns "" below API 29, where MediaStore.Downloads
        // does not exist, and also when there is no context, no match or a read error.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            return "";
        }

        Context context = Cocos2dxActivityWrapper.getContext();
        if(context == null){
            return "";
        }

        Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Uri fileUri = null;
        Cursor cursor = contentResolver.query(
                contentUri,
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.TITLE + "=?",
                new String[]{"qq_open_uuid"},
                null
        );
        // Only the first matching row is used. The cursor is closed here right after its id is
        // read, and in the else branch when it is empty, so every non-null cursor gets closed.
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            fileUri = ContentUris.withAppendedId(contentUri, id);
            cursor.close();

            InputStream openInputStream = null;
            BufferedReader br = null;
            try {
                openInputStream = contentResolver.openInputStream(fileUri);
                if (openInputStream != null) {
                    br = new BufferedReader(new InputStreamReader(openInputStream));
                    // One line is enough because __trySaveToExternalStorageDownloads writes a
                    // single value with no newline.
                    String uuid = br.readLine();
                    if(uuid != null) {
                        return uuid;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Reader and stream are closed separately, so the stream is still closed when
                // opening it worked but the reader was never created.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (openInputStream != null) {
                    try {
                        openInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return "";
    }

    /**
     * Writes uuid into a Downloads entry with a fixed title so that
     * __tryReadFromExternalStorageDownloads can find it. An existing entry with that title is
     * reused and overwritten; otherwise a new entry is inserted in a subfolder of Downloads. Does
     * nothing below API 29 or without a context. Called only from assureSaveOpenUDID.
     */
    private static void __trySaveToExternalStorageDownloads(String uuid){
        Log.d(TAG, "__trySaveToExternalStorageDownloads  uuid:" + uuid);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            return;
        }

        Context context = Cocos2dxActivityWrapper.getContext();
        if(context == null){
            return;
        }
        Log.d(TAG, "__trySaveToExternalStorageDownloads666666 " + MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString());
        Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Uri fileUri = null;
        String[] projection = {MediaStore.Downloads._ID, MediaStore.Downloads.TITLE, MediaStore.Downloads.DISPLAY_NAME};
        String[] selectionArgs = new String[]{"qq_open_uuid"};
        Cursor cursor = contentResolver.query(
                contentUri,
                projection,
                MediaStore.Downloads.TITLE + "=?",
                selectionArgs,
                null
        );
        Log.d(TAG, "__trySaveToExternalStorageDownloads666666 ");
        Log.d(TAG, "__trySaveToExternalStorageDownloads666666  cursor:" + cursor + " mobeToFirst:"
                + (cursor != null ? cursor.getColumnNames().toString() : null));

        if (cursor != null && cursor.moveToFirst()) {
            long tmpid = cursor.getLong(0);
            Log.d(TAG, "__trySaveToExternalStorageDownloads333333  getLong:" + tmpid);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            Log.d(TAG, "__trySaveToExternalStorageDownloads77777777777 " + String.valueOf(columnIndex));
            // Reads the row id through the _ID column index; _ID is also the first projected
            // column, so this equals the getLong(0) value above.
            long id = cursor.getLong(columnIndex);
            fileUri = ContentUris.withAppendedId(contentUri, id);
        } else {
            Log.d(TAG, "__trySaveToExternalStorageDownloads8888888  uuid:" + uuid);

            // TITLE is the field the lookup queries match on, while DISPLAY_NAME and RELATIVE_PATH
            // set the file name and its folder under Downloads.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.TITLE, "qq_open_uuid");
            values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.Downloads.DISPLAY_NAME, "qq_open_uuid");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "system_qq");
            // insert returns the new entry's URI, or null on failure, in which case the write
            // below is skipped.
            fileUri = contentResolver.insert(contentUri, values);
        }

        if(fileUri != null){
            OutputStream fos = null;
            try{
                fos = contentResolver.openOutputStream(fileUri);
                if(fos == null){
                    // Closed here because this early return skips the cursor close at the end of
                    // the method.
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // 写入UUID到文件中
                fos.write(uuid.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 确保将openUDID保存到SP和外部SD卡中
     */
    public static void assureSaveOpenUDID(String openUDID){
        // Saves openUDID to preferences, then to the external storage file and the Downloads
        // entry, but only when the saved preference differs. Once it matches, repeat calls do
        // nothing, so the file and Downloads copies are not rewritten even if they have gone. Does
        // nothing without a context.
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
                // Preferences are committed before the storage writes, so they are updated even if
                // those writes fail or are skipped.
                editor.commit();
                Log.d(TAG, "assureSaveOpenUDID savePres Succ  uuid:" + uuid + " openUDID:" + openUDID);

                Log.d(TAG, "hasPermission111 " + String.valueOf(RuntimePermissionFunction.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
                Log.d(TAG, "hasPermission222 " + String.valueOf(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)));
                // Stays true from API 29 on, where the app-specific folder and MediaStore writes
                // go ahead without a permission check; below that, the write permission decides.
                boolean hasSaveOtherSd = true;

                //save to external sd card
                // Android 10 以下需要写存储权限
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    hasSaveOtherSd = RuntimePermissionFunction.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (hasSaveOtherSd) {
                    Log.d(TAG, "assureSaveOpenUDID hasPermission  uuid:" + uuid + " openUDID:" + openUDID);
                    // 保存ID到sd卡上
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Log.d(TAG, "assureSaveOpenUDID getExternalStorageState  uuid:" + uuid + " openUDID:" + openUDID);

                        // 拿出公有的SD卡路径
                        String path = "";
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                            path = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath();
                        }else{
                            path = context.getExternalFilesDir(null).getAbsolutePath();
                        }
                        String folderPath = path + File.separator + "qiqilaiyifan" + File.separator;
                        File dic = new File(folderPath);
                        boolean canWrite = dic.exists();
                        // mkdirs also creates missing parent folders. If it fails, canWrite stays
                        // false and the file write is skipped, but the Downloads write below still
                        // runs.
                        if (!canWrite) {
                            canWrite = dic.mkdirs();
                        }
                        Log.d(TAG, "assureSaveOpenUDID sd card-canWrite: " + canWrite);
                        if (canWrite) {
                            File dataFile = new File(folderPath + "qiqilaiyifan.abc");

                            // A FileOutputStream without append replaces earlier contents, so the
                            // file holds only this id, with no newline, which is what
                            // tryLoadOpenUDID joins back together.
                            try (FileOutputStream fout = new FileOutputStream(dataFile)) {
                                fout.write(openUDID.getBytes());
                                fout.flush();
                                Log.d(TAG, "assureSaveOpenUDID sd card- save succ openUDID:" + openUDID);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Runs whether or not storage is mounted, and returns at once below API 29.
                    __trySaveToExternalStorageDownloads(openUDID);
                }
            }
        }
    }
}
