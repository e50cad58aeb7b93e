/*
 * Tests that the screenshot detector turns a MediaStore change notification into a JSON message
 * for its registered Lua callback. With storage permission, the message carries the image path,
 * which the plugin looks up through the content provider. Without that permission it sends "{}".
 * Before each test, a fake MediaStore provider is installed and callback 21 is registered.
 * imageAdded notifies a change for one image URI, then polls the Lua calls while running the main
 * looper.
 */
package org.brinomex.cocoslib.screenshotdetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenShotDetectorPluginTest extends AppTestBase {
    private static final int CALLBACK = 21;

    /** MediaStore's provider: one row per image URI, its file under Pictures/Screenshots. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA});
            String name = "shot" + uri.getLastPathSegment() + ".png";
            cursor.addRow(new Object[]{name, "/sdcard/Pictures/Screenshots/" + name});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void registerCallback() {
        // Registering under MediaStore.AUTHORITY sends the plugin's queries for image URIs to
        // Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ScreenShotDetectorBridge.registerScreenShotDetectorCallback(CALLBACK);
    }

    private ScreenShotDetectorPlugin plugin() {
        return (ScreenShotDetectorPlugin) activity.getPluginManager().getPlugin("ScreenShotDetector");
    }

    /** Notifies a new image and waits for the observer's thread, running the GL thread meanwhile. */
    private List<String> imageAdded(int id) throws InterruptedException {
        // Clearing the recorded calls first makes the returned list hold only what this
        // notification produced.
        Cocos2dxLuaJavaBridge.calls.clear();
        activity.getContentResolver().notifyChange(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), null);
        // Up to 500 rounds of 10 ms, about 5 s. When detection is stopped the loop runs out and
        // returns an empty list, which is how the stop case is shown.
        for (int i = 0; i < 500 && lua(CALLBACK).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return lua(CALLBACK);
    }

    private static List<String> path(String path) throws Exception {
        // The expected Lua values: a single JSON object holding only the path.
        return Collections.singletonList(new JSONObject().put("path", path).toString());
    }

    @Test
    public void aNewImageReachesLuaWithItsPathAgainAfterRestart() throws Exception {
        // The user refused storage at start, then allows it in the settings.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted after startApp refused it, and the next image already yields a path
        // without restarting detection.
        assertEquals(path("/sdcard/Pictures/Screenshots/shot5.png"), imageAdded(5));

        plugin().stopDetectingScreenShot();
        // After stopDetectingScreenShot, a notification produces nothing for the callback.
        assertEquals(Collections.emptyList(), imageAdded(6));

        plugin().startDetectingScreenShot();
        assertEquals(path("/sdcard/Pictures/Screenshots/shot7.png"), imageAdded(7));
    }

    @Test
    public void withoutStoragePermissionLuaGetsNoPath() throws Exception {
        // startApp refused storage, so the callback still fires, but with an empty JSON object.
        assertEquals(Collections.singletonList("{}"), imageAdded(5));
    }
}
