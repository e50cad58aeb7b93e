/*
 * Working replacement for the XXPermissions library's callback (com.hjq.permissions), which is not
 * served here. Only the members the project calls.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or all of the requested permissions are granted; all tells which. */
    void onGranted(List<String> permissions, boolean all);

    /** Some requested permissions are denied; never is true when the user will not be asked again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
