/*
 * Lets Lua obtain the path of an image from the gallery or the camera, optionally passed through
 * the UCrop cropper, and answers one pending Lua callback with that path or a status string.
 * pickFromGallery and pickFromCammer store the callback id, the crop flag and the parsed crop
 * options in static fields, register mObserver, request permissions through XXPermissions and then
 * launch a chooser or capture intent. The activity result reaches mObserver, which routes it to
 * the choose, capture or crop handlers; choose and capture either start a crop, whose result comes
 * back through the same observer, or answer Lua directly. callLuaCallback runs the answer on the
 * GL thread and clears the pending id. Because this state is static, only one pick is tracked at a
 * time, and starting a new one releases the previous callback unanswered.
 */
package org.brinomex.cocoslib.core.functions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityUtil;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.ILifecycleObserver;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;
import org.brinomex.cocoslib.core.utils.PhotoClipperUtil;

public class PickImageFunction {
    private static final String TAG = PickImageFunction.class.getSimpleName();

    private static final int REQUEST_CODE_PERMISSION_PICKIMAGE = 0xA004;

    /**
     * Request code of the gallery chooser; mObserver routes it to handleChooseResult.
     */
    private static final int REQUEST_CODE_CHOOSE = 0xA001;
    /**
     * Request code of the camera intent; mObserver routes it to handleCaptureResult.
     */
    private static final int REQUEST_CODE_CAPTURE = 0xA003;
    private static final int REQUEST_CODE_CROP = 0xA002;

    private static final String SAMPLE_CROPPED_IMAGE_NAME="SampleCropImage";
    private static File tempFile;


    /**
     * Set by each pick call and read only when a result arrives, to choose between starting UCrop
     * and answering Lua with the path.
     */
    private static boolean mNeedCrop = false;

    /**
     * Lua function handle of the pick in progress, or -1 when none is pending; set by the pick
     * entry points and cleared by callLuaCallback.
     */
    private static int callbackMethodId = -1;

    /**
     * Parsed crop options; null when the option string is null, empty or not valid JSON, in which
     * case basisConfig and advancedConfig leave UCrop at its defaults.
     */
    private static JSONObject cropOption = null;

    /**
     * FileProvider content URI handed to the camera as EXTRA_OUTPUT; the capture handler reads it
     * because the camera writes to that file.
     */
    private static Uri mCurrentPhotoUri;
    /**
     * Absolute path of the same file, sent to Lua after a capture without crop.
     */
    private static String mCurrentPhotoPath;

