/*
 * Tests the "Amap" plugin's location path end to end: permission handling, the real location
 * client's start, stop and destroy, listener results turned into JSON for Lua, handle replacement
 * on the bridge, and the time and error formatting helpers. Results are read back as the strings
 * recorded for a Lua handle; the private client is reached by reflection, and waitFor lets the
 * location SDK's background threads answer before asserting.
 */
package org.brinomex.cocoslib.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

public class AmapPluginTest extends AppTestBase {
    private static final int LUA = 21;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private AmapPlugin plugin;

    @Before
    public void setUp() {
        // Clears any handle from an earlier test before registering LUA, so each test starts from
        // one known handle.
        AmapBridge.notifyCallback = -1;
        AmapBridge.setNotifyCallback(LUA);
        plugin = (AmapPlugin) activity.getPluginManager().getPlugin("Amap");
    }

    /**
     * Fails with the full list in the message unless exactly one result reached Lua, then parses
     * it as JSON.
     */
    private static JSONObject onlyResult() throws Exception {
        List<String> got = lua(LUA);
        assertEquals(got.toString(), 1, got.size());
        return new JSONObject(got.get(0));
    }

    /**
     * Reads the private client field by reflection so the tests can see whether the plugin still
     * holds a client.
     */
    private AMapLocationClient client() throws Exception {
        Field field = AmapPlugin.class.getDeclaredField("locationClient");
        field.setAccessible(true);
        return (AMapLocationClient) field.get(plugin);
    }

    @Test
    public void deniedPermissionsGiveFail1001() throws Exception {
        plugin.initLocation("key");
        plugin.startLocation();
        answerPermissions(COARSE, FINE);
        // Gives the posted result time to reach Lua; the denial is reported as fail with errCode
        // 1001 and never set to 1.
        idleFor(100);
        JSONObject json = onlyResult();
        assertEquals("location", json.getString("atype"));
        assertEquals("fail", json.getString("etype"));
        assertEquals(1001, json.getInt("errCode"));
        assertEquals(1, json.getInt("never"));
    }

    /** Lets the SDK's own threads work; it answers on the main looper. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 50 ms real sleep plus 50 ms of looper time; on timeout it returns
        // quietly and the caller's assertions report the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleFor(50);
        }
    }

    @Test
    public void grantedClientAnswersItsErrorThenStopAndDestroyLeaveNoClient() throws Exception {
        // With both permissions granted the real client starts; the expected error is positive and
        // not 1001, so it comes from the client rather than the permission path.
        shadowOf(activity.getApplication()).grantPermissions(COARSE, FINE);
        plugin.initLocation("key");
        plugin.startLocation();
        waitFor(() -> !lua(LUA).isEmpty());
        JSONObject json = onlyResult();
        assertEquals("fail", json.getString("etype"));
        assertTrue(json.getInt("errCode") > 0);
        assertNotEquals(1001, json.getInt("errCode"));
        assertFalse(json.getString("errStr").isEmpty());

        // The client is kept before destroy so the test can still watch it stop after the plugin
        // has dropped its reference.
        AMapLocationClient client = client();
        plugin.stopLocation();
        plugin.startLocation();
        plugin.stopLocation();
        plugin.destroyLocation();
        assertNull(client());
        waitFor(() -> !client.isStarted());
        assertFalse(client.isStarted());
        // After destroy, startLocation creates no new client.
        plugin.startLocation();
        assertNull(client());
    }

    @Test
    public void fixReachesLuaAsOkAndNullAsMinus99() throws Exception {
        // An error code of 0 makes the listener report "ok" with the coordinates and city.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setLongitude(116.397);
        fix.setLatitude(39.908);
        fix.setCity("Beijing");
        plugin.locationListener.onLocationChanged(fix);
        idleFor(100);
        JSONObject json = onlyResult();
        assertEquals("location", json.getString("atype"));
        assertEquals("ok", json.getString("etype"));
        assertEquals(116.397, json.getDouble("longitude"), 1e-9);
        assertEquals(39.908, json.getDouble("latitude"), 1e-9);
        assertEquals("Beijing", json.getString("city"));

        // A new Lua function replaces the old one, which is released.
        AmapBridge.setNotifyCallback(LUA + 1);
        assertEquals(LUA, (int) Cocos2dxLuaJavaBridge.released.get(0));
        // A null location is reported as errCode -99, and only to the new handle: the old one
        // still has its single result.
        plugin.locationListener.onLocationChanged(null);
        idleFor(100);
        assertEquals(-99, new JSONObject(lua(LUA + 1).get(0)).getInt("errCode"));
        assertEquals(1, lua(LUA).size());
    }

    @Test
    public void utilsFormatWithDefaultPatternAndNameTheErrorCode() {
        // Results are matched by shape and length rather than exact text, so the test does not
        // depend on the time zone used.
        long time = 1700000000000L;
        String full = AmapUtils.formatUTC(time, "yyyy-MM-dd HH:mm:ss");
        assertTrue(full, full.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(4, AmapUtils.formatUTC(time, "yyyy").length());
        // An empty or null pattern falls back to the full date-time pattern.
        assertEquals(full, AmapUtils.formatUTC(time, ""));
        assertEquals(full, AmapUtils.formatUTC(time, null));

        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(12);
        String text = AmapUtils.getLocationStr(failed);
        assertTrue(text, text.contains("定位失败") && text.contains("错误码:12"));
        assertNull(AmapUtils.getLocationStr(null));
    }
}
