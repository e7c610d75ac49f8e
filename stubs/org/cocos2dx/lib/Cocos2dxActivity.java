/*
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this project. It is a plain
 * Activity that remembers the running instance, so code that asks the engine for its activity
 * can run without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sInstance = null;

	public static Cocos2dxActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sInstance == this) {
			sInstance = null;
		}
	}
}
