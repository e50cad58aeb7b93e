package org.brinomex.notchlib;

import android.os.Build;

/**
 * Names the vendor ROM from its own system property (a ROM version that only that ROM sets) or,
 * failing that, from Build.MANUFACTURER. Each call reads the current values.
 */
public class RomUtils {
    private static final RomUtils instance = new RomUtils();

    private RomUtils() {
    }

    public static RomUtils getInstance() {
        return instance;
    }

    public boolean isHuaWei() {
        return is("ro.build.version.emui", "HUAWEI");
    }

    public boolean isMiui() {
        return is("ro.miui.ui.version.name", "Xiaomi");
    }

    public boolean isOppo() {
        return is("ro.build.version.opporom", "OPPO");
    }

    public boolean isVivo() {
        return is("ro.vivo.os.version", "vivo");
    }

    public boolean isSmartisan() {
        return is("ro.smartisan.version", "smartisan");
    }

    private boolean is(String romProperty, String manufacturer) {
        return !SystemProperties.getSingle().get(romProperty).isEmpty()
                || manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
