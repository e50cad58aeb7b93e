/*
 * Tests how the device id is built and kept. getOpenUDID derives the id from the Android id.
 * tryLoadOpenUDID and assureSaveOpenUDID store it and reload it from the open_uuid prefs and from
 * a copy on external storage. That copy lives in the app's external files dir for GetUUIDFunction
 * and in the external storage root for GetUUIDFunctionOld. Loading prefers a saved value over the
 * argument, so the argument is kept only when nothing was saved. Storage is mounted and its
 * permissions granted before each test so the external copies can be written.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** The device id Lua asks for, and its copies in prefs and on external storage. */
public class GetUUIDFunctionTest extends AppTestBase {
    @Before
    public void storage() {
        // Without a mounted state and the granted permissions, the external copies could not be
        // written and the reload from file could not be tested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String prefs() {
        // Reads the same prefs name and key the functions write; it returns null when nothing is
        // saved.
        return activity.getSharedPreferences("open_uuid.xml", Context.MODE_PRIVATE).getString("open_uuid", null);
    }

    private void clearPrefs() {
        // commit rather than apply, so the prefs are already empty when the next call reads them.
        activity.getSharedPreferences("open_uuid.xml", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openUdidIsTheAndroidIdsNameBasedUuidAndTheOldClassPrefersTheMac() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);

        // nameUUIDFromBytes gives a name-based (version 3) UUID over the id's UTF-8 bytes, so the
        // same Android id always yields the same UUID.
        String expected = UUID.nameUUIDFromBytes("5f3c1a2b".getBytes(StandardCharsets.UTF_8)).toString();
        // From Android 10 the MAC is not tried.
        assertEquals(expected, GetUUIDFunction.getOpenUDID());
        // The old class returns the wifi MAC as it is whenever one is set.
        assertEquals("0a:1b:2c:3d:4e:5f", GetUUIDFunctionOld.getOpenUDID());
    }

    @Test
    public void freshInstallKeepsTheGivenIdAndLaterLoadsTheSavedOne() throws Exception {
        // With nothing saved yet, the given id is returned and written to prefs.
        assertEquals("abc", GetUUIDFunction.tryLoadOpenUDID("abc"));
        assertEquals("abc", prefs());
        // Once an id is saved, a different argument is ignored.
        assertEquals("abc", GetUUIDFunction.tryLoadOpenUDID("xyz"));

        GetUUIDFunction.assureSaveOpenUDID("def");
        // The external copy is this subfolder and file name under the app's external files dir.
        File file = new File(activity.getExternalFilesDir(null), "qiqilaiyifan/qiqilaiyifan.abc");
        assertEquals("def", read(file));
        assertEquals("def", GetUUIDFunction.tryLoadOpenUDID("xyz"));
        // With the prefs cleared, the id is read back from the file copy.
        clearPrefs();
        assertEquals("def", GetUUIDFunction.tryLoadOpenUDID("xyz"));
    }

    @Test
    public void oldClassKeepsTheGivenIdAndLaterLoadsTheSavedOne() throws Exception {
        assertEquals("abc", GetUUIDFunctionOld.tryLoadOpenUDID("abc"));
        assertEquals("abc", prefs());

        GetUUIDFunctionOld.assureSaveOpenUDID("def");
        // The old class writes its copy under the external storage root instead of the app's own
        // dir.
        File file = new File(Environment.getExternalStorageDirectory(), "qiqilaiyifan/qiqilaiyifan.abc");
        assertEquals("def", read(file));
        assertEquals("def", GetUUIDFunctionOld.tryLoadOpenUDID("xyz"));
        clearPrefs();
        assertEquals("def", GetUUIDFunctionOld.tryLoadOpenUDID("xyz"));
    }

    @Test
    public void downloadsCopyIsItsOwnEntryAndLeavesTheAppsOtherDownloadsAlone() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Another Downloads entry owned by the app, used to check that saving the id neither
        // overwrites nor deletes it.
        ContentValues report = new ContentValues();
        report.put(MediaStore.Downloads.TITLE, "report");
        report.put(MediaStore.Downloads.DISPLAY_NAME, "report.txt");
        Uri other = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, report);
        try (OutputStream out = resolver.openOutputStream(other)) {
            out.write("report".getBytes(StandardCharsets.UTF_8));
        }

        GetUUIDFunction.assureSaveOpenUDID("def");
        clearPrefs();
        // Prefs and file copy are both gone, so the id can only come back from its Downloads copy.
        new File(activity.getExternalFilesDir(null), "qiqilaiyifan/qiqilaiyifan.abc").delete();
        assertEquals("def", GetUUIDFunction.tryLoadOpenUDID("xyz"));
        try (InputStream in = resolver.openInputStream(other)) {
            // The other download still reads back its own content.
            assertEquals("report", new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine());
        }
    }
}
