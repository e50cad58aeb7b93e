/*
 * Exercises the small Lua-facing helpers against Robolectric's shadows. Each test sets a system
 * service or build field, calls the static function, and compares either its return value or what
 * was posted to a Lua callback. Answers that are posted go to the main looper, so idle() comes
 * before lua(id). The released list shows each callback id being freed after its single answer.
 * The orientation tests also read the activity's requested orientation, which the function sets.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

/** Clipboard, device info, meta-data, connection state and orientation, as Lua calls them. */
public class CoreFunctionsTest extends AppTestBase {
    @Test
    public void clipboardTextReachesLuaOnce() {
        // Asked before any text is set, the clipboard answers callback 8 with the empty string.
        ClipboardManagerFunction.getPasteboardText(8);
        // The text mixes ASCII and Chinese, so it must reach Lua unchanged in both.
        ClipboardManagerFunction.apply("hello 剪贴板");
        idle();
        ClipboardManagerFunction.getPasteboardText(7);
        idle();
        assertEquals(Collections.singletonList(""), lua(8));
        assertEquals(Collections.singletonList("hello 剪贴板"), lua(7));
        // Each id is released once, in the order the answers were delivered, so no callback is
        // answered twice.
        assertEquals(Arrays.asList(8, 7), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void clipboardUriReachesLuaAsEmptyText() {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1")));
        ClipboardManagerFunction.getPasteboardText(6);
        idle();
        assertEquals(Collections.singletonList(""), lua(6));
        assertEquals(Collections.singletonList(6), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void deviceInfoAndroidIdAndVibration() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("15.1");
        // The model string is brand and model joined by an underscore, then the SDK level the test
        // runs at, then the release, with bars between them: Acme_X1|35|15.1.
        assertEquals("{\"deviceModel\":\"Acme_X1|35|15.1\"}", GetDeviceInfoFunction.apply());
        // From API 26 the serial is not read.
        ShadowBuild.setSerial("S123");
        // Setting a serial changes nothing here: the result stays empty.
        assertEquals("", GetDeviceInfoFunction.getSerialNo());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // This one stored id is answered as empty, while the next id comes back exactly as stored.
        assertEquals("", GetDeviceInfoFunction.getAndroidId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b");
        assertEquals("5f3c1a2b", GetDeviceInfoFunction.getAndroidId());

        // vibrate takes milliseconds, and the shadow records the duration of the last call.
        GetDeviceInfoFunction.vibrate(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void customInfoReadsTheManifestMetaData() {
        // The value comes from meta-data declared in the app manifest under this key.
        assertEquals("game_hall_default",
                GetCustomInfoFunction.getCustomInfo("com.google.firebase.messaging.default_notification_channel_id"));
        // An unknown key gives the empty string rather than null.
        assertEquals("", GetCustomInfoFunction.getCustomInfo("no.such.key"));
    }

    @Test
    public void connectionStatusIsWifiMobileOrNone() {
        // The codes are 1 for wifi, 2 for mobile and 0 for none. Wifi wins when both are
        // connected, and CONNECTING is not yet connected, so it counts as none.
        assertEquals(1, statusWith(NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED));
        assertEquals(2, statusWith(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED));
        assertEquals(0, statusWith(NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void connectionStatusWithoutWifiHardwareIsMobileOrNone() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(2, statusWith(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED));
        // With the wifi entry null, the function must still answer from the mobile entry. With
        // both entries null it answers 0 instead of throwing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(2, GetInternetConnectionStatus.getInternetConnectionStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(0, GetInternetConnectionStatus.getInternetConnectionStatus());
    }

    private int statusWith(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is derived from the simple one by name so the two agree; for example,
        // CONNECTED maps to DetailedState.CONNECTED.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(wifi.name()), ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(mobile.name()), ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
        return GetInternetConnectionStatus.getInternetConnectionStatus();
    }

    @Test
    public void landscapeRequestedFromPortrait() {
        OrientationFunction.changeScreenOrientation(OrientationFunction.ORIENTATION_LANDSCAPE, 9);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // orientation is the requested value and last_orientation is the one read from the
        // configuration before the change. The next test shows that a landscape configuration
        // gives 1, so the 2 here comes from the starting portrait configuration.
        assertEquals(Collections.singletonList("{\"orientation\":1,\"last_orientation\":2}"), lua(9));
        assertEquals(Collections.singletonList(9), Cocos2dxLuaJavaBridge.released);
        // The request alone leaves the configuration as it was, so the current orientation read
        // back stays portrait.
        assertEquals(OrientationFunction.ORIENTATION_PORTRAIT, OrientationFunction.getCurrentScreenOrientation());
    }

    @Test
    public void alreadyLandscapeKeepsTheRequestAndSensorValuesAreRequested() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller delivers a configuration change, so the activity is already landscape
        // before the call.
        controller.configurationChange(landscape);
        OrientationFunction.changeScreenOrientation(OrientationFunction.ORIENTATION_LANDSCAPE, 10);
        idle();
        // With the configuration already landscape, the request ends as SENSOR_PORTRAIT, and both
        // values in the answer are 1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Collections.singletonList("{\"orientation\":1,\"last_orientation\":1}"), lua(10));
        assertEquals(OrientationFunction.ORIENTATION_LANDSCAPE, OrientationFunction.getCurrentScreenOrientation());

        // A sensor value is passed through to the matching sensor request, even though the
        // configuration is already landscape.
        OrientationFunction.changeScreenOrientation(OrientationFunction.ORIENTATION_SENSOR_LANDSCAPE, 11);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
