package org.brinomex.gamehall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does (MyApplication, then AppActivity with its plugins) and reads
 * what reached the Lua stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        Cocos2dxLuaJavaBridge.calls.clear();
        Cocos2dxLuaJavaBridge.released.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what is due on the main looper, the stand-in's GL thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, running the delayed tasks that fall due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The strings that Lua function id received, in order. */
    protected static List<String> lua(int functionId) {
        List<String> values = new ArrayList<>();
        for (Cocos2dxLuaJavaBridge.Call call : Cocos2dxLuaJavaBridge.calls) {
            if (call.functionId == functionId) {
                values.add(call.value);
            }
        }
        return values;
    }
}
