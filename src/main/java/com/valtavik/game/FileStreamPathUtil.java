/*
 * Returns absolute paths of the app's private files and cache directories, read through
 * GameActivity.context.
 */
package com.valtavik.game;

import com.valtavik.gp.gdlotus.GameActivity;

public class FileStreamPathUtil {
	public static String getAppFilesPath() {
		return GameActivity.context.getFilesDir().getAbsolutePath();
	}

	public static String getAppCachePath() {
		return GameActivity.context.getCacheDir().getAbsolutePath();
	}
}
