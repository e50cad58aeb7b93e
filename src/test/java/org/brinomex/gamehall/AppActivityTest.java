/*
 * Checks what AppActivity sets up at start: which plugin ids the plugin manager registers and
 * which are absent, the static context holders, the sensor-portrait orientation and the
 * notification channel. A second test starts a new activity on a faked wifi connection and reads
 * the local IPv4 address it reports.
 */
package org.brinomex.gamehall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.PluginManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startRegistersThePluginsThatExistAndStartsThem() {
        PluginManager plugins = activity.getPluginManager();
        // Each of these ten ids must be registered.
        for (String id : new String[]{"GameNative", "PatchUpdate", "ScreenShotDetector", "Amap", "GooglePay",
                "Firebase", "Line", "Admob", "TradPlus", "Zalo"}) {
            assertNotNull(id, plugins.getPlugin(id));
        }
        // Each of these seven ids must return null from the plugin manager.
        for (String id : new String[]{"WeChat", "Facebook", "GeTui", "LBS", "XianLiao", "Mopub", "AppsFlyerPlugin"}) {
            assertNull(id, plugins.getPlugin(id));
        }
        // Both static context getters return this same activity instance.
        assertSame(activity, Cocos2dxActivityWrapper.getContext());
        assertSame(activity, AppActivity.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The Firebase plugin's onCreate made the notification channel.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(activity.getString(com.torlerel.zzmjvn.R.string.default_notification_channel_id)));
    }

    @Test
    public void startOnWifiGivesLuaTheLocalAddress() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 31, 9}));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes connected wifi the active network, the situation this test covers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // A new activity is started after the shadows are set, so its start sees this wifi state.
        Robolectric.buildActivity(AppActivity.class).setup();
        // The four address bytes come back as a dotted string in the same order.
        assertEquals("192.168.31.9", AppActivity.getLocalIpAddress());
    }
}
