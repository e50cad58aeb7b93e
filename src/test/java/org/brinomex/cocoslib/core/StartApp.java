package org.brinomex.cocoslib.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.brinomex.gamehall.AppActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * The app's start in its host: Robolectric creates MyApplication and AppActivity, as a launcher
 * would. Prints the plugins that registered and what reached the Lua stand-in.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TreeSet<String> ids = new TreeSet<>(activity.getPluginManager().pluginMap.keySet());
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("plugins: " + ids);
        System.out.println("lua calls: " + Cocos2dxLuaJavaBridge.calls);
        System.out.println("lua released: " + Cocos2dxLuaJavaBridge.released);
    }
}
