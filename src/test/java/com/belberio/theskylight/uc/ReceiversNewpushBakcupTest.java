package com.belberio.theskylight.uc;

import static com.belberio.theskylight.uc.ReceiversTest.at;
import static com.belberio.theskylight.uc.ReceiversTest.now;
import static org.junit.Assert.assertEquals;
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
	/** Mission 3 daily at 09:00 and 20:00; mission 7 weekly, Wednesday 09:00. */
	static final String SCHEDULE = "3|1|32400000,72000000|Daily reward||7|2|205200000|Weekly boss";
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private void receive(int extra) {
		new AlarmReceiver().onReceive(context, new Intent(ReceiversTest.ACTION).putExtra("alarm_extra", extra));
	}

	/** Wednesday 10:00: a start broadcast, then the game hands in its schedule. */
	@Before
	public void startWithSchedule() {
		now(16, 10, 0);
		receive(2);
		AlarmReceiver.setNotifications(SCHEDULE);
	}

	private Map<Integer, ScheduledAlarm> scheduled() {
		receive(2);
		Map<Integer, ScheduledAlarm> alarms = new HashMap<Integer, ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.SHOW_TYPE, 0), alarm);
		}
		return alarms;
	}

	@Test
	public void scheduleIsStoredAndEachOffsetScheduledFromNow() {
		assertEquals(SCHEDULE, AlarmReceiver.getStringForKey(context, "pushInfo", ""));
		Map<Integer, ScheduledAlarm> alarms = scheduled();
		assertEquals(2, alarms.size());
		// The mission's alarms share its request code, so its last offset, 20:00 today, stays.
		assertEquals(at(16, 20, 0), alarms.get(3).getTriggerAtMs());
		assertEquals(at(23, 9, 0), alarms.get(7).getTriggerAtMs());
	}

	@Test
	public void enableStringIsStoredAndReturned() {
		AlarmReceiver.settingPush("3|1||7|0");
		assertEquals("3|1||7|0", AlarmReceiver.gettingPush());
		receive(1);
		assertEquals("", AlarmReceiver.gettingPush());
		assertEquals("3|1||7|0", AlarmReceiver.getStringForKey(context, "pushEnable", ""));
	}

	@Test
	public void firedAlarmShowsTheMissionDesc() {
		new AlarmReceiver().onReceive(context, shadowOf(scheduled().get(7).operation).getSavedIntent());
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals("Weekly boss", shadowOf(notification).getContentText().toString());
		assertEquals("theskylight", shadowOf(notification).getContentTitle().toString());
	}

	@Test
	public void stopCancelsAlarmsAndTheNotification() {
		scheduled();
		new AlarmReceiver().onReceive(context, new Intent(ReceiversTest.ACTION).putExtra("alarm_extra", 3)
				.putExtra(AlarmReceiver.SHOW_TYPE, 3));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		receive(1);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
