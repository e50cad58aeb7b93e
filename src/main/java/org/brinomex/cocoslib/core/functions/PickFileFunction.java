/*
 * Lets Lua open the system document picker and receive the absolute path of a local copy of the
 * chosen document. pickFile stores the Lua callback id and the multiple-choice flag in static
 * fields. After a short delay on the UI thread it registers a lifecycle observer and launches an
 * ACTION_OPEN_DOCUMENT chooser. The observer's onActivityResult sends a successful pick to
 * handleChooseResult, which copies the file and replies with its path. Other outcomes go straight
 * to callLuaCallback as "cancel" or "error". Only one callback is pending at a time: a new
 * pickFile releases the old one, and callLuaCallback clears the field once it answers.
 */
package org.brinomex.cocoslib.core.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.ILifecycleObserver;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;
import org.brinomex.cocoslib.core.utils.PhotoClipperUtil;

public class PickFileFunction {

    private static final String TAG = PickFileFunction.class.getSimpleName();

    private static String mCurrentPhotoPath;
    private static Uri mCurrentPhotoUri;
    private static File tempFile;
    /**
     * onActivityResult compares against this code to tell this picker's result apart from other
     * activity results.
     */
    private static final int REQUEST_CODE_CHOOSE = 0xB001;
    private static final int REQUEST_CODE_PERMISSION_PICKIMAGE = 0xB004;

    private static final String SAMPLE_CROPPED_IMAGE_NAME = "SampleCropImage";

    /**
     * Set by pickFile and read by handleChooseResult to decide whether to look in ClipData for the
     * URI.
     */
    private static boolean mAllowMultiple = false;
    private static String[] documentTypes = null;

    /**
     * A value of -1 means no reply is pending, and callLuaCallback then does nothing.
     */
    private static int callbackMethodId = -1;

