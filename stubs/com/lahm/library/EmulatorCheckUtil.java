/*
 * Working replacement for the EasyProtector library's emulator check (com.lahm.library), which is
 * not served here. It looks at the real device: Build values, and the configured lists of emulator
 * packages (installed?), files (present?), broadcast actions (a receiver answers?), URI schemes (an
 * activity opens them?) and shell properties; the add/del calls change the lists.
 */
package com.lahm.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmulatorCheckUtil {
    private static final Set<String> simuPkgs = new LinkedHashSet<>();
    private static final Set<String> simuFiles = new LinkedHashSet<>(Arrays.asList(
            "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/system/bin/qemu-props"));
    private static final Set<String> simuReceivers = new LinkedHashSet<>();
    private static final Set<String> simuSchemes = new LinkedHashSet<>();
    /** Property name -> text its value holds on an emulator; one match is enough. */
    private static final Map<String, String> shellProps = new LinkedHashMap<>();
    /** Weaker signs, same form: two matches or more are needed. */
    private static final Map<String, String> extraShellProps = new LinkedHashMap<>();

    static {
        shellProps.put("ro.kernel.qemu", "1");
        shellProps.put("ro.boot.qemu", "1");
        extraShellProps.put("ro.product.model", "sdk");
        extraShellProps.put("ro.build.fingerprint", "generic");
        extraShellProps.put("ro.product.device", "generic");
    }

    public static synchronized void addSimuPkgs(List<String> names) {
        addAll(simuPkgs, names);
    }

    public static synchronized void addSimuFiles(List<String> names) {
        addAll(simuFiles, names);
    }

    public static synchronized void addSimuReceivers(List<String> names) {
        addAll(simuReceivers, names);
    }

    public static synchronized void addSimuScheme(List<String> names) {
        addAll(simuSchemes, names);
    }

    public static synchronized void addShellProps(Map<String, String> props, Map<String, String> extraProps) {
        shellProps.putAll(props);
        extraShellProps.putAll(extraProps);
    }

    public static synchronized void delSimuPkgs(List<String> names) {
        simuPkgs.removeAll(names);
    }

    public static synchronized void delSimuFiles(List<String> names) {
        simuFiles.removeAll(names);
    }

    public static synchronized void delSimuReceivers(List<String> names) {
        simuReceivers.removeAll(names);
    }

    public static synchronized void delSimuScheme(List<String> names) {
        simuSchemes.removeAll(names);
    }

    public static synchronized void delShellProps(Set<String> names, Set<String> extraNames) {
        shellProps.keySet().removeAll(names);
        extraShellProps.keySet().removeAll(extraNames);
    }

    /** The signs of an emulator found on this device, joined by ";", or "" when there is none. */
    static synchronized String check(Context context) {
        List<String> found = new ArrayList<>();
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase();
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")) {
            found.add("build:" + Build.HARDWARE + "/" + Build.MODEL);
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : simuPkgs) {
            try {
                pm.getPackageInfo(pkg, 0);
                found.add("pkg:" + pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        for (String path : simuFiles) {
            if (new File(path).exists()) {
                found.add("file:" + path);
            }
        }
        for (String action : simuReceivers) {
            if (!pm.queryBroadcastReceivers(new Intent(action), 0).isEmpty()) {
                found.add("receiver:" + action);
            }
        }
        for (String scheme : simuSchemes) {
            if (!pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://")), 0).isEmpty()) {
                found.add("scheme:" + scheme);
            }
        }
        found.addAll(matchingProps(shellProps));
        List<String> extra = matchingProps(extraShellProps);
        if (extra.size() >= 2) {
            found.addAll(extra);
        }
        return TextUtils.join(";", found);
    }

    private static void addAll(Set<String> set, Collection<String> names) {
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                set.add(name);
            }
        }
    }

    /** Properties whose value holds the given text (an empty text: whose value is set at all). */
    private static List<String> matchingProps(Map<String, String> props) {
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, String> entry : props.entrySet()) {
            String value = getProperty(entry.getKey());
            String sign = entry.getValue() == null ? "" : entry.getValue();
            if (!TextUtils.isEmpty(value) && value.toLowerCase().contains(sign.toLowerCase())) {
                matches.add("prop:" + entry.getKey() + "=" + value);
            }
        }
        return matches;
    }

    private static String getProperty(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return "";
        }
    }
}
