/*
 * Tests that the patch-update plugin rebuilds an APK from a bsdiff patch made against the
 * installed APK, and that it reports 1 or 0 to a Lua callback id. genApk returns at once, and its
 * result reaches Lua only through tasks posted to the main looper. awaitLua therefore polls the
 * recorded Lua calls while advancing that looper.
 */
package org.brinomex.cocoslib.patchupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PatchUpdatePluginTest extends AppTestBase {

    private PatchUpdatePlugin plugin() {
        return (PatchUpdatePlugin) activity.getPluginManager().getPlugin("PatchUpdate");
    }

    /** Waits for the merge thread, running the main looper (the GL thread) meanwhile. */
    private static List<String> awaitLua(int id) throws InterruptedException {
        // Polls at most 1000 rounds of 10 ms real sleep plus 60 ms of looper clock, so it waits
        // about 10 s before giving up; it returns an empty list if nothing arrived.
        for (int i = 0; i < 1000 && lua(id).isEmpty(); i++) {
            Thread.sleep(10);
            idleFor(60);
        }
        return lua(id);
    }

    @Test
    public void genApkMergesADiffOfTheInstalledApk() throws Exception {
        File installed = new File(activity.getPackageResourcePath());
        assertTrue(installed.isFile());
        byte[] old = Files.readAllBytes(installed.toPath());
        // A newer APK: bytes changed, a part left out, some added at the end.
        byte[] newer = Arrays.copyOfRange(old, old.length / 10, old.length + 3000);
        // Flipping every 1999th byte changes data throughout but leaves long matching runs between
        // changes, so the diff stays small.
        for (int i = 0; i < newer.length; i += 1999) {
            newer[i] ^= 0x5a;
        }
        File dir = activity.getCacheDir();
        File newerFile = new File(dir, "newer.apk");
        Files.write(newerFile.toPath(), newer);
        File patch = new File(dir, "update.patch");

        assertEquals(0, PatchUpdateUtil.bsdiffUpdate(installed.getPath(), newerFile.getPath(), patch.getPath()));
        // A patch under a quarter of the new size shows that bsdiff reused the installed bytes
        // rather than storing the new file whole.
        assertTrue(patch.length() < newer.length / 4);

        File dest = new File(dir, "merged.apk");
        // The return value 1 only means the merge was started; the merge result arrives later on
        // Lua id 5, which is then released.
        assertEquals(1, plugin().genApk(patch.getPath(), dest.getPath(), 5));
        assertEquals(Collections.singletonList("1"), awaitLua(5));
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(5));
        assertArrayEquals(newer, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void aMissingOrBrokenPatchGivesZero() throws Exception {
        File dir = activity.getCacheDir();
        File dest = new File(dir, "merged.apk");
        plugin().genApk(new File(dir, "none.patch").getPath(), dest.getPath(), 6);
        assertEquals(Collections.singletonList("0"), awaitLua(6));

        File broken = new File(dir, "broken.patch");
        Files.write(broken.toPath(), "BSDIFF40 but nothing after it".getBytes("UTF-8"));
        plugin().genApk(broken.getPath(), dest.getPath(), 7);
        assertEquals(Collections.singletonList("0"), awaitLua(7));
        // A failed merge must not leave a partial APK at the destination.
        assertFalse(dest.exists());
    }
}
