package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua here, so each callback that Lua
 * would receive is logged with its id and text.
 */
public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("Cocos2dxLuaJavaBridge", "Lua callback " + luaFunctionId + ": " + value);
        // Always returns 0 and runs no Lua, unlike Cocos2d-x, where this calls the registered Lua
        // function.
        return 0;
    }
}
