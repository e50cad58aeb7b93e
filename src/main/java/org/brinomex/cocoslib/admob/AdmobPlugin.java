/*
 * Wraps the Google Mobile Ads SDK for one activity: a banner, one interstitial and a pool of
 * rewarded ads keyed by ad unit id. The activity comes from onCreate, so the ad calls need
 * onCreate to have run first; init starts the SDK asynchronously. Both full-screen formats follow
 * a preload-then-show cycle: a preload stores the loaded ad in a field, showing it drops it, and a
 * fresh load is then issued for the same unit. Rewarded outcomes go out through
 * AdmobBridge.callRewardLuaCallback, with "fail" when nothing is ready.
 */
package org.brinomex.cocoslib.admob;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class AdmobPlugin extends LifecycleObserverAdapter implements IPlugin {

    private static final String TAG = AdmobPlugin.class.getSimpleName();
    private String pluginId;
    private Activity mActivity;
    private AdView banner;
    private boolean isInit;
    /**
     * Holds only ads that finished loading, keyed by ad unit id; an id whose load is pending or
     * failed has no entry.
     */
    private Map<String, RewardedAd> rewardedAdMap = new HashMap<String, RewardedAd>();
    /**
     * Null until a load succeeds, and cleared again after a failed load or once the ad is shown.
     */
    private InterstitialAd mInterstitialAd;

    private String bannerId;
    private String interstitialAdId;
    /**
     * Last comma-separated id list given to preloadRewardAds, kept so loadRewardAds can request
     * the whole set again when nothing is ready.
     */
    private String rewardsStr;

    private RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
        public void onRewardedAdLoaded() {
            Log.d(TAG, "onRewardedAdLoaded");
        }

        public void onRewardedAdFailedToLoad(int errorCode) {
            Log.d(TAG, "onRewardedAdFailedToLoad code:" + errorCode);
        }
    };

    @Override
    public void initialize() {
        // Registers this plugin as an observer of the activity wrapper; mActivity is filled only
        // by onCreate, not here.
        Cocos2dxActivityWrapper.getContext().addObserver(this);
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);

        mActivity = activity;
    }

    public void init() {
        MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Set from the completion callback, not when initialize returns.
                isInit = true;
                Log.d(TAG, "onInitializationComplete");
            }
        });
    }

    public void loadBannerAds(String bannerId) {
        Log.d(TAG, "loadBannerAds bannerId:" + bannerId);
        // Removes any banner already on screen and drops the reference, so the null check below
        // builds a new AdView for the new unit id.
        unloadBannerAds();
        this.bannerId = bannerId;
        if (banner == null) {
            banner = new AdView(mActivity);
            final AdSize adSize = AdSize.BANNER;
            banner.setAdSize(adSize);
        }

        banner.setAdUnitId(bannerId);
        // loadAd is asynchronous; the listener set below receives the outcome.
        banner.loadAd(new AdRequest.Builder().build());
        // Kept hidden while the request is in flight; onAdLoaded makes it visible, so the banner
        // stays hidden until some load succeeds.
        banner.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Adds the banner over the activity content, centered both horizontally and vertically.
        mActivity.addContentView(banner, adParams);
        // One-element array because the anonymous listener can only capture effectively final
        // locals but must bump this counter; each loadBannerAds call starts again at 0.
        int retry[] = {0};

        banner.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                Log.d(TAG, bannerId + " " + "onAdOpened:");
            }

            // The check compares before incrementing: failures seen at counts 0 to 4 each reload,
            // so a unit gets the first load plus five retries, and the sixth failure stops.
            public void onAdFailedToLoad(LoadAdError errorCode) {
                Log.d(TAG, bannerId + " " + "onAdFailedToLoad:" + errorCode);
                // Retry loading up to 5 times
                if (retry[0]++ < 5) {
                    banner.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded:");
                banner.setVisibility(View.VISIBLE);
            }
        });
    }

    public void unloadBannerAds() {
        if (banner != null) {
            // Only a banner that is attached is removed and dropped; one with no parent keeps its
            // reference.
            ViewGroup group = (ViewGroup) banner.getParent();
            if (group != null) {
                group.removeView(banner);
                banner = null;
            }
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }

    public void preloadFullScreenAds(String interstitialAdId) {
        Log.d(TAG, "preloadFullScreenAds interstitialAdId:" + interstitialAdId);
        // Stored so loadFullScreenAds can reload the same unit after showing.
        this.interstitialAdId = interstitialAdId;
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each call issues a new request; whichever callback arrives last decides mInterstitialAd,
        // a success replacing any earlier ad and a failure clearing it.
        InterstitialAd.load(mActivity,interstitialAdId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows only an interstitial already loaded by preloadFullScreenAds. If none is loaded yet, it
     * just logs. An ad shows once, so the shown one is dropped and the next one preloaded.
     */
    public void loadFullScreenAds() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
            mInterstitialAd = null;
            preloadFullScreenAds(interstitialAdId);
        } else {
            Log.d(TAG, "loadFullScreenAds not loaded");
        }
    }

    public void preloadRewardAds(String arr) {
        // Null or empty input returns before rewardsStr is touched, so the previous list is kept.
        if (arr == null || arr.equals("")) return;
        rewardsStr = arr;
        Log.d(TAG, "preloadRewardAds arr:" + arr);
        // For example "a,b" yields ids a and b; an id already holding a loaded ad is skipped, the
        // others get a load request.
        String ids[] = arr.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (rewardedAdMap.get(ids[i]) == null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Copy of the loop index for the callbacks, since they may only capture
                // effectively final locals.
                int finalI = i;
                RewardedAd.load(mActivity, ids[i], adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        // On failure the id stays absent, so the next preloadRewardAds call tries
                        // it again.
                        rewardedAdMap.remove(ids[finalI]);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        Log.d(TAG, "Ad was loaded.");
                        rewardedAdMap.put(ids[finalI], rewardedAd);
                    }
                });
            }
        }
    }

    /**
     * Shows the first loaded ad in HashMap iteration order, which is unspecified, so any loaded id
     * may be picked. The entry is removed once the ad is dismissed or fails to show, so each
     * loaded ad is shown at most once. A dismissed ad's unit then loads again.
     */
    public void loadRewardAds() {
        RewardedAd rewardedAd = null;
        String k = null;
        for (Map.Entry<String, RewardedAd> entry : rewardedAdMap.entrySet()) {
            if (entry.getValue() != null) {
                rewardedAd = entry.getValue();
                k = entry.getKey();
                break;
            }
        }
        if (rewardedAd != null) {
            Log.d(TAG, "loadRewardAds " + k + ", show");
            final String finalKey = k;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad was shown.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "Ad failed to show.");
                    rewardedAdMap.remove(finalKey);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "Ad was dismissed.");
                    rewardedAdMap.remove(finalKey);
                    // Passing the single key reloads only that unit, because splitting a string
                    // with no comma yields just that id.
                    preloadRewardAds(finalKey);
                }
            });
            rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", rewardItem.getType());
                        json.put("amount", rewardItem.getAmount());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "onUserEarnedReward " + json.toString());
                    // The reward JSON is only logged; the callback receives an empty string, while
                    // the no-ad path sends "fail".
                    AdmobBridge.callRewardLuaCallback("");
                }

                public void onRewardedAdClosed() {
                    Log.d(TAG, "onRewardedAdClosed " + finalKey);
                    preloadRewardAds(finalKey);
                }
            });

        } else {
            Log.d(TAG, "loadRewardAds not loaded");
            // When nothing is ready, the caller is told "fail" and every id in the last list
            // without a loaded ad is requested again; with no list stored yet, preloadRewardAds
            // returns at once.
            AdmobBridge.callRewardLuaCallback("fail");
            preloadRewardAds(rewardsStr);
        }
    }
}
