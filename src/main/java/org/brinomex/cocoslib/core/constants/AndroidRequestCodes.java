/*
 * Holds distinct request codes for permission requests so their results can be told apart by
 * requestCode.
 */
package org.brinomex.cocoslib.core.constants;

/**
 * Constants class for request code.
 */
public final class AndroidRequestCodes {
    public static final int REQUEST_CODE_PERMISSION_EXTERNAL    = 10000;

    public static final int REQUEST_CODE_PERMISSION_LOCATION    = 10096;

    public static final int REQUEST_CODE_PERMISSION_LOCATION_NATIVE = 10097;
}
