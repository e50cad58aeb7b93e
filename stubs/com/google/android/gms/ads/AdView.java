/*
 * Plain stand-in for AdMob's banner view (com.google.android.gms.ads.AdView). The placeholder ad
 * is a solid shape with the word "Ad", sized by its AdSize. loadAd answers on the main looper:
 * onAdLoaded for a non-empty ad unit id, else onAdFailedToLoad with a LoadAdError.
 * The full-screen placeholders use it as their content too.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x42, 0x85, 0xF4));
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (adSize.getWidth() * density));
        setMinHeight((int) (adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final String unit = adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (unit == null || unit.isEmpty()) {
                    adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                            "Invalid ad unit id", AdError.DOMAIN));
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
