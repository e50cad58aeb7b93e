package org.brinomex.notchlib;

import java.lang.reflect.Method;

/**
 * Reads the hidden android.os.SystemProperties through reflection. An absent key, or a failure to
 * reach the class, gives "".
 */
public class SystemProperties {
    private static final SystemProperties single = new SystemProperties();

    private SystemProperties() {
    }

    public static SystemProperties getSingle() {
        return single;
    }

    public String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
