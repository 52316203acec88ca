package com.valtavik.game;

import com.valtavik.gp.gdlotus.GameActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Hands an event number to the game's Lua side. The global Lua function is called on the GL
 * thread, where the Lua state lives.
 */
public class GameEvent {
	static final String LUA_FUNCTION = "onGameEvent";

	public static void send(final int event) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_FUNCTION, String.valueOf(event));
			}
		});
	}
}
