/*
 * Tests DisplayCutoutUtil on the started activity's window. It checks reading cutout presence and
 * size, and the modes that extend content under the cutout, block it, go fullscreen or keep a
 * transparent status bar. Each mode is verified through window attributes and the decor view's
 * system UI flags. It also checks reading a vendor notch size from a system property, and RomUtils
 * naming the vendor from system properties and the manufacturer.
 */
package org.brinomex.notchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

public class DisplayCutoutUtilTest extends AppTestBase {
    /**
     * The layout flags that every mode below sets.
     */
    private static final int LAYOUT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private Window window() {
        return activity.getWindow();
    }

    private int cutoutMode() {
        return window().getAttributes().layoutInDisplayCutoutMode;
    }

    private boolean hasFlag(int flag) {
        return (window().getAttributes().flags & flag) != 0;
    }

    @Test
    public void startedWindowHasNoCutout() {
        assertFalse(DisplayCutoutUtil.getInstance().hasDisplayCutout(window()));
        // With no cutout the size is an empty list, not null.
        assertEquals(Collections.emptyList(), DisplayCutoutUtil.getInstance().getDisplayCutoutSize(window()));
        // A window not yet known answers the same, as the support is given it unchecked.
        assertFalse(DisplayCutoutUtil.getInstance().hasDisplayCutout(null));
        assertTrue(DisplayCutoutUtil.getInstance().getDisplayCutoutSize(null).isEmpty());
    }

    @Test
    public void extendThenBlockCutout() {
        DisplayCutoutUtil.getInstance().extendStatusCutout(window(), activity);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, cutoutMode());
        assertTrue(hasFlag(LayoutParams.FLAG_FULLSCREEN));
        // extendStatusCutout sets the FLAG_FULLSCREEN window flag and only layout UI flags,
        // without actually hiding the navigation bar.
        assertEquals(LAYOUT | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                window().getDecorView().getSystemUiVisibility());

        DisplayCutoutUtil.getInstance().windowChangeExtendStatusCutout(window());
        // A window change adds IMMERSIVE_STICKY on top of the flags set before.
        assertEquals(LAYOUT | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                window().getDecorView().getSystemUiVisibility());

        DisplayCutoutUtil.getInstance().blockDisplayCutout(window());
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, cutoutMode());
        // Passing null must not throw.
        DisplayCutoutUtil.getInstance().blockDisplayCutout(null);
    }

    @Test
    public void fullscreenHidesBarsWithoutFullscreenFlag() {
        DisplayCutoutUtil.getInstance().fullscreen(window(), activity);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, cutoutMode());
        // fullscreen hides the bars through system UI flags alone, leaving the FLAG_FULLSCREEN
        // window flag unset.
        assertFalse(hasFlag(LayoutParams.FLAG_FULLSCREEN));
        assertEquals(LAYOUT | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                window().getDecorView().getSystemUiVisibility());

        DisplayCutoutUtil.getInstance().windowChangeFullscreen(window());
        assertTrue((window().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        DisplayCutoutUtil.getInstance().windowChangeTransparentStatusCutout(window());
        // The transparent-status window change resets the UI flags to LAYOUT only, dropping hide
        // and immersive bits.
        assertEquals(LAYOUT, window().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void transparentStatusKeepsBarVisible() {
        // The translucent flag is added first, so the test shows that transparentStatusCutout
        // clears it.
        window().addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
        DisplayCutoutUtil.getInstance().transparentStatusCutout(window(), activity);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, cutoutMode());
        assertEquals(LAYOUT, window().getDecorView().getSystemUiVisibility());
        // hasFlag is true if either bit is set, so false means both were cleared.
        assertFalse(hasFlag(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS));
        assertTrue(hasFlag(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        assertEquals(Color.TRANSPARENT, window().getStatusBarColor());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void oppoNotchFromProperty() {
        // The property value "378,0:702,80" is read as left,top:right,bottom, which gives
        // Rect(378, 0, 702, 80).
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "378,0:702,80");
        assertEquals(Collections.singletonList(new Rect(378, 0, 702, 80)),
                new OppoNotchScreenSupport().getNotchSize(window()));
    }

    @Test
    public void romNamedFromPropertiesAndManufacturer() {
        RomUtils rom = RomUtils.getInstance();
        // With no vendor properties and the default manufacturer, no vendor is detected.
        assertFalse(rom.isMiui() || rom.isHuaWei() || rom.isOppo() || rom.isVivo() || rom.isSmartisan());

        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        ShadowSystemProperties.override("ro.vivo.os.version", "11");
        // The checks are independent, so MIUI and vivo properties can both be true at once.
        assertTrue(rom.isMiui() && rom.isVivo());
        assertFalse(rom.isHuaWei() || rom.isOppo() || rom.isSmartisan());

        ShadowBuild.setManufacturer("HUAWEI");
        // The instance was taken before these overrides, yet its answers follow them, so each
        // check reads the current values.
        assertTrue(rom.isHuaWei());
        assertFalse(rom.isOppo());
    }
}
