/*
 * Tests PickImageFunction's gallery and camera picks. Each pick asks for permissions and then
 * starts an activity for result, and the test plays back both answers through the shadow activity.
 * A plain pick sends the image's file path to Lua. With crop options it first opens UCrop with
 * settings parsed from the JSON, and answers Lua only with the cropped file. Refused permissions
 * or missing camera hardware answer with an error code. Before each test storage is mounted and
 * pictures is set to the app's Pictures dir, where crop and camera outputs must land.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class PickImageFunctionTest extends AppTestBase {
    /**
     * The crop options as Lua sends them: a square ratio, at most 800 by 600, PNG at quality 90,
     * bottom controls hidden and a fixed frame.
     */
    static final String CROP = "{\"radio\":\"radio_square\",\"maxWidth\":800,\"maxHeight\":600,\"format\":\"radio_png\","
            + "\"quality\":90,\"hideBtmControls\":true,\"freeStyle\":false}";

    File pictures;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(activity.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idleFor(50);
    }

    /** The gallery chooser the pick started after the storage permissions were granted. */
    private ShadowActivity.IntentForResult gallery(int callbackId, boolean crop, String options) {
        PickImageFunction.pickFromGallery(callbackId, crop, options);
        // With no permission named as refused, the pick goes on to start the chooser.
        answerPermissions();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps the real request in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        return chooser;
    }

    @Test
    public void galleryImagePathReachesLua() {
        ShadowActivity.IntentForResult chooser = gallery(7, false, null);
        answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/photo.jpg")));
        // For a file URI, the path is sent as it is, without the scheme.
        assertEquals(Collections.singletonList("/sdcard/DCIM/photo.jpg"), lua(7));
    }

    @Test
    public void galleryImageIsCroppedWithTheGivenOptions() {
        Uri picked = Uri.parse("file:///sdcard/DCIM/photo.jpg");
        answer(gallery(8, true, CROP), Activity.RESULT_OK, new Intent().setData(picked));
        // With crop on, Lua waits, because the picked image goes to the crop step first.
        assertTrue(lua(8).isEmpty());

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(crop.intent, 0));
        Bundle extras = crop.intent.getExtras();
        assertEquals(picked, extras.getParcelable(UCrop.EXTRA_INPUT_URI));
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        File outputFile = new File(output.getPath());
        // The crop output is a new file in the Pictures dir, and it is not written before the crop
        // screen runs.
        assertEquals(pictures, outputFile.getParentFile());
        assertFalse(outputFile.exists());
        // radio_square sets both aspect values to 1.
        assertEquals(1f, extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X), 0f);
        assertEquals(1f, extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y), 0f);
        assertEquals(800, extras.getInt(UCrop.EXTRA_MAX_SIZE_X));
        assertEquals(600, extras.getInt(UCrop.EXTRA_MAX_SIZE_Y));
        // radio_png maps to UCrop's PNG format name.
        assertEquals("PNG", extras.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME));
        assertEquals(90, extras.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY));
        assertTrue(extras.getBoolean(UCrop.Options.EXTRA_HIDE_BOTTOM_CONTROLS));
        // The lookup defaults to true, so false proves the option was written.
        assertFalse(extras.getBoolean(UCrop.Options.EXTRA_FREE_STYLE_CROP, true));
        // The crop screen opens from that intent, with its toolbar.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        assertTrue(cropScreen.findViewById(com.yalantis.ucrop.R.id.toolbar) instanceof Toolbar);

        // UCrop's result carries the output URI, and the function answers Lua with that file's
        // path.
        answer(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(Collections.singletonList(outputFile.getAbsolutePath()), lua(8));
    }

    @Test
    public void refusalsAnswerTheirErrorCodes() {
        PickImageFunction.pickFromGallery(9, false, null);
        answerPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleFor(50);
        // A storage refusal answers error1001.
        assertEquals(Collections.singletonList("error1001"), lua(9));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        // With no camera of any kind, the call answers error1003 without waiting for a permission
        // answer.
        PickImageFunction.pickFromCammer(10, false, null);
        idleFor(100);
        assertEquals(Collections.singletonList("error1003"), lua(10));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Camera and storage both refused: Lua is answered once, for the first refusal.
        PickImageFunction.pickFromCammer(13, false, null);
        answerPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleFor(50);
        // A camera refusal gives error1002 even when storage was refused as well.
        assertEquals(Collections.singletonList("error1002"), lua(13));

        PickImageFunction.pickFromCammer(11, false, null);
        answerPermissions(Manifest.permission.CAMERA);
        idleFor(50);
        assertEquals(Collections.singletonList("error1002"), lua(11));
    }

    @Test
    public void cameraPhotoPathReachesLua() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        // A camera app that resolves the capture intent, so the function finds one to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        PickImageFunction.pickFromCammer(12, false, null);
        answerPermissions();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target goes through the app's file provider so the camera app can write to it.
        assertEquals("com.torlerel.zzmjvn.fileprovider", photo.getAuthority());

        // The camera's result carries no data, so the function answers with the file it made for
        // EXTRA_OUTPUT.
        answer(capture, Activity.RESULT_OK, null);
        File photoFile = new File(lua(12).get(0));
        assertEquals(pictures, photoFile.getParentFile());
        // The URI given to the camera maps back to the same file Lua received.
        assertEquals(photo, FileProvider.getUriForFile(activity, "com.torlerel.zzmjvn.fileprovider", photoFile));
    }
}
