package org.brinomex.gamehall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
        // FileProvider keeps the roots of the first test's folders; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
        // The storage request that the screenshot detector makes at start: the user refuses it.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            answerPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    /**
     * Answers the last permission dialog as the system does (which also lets the activity ask
     * again): every asked permission is granted but the denied ones.
     */
    protected void answerPermissions(String... denied) {
        idleFor(50);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean granted = !Arrays.asList(denied).contains(permission);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permission);
            }
        }
        // The dialog is done: it leaves the queues of started activities.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).getNextStartedActivity();
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permission answer"));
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
