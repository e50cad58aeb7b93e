/*
 * Tests the Zalo plugin's OAuth login and its data and sharing requests, which are driven through
 * ZaloBridge with results recorded per Lua callback id 1 to 10. Login starts ZaloLoginActivity for
 * result. answer() taps a button on a separately built instance of that screen and feeds its
 * result back while the game is paused, then resumes the game. Tokens persist in the ZaloStorage
 * singleton as a JSON string, which later logins, init and requests read. setUp clears that
 * singleton so each test starts with fresh storage, then registers every callback.
 */
package org.brinomex.cocoslib.zalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zing.zalo.zalosdk.oauth.ZaloLoginActivity;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

import org.brinomex.gamehall.AppActivity;
import org.brinomex.gamehall.AppTestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

public class ZaloPluginTest extends AppTestBase {
    /**
     * Each request type has its own id, so one() and json() can pick out a single request's
     * results.
     */
    private static final int LOGIN = 1, INIT = 2, SHARE_MSG = 3, PROFILE = 4, SHARE_FEED = 5,
            POST = 6, SEND = 7, FRIENDS = 8, INVITABLE = 9, INVITE = 10;
    private ZaloPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Nulling the static INSTANCE makes the next getInstance build storage for this test's
        // activity instead of reusing a past test's.
        Field storage = ZaloStorage.class.getDeclaredField("INSTANCE"); // holds a past test's prefs
        storage.setAccessible(true);
        storage.set(null, null);
        plugin = (ZaloPlugin) activity.getPluginManager().getPlugin("Zalo");
        ZaloBridge.setLoginCallback(LOGIN);
        ZaloBridge.setInitCallback(INIT);
        ZaloBridge.setShareMessageCallback(SHARE_MSG);
        ZaloBridge.setGetProfileCallback(PROFILE);
        ZaloBridge.setShareFeedCallback(SHARE_FEED);
        ZaloBridge.setPostToWallCallback(POST);
        ZaloBridge.setSendMsgToFriendCallback(SEND);
        ZaloBridge.setGetFriendListUsedAppCallback(FRIENDS);
        ZaloBridge.setInviteFriendUseAppCallback(INVITE);
        ZaloBridge.setGetFriendListInvitableCallback(INVITABLE);
    }

    /** The login screen that the bridge call (run after 50 ms) started for result. */
    private Intent loginScreen() {
        // Sixty ms of looper time covers the 50 ms delay before the bridge starts the screen.
        idleFor(60);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ZaloLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ZaloSDK.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /** Taps a button of the login screen while the game is paused, then the game comes back. */
    private void answer(Intent started, String button) {
        // Pausing first, delivering the result, then resuming follows the lifecycle of a real
        // login screen in front of the game; each 100 ms idle runs the tasks posted by that step.
        controller.pause();
        ZaloLoginActivity screen = Robolectric.buildActivity(ZaloLoginActivity.class, started).setup().get();
        // The buttons are found by their view tags, "allow" or "cancel".
        screen.getWindow().getDecorView().findViewWithTag(button).performClick();
        // Hands the screen's result code and intent back as the game's activity result for the
        // started request code.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleFor(100);
        controller.resume();
        idleFor(100);
    }

    private String login() {
        ZaloBridge.login(false);
        answer(loginScreen(), "allow");
        return one(LOGIN);
    }

    private static String one(int functionId) {
        List<String> values = lua(functionId);
        // Requires exactly one value; the failure message shows the whole list.
        assertEquals(values.toString(), 1, values.size());
        return values.get(0);
    }

    private static JSONObject json(int functionId, int index) throws Exception {
        return new JSONObject(lua(functionId).get(index));
    }

    @Test
    public void loginGoesThroughScreenAndPkceOnceThenAnswersFromStorage() throws Exception {
        String tokens = login();

        JSONObject info = new JSONObject(tokens);
        assertTrue(info.getString("access_token").length() > 0);
        assertTrue(info.getString("refresh_token").length() > 0);
        assertEquals(3600, info.getLong("expires_in"));
        long expire = info.getLong("timeExpire");
        // timeExpire is in epoch ms, equal to the exchange time plus expires_in times 1000. With
        // 3600 s it must fall between now plus 3,590,000 (allowing up to 10 s of test time) and
        // now plus 3,600,000.
        assertTrue(expire > System.currentTimeMillis() + 3590_000L && expire <= System.currentTimeMillis() + 3600_000L);
        assertEquals(tokens, ZaloStorage.getInstance(activity).getAccessTokenNewAPI());

        // A second login with a stored token opens no screen and answers with the same JSON from
        // storage.
        ZaloBridge.login(false);
        idleFor(200);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, lua(LOGIN).size());
        assertEquals(tokens, lua(LOGIN).get(1));
    }

    @Test
    public void tamperedVerifierAndCancelledScreenGiveTheLoginCallbackErrors() throws Exception {
        ZaloBridge.login(false);
        Intent screen = loginScreen();
        // Replacing the private code_verifier after the screen started makes the code exchange
        // fail the verifier check.
        Field verifier = ZaloPlugin.class.getDeclaredField("code_verifier");
        verifier.setAccessible(true);
        verifier.set(plugin, plugin.genCodeVerifier());
        answer(screen, "allow");

        JSONObject refused = json(LOGIN, 0);
        assertEquals("error", refused.getString("etype"));
        assertEquals("Invalid code verifier", refused.getString("errorMsg"));
        // A refused exchange stores nothing, leaving the token JSON as an empty string.
        assertEquals("", ZaloStorage.getInstance(activity).getAccessTokenNewAPI());

        ZaloBridge.login(false);
        answer(loginScreen(), "cancel");
        JSONObject cancelled = json(LOGIN, 1);
        assertEquals("error", cancelled.getString("etype"));
        // The cancel error carries its text under the key errorMessage, unlike the refused
        // exchange's errorMsg.
        assertEquals("Login cancelled", cancelled.getString("errorMessage"));
        // Two values in total: the refused login and the cancelled one each report once.
        assertEquals(2, lua(LOGIN).size());
    }

    @Test
    public void aCodeKeptFromALoginBeforeARestartIsExchangedAtInit() throws Exception {
        ZaloBridge.login(false);
        Intent started = loginScreen();
        // The screen is built and tapped directly, so its result never reaches the game activity.
        ZaloLoginActivity screen = Robolectric.buildActivity(ZaloLoginActivity.class, started).setup().get();
        screen.getWindow().getDecorView().findViewWithTag("allow").performClick();
        // The app stops before the result reaches it; the code stays in storage.
        ZaloStorage storage = ZaloStorage.getInstance(activity);
        storage.setOAuthCode("app", shadowOf(screen).getResultIntent().getStringExtra("code"));
        storage.setOAuthCodeTimeout(System.currentTimeMillis() + 60_000);
        // The code gets a timeout 60 s ahead, and the token JSON has an empty access token and
        // timeExpire 0, so only the kept code can produce a token.
        storage.setAccessTokenNewAPI("{\"access_token\":\"\",\"refresh_token\":\"\",\"timeExpire\":\"0\"}");

        // A new AppActivity stands in for the restart, while the storage singleton built above is
        // still the one in use.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ((ZaloPlugin) activity.getPluginManager().getPlugin("Zalo")).init();
        idleFor(200);
        // Init exchanged the kept code, and the stored access token is now non-empty.
        assertTrue(new JSONObject(storage.getAccessTokenNewAPI()).getString("access_token").length() > 0);
    }

    @Test
    public void everyRequestReachesItsOwnCallback() throws Exception {
        login();
        ZaloBridge.getProfile("id,name");
        ZaloBridge.getFriendListUsedApp(0, 2, "id,name");
        ZaloBridge.getFriendListInvitable(1, 5, "id");
        ZaloBridge.sendMsgToFriend("2002", "hi", "https://example.invalid/");
        ZaloBridge.postToWall("https://example.invalid/", "hello");
        ZaloBridge.inviteFriendUseApp("2004,2005", "join us");
        ZaloBridge.shareMessage("m1", "https://example.invalid/m", "t", "s", "th");
        ZaloBridge.shareFeed("f1", "https://example.invalid/f", "t", "s", "th");
        // Gives all eight queued requests time to reach their callbacks.
        idleFor(300);

        // Expected results are compared as exact JSON strings, so key order and spacing must
        // match.
        assertEquals("{\"id\":\"1001\",\"name\":\"Zalo User\"}", one(PROFILE));
        assertEquals("{\"data\":[{\"id\":\"2001\",\"name\":\"Lan\"},{\"id\":\"2002\",\"name\":\"Minh\"}],"
                + "\"summary\":{\"total_count\":3}}", one(FRIENDS));
        assertEquals("{\"data\":[{\"id\":\"2005\"}],\"summary\":{\"total_count\":2}}", one(INVITABLE));
        assertEquals("{\"to\":\"2002\"}", one(SEND));
        assertTrue(new JSONObject(one(POST)).getString("id").length() > 0);
        assertEquals("{\"to\":[\"2004\",\"2005\"]}", one(INVITE));
        JSONObject message = new JSONObject(one(SHARE_MSG));
        assertEquals("true", message.getString("isSuccess"));
        assertEquals("m1", new JSONObject(message.getString("data")).getString("msg"));
        JSONObject feed = new JSONObject(one(SHARE_FEED));
        assertEquals("true", feed.getString("isSuccess"));
        assertEquals("feed", new JSONObject(feed.getString("data")).getString("type"));
    }

    @Test
    public void afterLogoutNothingIsStoredAndARequestLogsInFirst() {
        String old = login();
        ZaloBridge.logout();
        idleFor(60);
        // Logout clears both the token JSON and the refresh token to empty strings.
        assertEquals("", ZaloStorage.getInstance(activity).getAccessTokenNewAPI());
        assertEquals("", ZaloStorage.getInstance(activity).getRefreshToken());

        ZaloBridge.getProfile("name");
        // A request without a stored token first opens the login screen; the profile answer
        // follows once the login is allowed.
        answer(loginScreen(), "allow");
        assertEquals("{\"name\":\"Zalo User\"}", one(PROFILE));
        assertNotEquals(old, ZaloStorage.getInstance(activity).getAccessTokenNewAPI());
    }

    @Test
    public void initRefreshesAnExpiredTokenOrAsksForALoginWithoutRefreshToken() throws Exception {
        JSONObject stored = new JSONObject(login());
        // A timeExpire one second in the past makes init treat the token as expired.
        stored.put("timeExpire", System.currentTimeMillis() - 1000);
        ZaloStorage.getInstance(activity).setAccessTokenNewAPI(stored.toString());
        plugin.init();
        idleFor(200);
        JSONObject renewed = new JSONObject(ZaloStorage.getInstance(activity).getAccessTokenNewAPI());
        assertNotEquals(stored.getString("access_token"), renewed.getString("access_token"));
        assertTrue(renewed.getLong("timeExpire") > System.currentTimeMillis());
        // A successful refresh replaces the token silently, with no INIT callback.
        assertTrue(lua(INIT).isEmpty());

        // With an empty refresh token, init cannot refresh and reports the error on INIT.
        stored.put("refresh_token", "");
        ZaloStorage.getInstance(activity).setAccessTokenNewAPI(stored.toString());
        plugin.init();
        idleFor(200);
        JSONObject error = new JSONObject(one(INIT));
        assertEquals("error", error.getString("etype"));
        assertEquals("RefreshToken invalid or time out. Please login again", error.getString("eMsg"));
    }
}
