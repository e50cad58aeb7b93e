/*
 * Tests the TradPlus rewarded-ad plugin. Loads and shows finish after TPReward.LOAD_MS and
 * TPReward.SHOWN_MS of looper time. Each ad event reaches Lua id 22 as JSON with an atype, an
 * adUnitId and event fields, and events() reduces these to "atype adUnitId" strings. The tests
 * cover preloading a comma-separated unit list, showing then reloading, a not-ready unit, an empty
 * unit id, falling back to a ready unit, direct listener callbacks, and releasing the old Lua id
 * when the callback is replaced.
 */
package org.brinomex.cocoslib.tradplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.TPReward;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TradPlusPluginTest extends AppTestBase {
    private static final int LUA = 22;
    private TradPlusPlugin plugin;

    @Before
    public void setUp() {
        // The callback is set before the plugin is fetched, so every event in each test goes to
        // LUA.
        TradPlusBridge.setRewardLuaCallback(LUA);
        plugin = (TradPlusPlugin) activity.getPluginManager().getPlugin("TradPlus");
    }

    @Test
    public void preloadedAdShowsRewardsAndReloadsInManualMode() throws Exception {
        plugin.init("app-1");
        plugin.setTestMode("{\"hashedID\":\"abc\"}");
        plugin.preloadRewardAds(0, "u1,u2");
        // One LOAD_MS of looper time completes both loads, and the events follow the order of the
        // list.
        idleFor(TPReward.LOAD_MS);
        assertEquals(Arrays.asList("load_successed u1", "load_successed u2"), events());
        assertEquals("Placeholder", new JSONObject(lua(LUA).get(0)).getString("channelName"));

        Cocos2dxLuaJavaBridge.calls.clear();
        plugin.loadRewardAds("u1");
        // Showing finishes within SHOWN_MS (shown, rewarded, dismissed); the following LOAD_MS
        // covers the reload of u1.
        idleFor(TPReward.SHOWN_MS);
        idleFor(TPReward.LOAD_MS);
        assertEquals(Arrays.asList("shown u1", "rewarded u1", "dismissed u1", "load_successed u1"),
                events());
    }

    @Test
    public void notReadyEmptyUnitAndFallbackToAReadyUnit() throws Exception {
        plugin.loadRewardAds("zz");
        idle();
        // Nothing was preloaded, so the unit is reported notReady at once, compared as an exact
        // JSON string.
        assertEquals("{\"atype\":\"load\",\"status\":\"notReady\",\"adUnitId\":\"zz\"}", lua(LUA).get(0));

        Cocos2dxLuaJavaBridge.calls.clear();
        // ",u2" splits into an empty id and u2. The empty id gives adFailed and all_load_failed
        // with no adUnitId before u2 loads.
        plugin.preloadRewardAds(1, ",u2");
        idleFor(TPReward.LOAD_MS);
        assertEquals(Arrays.asList("adFailed null", "all_load_failed null", "load_successed u2"), events());
        assertEquals("empty ad unit id", new JSONObject(lua(LUA).get(0)).getString("errMsg"));

        // "zz" is not ready, so the ready u2 is shown in its place.
        Cocos2dxLuaJavaBridge.calls.clear();
        plugin.loadRewardAds("zz");
        idle();
        // Only the show of u2 is reported, with no notReady event for zz.
        assertEquals(Arrays.asList("shown u2"), events());

        // Setting a new callback id releases the previous Lua function 22.
        TradPlusBridge.setRewardLuaCallback(23);
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(LUA));
    }

    @Test
    public void clickVideoErrorAndPlayAgainRewardReachLua() throws Exception {
        TPAdInfo info = new TPAdInfo("u1", "Placeholder");
        plugin.onAdClicked(info);
        plugin.onAdVideoError(info, new TPAdError(3, "video"));
        plugin.onAdPlayAgainReward(info);
        idle();
        assertEquals(Arrays.asList("clicked u1", "adVideoError u1", "adVideoAgainReward u1"), events());
    }

    /** What Lua received, as "atype adUnitId". */
    private static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String value : lua(LUA)) {
            JSONObject json = new JSONObject(value);
            // Events without an adUnitId print "null", because the default is null when it is
            // concatenated.
            events.add(json.getString("atype") + " " + json.optString("adUnitId", null));
        }
        return events;
    }
}
