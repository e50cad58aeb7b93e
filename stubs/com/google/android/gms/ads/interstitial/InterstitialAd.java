/*
 * Plain stand-in for AdMob's InterstitialAd (com.google.android.gms.ads.interstitial). load
 * answers on the main looper: a placeholder ad for a non-empty ad unit id, else a LoadAdError.
 * show covers the activity with the placeholder (an AdView in a full-screen dialog), which closes
 * after SHOWN_MS or on back; an ad shows once.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    public static final long SHOWN_MS = 5000;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                            "Invalid ad unit id", AdError.DOMAIN));
                } else {
                    callback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void show(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        final Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        screen.setContentView(new AdView(activity));
        screen.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                screen.dismiss();
            }
        }, SHOWN_MS);
    }
}
