/*
 * Watches the external images media store and tells Lua about each change as a screenshot signal.
 * onCreate keeps the activity and calls startDetectingScreenShot. On API 23 and above, that method
 * asks for storage read and write access, and it starts detection whether access is granted or
 * denied. doStartDetectingScreenShot creates a HandlerThread and registers a ContentObserver that
 * runs on its looper. Each onChange reads the changed row's name and path when read access is
 * granted, then sends the result through ScreenShotDetectorBridge. stopDetectingScreenShot
 * unregisters the observer and ends the thread.
 */
package org.brinomex.cocoslib.screenshotdetector;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class ScreenShotDetectorPlugin extends LifecycleObserverAdapter implements IPlugin {

    private static final String TAG = ScreenShotDetectorPlugin.class.getSimpleName();

    /**
     * When true, each detection is also logged with its file name and shown in a toast on the UI
     * thread.
     */
    private boolean isDebug = false;
    private AppCompatActivity mActivity = null;

    private String pluginId = null;

    private HandlerThread handlerThread  = null;
    private Handler contentObserverHandler  = null;
    /**
     * A non-null observer marks detection as running; start and stop both test it.
     */
    private ContentObserver mContentObserver = null;

    private void doStartDetectingScreenShot() {

        Log.d(TAG, "doStartDetectingScreenShot");

        try {
            // A start creates the thread and the observer when none is running. Later calls do
            // nothing while mContentObserver is set.
            if (mContentObserver == null) {
                handlerThread = new HandlerThread("ContentObserverThread");
                handlerThread.start();

                // Built on the new thread's looper, so onChange runs off the main thread;
                // handleMessage adds nothing to the default.
                contentObserverHandler = new Handler(handlerThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                    }
                };

                mContentObserver = new ContentObserver(contentObserverHandler) {
                    //每当有新图片加入时，ContentObserver的回调函数就会被触发
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        Cursor cursor = null;
                        String path = null;
                        try {
                            // Without read access the query is skipped and path stays null, but
                            // Lua is still notified below.
                            if (XXPermissions.isGranted(mActivity, Permission.READ_EXTERNAL_STORAGE)) {
                                cursor = mActivity.getContentResolver().query(
                                        uri,
                                        new String[]{
                                                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                                MediaStore.Images.ImageColumns.DATA
                                        },
                                        null, null, null
                                );
                                if (cursor != null && cursor.moveToFirst()) {
                                    // If a requested column is absent, getColumnIndex returns -1
                                    // and getString throws; the catch below swallows it and Lua
                                    // gets no call for that change.
                                    final String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                                    if (isDebug) {
                                        Log.d(TAG, "screen shot added fileName = " + fileName + ", path = " + path);
                                        final String toastPath = path;
                                        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, "fileName = " + fileName + ", path = " + toastPath, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                            // Lua is notified on every change, with a null path when nothing could be read
                            Log.d(TAG, "screen shot detected! path = " + path);

                            JSONObject obj = new JSONObject();
                            // JSONObject.put with a null value removes the key, so a change with
                            // no readable path reaches Lua as "{}".
                            obj.put("path", path);
                            ScreenShotDetectorBridge.callLuaCallback(obj.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The cursor is closed on every path, including after an exception.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        super.onChange(selfChange, uri);
                    }
                };
                // notifyForDescendants is true, so changes to individual image URIs under the
                // external images URI also trigger onChange.
                mActivity.getContentResolver().registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        true,
                        mContentObserver
                );
            }

        } catch (Exception e) {

            e.printStackTrace();

        }


    }



    public void startDetectingScreenShot() {

        // Below API 23 these permissions are granted at install, so detection starts with no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //先判断有没有权限 ，没有就在这里进行权限的申请
            if (!XXPermissions.isGranted(mActivity, Permission.READ_EXTERNAL_STORAGE)  ||
                !XXPermissions.isGranted(mActivity, Permission.WRITE_EXTERNAL_STORAGE)){
                XXPermissions.with(mActivity)
                        .permission(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                doStartDetectingScreenShot();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // Detection starts even when access is denied; each change is then
                                // reported without a path.
                                doStartDetectingScreenShot();
                            }
                        });

            }else{
                doStartDetectingScreenShot();
            }
        }else{
            doStartDetectingScreenShot();
        }
    }

    public void stopDetectingScreenShot() {

        // Does nothing unless detection is running; quitSafely lets already queued messages finish
        // before the thread ends.
        if (mContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }


    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The cast requires the host activity to be an AppCompatActivity; any other type throws
        // ClassCastException here.
        this.mActivity = (AppCompatActivity) activity;

        startDetectingScreenShot();

    }

    @Override
    public void onRequestPermissionsResult(
            Activity activity,
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Only defers to the superclass; permission results come back through the XXPermissions
        // callback in startDetectingScreenShot instead.
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

    }


    @Override
    public void initialize() {
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }
}
