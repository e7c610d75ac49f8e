/*
 * Stand-in for the device's photo picker and the game server's avatar upload, neither of which
 * exists here. It logs the request it got; the picked image would reach the game later through
 * the Lua callback, so nothing is returned at the call.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class ImagePickerHelper {
	public static final String TAG = "ImagePickerHelper";

	public static String UploadAvatar(int index, int quality, int width, int height, int byteslimit, int luaFunctionId) {
		Log.i(TAG, String.format("UploadAvatar index %d quality %d size %dx%d byteslimit %d luaFunctionId %d",
				index, quality, width, height, byteslimit, luaFunctionId));
		return "";
	}
}
