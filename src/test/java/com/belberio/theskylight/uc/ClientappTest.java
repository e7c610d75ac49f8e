package com.belberio.theskylight.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientappTest {
	private ActivityController<clientapp> controller;
	private clientapp activity;

	@Before
	public void launch() {
		// setup() takes the activity through create, start, resume and visible. Idling the main
		// looper afterwards runs anything posted during launch, so the tests see the finished
		// state.
		controller = Robolectric.buildActivity(clientapp.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchSetsUpScreenServiceSdkAndBreakpad() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(activity, clientapp.s_instance);
		// Robolectric records the bind as a started-service intent, so the next one names the
		// bound service.
		Intent bound = shadowOf(activity).getNextStartedService();
		assertEquals(LocalService.class.getName(), bound.getComponent().getClassName());
		assertTrue(activity.m_bound);
		assertTrue(activity.isSdkInited);
		assertTrue(logged("Cocos2dxHelper", "nativeSetUpBreakpadPath "
				+ activity.getFilesDir().getAbsolutePath() + "/"));
		assertEquals(Build.MODEL, clientapp.getPhoneModel());
	}

	@Test
	public void destroyUnbindsTheService() {
		// destroy() drives pause, stop and destroy. The expectation is one unbound connection and
		// none left bound.
		controller.destroy();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertFalse(activity.m_bound);
		assertTrue(logged("Sdk", "onDestroy"));
	}

	@Test
	public void backExitsThroughSdkOtherKeysAreNotHandled() {
		// The menu key must return false, leaving it to the system, and must not finish the
		// activity.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(logged("Sdk", "exitGame"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void activityResultReachesSdk() {
		activity.onActivityResult(7, -1, new Intent());
		assertTrue(logged("Sdk", "onActivityResult 7 -1"));
	}

	@Test
	public void makeTextShowsAToast() {
		activity.makeText("hello");
		// The looper is idled so any toast posted to the main thread exists before the latest one
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openWebStartsAViewIntent() {
		clientapp.openWeb("http://localhost/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://localhost/news"), started.getData());
	}

	/**
	 * Expects exactly one RTC alarm, set 300 ms after the given clock reading, and returns the
	 * intent its PendingIntent would launch. Example: with before = 1000 the alarm must trigger at
	 * 1300.
	 */
	private Intent relaunchAlarm(long before) {
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(before + 300, alarm.getTriggerAtMs());
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void openUrlSetsABrowserAlarm() throws Exception {
		// Registers a stock browser with a default-category VIEW filter for http, so resolving the
		// URL finds it and the alarm's intent must name it.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		clientapp.openUrl("http://localhost/pay");
		Intent intent = relaunchAlarm(now);
		assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());
		assertEquals(Uri.parse("http://localhost/pay"), intent.getData());
	}

	@Test
	public void openUrlWithoutTheStockBrowserLetsTheSystemPick() {
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		clientapp.openUrl("http://localhost/pay");
		Intent intent = relaunchAlarm(now);
		// With no matching browser registered, the intent has no component and the system chooses
		// the handler.
		assertNull(intent.getComponent());
		assertEquals(Uri.parse("http://localhost/pay"), intent.getData());
	}

	@Test
	public void restartAppSetsARelaunchAlarm() {
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		clientapp.restartApp();
		assertEquals(clientapp.class.getName(), relaunchAlarm(now).getComponent().getClassName());
	}

	@Test
	public void uploadAvatarReachesImagePicker() {
		clientapp.UploadAvatar(1, 80, 128, 128, 65536, 12);
		assertTrue(logged("ImagePickerHelper", "UploadAvatar index 1 quality 80 size 128x128 byteslimit 65536 luaFunctionId 12"));
	}
}
