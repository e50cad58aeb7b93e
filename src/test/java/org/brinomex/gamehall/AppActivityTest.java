package org.brinomex.gamehall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.brinomex.cocoslib.core.PluginManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startRegistersThePluginsThatExistAndStartsThem() {
        PluginManager plugins = activity.getPluginManager();
        for (String id : new String[]{"GameNative", "PatchUpdate", "ScreenShotDetector", "Amap", "GooglePay",
                "Firebase", "Line", "Admob", "TradPlus", "Zalo"}) {
            assertNotNull(id, plugins.getPlugin(id));
        }
        for (String id : new String[]{"WeChat", "Facebook", "GeTui", "LBS", "XianLiao", "Mopub", "AppsFlyerPlugin"}) {
            assertNull(id, plugins.getPlugin(id));
        }
        assertSame(activity, Cocos2dxActivityWrapper.getContext());
        assertSame(activity, AppActivity.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The Firebase plugin's onCreate made the notification channel.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(activity.getString(com.torlerel.zzmjvn.R.string.default_notification_channel_id)));
    }

    @Test
    public void ipAddresses() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 20}));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("192.168.1.20", activity.getHostIpAddress());
        assertEquals("0.0.0.0", AppActivity.getLocalIpAddress());
    }
}
