/*
 * Drives CheckVirtualFunction's static checks by changing the one input each check reads: the
 * application's debuggable flag, installed packages, marker files or system properties. The
 * emulator lists are global state that the add calls fill and the del calls empty, so each test
 * removes what it added. When a positive check is given a non-zero callback id, it also posts a
 * JSON reason to Lua, which arrives only after idle().
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Collections;

/** The environment checks Lua runs: debug flag, emulator signs, Xposed, debugger, app container. */
public class CheckVirtualFunctionTest extends AppTestBase {
    @Test
    public void debugChecksFollowTheDebuggableFlag() {
        ApplicationInfo info = activity.getApplicationInfo();
        // The flag is cleared on the live ApplicationInfo, which both checks then read. Clearing
        // it first keeps the false case independent of the build type.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(CheckVirtualFunction.checkIsDebug());
        assertFalse(CheckVirtualFunction.checkDebuggable());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(CheckVirtualFunction.checkIsDebug());
        assertTrue(CheckVirtualFunction.checkDebuggable());
    }

    @Test
    public void emulatorPackageListDecides() {
        PackageInfo simulator = new PackageInfo();
        simulator.packageName = "com.example.simulator";
        shadowOf(activity.getPackageManager()).installPackage(simulator);
        // A package that is installed but not yet listed does not count.
        assertFalse(CheckVirtualFunction.checkIsRunningInEmulator(3));

        // The list is comma separated; the empty item and the absent package are skipped without
        // error.
        CheckVirtualFunction.addSimuPkgs("com.example.absent,,com.example.simulator");
        assertTrue(CheckVirtualFunction.checkIsRunningInEmulator(3));
        idle();
        // The reason gives the kind of match, pkg, followed by the package that matched.
        assertEquals(Collections.singletonList("{\"emulatorInfo\":\"pkg:com.example.simulator\"}"), lua(3));

        CheckVirtualFunction.delSimuPkgs("com.example.simulator,com.example.absent");
        assertFalse(CheckVirtualFunction.checkIsRunningInEmulator(3));
    }

    @Test
    public void emulatorFileAndShellPropertyListsDecide() throws Exception {
        File mark = File.createTempFile("emulator", ".mark");
        CheckVirtualFunction.addSimuFiles(mark.getAbsolutePath());
        // The check still answers with callback id 0; the empty lua(0) below shows that no reason
        // is posted for that id.
        assertTrue(CheckVirtualFunction.checkIsRunningInEmulator(0));
        CheckVirtualFunction.delSimuFiles(mark.getAbsolutePath());
        assertFalse(CheckVirtualFunction.checkIsRunningInEmulator(0));

        ShadowSystemProperties.override("ro.example.emulated", "1");
        // Properties come as a JSON object mapping a name to its expected value, so a match needs
        // the override set just above.
        CheckVirtualFunction.addShellProps("{\"ro.example.emulated\":1}", "");
        assertTrue(CheckVirtualFunction.checkIsRunningInEmulator(4));
        idle();
        // For a property the reason is prop: followed by name=value.
        assertEquals(Collections.singletonList("{\"emulatorInfo\":\"prop:ro.example.emulated=1\"}"), lua(4));
        CheckVirtualFunction.delShellProps("ro.example.emulated", "");
        assertFalse(CheckVirtualFunction.checkIsRunningInEmulator(0));
        assertTrue(lua(0).isEmpty());
        mark.delete();
    }

    @Test
    public void xposedDebuggerAndContainerAreNotFoundHere() {
        assertFalse(CheckVirtualFunction.checkIsXposedExist());
        assertFalse(CheckVirtualFunction.checkXposedExistAndDisableIt());
        // This call is only made, not asserted; it just has to return without error here.
        CheckVirtualFunction.checkIsBeingTracedByC();
        assertFalse(CheckVirtualFunction.isRunInVirtual(0));

        // A plugged-in battery state is broadcast sticky, so it is already present when the
        // debugger check runs.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(CheckVirtualFunction.checkDebuggerAttach());
    }
}
