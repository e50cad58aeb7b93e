/*
 * Plain stand-in for AdMob's LoadAdError (com.google.android.gms.ads): the error an ad load
 * fails with.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
