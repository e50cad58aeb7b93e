package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 坚果刘海手机适配: the ROM's published DisplayUtilsSmt.isFeatureSupport, reached by reflection.
 * Where it is absent there is no notch.
 */
public class SmartisanNotchScreenSupport implements INotchScreenSupport {

    private static final int MASK_NOTCH = 0x00000001;

    @Override
    public boolean hasNotchInScreen(Window window) {
        try {
            Class<?> c = Class.forName("smartisanos.api.DisplayUtilsSmt");
            Method m = c.getMethod("isFeatureSupport", int.class);
            return (boolean) m.invoke(null, MASK_NOTCH);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * No size is read from the ROM: a fixed 82 by 27 dp notch centred at the top edge.
     */
    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        if (window == null || !hasNotchInScreen(window)) {
            return rects;
        }
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        int notchWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, metrics);
        int notchHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, metrics);
        Rect rect = new Rect();
        rect.left = (metrics.widthPixels - notchWidth) / 2;
        rect.right = rect.left + notchWidth;
        rect.top = 0;
        rect.bottom = notchHeight;
        rects.add(rect);
        return rects;
    }

    /**
     * With the status bar shown the content starts below it, and so below the notch.
     */
    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void extendStatusCutout(Window window, Context context) {
    }

    @Override
    public void transparentStatusCutout(Window window, Context context) {
    }

    @Override
    public void fullscreen(Window window, Context context) {
    }
}
