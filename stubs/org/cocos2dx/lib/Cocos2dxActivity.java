/*
 * Stand-in for the Cocos2d-x engine's host activity (org.cocos2dx.lib.Cocos2dxActivity).
 * The engine, its GL view and renderer are not part of this project: this class only gives the
 * members the project calls. Its "GL thread" is the main looper.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class Cocos2dxActivity extends AppCompatActivity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());
    private boolean enableVirtualButton = true;

    public void setEnableVirtualButton(boolean value) {
        enableVirtualButton = value;
    }

    public void runOnGLThread(final Runnable runnable) {
        glHandler.post(runnable);
    }
}
