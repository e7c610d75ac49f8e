/*
 * Tests of the mission push receiver in Receivers_newpush_bakcup, calling its onReceive directly
 * instead of broadcasting. The game hands in a pipe-separated schedule and a separate enable
 * string. A start (alarm_extra 2) schedules wakeup alarms for the offsets of enabled missions, a
 * fired alarm (3) shows that mission's text, and a stop (1) cancels alarms and notification.
 */
package com.belberio.theskylight.uc;

import static com.belberio.theskylight.uc.ReceiversTest.at;
import static com.belberio.theskylight.uc.ReceiversTest.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import com.belberio.theskylight.uc.Receivers_newpush_bakcup.AlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class ReceiversNewpushBakcupTest {
	/** Mission 3 daily at 09:00 and 20:00; mission 7 weekly, Wednesday 09:00 and Sunday 21:00. */
	static final String SCHEDULE = "3|1|32400000,72000000|Daily reward||7|2|205200000,594000000|Weekly boss";
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private void receive(int extra) {
		new AlarmReceiver().onReceive(context, new Intent(ReceiversTest.ACTION).putExtra("alarm_extra", extra));
	}

	/** Wednesday 10:00: a start broadcast, then the game hands in its schedule and enables both. */
	@Before
	public void startWithSchedule() {
		// The missions are static: those an earlier test left enabled would be scheduled here.
		AlarmReceiver.settingPush("3|0||7|0");
		now(16, 10, 0);
		receive(2);
		AlarmReceiver.setNotifications(SCHEDULE);
		// Enabling both missions lets each later start broadcast schedule their alarms.
		AlarmReceiver.settingPush("3|1||7|1");
	}

	/** A start broadcast; returns the alarms by trigger time. */
	private Map<Long, ScheduledAlarm> scheduled() {
		// Each call sends a fresh start. Keying by trigger time relies on no two offsets landing
		// on the same instant.
		receive(2);
		Map<Long, ScheduledAlarm> alarms = new HashMap<Long, ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			alarms.put(alarm.getTriggerAtMs(), alarm);
		}
		return alarms;
	}

	private static int showType(ScheduledAlarm alarm) {
		// Reads the mission id the alarm carries back, 0 if the extra is absent.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.SHOW_TYPE, 0);
	}

	@Test
	public void scheduleIsStoredAndEachOffsetScheduledFromNow() {
		assertEquals(SCHEDULE, AlarmReceiver.getStringForKey(context, "pushInfo", ""));
		Map<Long, ScheduledAlarm> alarms = scheduled();
		assertEquals(4, alarms.size());
		// 09:00 has passed and moves to tomorrow; 20:00 stays today.
		assertEquals(3, showType(alarms.get(at(17, 9, 0))));
		assertEquals(3, showType(alarms.get(at(16, 20, 0))));
		// Wednesday 09:00 has also passed this week, so the weekly alarm moves to next Wednesday,
		// the 23rd. Sunday 21:00 stays on the 20th.
		assertEquals(7, showType(alarms.get(at(23, 9, 0))));
		assertEquals(7, showType(alarms.get(at(20, 21, 0))));
		// A Sunday still belongs to the week that began on Monday, whatever the locale.
		now(20, 10, 0);
		assertEquals(7, showType(scheduled().get(at(20, 21, 0))));
	}

	@Test
	public void enableStringIsStoredReturnedAndApplied() {
		AlarmReceiver.settingPush("3|1||7|0");
		assertEquals("3|1||7|0", AlarmReceiver.gettingPush());
		// With mission 7 disabled, its next-Wednesday alarm is not scheduled.
		assertFalse(scheduled().containsKey(at(23, 9, 0)));
		// A stop clears what gettingPush returns, but the stored pushEnable preference keeps the
		// last enable string.
		receive(1);
		assertEquals("", AlarmReceiver.gettingPush());
		assertEquals("3|1||7|0", AlarmReceiver.getStringForKey(context, "pushEnable", ""));
	}

	@Test
	public void firedAlarmShowsTheMissionDesc() {
		// Replaying mission 7's saved alarm intent must post notification 0 carrying that
		// mission's text.
		new AlarmReceiver().onReceive(context, shadowOf(scheduled().get(at(23, 9, 0)).operation).getSavedIntent());
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals("Weekly boss", shadowOf(notification).getContentText().toString());
		assertEquals("theskylight", shadowOf(notification).getContentTitle().toString());
	}

	@Test
	public void stopCancelsAlarmsAndTheNotification() {
		scheduled();
		// A fired broadcast for mission 3 posts one notification, which the following stop must
		// remove along with the alarms.
		new AlarmReceiver().onReceive(context, new Intent(ReceiversTest.ACTION).putExtra("alarm_extra", 3)
				.putExtra(AlarmReceiver.SHOW_TYPE, 3));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		receive(1);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
