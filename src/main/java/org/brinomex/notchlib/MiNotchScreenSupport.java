/*
 * Adapts windows to the notch on Xiaomi devices through hidden platform hooks reached by
 * reflection. Notch presence comes from the ro.miui.notch system property. The notch rectangle
 * comes from framework dimension resources, with a per-model table of pixel sizes used when those
 * resources give nothing. The mode methods share the three-bit notchFlag mask: extendStatusCutout
 * sets those bits in the window's extra flags, and the other three mode methods clear the same
 * bits, so calling any of them undoes the extension. Reflection failures are swallowed or logged,
 * so where a hook is absent the methods do nothing or report no notch.
 */
package org.brinomex.notchlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 小米刘海手机适配
 */
public class MiNotchScreenSupport implements INotchScreenSupport {

    /**
     * The combined mask is 0x700. Every extra-flag call here passes all three bits at once.
     */
    int notchFlag = 0x00000100 | 0x00000200| 0x00000400;//设置extraFlags

    @Override
    public boolean hasNotchInScreen(Window window) {
        // The window is never used, so a null window still gets an answer.
        return isHardwareNotchEnable(window);
    }

    public boolean isHardwareNotchEnable(Window window) {
        try {
            // SystemProperties is not in the public SDK, so getInt is looked up by name and
            // invoked as a static method with a null receiver, defaulting to 0 when the property
            // is unset.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method m = SystemProperties.getMethod("getInt", String.class, int.class);
            int notch = (int) m.invoke(null, "ro.miui.notch", 0);
            // Only the value 1 means a notch; 0, an unset property or any other value gives false.
            if (notch == 1) {
                return true;
            }
        } catch (Exception e) {
            // Any reflection failure is logged and falls through to false.
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 读取系统设置 force_black，值为 0 时返回 true
     */
    private boolean isSettingNotchEnable(Window window) {
        return Settings.Global.getInt(window.getContext().getContentResolver(), "force_black", 0) == 0;
    }

    private boolean isSoftAppNotchEnable(Activity activity) {
        try {
            // extraFlags is looked up as a public field on the runtime class of the window's
            // LayoutParams; where it does not exist, the exception is logged and the result is
            // false.
            Field field = activity.getWindow().getAttributes().getClass().getField("extraFlags");
            field.setAccessible(true);
            int flag = (int) field.get(activity.getWindow().getAttributes());
            // True only when all three bits are set; any subset counts as off.
            if ((flag & notchFlag) == notchFlag) {
                return true;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<Rect> getNotchSize(Window window) {
        List<Rect> rects = new ArrayList<>();
        if (window == null) {
            return rects;
        }
        Context context = window.getContext();
        Resources res = context.getResources();
        Rect rect = new Rect();
        // values[0] is the width and values[1] the height in pixels. Each stays 0 when its
        // resource is absent, because getIdentifier then returns 0 and the read is skipped.
        int[] values = new int[]{0, 0};
        try {
            int resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
            if (resourceId > 0) {
                values[0] = context.getResources().getDimensionPixelSize(resourceId);
            }
            resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0) {
                values[1] = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
        }

        // The model table is consulted only when both lookups gave 0; if just one was found, the
        // rectangle below uses it with the other side left at 0.
        if (values[0] == 0 && values[1] == 0) {
            // For example, MI 8 on a 1080-pixel-wide screen gives left (1080-560)/2 = 260, right
            // 820, top 0, bottom 89. A model not in the table keeps both values at 0 and yields an
            // empty rectangle at the horizontal centre.
            if (TextUtils.equals(Build.MODEL, "MI 8")) {
                values[0] = 560;
                values[1] = 89;
            } else if (TextUtils.equals(Build.MODEL, "MI 8 SE")) {
                values[0] = 540;
                values[1] = 85;
            } else if (TextUtils.equals(Build.MODEL, "MI8 Explorer Edition")) {
                values[0] = 560;
                values[1] = 89;
            } else if (TextUtils.equals(Build.MODEL, "Redmi 6 Pro")) {
                values[0] = 352;
                values[1] = 89;
            }
            rect.left = (res.getDisplayMetrics().widthPixels - values[0]) / 2;
            rect.bottom = values[1];
            rect.right = rect.left + values[0];
            rect.top = 0;
            rects.add(rect);
            return rects;
        }
        // Integer division rounds the left edge down when the width difference is odd, e.g.
        // (1081-560)/2 = 260.
        rect.left = (res.getDisplayMetrics().widthPixels - values[0]) / 2;
        rect.bottom = values[1];
        rect.right = rect.left + values[0];
        rect.top = 0;
        rects.add(rect);
        return rects;
    }

    @Override
    public void extendStatusCutout(Window window, Context context) {
        if (window == null) {
            return;
        }
        try {
            // addExtraFlags is found by reflection. If the lookup or call fails, the status bar
            // colour is not set either, because both steps share one try block.
            Method addExtraFlags = Window.class.getMethod("addExtraFlags", int.class);
            addExtraFlags.invoke(window, notchFlag);
            window.setStatusBarColor(Color.parseColor("#D9D9D9"));
        } catch (Exception e) {
        }
    }

    @Override
    public void setWindowLayoutBlockNotch(Window window) {
        if (window == null) {
            return;
        }
        try {
            // Clears the same three bits that extendStatusCutout sets; any failure is silently
            // ignored.
            Method clearExtraFlags = Window.class.getMethod("clearExtraFlags", int.class);
            clearExtraFlags.invoke(window, notchFlag);
        } catch (Exception e) {
        }
    }

    /**
     * Same clearing as setWindowLayoutBlockNotch; the context argument is not used.
     */
    @Override
    public void transparentStatusCutout(Window window, Context context) {
        if (window == null) {
            return;
        }
        try {
            Method clearExtraFlags = Window.class.getMethod("clearExtraFlags", int.class);
            clearExtraFlags.invoke(window, notchFlag);
        } catch (Exception e) {
        }
    }

    /**
     * Same clearing as setWindowLayoutBlockNotch; the context argument is not used.
     */
    @Override
    public void fullscreen(Window window, Context context) {
        if (window == null) {
            return;
        }
        try {
            Method clearExtraFlags = Window.class.getMethod("clearExtraFlags", int.class);
            clearExtraFlags.invoke(window, notchFlag);
        } catch (Exception e) {
        }
    }

    protected final int getStatusBarHeight(Context context) {
        return 0;
    }

}
