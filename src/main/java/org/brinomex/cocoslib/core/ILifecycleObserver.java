/*
 * Declares one callback per activity lifecycle event, each given the Activity it concerns, so an
 * observer registered through ILifecycleNotifier can react to creation, start and stop, state
 * saving and restoring, results, permission replies, new intents and back presses.
 */
package org.brinomex.cocoslib.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Observer to listen activity lifecycle events.
 */
public interface ILifecycleObserver {
    void onCreate(final Activity activity, final Bundle bundle);
    void onStart(final Activity activity);
    void onRestart(final Activity activity);
    void onResume(final Activity activity);
    void onPause(final Activity activity);
    void onStop(final Activity activity);
    void onRestoreInstanceState(final Activity activity, final Bundle bundle);
    void onSaveInstanceState(final Activity activity, final Bundle bundle);
    void onDestroy(final Activity activity);
    /**
     * requestCode comes before resultCode, as in Activity.onActivityResult.
     */
    void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data);
    /**
     * permissions and grantResults are parallel arrays matched by index, as in the platform's
     * permission result callback.
     */
    void onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults);
    void onNewIntent(final Activity activity, final Intent data);
    void onBackPressed(final Activity activity);
}
