/*
 * Implements every ILifecycleObserver callback as an empty method, so a subclass overrides only
 * the events it cares about and inherits no-ops for the rest.
 */
package org.brinomex.cocoslib.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Not abstract, so it can also be used directly as an observer that ignores every event; any
 * method added to ILifecycleObserver needs an empty override here or this class stops compiling.
 */
public class LifecycleObserverAdapter implements ILifecycleObserver {
    @Override
    public void onCreate(Activity activity, Bundle bundle) {}

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onRestart(Activity activity) {}

    @Override
    public void onResume(Activity activity) {}

    @Override
    public void onPause(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onSaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onDestroy(Activity activity) {}

    /**
     * Parameter is named intent while the interface says data; Java binds arguments by position,
     * so the name has no effect.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onNewIntent(Activity activity, Intent intent) {}

    @Override
    public void onBackPressed(Activity activity) {}
}
