/*
 * Engine activity that publishes itself through a static field, builds and initializes a
 * PluginManager in onCreate and forwards each lifecycle callback to its observers. Observers are
 * kept in a list guarded by its own lock, and each event is delivered over a snapshot of that
 * list. For creation, start, resume and result events super runs first; for pause, stop, destroy
 * and back, observers run before super. isActivityResumed is the flag
 * Cocos2dxActivityUtil.runOnResumed reads.
 */
package org.brinomex.cocoslib.core;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Engine activity that owns the PluginManager and hands every lifecycle event on to the
 * registered ILifecycleObserver instances.
 */
public class Cocos2dxActivityWrapper extends Cocos2dxActivity implements ILifecycleNotifier {
    /**
     * Assigned only in onCreate; read statically through getContext.
     */
    private static Cocos2dxActivityWrapper instance;

    private PluginManager pluginManager;
    private final List<ILifecycleObserver> observers = new ArrayList<>();
    /**
     * True from onResume until the start of onPause; both writes happen on the main thread.
     */
    boolean isActivityResumed;

    /**
     * The running instance, set in onCreate before the plugins are set up.
     */
    public static Cocos2dxActivityWrapper getContext() {
        return instance;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Subclasses register their plugins here.
     */
    protected void onSetupPlugins(PluginManager pluginManager) {
    }

    @Override
    public void addObserver(ILifecycleObserver observer) {
        synchronized (observers) {
            // Adding the same observer twice (by equals) is ignored, so it gets each event once.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void removeObserver(ILifecycleObserver observer) {
        synchronized (observers) {
            // Removing an observer that is not registered does nothing.
            observers.remove(observer);
        }
    }

    /**
     * A copy, so that observers may be added or removed while an event is delivered.
     */
    private List<ILifecycleObserver> observers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so getContext still gives null while the engine's own onCreate
        // runs.
        instance = this;
        pluginManager = new PluginManager();
        onSetupPlugins(pluginManager);
        pluginManager.initialize();
        // The snapshot is taken after setup and initialize, so observers added by plugins there
        // still receive onCreate.
        for (ILifecycleObserver observer : observers()) {
            observer.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ILifecycleObserver observer : observers()) {
            observer.onStart(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ILifecycleObserver observer : observers()) {
            observer.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before observers are told, so a runOnResumed call from an observer runs at once.
        isActivityResumed = true;
        for (ILifecycleObserver observer : observers()) {
            observer.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before observers and super, so tasks sent to runOnResumed from here on wait for
        // the next resume.
        isActivityResumed = false;
        for (ILifecycleObserver observer : observers()) {
            observer.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Observers see the activity before the engine's own onStop runs.
        for (ILifecycleObserver observer : observers()) {
            observer.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (ILifecycleObserver observer : observers()) {
            observer.onRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (ILifecycleObserver observer : observers()) {
            observer.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Observers run before super tears the activity down.
        for (ILifecycleObserver observer : observers()) {
            observer.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ILifecycleObserver observer : observers()) {
            observer.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ILifecycleObserver observer : observers()) {
            observer.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Observers that read getIntent() see the new one.
        setIntent(intent);
        for (ILifecycleObserver observer : observers()) {
            observer.onNewIntent(this, intent);
        }
    }

    @Override
    public void onBackPressed() {
        for (ILifecycleObserver observer : observers()) {
            observer.onBackPressed(this);
        }
        // Observer callbacks return nothing, so they cannot stop the default back handling.
        super.onBackPressed();
    }
}
