/*
 * Sends a string to Lua through Cocos2d-x's Lua–Java bridge, addressed by the function handle Lua
 * passed in.
 */
package org.maifagame.game;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Utils {
    /** Answers the Lua callback whose id Lua handed over. */
    public static void callLuaFunctionWithString(int callfunc, String text) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callfunc, text);
    }
}
