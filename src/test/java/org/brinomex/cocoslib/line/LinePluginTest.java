/*
 * Tests LinePlugin's login through the LINE SDK's LineLoginActivity. login starts that screen for
 * result with request code 111. The test then fills its user_id and display_name fields, taps a
 * tagged button and passes the screen's result back to the game activity. On success Lua's login
 * callback gets a profile JSON; otherwise it gets "cancel" or "failed". verifyToken tells whether
 * a token is kept.
 */
package org.brinomex.cocoslib.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.linecorp.linesdk.auth.LineLoginActivity;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class LinePluginTest extends AppTestBase {
    private static final int LOGIN = 7;
    private LinePlugin line;

    @Before
    public void setUp() {
        line = (LinePlugin) activity.getPluginManager().getPlugin("Line");
        line.logout(); // the kept token outlives a test
        LineBridge.setLoginCallback(LOGIN);
    }

    /** login() and the request code and screen it starts. */
    private Intent startLogin() {
        line.login();
        // Takes the activity started for result, which also removes it from the shadow's queue of
        // started activities.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        assertEquals(LineLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** Fills the login screen, taps a button and brings its result back through the activity. */
    private Intent answer(Intent started, String userId, String displayName, String button) {
        LineLoginActivity screen = Robolectric.buildActivity(LineLoginActivity.class, started).setup().get();
        View root = screen.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("user_id")).setText(userId);
        ((EditText) root.findViewWithTag("display_name")).setText(displayName);
        root.findViewWithTag(button).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        // Hands the screen's result code and intent to the game activity, then idles so that the
        // Lua call is delivered.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), result);
        idleFor(100);
        return result;
    }

    @Test
    public void successfulLoginGivesLuaTheProfileAndKeepsTheTokenUntilLogout() {
        // The token Lua receives is the access_token the screen returned. pictureUrl is empty
        // because the screen gives none.
        String token = answer(startLogin(), "U1", "Ann", "login").getStringExtra("access_token");

        assertFalse(token.isEmpty());
        assertEquals(Arrays.asList("{\"token\":\"" + token + "\",\"userId\":\"U1\",\"displayName\":\"Ann\",\"pictureUrl\":\"\"}"),
                lua(LOGIN));
        // verifyToken is true while the token is kept and false once logout has run.
        assertTrue(line.verifyToken());
        line.logout();
        assertFalse(line.verifyToken());

        LineBridge.setLoginCallback(8); // the old Lua function is let go
        assertEquals(Integer.valueOf(LOGIN), Cocos2dxLuaJavaBridge.released.get(Cocos2dxLuaJavaBridge.released.size() - 1));
    }

    @Test
    public void cancelledAndFailedLoginsGiveLuaTheirWordsAndNoToken() {
        answer(startLogin(), "U1", "Ann", "cancel");
        answer(startLogin(), "", "Ann", "login"); // no account: the screen answers an error code

        // Each outcome gives Lua one word, in the order the logins happened.
        assertEquals(Arrays.asList("cancel", "failed"), lua(LOGIN));
        assertFalse(line.verifyToken());
    }
}
