/*
 * Runs each Runnable either on the main thread through one shared Handler or on the engine's GL
 * thread through the current Cocos2dxActivityWrapper. When getContext() gives null, GL-thread work
 * falls back to the main thread. runOnResumed reads the wrapper's resumed flag on the main thread
 * and otherwise parks the task in a one-shot lifecycle observer.
 */
package org.brinomex.cocoslib.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the UI thread or on the engine's GL thread, now, later, or once the activity is
 * resumed.
 */
public class Cocos2dxActivityUtil {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        // On the main thread the task runs synchronously, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    /**
     * Always posts, even from the main thread, so the task never runs inline.
     */
    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxActivityWrapper activity = Cocos2dxActivityWrapper.getContext();
        if (activity != null) {
            activity.runOnGLThread(runnable);
        } else {
            // Without an activity the task runs on the main thread, not the GL thread.
            uiHandler.post(runnable);
        }
    }

    public static void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        // The activity is looked up when the delay ends, not when the task is scheduled.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    /**
     * Runs the task now when the activity is resumed, else at its next onResume.
     */
    public static void runOnResumed(final Runnable runnable) {
        final Cocos2dxActivityWrapper activity = Cocos2dxActivityWrapper.getContext();
        if (activity == null) {
            // With no activity there is no resumed state to wait for.
            runOnUIThread(runnable);
            return;
        }
        // The flag is checked and the observer added on the main thread, where onResume also runs,
        // so a resume cannot slip in between the two.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isActivityResumed) {
                    runnable.run();
                    return;
                }
                activity.addObserver(new LifecycleObserverAdapter() {
                    @Override
                    public void onResume(Activity resumed) {
                        // Removed before running so it fires once; removal during dispatch is
                        // allowed because the wrapper iterates a copy.
                        activity.removeObserver(this);
                        runnable.run();
                    }
                });
            }
        });
    }
}
