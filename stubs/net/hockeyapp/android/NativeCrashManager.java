/*
 * Stand-in for HockeyApp's native crash handling, which no registry serves; no crash server
 * exists here either. It finds the breakpad dumps (*.dmp) under Constants.FILES_PATH, logs each
 * one instead of uploading it, and deletes it.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager {
	public static final String TAG = "NativeCrashManager";

	public static void handleDumpFiles(Activity activity, String identifier) {
		File[] dumps = new File(Constants.FILES_PATH + "/").listFiles((dir, name) -> name.endsWith(".dmp"));
		if (dumps == null) {
			return;
		}
		for (File dump : dumps) {
			Log.i(TAG, "dump " + dump.getName() + " for " + identifier);
			dump.delete();
		}
	}
}
