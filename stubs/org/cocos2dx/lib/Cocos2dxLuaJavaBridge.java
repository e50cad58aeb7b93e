/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge).
 * It stands for the Lua VM: it keeps every call it receives (function id with its string, and the
 * released function ids) so that a run or a test can read what reached Lua.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaStandIn";

    /** One call of a Lua function: its id and the string it was given. */
    public static class Call {
        public final int functionId;
        public final String value;

        Call(int functionId, String value) {
            this.functionId = functionId;
            this.value = value;
        }

        @Override
        public String toString() {
            return functionId + ": " + value;
        }
    }

    public static final List<Call> calls = new ArrayList<>();
    public static final List<Integer> released = new ArrayList<>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "call " + luaFunctionId + " " + value);
        calls.add(new Call(luaFunctionId, value));
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "release " + luaFunctionId);
        released.add(luaFunctionId);
        return 0;
    }
}
