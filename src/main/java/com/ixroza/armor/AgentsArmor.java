/*
 * Keeps one process-wide flag. Each screen sets it in onResume and clears it in onPause, so other
 * code can ask whether a screen is showing.
 */
package com.ixroza.armor;

import android.app.Application;

/**
 * The application; every screen reports here whether it is in the foreground.
 */
public class AgentsArmor extends Application {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
