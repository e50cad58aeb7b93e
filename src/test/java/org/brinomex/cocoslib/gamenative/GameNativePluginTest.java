/*
 * Tests how GameNativePlugin passes Android events to Lua: deep links, battery level, connectivity
 * changes, one-shot timers and the system share sheet. Events go as JSON to the single notify
 * function registered with GameNativeBridge, with gtype naming the event. drain idles the looper,
 * returns what NOTIFY received and clears all recorded calls, so each check sees only new
 * messages. Timers instead call the Lua function handed to them with an empty string. The share
 * tests read the intents the activity started.
 */
package org.brinomex.cocoslib.gamenative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import org.brinomex.cocoslib.core.functions.GetInternetConnectionStatus;
import org.brinomex.gamehall.AppActivity;
import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class GameNativePluginTest extends AppTestBase {
    /**
     * Lua function id used as the notify callback.
     */
    private static final int NOTIFY = 7;

    @Before
    public void registerNotify() {
        // Resetting to -1 first means the registration below starts with no earlier callback in
        // place.
        GameNativeBridge.notifyCallback = -1;
        GameNativeBridge.setNotifyCallback(NOTIFY);
    }

    private GameNativePlugin plugin() {
        return (GameNativePlugin) activity.getPluginManager().getPlugin("GameNative");
    }

    /** What Lua's notify function received since the last call, as JSON. */
    private static List<String> drain() {
        idleFor(100);
        List<String> got = lua(NOTIFY);
        // Every recorded call is cleared, not just NOTIFY's, so the next drain returns only newer
        // messages.
        Cocos2dxLuaJavaBridge.calls.clear();
        return got;
    }

    private static String json(String key, Object value, String gtype) throws Exception {
        // gtype is put first so the string matches the key order the plugin writes.
        return new JSONObject().put("gtype", gtype).put(key, value).toString();
    }

    @Test
    public void deepLinkReachesLuaAtInitThenAtOnce() throws Exception {
        // The activity is relaunched with a VIEW intent. The link is held until init, so nothing
        // reaches Lua yet.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gamehall://room/42"))).setup();
        activity = controller.get();
        assertEquals(Collections.emptyList(), drain());

        plugin().init();
        assertEquals(Collections.singletonList(json("data", "gamehall://room/42", "handleOpenUrl")), drain());

        // After init, a new link intent is sent to Lua straight away.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gamehall://room/43")));
        assertEquals(Collections.singletonList(json("data", "gamehall://room/43", "handleOpenUrl")), drain());
        // An intent without a scheme is not a link.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(Collections.emptyList(), drain());
    }

    @Test
    public void aLinkBeforeInitWaitsForIt() throws Exception {
        // A link that arrives on the running activity before init is also held, and init sends it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gamehall://room/9")));
        assertEquals(Collections.emptyList(), drain());
        plugin().init();
        assertEquals(Collections.singletonList(json("data", "gamehall://room/9", "handleOpenUrl")), drain());
    }

    private void battery(int level, int scale) {
        // Lua receives level divided by scale, so 57 of 100 gives 0.57 and 3 of 4 gives 0.75.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    public void batteryLevelUntilStopped() throws Exception {
        // Starting twice still yields one message per broadcast, so the second start does not add
        // a second report.
        plugin().startNotificationBatteryLevel();
        plugin().startNotificationBatteryLevel();
        battery(57, 100);
        assertEquals(Collections.singletonList(json("level", 0.57, "BatteryLevelChange")), drain());

        // Lua registers another notify function: the old one is released.
        GameNativeBridge.setNotifyCallback(8);
        assertEquals(Collections.singletonList(NOTIFY), Cocos2dxLuaJavaBridge.released);
        // From here on, messages go to function 8 only.
        battery(3, 4);
        idleFor(100);
        assertEquals(Collections.singletonList(json("level", 0.75, "BatteryLevelChange")), lua(8));

        GameNativeBridge.setNotifyCallback(NOTIFY);
        // After the stop, battery broadcasts are ignored.
        plugin().stopNotificationBatteryLevel();
        battery(50, 100);
        assertEquals(Collections.emptyList(), drain());
    }

    @Test
    public void networkChangeSendsTheConnectionStatus() throws Exception {
        plugin().startNetNotify();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The expected state is whatever GetInternetConnectionStatus reports for the default
        // network, read after the broadcast.
        int before = GetInternetConnectionStatus.getInternetConnectionStatus();
        assertEquals(Collections.singletonList(json("state", before, "networkChange")), drain());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a connected WiFi network, the status sent to Lua reads 1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.singletonList(json("state", 1, "networkChange")), drain());

        plugin().stopNetNotify();
        // After stopNetNotify, connectivity broadcasts send nothing.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.emptyList(), drain());
    }

    @Test
    public void systemTimerCallsLuaOnceUnlessStopped() {
        // Timer 2 is stopped before it fires, so its function 12 is never called.
        plugin().startSystemTimer(1, 500, 11);
        plugin().startSystemTimer(2, 500, 12);
        plugin().stopSystemTimer(2);
        // The 500 ms delay is exact: at 499 ms nothing has run, and at 500 ms function 11 gets an
        // empty string and is released.
        idleFor(499);
        assertEquals(Collections.emptyList(), lua(11));
        idleFor(1);
        assertEquals(Collections.singletonList(""), lua(11));
        assertEquals(Collections.singletonList(11), Cocos2dxLuaJavaBridge.released);
        // Another second brings no repeat, so the timer fires only once.
        idleFor(1000);
        assertEquals(Collections.singletonList(""), lua(11));
        assertEquals(Collections.emptyList(), lua(12));
    }

    @Test
    public void systemShareSendsTextOrAnImage() throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        // A title plus a to field shares plain text sent to that package.
        plugin().callSystemShare("{\"title\":\"hi\",\"to\":\"com.example.chat\"}");
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("com.example.chat", text.getPackage());
        assertEquals("hi", text.getStringExtra(Intent.EXTRA_TEXT));

        // An image the engine wrote in the app's files dir.
        File image = new File(activity.getFilesDir(), "capture.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // An imagePath inside the files dir is shared as a content Uri under files/. No package is
        // set, and the read-grant flag is added.
        plugin().callSystemShare(new JSONObject().put("imagePath", image.getPath()).toString());
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/*", shared.getType());
        assertNull(shared.getPackage());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.torlerel.zzmjvn.fileprovider/files/capture.png"), stream);
        // Reading through the content resolver shows that the Uri maps back to the bytes written.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A url alone shares nothing.
        plugin().callSystemShare("{\"url\":\"https://example.com\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