    /**
     * Returns a File in the app-specific external Downloads directory, under folderName when one
     * is given, or null when that storage isn't mounted. Only the folder is created here, never
     * the file itself.
     */
    public static File createFilePath(Context context, String filename, String folderName) throws IOException {
        // Default to a timestamped file name
        if (filename == null || filename.isEmpty()) {
            // A missing or empty name becomes JPEG_yyyyMMdd_HHmmss.jpg, built from the current
            // time in the default locale.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            filename = String.format("JPEG_%s.jpg", timeStamp);
        }

        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (folderName != null) {
            storageDir = new File(storageDir, folderName);
            if (!storageDir.exists()) {
                // mkdirs also creates any missing parent directories.
                storageDir.mkdirs();
            }
        }

        File image = new File(storageDir,
                filename
        );

        // Only usable when the external storage is mounted
        String state = EnvironmentCompat.getStorageState(image);
        // The mount state is checked for the file's own location, so a null return means nothing
        // can be written there.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return image;
        } else {
            return null;
        }
    }

    /**
     * The picked document is copied into the app's download folder, and the Lua callback receives
     * the absolute path of the copy. When several are picked (allowMultiple), the callback takes
     * one path, so the first is copied. A result without a URI, a document without a path, or a
     * failed copy sends "error".
     */
    public static void handleChooseResult(Intent data) {
        Uri uri = data.getData();
        // A single pick arrives through getData. A multiple pick may leave getData null and put
        // its URIs in ClipData, and only item 0 is used.
        if (uri == null && mAllowMultiple && data.getClipData() != null) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        // Always true here, so every reply from this method takes the delayed GL-thread path in
        // callLuaCallback.
        Boolean waitForShow = true;

        if (uri != null) {
            try {
                // The resolved path is used only for its last segment, which names the copy;
                // "/x/y/report.pdf" gives "report.pdf". The bytes themselves are read through the
                // content URI.
                final String filePath = PhotoClipperUtil.getPath(context, uri);
                if (filePath != null) {
                    // A copy with the same name replaces the earlier one, because FileOutputStream
                    // truncates an existing file.
                    File filePathFile = createFilePath(context, filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()), null);
                    if (filePathFile == null) {
                        // Thrown so that the catch below replies "error" in the same way as a
                        // failed open.
                        throw new FileNotFoundException("storage not mounted");
                    }

                    // copy the picked document into the app's download folder
                    try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                         FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                         FileOutputStream outputStream = new FileOutputStream(filePathFile)) {

                        // Copies in 1024-byte chunks until read returns -1. Writing only bytesRead
                        // bytes keeps the last partial chunk from being padded. The three streams
                        // are closed in reverse order when the block exits.
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    Log.v(TAG, "selected filePath => " + (filePathFile != null ? filePathFile.getAbsolutePath().toString() : null));

                    // callbackMethodId is read at reply time, so the answer goes to the most
                    // recent pickFile call.
                    callLuaCallback(callbackMethodId, filePathFile.getAbsolutePath(), waitForShow);
                } else {
                    callLuaCallback(callbackMethodId, "error", waitForShow);
                }
            } catch (FileNotFoundException e) {
                // Listed before IOException because it is a subclass of it; both reply "error".
                e.printStackTrace();
                callLuaCallback(callbackMethodId, "error", waitForShow);
            } catch (IOException e) {
                e.printStackTrace();
                callLuaCallback(callbackMethodId, "error", waitForShow);
            }
        } else {
            callLuaCallback(callbackMethodId, "error", waitForShow);
        }

        Log.v(TAG, "handleChooseResult => " + (uri != null ? uri.toString() : null));
    }

    /**
     * The filename argument becomes the intent's primary MIME type. mimeType is a pipe-separated
     * list of extra types; "image/png|application/pdf" gives two entries.
     */
    public static void doOnPickFilePermissionGranted(String filename, boolean allowMultiple, String mimeType) {
        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        // With no activity nothing is launched, and the callback stays pending.
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType(filename)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // EXTRA_MIME_TYPES is only honoured from API 19, the KITKAT level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (mimeType != null && !mimeType.isEmpty()) {
                    String[] types = mimeType.split("\\|");
                    if (types != null && types.length > 0) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                    }
                }
            }

            if (allowMultiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // The result comes back through the activity's onActivityResult to mObserver, tagged
            // with REQUEST_CODE_CHOOSE.
            context.startActivityForResult(Intent.createChooser(intent, "Select Document"), REQUEST_CODE_CHOOSE);
        }
    }

    public static void pickFile(final int callbackMethodId, final String docTypes, final boolean allowMultiple, final String mimeTypes) {
        mAllowMultiple = allowMultiple;

        // An older unanswered callback is released so its Lua function isn't kept. That earlier
        // request then never receives a reply.
        if (PickFileFunction.callbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(PickFileFunction.callbackMethodId);
            PickFileFunction.callbackMethodId = -1;
        }

        PickFileFunction.callbackMethodId = callbackMethodId;

        // Runs after 50 ms on the UI thread, where addObserver and startActivityForResult are
        // called.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();

                if (context != null) {
                    // The observer is registered before the picker starts, so its result is routed
                    // here.
                    context.addObserver(mObserver);
                    doOnPickFilePermissionGranted(docTypes, allowMultiple, mimeTypes);
                }
            }
        }, 50);
    }

    /**
     * message is an absolute path, "cancel" or "error". Delivery waits until the activity is
     * resumed, then runs on the GL thread. The Lua function is released after its one call, and
     * the pending callback is answered: later results find none.
     */
    public static void callLuaCallback(final int callbackId, final String message, final Boolean waitForShow) {
        // A late second result after the reply was sent finds -1 and is dropped.
        if (callbackId == -1)
            return;
        // The pending field is cleared only when the id is the pending one, so a different id
        // leaves that request open.
        if (callbackId == callbackMethodId)
            callbackMethodId = -1;

        // A null waitForShow is treated as true.
        if (waitForShow == null ? true : waitForShow) {
            // This branch skips delivery when there is no activity. The else branch has no such
            // check.
            if (Cocos2dxActivityWrapper.getContext() != null)
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        // A further 50 ms delay on the GL thread comes before the Lua call.
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.v(TAG, "call lua function callbackId " + callbackId + " " + message);
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, message);
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                            }
                        }, 50);
                    }
                });
        } else { // !waitForShow
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    // Same delivery as above, but without the GL-thread delay.
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "call lua function callbackId " + callbackId + " " + message);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, message);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                        }
                    });
                }
            });
        }
    }

    /**
     * Always reports support; no device or API check is made here.
     */
    public static boolean isSupportPickFile() {
        return true;
    }

    /**
     * One shared observer instance, added to the activity on each pickFile call.
     */
    private static final ILifecycleObserver mObserver = new LifecycleObserverAdapter() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // A non-cancel result with this code is handled as a pick. A cancel with any request
            // code replies "cancel". A non-cancel result with another request code replies
            // "error", which answers any pending pick.
            if (resultCode != Activity.RESULT_CANCELED && requestCode == REQUEST_CODE_CHOOSE) {
                PickFileFunction.handleChooseResult(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                PickFileFunction.callLuaCallback(PickFileFunction.callbackMethodId, "cancel", true);
            } else {
                PickFileFunction.callLuaCallback(PickFileFunction.callbackMethodId, "error", true);
            }
		}

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Permission results are only passed to the adapter and logged; picking doesn't wait
            // on them.
            super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            Log.v(TAG, "onRequestPermissionsResult:" + permissions.toString() + " : " + grantResults.toString());
        }
    };
}
