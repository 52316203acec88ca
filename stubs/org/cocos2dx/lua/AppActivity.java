// Stand-in for the cocos2d-x engine's activity, GameActivity's base. No engine runs here: the
// stand-in GL thread is the main looper.
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AppActivity extends Activity {
	private final Handler glHandler = new Handler(Looper.getMainLooper());

	/** Runs the task on the GL thread, later, in the order given. */
	public void runOnGLThread(Runnable task) {
		glHandler.post(task);
	}
}
