/*
 * Plain stand-in for AdMob's AdListener (com.google.android.gms.ads): the banner's events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
