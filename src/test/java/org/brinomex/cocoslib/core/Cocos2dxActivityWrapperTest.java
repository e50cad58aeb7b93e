/*
 * Checks the activity's observer list and the runOnResumed queue by driving the Robolectric
 * activity controller. Events reach observers in the order they happen, each observer at most once
 * per event, and runOnResumed either runs a task at once or holds it until the next resume.
 */
package org.brinomex.cocoslib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxActivityWrapperTest extends AppTestBase {
    private final List<String> events = new ArrayList<>();

    private final ILifecycleObserver observer = new LifecycleObserverAdapter() {
        @Override
        public void onResume(Activity activity) {
            events.add("resume");
        }

        @Override
        public void onPause(Activity activity) {
            events.add("pause");
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode + " " + resultCode);
        }
    };

    @Test
    public void observerAddedTwiceGetsEachEventOnceWithTheRequestCodeSecond() {
        // Adding the same observer twice still gives one entry per event.
        activity.addObserver(observer);
        activity.addObserver(observer);
        Intent pick = new Intent("pick");
        activity.startActivityForResult(pick, 42);
        // The result arrives with the request code 42 given to startActivityForResult.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        activity.removeObserver(observer);
        // This pause comes after removal, so it is absent from the recorded events.
        controller.pause();
        assertEquals("[result 42 " + Activity.RESULT_OK + ", pause, resume]", events.toString());
    }

    @Test
    public void runOnResumedWaitsForTheActivityToResume() {
        final List<String> ran = new ArrayList<>();
        // Paused first so the task is queued rather than run.
        controller.pause();
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                ran.add("task");
            }
        });
        assertTrue(ran.isEmpty());
        controller.resume();
        assertEquals(1, ran.size());
        // A queued task runs once; later resumes do not run it again.
        controller.pause().resume();
        assertEquals(1, ran.size());
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                ran.add("now");
            }
        });
        // While resumed the task runs at once, before runOnResumed returns.
        assertEquals("now", ran.get(1));
    }
}
