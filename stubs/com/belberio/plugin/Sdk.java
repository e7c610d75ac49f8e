/*
 * Stand-in for the channel's sign-in and billing plugin, a service that is not part of this
 * project. initSdk keeps the activity and reports success, the lifecycle calls are logged, and
 * exitGame finishes the kept activity.
 */
package com.belberio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Sdk {
	public static final String TAG = "Sdk";
	private static Activity sActivity = null;

	public static boolean initSdk(Activity activity) {
		sActivity = activity;
		Log.i(TAG, "initSdk");
		return true;
	}

	public static void onStart() {
		Log.i(TAG, "onStart");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onStop() {
		Log.i(TAG, "onStop");
	}

	public static void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public static void exitGame() {
		Log.i(TAG, "exitGame");
		if (sActivity != null) {
			sActivity.finish();
		}
	}
}
