package org.brinomex.gamehall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;

import org.brinomex.cocoslib.core.Cocos2dxActivityWrapper;
import org.junit.Test;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startsWithThePluginsThatExist() {
        assertSame(activity, Cocos2dxActivityWrapper.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }
}
