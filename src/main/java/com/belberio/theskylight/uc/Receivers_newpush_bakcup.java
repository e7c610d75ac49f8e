/*
 * Schedules reminder notifications from a schedule string supplied at runtime rather than from
 * fixed times. setNotifications stores that string under "pushInfo", and addMission parses it into
 * mission entries keyed by index. settingPush stores per-index enable flags and applies them.
 * startPush registers an AlarmManager alarm for each timestamp of each enabled mission, and
 * showNotification posts the mission's own desc text. pushContext is set by the start broadcast
 * and cleared by the stop broadcast, and setStringForKey and gettingPush go through it. So those
 * two store or return nothing until a start broadcast arrives. ConnectionReceiver reports
 * connectivity to the running engine.
 */
package com.belberio.theskylight.uc;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers_newpush_bakcup {

	public static class AlarmReceiver extends BroadcastReceiver {
		public static final String TAG = "theskylight.AlarmReceiver";
		public static final String SHOW_TYPE = "show_type";
		private static final int LED_COLOR = Color.GREEN;
		private static final int LED_ON_MS = 300;
		private static final int LED_OFF_MS = 1000;

		/**
		 * One parsed push record. index is the map key, and index * 100 plus a timestamp's position
		 * is that alarm's request code. type picks daily (1) or weekly (2) timing, and timestamp
		 * lists millisecond offsets from the base midnight. desc is the notification text, and
		 * intent holds the alarms scheduled for it, one per timestamp, so stopPush can cancel them.
		 */
		static class mission {
			public ArrayList<PendingIntent> intent = new ArrayList<PendingIntent>();
			public int index, type;
			public boolean enable;
			public ArrayList<Integer> timestamp;
			public String desc;

			public mission(int index, int type, boolean enable,
					ArrayList<Integer> timestamp, String desc) {
				this.index = index;
				this.type = type;
				this.enable = enable;
				this.timestamp = timestamp;
				this.desc = desc;
			}
		}

		/**
		 * Set to the receiver's context on the start broadcast and cleared on the stop broadcast.
		 */
		private static Context pushContext = null;
		private static HashMap<Integer, mission> missionList = new HashMap<Integer, mission>();

		/**
		 * Persists the raw schedule and then reparses it from the stored value, so the parse sees
		 * exactly what was saved.
		 */
		public static void setNotifications(String noti) {
			setStringForKey("pushInfo", noti);
			addMission();
		}

		// Records are separated by "||", fields by "|": index|type|ts1,ts2,...|desc
		public static void addMission() {
			// For example, "3|1|32400000,72000000|text" gives index 3, daily type, offsets 09:00
			// and 20:00, and desc "text". A record with fewer than four fields, or a non-numeric
			// index, type or timestamp, throws out of the loop, and that includes the single empty
			// record an empty string produces.
			String[] push = getStringForKey(pushContext, "pushInfo", "")
					.split("\\|\\|");
			for (int i = 0; i < push.length; i++) {
				String[] args = push[i].split("\\|");

				ArrayList<Integer> timestamp = new ArrayList<Integer>();
				String[] time = args[2].split(",");
				for (int j = 0; j < time.length; j++) {
					timestamp.add(Integer.parseInt(time[j]));
				}

				// New missions start disabled. A later record with the same index overwrites an
				// earlier one.
				mission m = new mission(Integer.parseInt(args[0]),
						Integer.parseInt(args[1]), false, timestamp, args[3]);

				if (missionList != null) {
					missionList.put(Integer.parseInt(args[0]), m);
				}
			}
		}

		/**
		 * Expects "index|flag||index|flag", where flag 1 enables and anything else disables.
		 * Indexes with no parsed mission are ignored. The raw string is saved first, which works
		 * only while pushContext is set.
		 */
		public static void settingPush(String s) {
			setStringForKey("pushEnable", s);

			String[] enable = s.split("\\|\\|");

			for (int i = 0; i < enable.length; i++) {
				String[] args = enable[i].split("\\|");

				int index = Integer.parseInt(args[0]);
				if (missionList.containsKey(index)) {
					mission m = missionList.get(index);

					m.enable = Integer.parseInt(args[1]) == 1;
					missionList.put(index, m);
				}
			}
		}

		/**
		 * Returns the last saved enable string, or "" before a start broadcast has set
		 * pushContext.
		 */
		public static String gettingPush() {
			if (pushContext == null) {
				return "";
			} else {
				return getStringForKey(pushContext, "pushEnable", "");
			}
		}

		public static boolean isNowTimeBefore(Calendar calendar, int type,
				int dayOfWeek, int hour, int minute) {
			return false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("alarm_extra", 1);
			switch (type) {
			case 1:// 停止推送
				stopPush(context);
				// pushContext is cleared after stopPush and set after startPush, which bounds when
				// setStringForKey and gettingPush have effect.
				pushContext = null;
				break;
			case 2:// 开启推送
				startPush(context);
				pushContext = context;
				break;
			case 3:// 显示推送
				showNotification(context, intent.getIntExtra(SHOW_TYPE, 0));
				break;
			default:
				break;
			}
		}

		/**
		 * Walks missionList in map order and skips disabled missions. For each timestamp it builds
		 * a base time at midnight, or at this week's Monday midnight for type 2, moves it forward
		 * if base plus offset has passed, and sets a one-shot RTC_WAKEUP alarm at base plus offset.
		 */
		public static void startPush(Context context) {
			Log.e("cb_alarm", "startPush");
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			for (Iterator<Map.Entry<Integer, mission>> iter = missionList
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Integer, mission> entry = iter.next();
				long triggerAtMillis = 0;

				int showType = entry.getKey();

				mission alarm = entry.getValue();

				Calendar calendar = Calendar.getInstance();
				long currentTime = System.currentTimeMillis();
				calendar.setTimeInMillis(currentTime);
				Intent notificationIntent = new Intent(
						"com.belberio.theskylight.AlarmReceiver").putExtra(
						SHOW_TYPE, showType);
				notificationIntent.putExtra("alarm_extra", 3);

				Log.d("cb_alarm", "[notification_SHOW_TYPE]: " + showType);

				// A null mission ends the whole loop with break, so missions after it in map order
				// are not scheduled.
				if (alarm == null) {
					Log.e("cb_alarm", "error index : " + showType);
					break;
				}

				if (!alarm.enable) {
					continue;
				}

				Log.e("cb_alarm", "mission : " + alarm.toString());
				Log.e("cb_alarm", "timestamp : " + alarm.timestamp.toString());

				for (Integer ts : alarm.timestamp) {

					PendingIntent intent = null;

					// Each offset starts again from now; milliseconds keep the current value.
					calendar.setTimeInMillis(currentTime);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);

					if (alarm.type == 1) {

						// 一天內推送
						if (calendar.getTimeInMillis() + ts < currentTime) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
						}
					} else if (alarm.type == 2) {
						// 每星期推送
						calendar.setFirstDayOfWeek(Calendar.MONDAY);
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

						if (calendar.getTimeInMillis() + ts < currentTime) {
							calendar.add(Calendar.DAY_OF_MONTH, 7);
						}
					}

					intent = PendingIntent.getBroadcast(context, showType * 100 + alarm.timestamp.indexOf(ts),
							notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					triggerAtMillis = calendar.getTimeInMillis() + ts;

					if (intent != null) {
						alarm.intent.add(intent);
						// Alarms are one-shot. Each timestamp has its own request code, so a later
						// one does not replace it, and the mission's intent list keeps them all.
						am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
					}
				}
			}
		}

		/**
		 * Cancels notification id 0 and every stored mission intent, clearing each list so a repeat
		 * call does nothing.
		 */
		public static void stopPush(Context context) {
			Log.e("cb_alarm", "stopPush");
			NotificationManager notifyMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifyMgr != null) {
				notifyMgr.cancel(0);
			}
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				for (Iterator<Map.Entry<Integer, mission>> iter = missionList
						.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<Integer, mission> entry = iter.next();
					mission alarm = entry.getValue();
					for (PendingIntent intent : alarm.intent) {
						am.cancel(intent);
					}
					alarm.intent.clear();
				}
			}
		}

		/**
		 * Like the fixed-schedule version, but the text comes from the mission's desc instead of a
		 * string resource. It uses the same id 0, so each notification replaces the previous one.
		 */
		private static void showNotification(Context context, int showType) {
			Log.e("cb_alarm", "notification : " + showType);
			mission alarm = missionList.get(showType);
			if (alarm != null) {
				CharSequence text = alarm.desc;
				PendingIntent contentIntent = PendingIntent
						.getActivity(context, 0, new Intent(context,
								clientapp.class), 0);
				Notification notification = new Notification(
						R.drawable.ic_launcher, text,
						System.currentTimeMillis());
				notification.ledARGB = LED_COLOR;
				notification.ledOnMS = LED_ON_MS;
				notification.ledOffMS = LED_OFF_MS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.setLatestEventInfo(context,
						context.getString(R.string.app_name), text,
						contentIntent);
				NotificationManager notifyMgr = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifyMgr != null) {
					notifyMgr.notify(0, notification);
				}
			}
		}

		public static int getIntegerForKey(Context context, String key,
				int defaultValue) {
			SharedPreferences settings = context.getSharedPreferences(
					"theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getInt(key, defaultValue);
		}

		public static String getStringForKey(Context context, String key,
				String defaultValue) {
			SharedPreferences settings = context.getSharedPreferences(
					"theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getString(key, defaultValue);
		}

		/**
		 * Writes only when pushContext is set. commit() stores synchronously before returning.
		 */
		public static void setStringForKey(String key, String value) {
			if (pushContext != null) {

				SharedPreferences settings = pushContext
						.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor_settings = settings.edit();
				editor_settings.putString(key, value);
				editor_settings.commit();
			}
		}

		/**
		 * Same rule as in Receivers: zeros are skipped, and 0 comes back only when all three are
		 * unset.
		 */
		public static int getManorMinTime(Context context) {
			int min = getIntegerForKey(context, "manor_cd1", 0);
			for (int i = 2; i <= 3; i++) {
				int time = getIntegerForKey(context, "manor_cd" + i, 0);
				if (time != 0 && (min == 0 || time < min)) {
					min = time;
				}
			}
			return min;
		}
	}

	/**
	 * Reports -1 when there is no connected network and the ConnectivityManager type otherwise,
	 * only while the engine activity exists.
	 */
	public static class ConnectionReceiver extends BroadcastReceiver {
		public static final String TAG = "theskylight.ConnectionReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = mgr.getActiveNetworkInfo();
			Log.d(TAG, String.format("network change %s Activity %s",
					Boolean.toString(ni == null),
					Boolean.toString(Cocos2dxActivity.getInstance() != null)));

			if (Cocos2dxActivity.getInstance() != null) {
				// -1 tells the game that no network is connected
				if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
					Cocos2dxHelper.notifyNetworkType(-1);
				} else {
					Cocos2dxHelper.notifyNetworkType(ni.getType());
				}
			}
		}
	}
}
