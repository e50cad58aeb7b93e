/*
 * Checks APKFunction's two calls. installApk must write nothing itself but hand an existing file
 * to a viewer through a read-granted content URI, and must start nothing for a path outside the
 * provider's roots. getAPKInformations must turn the installed package's archive into a JSON
 * string, and must return the empty string for a missing or empty path. Each test uses the
 * activity the shared base sets up, and it drains queued work with idle() before looking at
 * started activities.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** Installing a downloaded APK and reading an APK's package information. */
public class APKFunctionTest extends AppTestBase {
    @Test
    public void installApkOpensTheFileThroughTheFileProvider() throws Exception {
        // The file goes under the external files dir, the root the provider's path mapping shares.
        // The subfolder is made first so the write cannot fail on a missing parent.
        File apk = new File(activity.getExternalFilesDir(null), "update/game.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Four bytes are enough, because the install only has to find a file, not parse it.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        APKFunction.installApk(apk.getAbsolutePath());
        // installApk queues its work, so nothing has started until the main looper is drained.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.torlerel.zzmjvn.fileprovider", intent.getData().getAuthority());
        // Only the tail of the path is fixed, since the provider picks its own prefix for the
        // mapped root.
        assertTrue(intent.getData().getPath(), intent.getData().getPath().endsWith("/update/game.apk"));
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Each flag is tested by its own bit, so other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void apkOutsideTheProviderPathsIsNotOpened() throws Exception {
        // The cache dir lies outside the shared paths, and the file is never even created, so no
        // activity may start.
        File apk = new File(activity.getCacheDir(), "game.apk");
        // Lua calls from the engine's GL thread, so the install runs as a task on the UI thread.
        Thread glThread = new Thread(() -> APKFunction.installApk(apk.getAbsolutePath()));
        glThread.start();
        glThread.join();
        idle();
        // null means no install intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkInformationsOfTheBuiltPackage() {
        // The installed package: under Robolectric, the one aapt built.
        String apk = activity.getPackageResourcePath();
        // The expected values are the ones built into the test package, so a version change in the
        // build must be mirrored here.
        assertEquals("{\"packageName\":\"com.torlerel.zzmjvn\",\"versionName\":\"1.0.3\",\"versionCode\":15}",
                APKFunction.getAPKInformations(apk));
        // A missing file and an empty path both answer the empty string, not null and not an
        // exception.
        assertEquals("", APKFunction.getAPKInformations(apk + ".missing"));
        assertEquals("", APKFunction.getAPKInformations(""));
    }
}
