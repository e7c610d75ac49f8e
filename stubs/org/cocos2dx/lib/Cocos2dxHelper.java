/*
 * Stand-in for the Cocos2d-x engine's native side, which is not part of this project. Each call
 * logs what the engine would have been handed, so a run shows it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
	public static final String TAG = "Cocos2dxHelper";

	public static void nativeSetUpBreakpadPath(String path) {
		Log.i(TAG, "nativeSetUpBreakpadPath " + path);
	}

	public static void notifyNetworkType(int type) {
		Log.i(TAG, "notifyNetworkType " + type);
	}
}
