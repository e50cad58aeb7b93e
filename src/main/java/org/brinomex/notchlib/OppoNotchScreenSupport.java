/*
 * Adapts windows to the notch on Oppo devices. Notch presence is a system feature check through
 * the package manager. The notch size is parsed from a system property, with a fixed 324 by 80
 * pixel rectangle whenever the property is missing, empty or not made of four parts. Only
 * setWindowLayoutBlockNotch changes the window; the other mode methods are empty.
 */
package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class OppoNotchScreenSupport implements INotchScreenSupport {

    @Override
    public boolean hasNotchInScreen(Window window) {
        // A null window reports no notch instead of failing in the feature lookup.
        return window == null ? false : isHardwareNotchEnable(window);
    }

    private boolean isHardwareNotchEnable(Window window) {
        // Presence depends only on whether the package manager reports this feature.
        return window.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        if (window == null) {
            return rects;
        }
        String screenIndex = SystemProperties.getSingle().get("ro.oppo.screen.heteromorphism");
        // A missing or empty property falls back to a 324 by 80 rectangle centred on the screen,
        // e.g. left 378 and right 702 on a 1080-pixel-wide screen.
        if (screenIndex == null || screenIndex.equals("")) {
            DisplayMetrics res = window.getContext().getResources().getDisplayMetrics();
            Rect rect = new Rect();
            rect.left = (res.widthPixels - 324) / 2;
            rect.right = rect.left + 324;
            rect.bottom = 80;
            rect.top = 0;
            rects.add(rect);
            return rects;
        }
        // The property is split on commas and colons and must give exactly four numbers. Width is
        // the third minus the first, and height is the fourth minus the second, so 378,0:702,80
        // (left,top:right,bottom) gives 324 by 80. A non-numeric part throws NumberFormatException out of this method.
        String[] screens = screenIndex.split(",|:");
        if (screens != null && screens.length == 4) {
            int w = Integer.valueOf(screens[2]).intValue() - Integer.valueOf(screens[0]).intValue();
            int h = Integer.valueOf(screens[3]).intValue() - Integer.valueOf(screens[1]).intValue();
            DisplayMetrics res = window.getContext().getResources().getDisplayMetrics();
            Rect rect = new Rect();
            // Only the width and height come from the property; the left edge is recomputed by
            // centring on the current display width rather than taken from the first number.
            rect.left = (res.widthPixels - w) / 2;
            rect.right = rect.left + w;
            rect.bottom = h;
            rect.top = 0;
            rects.add(rect);
            return rects;
        }

        // Reached when the property has a value that does not split into four parts; it uses the
        // same 324 by 80 default as the empty case.
        DisplayMetrics res = window.getContext().getResources().getDisplayMetrics();
        Rect rect = new Rect();
        rect.left = (res.widthPixels - 324) / 2;
        rect.right = rect.left + 324;
        rect.bottom = 80;
        rect.top = 0;
        rects.add(rect);

        return rects;
    }

    /**
     * Left empty, so extending content into the cutout has no effect here.
     */
    @Override
    public void extendStatusCutout(Window window, Context context) {
    }

    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        if (window == null) {
            return;
        }
        // Clearing both flags shows the status bar and stops it being translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The AND of the two layout constants with the current visibility replaces the decor
        // view's whole system-UI visibility.
        int sysUi = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(sysUi);
    }

    @Override
    public void transparentStatusCutout(Window window, Context context) {
    }

    @Override
    public void fullscreen(Window window, Context context) {
    }
}
