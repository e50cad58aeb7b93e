package org.brinomex.notchlib;

import android.content.Context;
import android.graphics.Rect;
import android.view.Window;

import java.util.List;

/**
 * Per-vendor cutout strategy chosen by DisplayCutoutUtil. getNotchSize should return an empty
 * list, not null, when there is no notch.
 */
public interface INotchScreenSupport {
    /**
     * 判断是否是异形屏
     */
    public boolean hasNotchInScreen(Window window);

    /**
     * 获取异形屏尺寸
     * 返回 List<Rect>
     */
    public List<Rect> getNotchSize(Window window);

    /**
     * 让app的内容避开异形屏
     */
    public void setWindowLayoutBlockNotch(Window window);

    /**
     * Extend cutout area for android P
     */
    public void extendStatusCutout(Window window, Context context);

    /**
     * Fullscreen
     */
    public void fullscreen(Window window, Context context);

    /**
     * Transparent cutout,available for android P
     */
    public void transparentStatusCutout(Window window, Context context);

}
