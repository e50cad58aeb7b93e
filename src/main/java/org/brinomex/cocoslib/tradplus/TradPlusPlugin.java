/*
 * Wraps TradPlus rewarded video ads for the game side. preloadRewardAds builds one TPReward per
 * comma-separated ad unit ID in rewardedAdMap, and loadRewardAds shows a ready one. The SDK
 * callbacks, all registered on this object, report each event as a JSON object with an "atype" key
 * through TradPlusBridge.callRewardLuaCallback. The autoLoad flag stored by preloadRewardAds
 * decides whether reloading is left to each TPReward or done here. mActivity comes from onCreate,
 * which this object receives after initialize registers it as a lifecycle observer, and init,
 * preloadRewardAds and loadRewardAds all pass that Activity to the SDK.
 */
package org.brinomex.cocoslib.tradplus;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.mobileads.util.TestDeviceUtil;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.IPlugin;
import org.brinomex.cocoslib.core.LifecycleObserverAdapter;

public class TradPlusPlugin extends LifecycleObserverAdapter implements RewardAdListener, LoadAdEveryLayerListener, IPlugin {

    /**
     * Assigned only in onCreate, so calls made before onCreate hand the SDK a null Activity.
     */
    private Activity mActivity;
    /**
     * 1 means each TPReward was created with its auto-load flag on. Any other value makes this
     * class call loadAd itself after a preload, a close, a failed show request or an all-sources
     * failure.
     */
    private int autoLoad = 0;


    /**
     * Simple class name, used as the tag for every debug log in this class.
     */
    private static final String TAG = TradPlusPlugin.class.getSimpleName();

    /**
     * Keyed by ad unit ID. A repeated ID in preloadRewardAds replaces and destroys the earlier
     * instance.
     */
    private Map<String, TPReward> rewardedAdMap = new HashMap<>();



    private String pluginId;

    @Override
    public void initialize() {
        // Registering as a lifecycle observer is how onCreate below receives the Activity that the
        // SDK calls use.
        Cocos2dxActivityWrapper.getContext().addObserver(this);  // 添加生命周期监听
    }

