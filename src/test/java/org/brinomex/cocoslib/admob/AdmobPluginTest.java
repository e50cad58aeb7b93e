/*
 * Drives the "Admob" plugin taken from the activity's plugin manager and checks its results from
 * what the user and Lua would see: AdView children of the content view, the latest shadow dialog,
 * messages logged under the AdmobPlugin tag, and the strings recorded for the Lua handle. idle and
 * idleFor let posted work and timed dismissals run before each check.
 */
package org.brinomex.cocoslib.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdmobPluginTest extends AppTestBase {
    private static final int LUA = 21;
    private AdmobPlugin plugin;

    @Before
    public void setUp() {
        // Registered before every test so rewarded results of each test go to the LUA handle.
        AdmobBridge.setRewardLuaCallback(LUA);
        plugin = (AdmobPlugin) activity.getPluginManager().getPlugin("Admob");
    }

    @Test
    public void bannerShowsOnceLoadedIsReplacedAndUnloaded() {
        plugin.init();
        plugin.loadBannerAds("banner-1");
        AdView banner = banners().get(0);
        // The banner view is added at once but kept invisible until its load completes on the
        // looper.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        idle();
        assertEquals(1, logs("onInitializationComplete"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());

        plugin.loadBannerAds("banner-2");
        idle();
        // A second load replaces the shown banner instead of adding another view.
        assertEquals(1, banners().size());
        assertEquals(View.VISIBLE, banners().get(0).getVisibility());

        plugin.unloadBannerAds();
        assertTrue(banners().isEmpty());
    }

    @Test
    public void failedBannerIsRetriedFiveTimesAndStaysHidden() {
        plugin.loadBannerAds("");
        idle();
        // An empty unit id makes every load fail; six failures are the first attempt plus five
        // retries, and the banner never becomes visible.
        assertEquals(6, logs("onAdFailedToLoad"));
        assertEquals(View.INVISIBLE, banners().get(0).getVisibility());
    }

    @Test
    public void interstitialShowsOnlyWhenPreloaded() {
        plugin.loadFullScreenAds();
        // Showing before any preload only logs and opens no dialog.
        assertEquals(1, logs("loadFullScreenAds not loaded"));
        assertNull(ShadowDialog.getLatestDialog());

        plugin.preloadFullScreenAds("int-1");
        idle();
        plugin.loadFullScreenAds();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Advancing the clock by the ad's display time lets the dialog dismiss itself.
        idleFor(InterstitialAd.SHOWN_MS);
        assertFalse(shown.isShowing());

        // A failed load clears the loaded ad.
        plugin.preloadFullScreenAds("");
        idle();
        plugin.loadFullScreenAds();
        // The same dialog is still the latest, so nothing new was shown after the failed preload.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(2, logs("loadFullScreenAds not loaded"));
    }

    @Test
    public void rewardedAdsRewardLuaAndLoadAgainAfterDismissal() {
        // Showing with nothing preloaded reports "fail" to Lua; each of the three later shows
        // reports an empty string, so after every dismissal another ad is loaded and ready.
        plugin.loadRewardAds();
        idle();
        plugin.preloadRewardAds("r1,r2");
        idle();
        plugin.loadRewardAds();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(RewardedAd.SHOWN_MS);
        plugin.loadRewardAds();
        idleFor(RewardedAd.SHOWN_MS);
        plugin.loadRewardAds();
        idleFor(RewardedAd.SHOWN_MS);

        assertEquals(Arrays.asList("fail", "", "", ""), lua(LUA));
    }

    /**
     * Only direct children of the content view are scanned.
     */
    private List<AdView> banners() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<AdView> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                found.add((AdView) content.getChildAt(i));
            }
        }
        return found;
    }

    /**
     * Counts every message under the AdmobPlugin tag that contains text, over the whole test's
     * log.
     */
    private static int logs(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdmobPlugin")) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