    /**
     * Every path releases the Lua function right after calling it, so each callbackId can be
     * answered only once; the pending callback is then answered, so later calls find none. A null
     * delayCalling counts as true.
     */
    public static void callLuaCallback(int callbackId, String msg, Boolean delayCalling){
        // -1 means nothing is pending, for example when an earlier path already answered this
        // pick.
        if(callbackId == -1) {
            return;
        }
        // Only the matching pending id is cleared, so answering some other id leaves the current
        // pick waiting.
        if (callbackId == callbackMethodId) {
            callbackMethodId = -1;
        }

        if (delayCalling == null || (delayCalling == true)) {

            // Without an activity the delayed path returns without calling or releasing the Lua
            // function.
            if (Cocos2dxActivityWrapper.getContext() == null) {
                return;
            }
            // Both branches first wait on runOnResumed and then hop to the GL thread, where Lua
            // calls run; only this branch adds a 50 ms delay.
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "call lua function callbackId " + callbackId  + " " + msg);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, msg);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                        }
                    }, 50);
                }
            });
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "call lua function callbackId " + callbackId + " " + msg);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, msg);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                        }
                    });
                }
            });
        }
    }

    /**
     * RESULT_CANCELED is reported as "cancel" whatever the request code. Any other result with an
     * unmatched request code is reported as "error".
     */
    private static final ILifecycleObserver mObserver = new LifecycleObserverAdapter(){
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Any result other than RESULT_CANCELED counts for the chooser and the camera, not
            // only RESULT_OK; the crop needs RESULT_OK or UCrop.RESULT_ERROR under UCrop's own
            // request code.
            if (resultCode != Activity.RESULT_CANCELED && requestCode == REQUEST_CODE_CHOOSE) {
                handleChooseResult(data);
            } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            } else if (resultCode == UCrop.RESULT_ERROR && requestCode == UCrop.REQUEST_CROP) {
                handleCropError(data);
            } else  if (resultCode != Activity.RESULT_CANCELED && requestCode == REQUEST_CODE_CAPTURE) {
                handleCaptureResult(data);
            } else if(resultCode==Activity.RESULT_CANCELED){
                callLuaCallback(callbackMethodId,"cancel", true);
            } else {
                callLuaCallback(callbackMethodId, "error", true);
            }
        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            Log.v(TAG, "onRequestPermissionsResult:" + permissions.toString() + " : " + grantResults.toString());
        }
    };

    /**
     * With cropping on, the picked content URI goes to startCrop and Lua is answered later from
     * the crop result; otherwise PhotoClipperUtil.getPath turns it into a file path, which is sent
     * to Lua at once.
     */
    public static void handleChooseResult(Intent data) {
        Uri resultUri = data.getData();
        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
                if (resultUri != null) {

                    if(mNeedCrop) {
                        startCrop(resultUri, context, cropOption);
                    } else {
                        Uri chosenImageUri = data.getData();
                        if (chosenImageUri!=null) {
                            String picturePath = PhotoClipperUtil.getPath(context, chosenImageUri);
                            Log.v(TAG, "selected image_picturePath => "+(picturePath!=null?picturePath.toString():null));
                            callLuaCallback(callbackMethodId, picturePath, true);
                        }
                    }
                } else {
                    // A result without a data URI is reported as "error".
                    callLuaCallback(callbackMethodId, "error", true);
                }

        Log.v(TAG, "selected image => "+(resultUri!=null?resultUri.toString():null));
    }



    /**
     * UCrop.getOutput gives back the output file URI set in startCrop; it is turned into a path
     * and sent to Lua.
     */
    public static void handleCropResult(Intent result) {

        Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            Log.v(TAG, resultUri.toString());
            Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
            String image_picturePath = PhotoClipperUtil.getPath(context, resultUri);
            Log.v(TAG, "handleCropResult image_picturePath => "+(image_picturePath!=null?image_picturePath.toString():null));
            callLuaCallback(callbackMethodId, image_picturePath, true);
        } else {
            callLuaCallback(callbackMethodId, "error", true);
        }

    }

    /**
     * Both branches send "error"; the Throwable is only logged.
     */
    private static void handleCropError(Intent result) {

        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e(TAG, "handleCropError: ", cropError);
            callLuaCallback(callbackMethodId, "error", true);
        } else {
            callLuaCallback(callbackMethodId, "error", true);
        }
    }

    /**
     * The returned Intent is ignored; the file URI and path saved by doOnCameraPermissionGranted
     * identify the captured photo.
     */
    private static void handleCaptureResult(Intent data) {

        Uri uri = mCurrentPhotoUri;
        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        // Below Lollipop the per-package grants made before launching the camera are withdrawn
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The crop input is the FileProvider content URI, not the plain path.
        if (mNeedCrop) {
            startCrop(uri, context, cropOption);
        } else {
            String picturePath = mCurrentPhotoPath;
            if (uri != null) {
                Log.v(TAG, "selected image_picturePath => "+(picturePath!=null?picturePath.toString():null));
                callLuaCallback(callbackMethodId, picturePath, true);
            } else {
                callLuaCallback(callbackMethodId, "error", true);
            }
        }

        Log.v(TAG, "handleCaptureResult:" + mCurrentPhotoPath.toString());
    }


    /**
     * The crop output goes to a new file named by createImageFile; when that returns null or
     * throws, no crop starts and no answer is sent from here.
     */
    private static void startCrop(Uri uri, Context context, JSONObject config) {
        File file = null;
        try {
            file = createImageFile(context, true, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file != null) {
            Uri file_uri = Uri.fromFile(file);
            UCrop uCrop = UCrop.of(uri, file_uri);
            // Ratio and size options are applied first, then compression and UI options through
            // withOptions.
            uCrop=basisConfig(uCrop,config);
            uCrop=advancedConfig(uCrop,config);

            // The cast requires the context to be an Activity; the result arrives in mObserver
            // under UCrop.REQUEST_CROP.
            uCrop.start((Activity) context);
        }

    }

    /**
     * Reads "radio", then "ratioX"/"ratioY" for other radio values, then "maxWidth"/"maxHeight". A
     * missing or mistyped key throws JSONException, which the outer catch takes, keeping what was
     * applied so far. For example, {"radio":"radio_square"} without maxWidth yields a 1:1 ratio
     * and no size limit.
     */
    private static UCrop basisConfig(UCrop uCrop,JSONObject config) {
        if (config == null){
            return uCrop;
        }

        try {
            String radioOption = config.getString("radio");
            switch (radioOption) {
                case "radio_origin":
                    uCrop = uCrop.useSourceImageAspectRatio();
                    break;
                case "radio_square":
                    uCrop = uCrop.withAspectRatio(1, 1);
                    break;
                // Applies no aspect ratio.
                case "radio_dynamic":
                    break;
                default:
                    // any other option uses the explicit ratioX/ratioY values
                    try {
                        float ratioX = (float)config.getDouble("ratioX");
                        float ratioY = (float)config.getDouble("ratioY");

                        // Both must be positive; for example 16 and 9 give withAspectRatio(16, 9),
                        // while 0 for either applies no ratio.
                        if (ratioX > 0 && ratioY > 0) {
                            uCrop = uCrop.withAspectRatio(ratioX, ratioY);
                        }
                    } catch (NumberFormatException e) {
                        Log.i(TAG, String.format("Number please: %s", e.getMessage()));
                    }
                    break;
            }

            try {
                int maxWidth = config.getInt("maxWidth");
                int maxHeight = config.getInt("maxHeight");

                // Both must exceed 10: 512 by 512 is applied, 10 by 800 is ignored.
                if (maxWidth > 10 && maxHeight > 10) {
                    uCrop = uCrop.withMaxResultSize(maxWidth, maxHeight);
                }
            } catch (NumberFormatException e) {
                Log.i(TAG, String.format("Number please: %s", e.getMessage()));
            }

        } catch (Exception e) {
            return uCrop;
        }

        return uCrop;
    }

    /**
     * Reads "format", "quality", "hideBtmControls" and "freeStyle" in that order; the first
     * missing key ends reading, but the options set so far are still attached. For example,
     * {"format":"radio_png"} alone gives PNG output with the other options unset.
     */
    private static UCrop advancedConfig(UCrop uCrop,JSONObject config) {
        if(config == null){
            return uCrop;
        }
        UCrop.Options options = new UCrop.Options();

        try {
            String format = config.getString("format");
            switch (format) {
                case "radio_png":
                    options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                    break;
                case "radio_jpeg":
                // Any format other than "radio_png" falls back to JPEG.
                default:
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    break;
            }
            options.setCompressionQuality(config.getInt("quality"));
            final boolean hideBottomControls = config.getBoolean("hideBtmControls");
            final boolean freeStyle       = config.getBoolean("freeStyle");
            options.setHideBottomControls(hideBottomControls);
            options.setFreeStyleCropEnabled(freeStyle);
        } catch (Exception e) {
            return uCrop.withOptions(options);
        }
            return uCrop.withOptions(options);
    }

    public static void pickFromCammer(final int callbackId, boolean needCrop, String cropOptionJsonStr){

        // Any earlier pending callback is released without an answer before the new one is stored.
        if(callbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackMethodId);
            callbackMethodId = -1;
        }
        callbackMethodId=callbackId;
        mNeedCrop = needCrop;

        if(cropOptionJsonStr == null || cropOptionJsonStr.equals("") ){
            cropOption = null;
        }else {
            try {
                cropOption = new JSONObject(cropOptionJsonStr);
            }catch(Exception e) {
                cropOption = null;
            }
        }

        Log.v(TAG, "pickFromCammer:" + cropOptionJsonStr);
        // The permission request and observer registration run on the UI thread after a 50 ms
        // delay.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
                context.addObserver(mObserver);
                // A device without a camera is answered with "error1003".
                if( !hasCameraFeature(context)) {
                    try {
                        callLuaCallback(callbackMethodId,"error1003", true);
                    }
                    catch(Exception e){
                    }
                }else {

                    // The camera app is launched only when CAMERA and both storage permissions are
                    // granted.
                    XXPermissions.with(context)
                            .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // A partial grant sends nothing from this method.
                                    if (all) {
                                        doOnCameraPermissionGranted();
                                    }
                                }
                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // Lua is answered once, with a code chosen by the first denied
                                    // permission; callLuaCallback ignores the later ones.
                                    for(int i=0; i<permissions.size();i++){
                                        String permission=permissions.get(i);
                                        Log.v(TAG, "XXPermissions-callback:" + permission + " : onDenied");
                                        try {
                                            // Storage denial maps to "error1001", camera denial to
                                            // "error1002".
                                            if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)||
                                                    permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                                callLuaCallback(callbackMethodId, "error1001", true);
                                            }else if(permission.equals(Manifest.permission.CAMERA)){
                                                callLuaCallback(callbackMethodId, "error1002", true);
                                            }else{
                                                callLuaCallback(callbackMethodId, "error", true);
                                            }

                                        } catch (Exception e) {
                                        }
                                    }
                                }

                            });
                }
            }
        }, 50);
    }

    /**
     * True if any check passes, false on any exception. The SDK_INT < GINGERBREAD test
     * short-circuits before Camera.getNumberOfCameras, which needs API 9.
     */
    private static boolean hasCameraFeature(Context context) {
        PackageManager pm;
        boolean hasCamera;
        try {
            pm = context.getPackageManager();
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    || Camera.getNumberOfCameras() > 0;
        } catch (Exception exception) {
            hasCamera = false;
            exception.printStackTrace();
        }
        return hasCamera;
    }

    /**
     * Opens a chooser for openable images; from KitKat EXTRA_MIME_TYPES narrows it to JPEG and
     * PNG. Without a context nothing starts and Lua gets no answer.
     */
    public static void doOnPickGalleryPermissionGranted() {
        final Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        if (null != context) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] mimeTypes = {"image/jpeg", "image/png"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            context.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_CHOOSE);
        }
    }

    public static void doOnCameraPermissionGranted() {
        final Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        if (null != context) {

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // When no app handles ACTION_IMAGE_CAPTURE, nothing is launched.
            if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile(context, true, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoFile != null) {
                    // Saved before launch because handleCaptureResult reads these fields once the
                    // camera returns.
                    mCurrentPhotoPath = photoFile.getAbsolutePath();

                    // FileProvider.getUriForFile throws unless a provider with this authority is
                    // declared and its paths cover the pictures directory.
                    String authority = context.getPackageName() + ".fileprovider";

                    Log.v(TAG, "authority:" + authority);

                    mCurrentPhotoUri = FileProvider.getUriForFile(context, authority, photoFile);
                    Log.v(TAG, "photoUri:" + mCurrentPhotoUri.toString());

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Below Lollipop the intent's grant flags do not reach the EXTRA_OUTPUT URI,
                    // so every matching camera package is granted read and write access directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        List<ResolveInfo> resInfoList = context.getPackageManager()
                                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, mCurrentPhotoUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    context.startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE);
                }
            }
        }
    }



    public static void pickFromGallery(final int callbackId, boolean needCrop, String cropOptionJsonStr) {

        // Same flow as pickFromCammer but for the gallery, with only the two storage permissions.
        mNeedCrop = needCrop;

        if(callbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackMethodId);
            callbackMethodId = -1;
        }
        callbackMethodId=callbackId;

        Log.v(TAG, "pickFromGallery-" + "cropOptionJsonStr:"+cropOptionJsonStr);

        if(cropOptionJsonStr == null || cropOptionJsonStr.equals("") ){
            cropOption = null;
        }else {
            try {
                cropOption = new JSONObject(cropOptionJsonStr);
            }catch(Exception e) {
                cropOption = null;
            }
        }
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
        // Without a context nothing is registered or requested, and Lua gets no answer.
        final Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
                if (null != context) {
                    context.addObserver(mObserver);

                    XXPermissions.with(context)
                            .permission(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    Log.v(TAG, "onRequestPermissionsResult:" + permissions.toString() + " : " + String.valueOf(all));
                                    // A partial grant is answered with "error1001"; a later
                                    // onDenied call finds callbackMethodId already -1 and sends
                                    // nothing.
                                    if (all) {
                                        doOnPickGalleryPermissionGranted();
                                    } else {
                                        try {
                                            callLuaCallback(callbackMethodId, "error1001", true);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    Log.v(TAG, "onRequestPermissionsResult2222:" + permissions.toString() + " : " + String.valueOf(never));
                                    try {
                                        callLuaCallback(callbackMethodId, "error1001", true);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                }
            }
        },50);

    }

    /**
     * The name has one-second resolution, JPEG_yyyyMMdd_HHmmss.jpg, so two calls within the same
     * second yield the same name. When folderName is given, files go into that subdirectory,
     * which is created if needed. Only the path is built; no file is created. Returns null when
     * that storage is not mounted.
     */
    public static File createImageFile(Context context, boolean sd, String folderName) throws IOException {
        String imgName = String.format("JPEG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
        // Files go under the app's own Pictures directory on external storage.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (folderName != null) {
            storageDir = new File(storageDir, folderName);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        }

        File image = new File(storageDir, imgName);

        return Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(image)) ? image : null;
    }


}
