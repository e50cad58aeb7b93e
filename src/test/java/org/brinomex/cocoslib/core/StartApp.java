package org.brinomex.cocoslib.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.brinomex.cocoslib.firebase.FirebaseBridge;
import org.brinomex.cocoslib.firebase.FirebasePlugin;
import org.brinomex.cocoslib.gamenative.GameNativeBridge;
import org.brinomex.cocoslib.gamenative.GameNativePlugin;
import org.brinomex.gamehall.AppActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TreeSet;

/**
 * The app's start in its host: Robolectric creates MyApplication and AppActivity, as a launcher
 * would; then, as the Lua side does when it starts, the notify callbacks are set and the plugins
 * told that Lua is ready. Prints the plugins that registered and what reached the Lua stand-in.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PluginManager plugins = activity.getPluginManager();
        GameNativeBridge.setNotifyCallback(1);
        ((GameNativePlugin) plugins.getPlugin("GameNative")).init();
        FirebaseBridge.setLuaCallback(2);
        ((FirebasePlugin) plugins.getPlugin("Firebase")).init();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("plugins: " + new TreeSet<>(plugins.pluginMap.keySet()));
        System.out.println("lua calls: " + Cocos2dxLuaJavaBridge.calls);
        System.out.println("lua released: " + Cocos2dxLuaJavaBridge.released);
    }
}
