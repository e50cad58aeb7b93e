/*
 * Checks how RuntimePermissionFunction reports and requests Android runtime permissions for Lua.
 * Robolectric's shadow application grants permissions and the shadow activity answers the system
 * dialog. Results come back as one JSON object keyed by permission name, in the order the names
 * were given. In each request test, the Lua function is answered once and then appears in
 * Cocos2dxLuaJavaBridge.released.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.brinomex.gamehall.AppTestBase;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** Permission state and requests as Lua asks for them. */
public class RuntimePermissionFunctionTest extends AppTestBase {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";

    @Test
    public void hasPermissionsSkipsEmptyNames() {
        // Only CAMERA is granted. The empty name between the two commas adds no key, so the map
        // holds just the two real permissions.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("{\"" + CAMERA + "\":true,\"" + AUDIO + "\":false}",
                RuntimePermissionFunction.hasPermissions(CAMERA + ",," + AUDIO));
        assertTrue(RuntimePermissionFunction.hasPermission(CAMERA));
    }

    @Test
    public void grantedRequestAnswersLuaAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
        // Everything is already granted, so no dialog is shown and the answer reaches Lua once the
        // looper idles. requestCode 5 is echoed back, and 21 is the Lua function that receives it.
        RuntimePermissionFunction.requestPermissions(CAMERA + "," + AUDIO, 5, 21);
        idle();
        assertEquals(Collections.singletonList(
                "{\"requestCode\":5,\"result\":{\"" + CAMERA + "\":true,\"" + AUDIO + "\":true}}"), lua(21));
        assertEquals(Collections.singletonList(21), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void partlyGrantedRequestAnswersPerPermission() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        RuntimePermissionFunction.requestPermissions(CAMERA + "," + AUDIO, 5, 22);
        idle();
        // Only the missing AUDIO permission is put in the dialog, because CAMERA is already
        // granted. Lua hears nothing until the dialog answers.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(AUDIO), java.util.Arrays.asList(asked.requestedPermissions));
        assertTrue(lua(22).isEmpty());

        // The dialog's answer leaves AUDIO false, and it is merged with CAMERA's earlier true into
        // a single reply.
        answerPermissions(AUDIO);
        assertEquals(Collections.singletonList(
                "{\"requestCode\":5,\"result\":{\"" + CAMERA + "\":true,\"" + AUDIO + "\":false}}"), lua(22));
        assertEquals(Collections.singletonList(22), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void deniedRequestAnswersLuaOnce() {
        // Nothing is granted, so both permissions go into the dialog and both come back false in
        // one reply.
        RuntimePermissionFunction.requestPermissions(CAMERA + "," + AUDIO, 6, 23);
        idle();
        answerPermissions(CAMERA, AUDIO);
        assertEquals(Collections.singletonList(
                "{\"requestCode\":6,\"result\":{\"" + CAMERA + "\":false,\"" + AUDIO + "\":false}}"), lua(23));
        assertEquals(Collections.singletonList(23), Cocos2dxLuaJavaBridge.released);
    }
}
