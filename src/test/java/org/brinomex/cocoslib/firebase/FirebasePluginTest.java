/*
 * Exercises FirebasePlugin and FireBaseService against Firebase Analytics, Crashlytics and
 * Messaging, whose events and sentReports fields record what was sent so the tests can read it
 * back. Everything meant for Lua goes through FirebaseBridge to one callback id, LUA. That id is
 * set before each test, and pushToken is cleared at the same time. Each message is a JSON string:
 * ptype tells a token (updateToken) from user data (userInfo), and pfrom says whether the data
 * came from a click or a foreground message.
 */
package org.brinomex.cocoslib.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.brinomex.gamehall.AppActivity;
import org.brinomex.gamehall.AppTestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class FirebasePluginTest extends AppTestBase {
    /**
     * Lua function id that FirebaseBridge sends every token and message to in these tests.
     */
    private static final int LUA = 19;
    private FirebasePlugin plugin;

    @Before
    public void setUp() {
        // Clearing pushToken keeps a token stored by an earlier test out of this one.
        FirebaseBridge.setLuaCallback(LUA);
        FirebaseBridge.pushToken = null;
        plugin = (FirebasePlugin) activity.getPluginManager().getPlugin("Firebase");
    }

    @Test
    public void eventsCarryDefaultsAndStopWhenCollectionIsOff() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        plugin.setDefaultEventParameters("{\"channel\":\"a\"}");
        // The event is merged with the defaults set above, so it carries channel=a as well as
        // level. The number 3 is stored in the Bundle as the string "3".
        plugin.logEvent("level_up", "{\"level\":3}");
        // Invalid parameter JSON means the event is not logged at all, which is why only one event
        // is recorded.
        plugin.logEvent("bad_json", "{level");
        // Once collection is off, the logEvent that follows records nothing.
        plugin.setAnalyticsCollectionEnabled(false);
        plugin.logEvent("level_up", "{\"level\":4}");

        assertEquals(1, analytics.events.size());
        Pair<String, Bundle> event = analytics.events.get(0);
        assertEquals("level_up", event.first);
        assertEquals("3", event.second.getString("level"));
        assertEquals("a", event.second.getString("channel"));
    }

    @Test
    public void crashReportHoldsKeysLogsAndException() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Both pending and sent reports are emptied so the count below reflects only this test.
        crashlytics.deleteUnsentReports();
        crashlytics.sentReports.clear();
        plugin.setCustomKey("level", 3);
        plugin.setCustomKeys("{\"vip\":true,\"room\":\"7\"}");
        plugin.delCustomKey("room");
        plugin.logCustom("entered hall");
        // recordException queues a report holding the keys and logs set so far, and
        // sendUnsentReports delivers it.
        plugin.recordException("boom");
        plugin.sendUnsentReports();
        // This second exception is thrown away by deleteUnsentReports, so the last send has
        // nothing to deliver.
        plugin.recordException("dropped");
        plugin.deleteUnsentReports();
        plugin.sendUnsentReports();

        assertEquals(1, crashlytics.sentReports.size());
        FirebaseCrashlytics.Report report = crashlytics.sentReports.get(0);
        assertEquals("boom", report.exception.getMessage());
        // room was removed by delCustomKey before the report was taken, leaving only level and
        // vip.
        assertEquals("{level=3, vip=true}", report.keys.toString());
        assertEquals(Arrays.asList("entered hall"), report.logs);
    }

    @Test
    public void initGivesTokenAndLaunchExtrasAndNewIntentsFollow() throws Exception {
        // The activity is rebuilt with a launch intent carrying room=7 so that init has launch
        // extras to forward.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("room", "7")).setup();
        activity = controller.get();
        plugin = (FirebasePlugin) activity.getPluginManager().getPlugin("Firebase");
        // init runs twice. Each call sends the launch extras and then the token, giving four
        // messages in two identical pairs.
        plugin.init();
        idleFor(100);
        plugin.init();
        idleFor(100);

        // The extras go at once; the token follows when getToken's task completes.
        List<String> got = lua(LUA);
        assertEquals(4, got.size());
        JSONObject extras = new JSONObject(got.get(0));
        assertEquals("7", extras.getString("room"));
        assertEquals("userInfo", extras.getString("ptype"));
        assertEquals("click", extras.getString("pfrom"));
        JSONObject token = new JSONObject(got.get(1));
        assertEquals("updateToken", token.getString("ptype"));
        assertTrue(token.getString("token").length() > 20);
        assertEquals(got.get(0), got.get(2));
        assertEquals(got.get(1), got.get(3));

        // A new intent after init is forwarded at once: its own extras come first, then ptype and
        // pfrom.
        controller.newIntent(new Intent().putExtra("push", "x"));
        idleFor(100);
        assertEquals("{\"push\":\"x\",\"ptype\":\"userInfo\",\"pfrom\":\"click\"}", lua(LUA).get(4));
    }

    @Test
    public void serviceForwardsNewTokenAndForegroundMessages() throws Exception {
        // ACTION_NEW_TOKEN stores the token JSON in pushToken and sends that same string to Lua.
        startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1"));
        // A foreground message: notification_body is renamed body and from is left out, giving
        // exactly four keys (room, body, ptype and pfrom).
        startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "sender-1").putExtra("room", "7")
                .putExtra("notification_body", "hello"));
        // A message carrying only this key produces nothing for Lua, as the count of two below
        // shows.
        startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("af-uinstall-tracking", "1"));
        idleFor(100);

        String token = "{\"ptype\":\"updateToken\",\"token\":\"t-1\"}";
        assertEquals(token, FirebaseBridge.pushToken);
        List<String> got = lua(LUA);
        assertEquals(2, got.size());
        assertEquals(token, got.get(0));
        JSONObject message = new JSONObject(got.get(1));
        assertEquals(4, message.length());
        assertEquals("7", message.getString("room"));
        assertEquals("hello", message.getString("body"));
        assertEquals("userInfo", message.getString("ptype"));
        assertEquals("foreground", message.getString("pfrom"));

        // Registering a new callback releases the previous Lua function id.
        FirebaseBridge.setLuaCallback(20);
        assertTrue(org.cocos2dx.lib.Cocos2dxLuaJavaBridge.released.contains(LUA));
    }

    /**
     * Creates the service and delivers the intent as a start command with start id 1.
     */
    private static void startService(Intent intent) {
        Robolectric.buildService(FireBaseService.class, intent).create().startCommand(0, 1);
    }
}
