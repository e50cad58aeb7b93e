/*
 * Plain stand-in for AdMob's RewardedAd (com.google.android.gms.ads.rewarded). load answers on
 * the main looper: a placeholder ad for a non-empty ad unit id, else a LoadAdError. show covers
 * the activity with the placeholder (an AdView in a full-screen dialog) and calls
 * onAdShowedFullScreenContent; after SHOWN_MS onUserEarnedReward (one "Reward") and the dialog
 * closes; closing it (also on back) gives onAdDismissedFullScreenContent. A second show fails.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * load ignores its context and AdRequest and needs no network, unlike AdMob; the reward here is
 * one "Reward", not the amount and type set for the ad unit.
 */
public class RewardedAd {
    public static final long SHOWN_MS = 5000;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                            "Invalid ad unit id", AdError.DOMAIN));
                } else {
                    callback.onAdLoaded(new RewardedAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final FullScreenContentCallback events = callback != null ? callback : new FullScreenContentCallback() {
        };
        if (shown) {
            events.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown.", AdError.DOMAIN));
            return;
        }
        shown = true;
        final Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        screen.setContentView(new AdView(activity));
        screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                events.onAdDismissedFullScreenContent();
            }
        });
        screen.show();
        events.onAdShowedFullScreenContent();
        // The reward comes after a fixed SHOWN_MS, not when the real ad's content finishes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!screen.isShowing()) {
                    return;
                }
                listener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return "Reward";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                screen.dismiss();
            }
        }, SHOWN_MS);
    }
}
