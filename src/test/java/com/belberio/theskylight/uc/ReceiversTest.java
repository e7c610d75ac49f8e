/*
 * Robolectric tests of Receivers, driven by real broadcasts delivered on the main looper. A start
 * broadcast (alarm_extra 2) schedules at most one wakeup alarm per reminder type, timed from the
 * pinned clock and from counters and cooldowns in shared preferences. A fired alarm (3) posts its
 * reminder and a stop (1) cancels alarms and notification. The engine hears of a connectivity
 * change only while its activity is running. The at, now and ACTION helpers are shared with
 * ReceiversNewpushBakcupTest.
 */
package com.belberio.theskylight.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	static final String ACTION = "com.belberio.theskylight.AlarmReceiver";
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/** December 2026, local time; the 14th is a Monday. */
	static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time first, so seconds and milliseconds are zero and the
		// result is exact to the minute in the default time zone.
		c.clear();
		c.set(2026, Calendar.DECEMBER, day, hour, minute, 0);
		return c.getTimeInMillis();
	}

	static void now(int day, int hour, int minute) {
		// Fails the test if Robolectric refuses the new time, instead of letting it run on the
		// wrong clock.
		assertTrue(SystemClock.setCurrentTimeMillis(at(day, hour, minute)));
	}

	private void pref(String key, int value) {
		// commit() writes synchronously, so the receiver sees the value on the next broadcast.
		context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		// sendBroadcast only queues delivery. Idling the main looper runs the receiver before the
		// test looks.
		ShadowLooper.idleMainLooper();
	}

	private void alarmBroadcast(int extra) {
		send(new Intent(ACTION).putExtra("alarm_extra", extra));
	}

	/** Starts the reminders and returns the scheduled alarms by show type. */
	private Map<Integer, ScheduledAlarm> start() {
		// Every alarm must carry the action with alarm_extra 3. The assertNull on put fails if two
		// alarms share a show type.
		alarmBroadcast(2);
		Map<Integer, ScheduledAlarm> alarms = new HashMap<Integer, ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(ACTION, intent.getAction());
			assertEquals(3, intent.getIntExtra("alarm_extra", 0));
			assertNull(alarms.put(intent.getIntExtra(Receivers.AlarmReceiver.SHOW_TYPE, 0), alarm));
		}
		return alarms;
	}

	private static void assertAlarm(ScheduledAlarm alarm, long triggerAt, long interval) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(triggerAt, alarm.getTriggerAtMs());
		assertEquals(interval, alarm.getIntervalMs());
	}

	@Test
	public void startSchedulesOneAlarmPerShowType() {
		pref("arena_times", 1);
		// Manor cooldowns are stored as epoch seconds in an int, hence the division by 1000.
		pref("manor_cd1", (int) (at(18, 8, 0) / 1000));
		pref("manor_cd2", (int) (at(17, 8, 0) / 1000));
		now(16, 10, 0);
		Map<Integer, ScheduledAlarm> alarms = start();
		assertEquals(5, alarms.size());
		// At Wednesday 10:00 types 1, 2 and 5 repeat daily at 15:00, 19:30 and 12:00. Type 3 fires
		// once at 09:00 tomorrow. Type 4 fires once at the earliest manor time ahead, the 17th
		// 08:00 rather than the 18th.
		assertAlarm(alarms.get(1), at(16, 15, 0), AlarmManager.INTERVAL_DAY);
		assertAlarm(alarms.get(2), at(16, 19, 30), AlarmManager.INTERVAL_DAY);
		assertAlarm(alarms.get(3), at(17, 9, 0), 0);
		assertAlarm(alarms.get(4), at(17, 8, 0), 0);
		assertAlarm(alarms.get(5), at(16, 12, 0), AlarmManager.INTERVAL_DAY);
	}

	@Test
	public void remindersBeforeAndAfterEveryCutOver() {
		now(16, 8, 10);
		Map<Integer, ScheduledAlarm> alarms = start();
		// With no arena_times preference, no type 3 alarm is expected at 08:10.
		assertFalse(alarms.containsKey(3));
		assertEquals(at(16, 15, 0), alarms.get(1).getTriggerAtMs());
		assertEquals(at(16, 19, 30), alarms.get(2).getTriggerAtMs());
		assertEquals(at(16, 12, 0), alarms.get(5).getTriggerAtMs());

		now(16, 20, 10);
		// At 20:10 every daily time has passed, so each moves to tomorrow, and type 3 now appears
		// for 09:00 tomorrow.
		alarms = start();
		assertEquals(at(17, 15, 0), alarms.get(1).getTriggerAtMs());
		assertEquals(at(17, 19, 30), alarms.get(2).getTriggerAtMs());
		assertEquals(at(17, 9, 0), alarms.get(3).getTriggerAtMs());
		assertEquals(at(17, 12, 0), alarms.get(5).getTriggerAtMs());

		pref("arena_times", 2);
		now(17, 8, 10);
		// With arena_times 2, at 08:10 type 3 targets 09:00 the same day.
		assertEquals(at(17, 9, 0), start().get(3).getTriggerAtMs());
	}

	@Test
	public void eveningReminderMovesOnAt1930() {
		now(16, 19, 10);
		// At 19:10 the reminder is still ahead and stays today; at 19:45 it has passed and moves
		// to tomorrow.
		assertEquals(at(16, 19, 30), start().get(2).getTriggerAtMs());
		now(16, 19, 45);
		assertEquals(at(17, 19, 30), start().get(2).getTriggerAtMs());
	}

	@Test
	public void manorReminderAtTheEarliestSetTimeOnlyWhenAhead() {
		pref("manor_cd1", (int) (at(16, 9, 0) / 1000));
		now(16, 10, 0);
		// A manor time already passed, 09:00 seen at 10:00, gives no type 4 alarm.
		assertFalse(start().containsKey(4));
		pref("manor_cd1", 0);
		pref("manor_cd2", (int) (at(18, 8, 0) / 1000));
		pref("manor_cd3", (int) (at(17, 8, 0) / 1000));
		// A zero slot is ignored and the earliest future slot, the 17th 08:00, wins over the 18th.
		assertEquals(at(17, 8, 0), start().get(4).getTriggerAtMs());
	}

	@Test
	public void firedAlarmShowsItsReminder() {
		// An unknown show type such as 9 posts nothing.
		send(new Intent(ACTION).putExtra("alarm_extra", 3).putExtra(Receivers.AlarmReceiver.SHOW_TYPE, 9));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		now(16, 10, 0);
		try {
			// Sending the type 2 alarm's PendingIntent stands for the alarm going off. The idle
			// below delivers it.
			start().get(2).operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals(context.getString(R.string.notification2), notification.tickerText.toString());
		assertEquals(context.getString(R.string.notification2), shadowOf(notification).getContentText().toString());
		assertEquals("theskylight", shadowOf(notification).getContentTitle().toString());
		// Tapping the notification is expected to open clientapp.
		assertEquals(clientapp.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void stopCancelsAlarmsAndTheNotification() {
		now(16, 10, 0);
		start();
		// A fired type 1 alarm posts one notification, so the stop has something to clear.
		send(new Intent(ACTION).putExtra("alarm_extra", 3).putExtra(Receivers.AlarmReceiver.SHOW_TYPE, 1));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		alarmBroadcast(1);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// An alarm broadcast with no alarm_extra must not schedule anything.
		send(new Intent(ACTION));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	private static boolean engineGot(int type) {
		return ClientappTest.logged("Cocos2dxHelper", "notifyNetworkType " + type);
	}

	@Test
	public void networkChangeReachesTheRunningEngine() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Robolectric.buildActivity(clientapp.class).setup().destroy();
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver still logs once under its tag, but the engine hears nothing.
		assertEquals(1, ShadowLog.getLogsForTag(Receivers.ConnectionReceiver.TAG).size());
		assertFalse(engineGot(-1));

		Robolectric.buildActivity(clientapp.class).setup();
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With an activity running and no active network, the engine is told -1.
		assertTrue(engineGot(-1));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(engineGot(ConnectivityManager.TYPE_WIFI));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A disconnected mobile network is not reported as TYPE_MOBILE.
		assertFalse(engineGot(ConnectivityManager.TYPE_MOBILE));
	}
}
