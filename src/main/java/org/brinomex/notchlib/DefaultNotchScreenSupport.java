/*
 * No-cutout implementation: it reports no notch, returns an empty rectangle list, and every window
 * method does nothing. DisplayCutoutUtil uses it below API 26.
 */
package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * 例如自己写了一个伪异形屏的屏幕，就继承DefaultNotchScreenSupport实现
 */

public class DefaultNotchScreenSupport implements INotchScreenSupport {
    @Override
    public boolean hasNotchInScreen(Window window) {
        return false;
    }

    @Override
    public List<Rect> getNotchSize(Window window) {
        // A new empty list on each call, never null, so callers can iterate without a null check.
        return new ArrayList<Rect>();
    }

    @Override
    public void setWindowLayoutBlockNotch(Window window) {

    }

    @Override
    public void extendStatusCutout(Window window, Context context) {

    }

    @Override
    public void fullscreen(Window window, Context context) {

    }

    @Override
    public void transparentStatusCutout(Window window, Context context) {

    }
}
