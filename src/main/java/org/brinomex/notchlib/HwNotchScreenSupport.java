/*
 * Reads the notch state and size from the ROM's HwNotchSizeUtil, and turns the notch-use window
 * flag on or off through LayoutParamsEx, all by reflection. Every reflective failure is swallowed,
 * so detection gives false and size gives an empty list. Only extendStatusCutout adds the flag;
 * the other three layout hooks clear it.
 */
package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 华为刘海手机适配: the ROM's published HwNotchSizeUtil and LayoutParamsEx, reached by reflection.
 * Where they are absent there is no notch and the layout hooks leave the window as it is.
 */
public class HwNotchScreenSupport implements INotchScreenSupport {

    // LayoutParamsEx flag that lets the window use the notch area.
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    @Override
    public boolean hasNotchInScreen(Window window) {
        try {
            Class<?> c = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method m = c.getMethod("hasNotchInScreen");
            // The method is static, so it is invoked on null; a null result would fail to unbox,
            // and that is caught like any other failure.
            return (boolean) m.invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The ROM gives {width, height}; the rect is centred at the top edge.
     */
    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        // Checking first means the class is looked up twice, but no rect is built when there is no
        // notch or no window.
        if (window == null || !hasNotchInScreen(window)) {
            return rects;
        }
        try {
            Class<?> c = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            // The rect is added only after every read succeeds, so a short array or a missing
            // method leaves the list empty.
            int[] size = (int[]) c.getMethod("getNotchSize").invoke(null);
            int width = window.getContext().getResources().getDisplayMetrics().widthPixels;
            Rect rect = new Rect();
            // Centred on the screen width: with widthPixels 1080 and size {200, 80}, left is 440,
            // right 640 and bottom 80; an odd difference rounds down.
            rect.left = (width - size[0]) / 2;
            rect.right = rect.left + size[0];
            rect.top = 0;
            rect.bottom = size[1];
            rects.add(rect);
        } catch (Throwable e) {
        }
        return rects;
    }

    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        // Blocking, transparent status and fullscreen all clear the same flag, so these three
        // leave the window in one state; the Context arguments are unused.
        setHwFlags(window, "clearHwFlags");
    }

    @Override
    public void extendStatusCutout(Window window, Context context) {
        setHwFlags(window, "addHwFlags");
    }

    @Override
    public void transparentStatusCutout(Window window, Context context) {
        setHwFlags(window, "clearHwFlags");
    }

    @Override
    public void fullscreen(Window window, Context context) {
        setHwFlags(window, "clearHwFlags");
    }

    private void setHwFlags(Window window, String method) {
        if (window == null) {
            return;
        }
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Class<?> c = Class.forName("com.huawei.android.view.LayoutParamsEx");
            // The wrapper is built around the window's own LayoutParams, and lp is passed back
            // through setAttributes afterwards so the change made through the wrapper is applied.
            Object ex = c.getConstructor(WindowManager.LayoutParams.class).newInstance(lp);
            c.getMethod(method, int.class).invoke(ex, FLAG_NOTCH_SUPPORT);
            window.setAttributes(lp);
        } catch (Throwable e) {
        }
    }
}
