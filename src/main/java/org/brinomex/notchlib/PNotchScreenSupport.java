package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Android P's DisplayCutout. The notch is read from the decor view's root window insets, so it is
 * known once the window is attached. Below P (an unknown ROM on O) it reports no notch and its
 * layout hooks do nothing.
 */
public class PNotchScreenSupport implements INotchScreenSupport {

    @Override
    public boolean hasNotchInScreen(Window window) {
        return getCutout(window) != null;
    }

    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        DisplayCutout cutout = getCutout(window);
        if (cutout != null) {
            rects.addAll(cutout.getBoundingRects());
        }
        return rects;
    }

    private DisplayCutout getCutout(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    /**
     * Content never goes into the cutout area.
     */
    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
    }

    /**
     * Content is laid out into the cutout on the short edges.
     */
    @Override
    public void extendStatusCutout(Window window, Context context) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    /**
     * With the bars hidden the content also fills the cutout.
     */
    @Override
    public void fullscreen(Window window, Context context) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    /**
     * Content goes under the visible status bar and its cutout. The window draws the bar's
     * background itself, so the transparent colour DisplayCutoutUtil set shows.
     */
    @Override
    public void transparentStatusCutout(Window window, Context context) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    private void setCutoutMode(Window window, int mode) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = mode;
        window.setAttributes(lp);
    }
}