    @Override
    public void setId(String id) {
        pluginId = id;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    /**
     * Sets the privacy flags and registers the GDPR and CCPA result listeners before initSdk, so
     * they are already in place when initialization starts.
     */
    public void init(String appId) {

        TradPlusSdk.setGDPRChild(mActivity, true);
        TradPlusSdk.setEUTraffic(mActivity, true);
        TradPlusSdk.setCCPADoNotSell(mActivity, true);

        // 设置gdpr同意模式
        TradPlusSdk.setGDPRDataCollection(mActivity, 0);
        // 请求后gdpr结果回调
        TradPlusSdk.TPGDPRListener listener = new TradPlusSdk.TPGDPRListener() {
            @Override
            public void success(String message) {
                TradPlusSdk.isEUTraffic(mActivity);
            }

            @Override
            public void failed(String message) {
                Log.i("TradPlusSdk", "failed: " + message);
            }
        };
        TradPlusSdk.setGDPRListener(listener);
        // 查看ccpa结果
        TradPlusSdk.TPPrivacyListener privacyListener = new TradPlusSdk.TPPrivacyListener() {
            @Override
            public void success(String message) {
                Log.i("ccpa", "success: ");
                TradPlusSdk.isCalifornia(mActivity);
            }

            @Override
            public void failed(String message) {
                Log.i("ccpa", "failed: ");
            }
        };
        TradPlusSdk.setPrivacyListener(privacyListener);

        TradPlusSdk.initSdk(mActivity, appId);
    }

    /**
     * options is a JSON string and only its "hashedID" key is read. Test mode and Chinese SDK
     * logging are switched on before parsing, so they stay on even when the JSON is malformed;
     * that case only prints the stack trace.
     */
    public void setTestMode(String options) {
        TestDeviceUtil.getInstance().setNeedTestDevice(true);// 开启测试模式
        TradPlusSdk.setIsCNLanguageLog(true);
        try {
            JSONObject jsonObject = new JSONObject(options);
            String hashId = jsonObject.optString("hashedID");
            // 有测试设备id时设置admob测试设备
            if (!TextUtils.isEmpty(hashId)) {
                TestDeviceUtil.getInstance().setAdmobTestDevice(hashId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reloadRewardAd(String param1) {
    }

    /**
     * Example: autoLoad 0 with arr "a,b" creates two TPRewards with auto-load off and calls loadAd
     * on each, while autoLoad 1 creates them with auto-load on and loads nothing here. IDs are not
     * trimmed, so "a, b" stores the key " b".
     */
    public void preloadRewardAds(int autoLoad, String arr) {
        // Stored before the empty check, so a null or empty list still changes the reload mode for
        // every existing unit.
        this.autoLoad = autoLoad;
        if (arr != null && !arr.equals("")) {
            Log.d(TAG, "preloadRewardAds arr:" + arr);
            String[] strings = arr.split(",");
            for (int i = 0; i < strings.length; i++) {
                String adUnitID = strings[i];
                TPReward tpReward = new TPReward(mActivity, adUnitID, autoLoad == 1);
                // Every unit reports to this one object, and the callbacks tell units apart by
                // info.tpAdUnitId.
                tpReward.setAdListener(this);
                tpReward.setAllAdLoadListener(this);
                // put returns the previous instance for the same ID, and destroying it keeps one
                // live TPReward per ID.
                TPReward replaced = rewardedAdMap.put(adUnitID, tpReward);
                if (replaced != null) {
                    replaced.onDestroy();
                }
                if (autoLoad != 1) {
                    tpReward.loadAd();
                }
                Log.d(TAG, "preloadRewardAds000 arr:" + rewardedAdMap.toString());
            }
        }
    }

    /**
     * Destroys every TPReward and empties the map, so loadRewardAds reports notReady until
     * preloadRewardAds runs again.
     */
    public void unloadRewardAds(String param1) {
        for(Map.Entry<String, TPReward> tpReward : rewardedAdMap.entrySet()) {
            tpReward.getValue().onDestroy();
        }
        rewardedAdMap.clear();
    }

    public void confirmUWSAd(String adUnitId) {
        // Same as entryAdScenario with an empty scene ID.
        entryAdScenario("", adUnitId);
    }

    /**
     * An unknown ad unit ID is ignored.
     */
    public void entryAdScenario(String sceneId, String adUnitId) {
        TPReward tpReward = rewardedAdMap.get(adUnitId);
        if (tpReward != null) {
            tpReward.entryAdScenario(sceneId);
        }
    }

    /**
     * Shows the requested unit if ready, otherwise the first ready unit in HashMap iteration
     * order, which is not insertion order. An empty adUnitId shows nothing and reports notReady.
     */
    public void loadRewardAds(String adUnitId) {
        // Example: the requested "a" is not ready and "b" is ready, so "b" is shown. If no unit is
        // ready, tpReward is left as the lookup result for "a": the unready instance, or null for
        // an unknown ID.
        TPReward tpReward = null;
        String tpRewardKey = null;
        if (!TextUtils.isEmpty(adUnitId)) {
            tpReward = rewardedAdMap.get(adUnitId);
            if (tpReward != null && tpReward.isReady()) {
                tpRewardKey = adUnitId;
            } else {
                // 指定的广告不可用时，取第一个已就绪的广告
                for (Map.Entry<String, TPReward> entry : rewardedAdMap.entrySet()) {
                    if (entry.getValue().isReady()) {
                        tpReward = entry.getValue();
                        tpRewardKey = entry.getKey();
                        break;
                    }
                }
            }
        }
        Log.d(TAG, "loadRewardAds ad is null: " + String.valueOf(tpReward == null) + " isReady:" + String.valueOf(tpReward != null && tpReward.isReady()));
        if (tpReward != null && tpReward.isReady()) {
            // Shown with an empty scenario ID.
            tpReward.showAd(mActivity, "");
            Log.d(TAG, "loadRewardAds " + tpRewardKey + ", show");
        } else {
            Log.d(TAG, "loadRewardAds not loaded");
            // A reload happens only in manual mode and only when the requested ID exists in the
            // map; the unready fallback loop never assigns tpReward.
            if (autoLoad != 1 && tpReward != null) {
                //重新请求广告
                tpReward.loadAd();
                Log.d(TAG, "loadRewardAds not loaded 没有可用广告，重新请求广告");
            }
            try {
                JSONObject clickJson = new JSONObject();
                clickJson.put("atype", "load");
                clickJson.put("status", "notReady");
                // Echoes the requested ID, even when it was unknown.
                clickJson.put("adUnitId",adUnitId);
                TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 所有广告源加载完毕，加载结果回调。
     *
     * @param isSuccess
     */
    @Override
    public void onAdAllLoaded(boolean isSuccess) {
        // This callback carries no ad unit ID, so in manual mode it reloads the first non-null
        // entry in HashMap iteration order.
        if (autoLoad !=1 && !isSuccess) {
            TPReward tpReward = null;
            for (HashMap.Entry<String, TPReward> tpRewardEntry: rewardedAdMap.entrySet()) {
                if(tpRewardEntry.getValue() != null) {
                    tpReward = tpRewardEntry.getValue();
                    break;
                }
            }
            if (tpReward != null) {
                //重新请求广告
                tpReward.loadAd();
            }
            Log.d(TAG, "onLoadStatus 所有广告源都加载失败" + isSuccess);
        }
        // Sent in both modes and carries no ad unit ID.
        if (!isSuccess) {
            try {
                JSONObject clickJson = new JSONObject();
                clickJson.put("atype", "all_load_failed");
                TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAdStartLoad(String adsourceId) {
        // Only logged; nothing is sent to the game side.
        Log.d(TAG, "onAdStartLoad " + adsourceId);
    }


    @Override
    public void oneLayerLoadStart(TPAdInfo tpAdInfo) {
        // 当前层开始load回调
    }

    @Override
    public void oneLayerLoaded(TPAdInfo tpAdInfo) {
        // 当前层load结果回调
    }

    @Override
    public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
        // 当前层load失败回调
    }

    /**
     * Ad cache to load successfully
     */
    @Override
    public void onAdLoaded(TPAdInfo info) {
        // Each event payload carries the unit ID and the ad source name. Any JSON or bridge
        // exception is swallowed, so a failed report is dropped without a log.
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "load_successed");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdLoaded" + clickJson.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onBiddingStart(TPAdInfo tpAdInfo) {

    }

    /**
     * Bid over
     */
    @Override
    public void onBiddingEnd(TPAdInfo info, TPAdError error) {
    }

    /**
     * Has exposure
     */
    @Override
    public void onAdImpression(TPAdInfo info) {
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "shown");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdImpression" + clickJson.toString());
        } catch (Exception e) {
        }
    }


    /**
     * Ad failed callback
     */
    @Override
    public void onAdFailed(TPAdError error) {
        // The payload has the error code and message but no unit ID, because this callback
        // receives only the TPAdError.
        Log.i(TAG, "onAdFailed: ");
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "adFailed");
            clickJson.put("errCode", error.getErrorCode());
            clickJson.put("errMsg", error.getErrorMsg());
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdFailed" + clickJson.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Ad click
     */
    @Override
    public void onAdClicked(TPAdInfo info) {
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "clicked");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdClicked" + clickJson.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdClosed(TPAdInfo info) {
        // In auto-load mode the TPReward reloads itself and this only logs. In manual mode the
        // closed unit is reloaded by its ID, and an ID no longer in the map, such as after
        // unloadRewardAds, reloads nothing.
        if (autoLoad == 1) {
            Log.d(TAG, "onAdClosed 广告关闭，自动reload");
        } else {
            TPReward tpReward = rewardedAdMap.get(info.tpAdUnitId);
            if (tpReward != null) {
                tpReward.loadAd();
            }
            Log.d(TAG, "onAdClosed 广告关闭，手动load广告");
        }
        // "dismissed" is sent after any reload has been requested.
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "dismissed");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdClosed" + clickJson.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdReward(TPAdInfo info) {
        Log.d(TAG, "onAdReward");
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "rewarded");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdReward" + clickJson.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdVideoError(TPAdInfo info, TPAdError error) {
        // The payload names the unit and source but leaves out the TPAdError details.
        Log.d(TAG, "onAdVideoError");
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "adVideoError");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdVideoError" + clickJson.toString());
        } catch (Exception e) {
        }
    }


    @Override
    public void onAdPlayAgainReward(TPAdInfo info) {
        // Reported as "adVideoAgainReward", not under the callback's own name.
        Log.d(TAG, "onAdPlayAgainReward");
        try {
            JSONObject clickJson = new JSONObject();
            clickJson.put("atype", "adVideoAgainReward");
            clickJson.put("adUnitId", info.tpAdUnitId);
            clickJson.put("channelName", info.adSourceName);
            TradPlusBridge.callRewardLuaCallback(clickJson.toString());
            Log.d(TAG, "onAdPlayAgainReward" + clickJson.toString());
        } catch (Exception e) {
        }
    }

}
