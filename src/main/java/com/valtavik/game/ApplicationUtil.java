package com.valtavik.game;

import android.content.pm.PackageManager;

import com.valtavik.gp.gdlotus.GameActivity;

public class ApplicationUtil {
	/**
	 * The app's versionName, as the package manager has it.
	 */
	public static String getApplicationVersion() throws PackageManager.NameNotFoundException {
		return GameActivity.context.getPackageManager()
				.getPackageInfo(GameActivity.context.getPackageName(), 0).versionName;
	}
}
