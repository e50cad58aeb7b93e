/*
 * Adapts windows to the notch on Vivo devices. Presence is asked of a platform feature class
 * through reflection. The notch size is never queried: it is fixed at 100 by 27 dp, centred at the
 * top of the screen. Only setWindowLayoutBlockNotch changes the window; the other mode methods are
 * empty.
 */
package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VivoNotchScreenSupport implements INotchScreenSupport {


    private final int VIVO_NOTCH = 32;//是否有刘海
    private final int VIVO_FILLET = 8;//是否有圆角


    @Override
    public boolean hasNotchInScreen(Window window) {
        return isHardwareNotchEnable(window);
    }


    protected boolean isHardwareNotchEnable(Window window) {
        try {
            // A null window, or any missing class or method, is caught as a Throwable and reported
            // as no notch.
            Class mClass = window.getContext().getClassLoader().loadClass("android.util.FtFeature");
            Method method = mClass.getMethod("isFeatureSupport", int.class);
            // The class is loaded through the window's class loader. isFeatureSupport is static,
            // so passing the Class object as receiver still works.
            boolean isP = (boolean) method.invoke(mClass, VIVO_NOTCH);
            boolean isF = (boolean) method.invoke(mClass, VIVO_FILLET);
            // Either feature counts, so a screen with rounded corners but no notch also reports a
            // notch. The non-short-circuit OR has no effect here, because both values have already
            // been computed.
            return isP | isF;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        if (window == null) {
            return rects;
        }
        Rect rect = new Rect();
        final DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        // The dp sizes are converted to pixels and truncated by the int cast. At density 3.0 that
        // is 300 by 81, so on a 1080-pixel-wide screen left is 390 and right 690.
        int notchWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
        int notchHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, metrics);
        rect.left = (metrics.widthPixels - notchWidth) / 2;
        rect.right = rect.left + notchWidth;
        rect.top = 0;
        rect.bottom = notchHeight;
        rects.add(rect);

        return rects;
    }

    @Override
    public void extendStatusCutout(Window window, Context context) {

    }

    /**
     * 填充状态栏
     */
    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        if (window == null) {
            return;
        }
        // Clearing both flags shows the status bar and stops it being translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        // The AND of the two layout constants with the current visibility replaces the decor
        // view's whole system-UI visibility.
        int sysUi = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(sysUi);
    }

    @Override
    public void transparentStatusCutout(Window window, Context context) {
    }

    @Override
    public void fullscreen(Window window, Context context) {
    }
}
