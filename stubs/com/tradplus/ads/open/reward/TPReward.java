/*
 * Plain stand-in for TradPlus' rewarded ad (com.tradplus.ads.open.reward.TPReward), an ad
 * service. A load takes LOAD_MS on the main looper (started at once when auto-load is on, else by
 * loadAd) and reports onAdStartLoad, oneLayerLoadStart, then oneLayerLoaded, onAdLoaded,
 * onAdAllLoaded(true) for a placeholder ad of its unit id, or for an empty unit id
 * oneLayerLoadFailed, onAdFailed with a TPAdError, onAdAllLoaded(false). showAd covers the
 * activity with the placeholder (a solid shape with the word "Ad" in a full-screen dialog):
 * onAdImpression; after SHOWN_MS onAdReward and it closes; closing (also on back) gives
 * onAdClosed, and with auto-load on the next load starts. onDestroy drops the listeners and any
 * pending load.
 */
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;

public class TPReward {
    public static final long LOAD_MS = 300;
    public static final long SHOWN_MS = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final boolean autoLoad;
    private RewardAdListener adListener;
    private LoadAdEveryLayerListener allAdLoadListener;
    private boolean ready;
    private String scenarioId;

    public TPReward(Context context, String adUnitId, boolean autoLoad) {
        this.adUnitId = adUnitId;
        this.autoLoad = autoLoad;
        if (autoLoad) {
            loadAd();
        }
    }

    public void setAdListener(RewardAdListener listener) {
        adListener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
        allAdLoadListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void entryAdScenario(String sceneId) {
        scenarioId = sceneId;
    }

    public void loadAd() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TPAdInfo info = new TPAdInfo(adUnitId, "Placeholder");
                LoadAdEveryLayerListener layers = allAdLoadListener;
                if (layers != null) {
                    layers.onAdStartLoad(adUnitId);
                    layers.oneLayerLoadStart(info);
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    TPAdError error = new TPAdError(1, "empty ad unit id");
                    if (layers != null) layers.oneLayerLoadFailed(error, info);
                    if (adListener != null) adListener.onAdFailed(error);
                    if (layers != null) layers.onAdAllLoaded(false);
                } else {
                    ready = true;
                    if (layers != null) layers.oneLayerLoaded(info);
                    if (adListener != null) adListener.onAdLoaded(info);
                    if (layers != null) layers.onAdAllLoaded(true);
                }
            }
        }, LOAD_MS);
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
        allAdLoadListener = null;
        ready = false;
    }

    public void showAd(Activity activity, String sceneId) {
        final TPAdInfo info = new TPAdInfo(adUnitId, "Placeholder");
        if (!ready) {
            if (adListener != null) adListener.onAdVideoError(info, new TPAdError(2, "ad not ready"));
            return;
        }
        ready = false;
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        final Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        screen.setContentView(ad);
        screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adListener != null) adListener.onAdClosed(info);
                if (autoLoad) {
                    loadAd();
                }
            }
        });
        screen.show();
        if (adListener != null) adListener.onAdImpression(info);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screen.isShowing()) {
                    if (adListener != null) adListener.onAdReward(info);
                    screen.dismiss();
                }
            }
        }, SHOWN_MS);
    }
}
