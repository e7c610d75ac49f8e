/*
 * Schedules and shows local reminder notifications for the game, and reports network changes to
 * the game engine. AlarmReceiver is driven by broadcasts that carry an "alarm_extra" code. Code 2
 * runs startPush, which registers one AlarmManager alarm per entry in the static alarmMap and
 * stores each PendingIntent in that entry. Code 1 runs stopPush, which cancels those stored
 * intents. Code 3 is the broadcast each scheduled alarm sends back, so showNotification posts the
 * text for its show type. Because alarmMap is static, stopPush can cancel only intents recorded by
 * a startPush in the same process.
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers {

	public static class AlarmReceiver extends BroadcastReceiver {
		public static final String TAG = "theskylight.AlarmReceiver";
		public static final String SHOW_TYPE = "show_type";
		private static final int LED_COLOR = Color.GREEN;
		private static final int LED_ON_MS = 300;
		private static final int LED_OFF_MS = 1000;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "alarm_extra" defaults to 1, so it stops pushes rather than
			// being ignored.
			int type = intent.getIntExtra("alarm_extra", 1);
			switch (type) {
			case 1:// 停止推送
				stopPush(context);
				break;
			case 2:// 开启推送
				startPush(context);
				break;
			case 3:// 显示推送
				// A missing show type becomes 0, which has no alarmMap entry, so nothing is
				// posted.
				showNotification(context,intent.getIntExtra(SHOW_TYPE, 0));
				break;
			default:
				break;
			}
		}
		/**
		 * resId names the notification text, and intent holds the alarm that startPush scheduled
		 * so stopPush can cancel it.
		 */
		private static class Alarm{
			public PendingIntent intent = null;
			public int period = 0;
			public int resId = 0;
			public Alarm(int period, int resId){
				this.period = period;
				this.resId = resId;
			}
		}
		/**
		 * Keys 1 to 5 are the show types and also serve as PendingIntent request codes, so each
		 * type has its own alarm, and FLAG_CANCEL_CURRENT on a rerun replaces only that type's
		 * earlier intent.
		 */
		private static HashMap<Integer, Alarm> alarmMap = new HashMap<Integer, Alarm>(); 
		static {
			alarmMap.put(1, new Alarm(0, R.string.notification1));
			alarmMap.put(2, new Alarm(0, R.string.notification2));
			alarmMap.put(3, new Alarm(0, R.string.notification3));
			alarmMap.put(4, new Alarm(0, R.string.notification4));
			alarmMap.put(5, new Alarm(0, R.string.notification5));
		}

		/**
		 * Each entry gets a fresh Calendar set to now. Types 1, 2 and 5 fire daily at a fixed
		 * local time, 3 fires once, and 4 fires at a stored time. An entry whose case leaves
		 * intent null is skipped and keeps its old intent field.
		 */
		public static void startPush(Context context) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (Iterator<Map.Entry<Integer, Alarm>> iter = alarmMap.entrySet().iterator(); iter.hasNext();){
				Map.Entry<Integer, Alarm> entry = iter.next();
				PendingIntent intent = null;
				long triggerAtMillis = 0;
				int showType = entry.getKey();
				Alarm alarm = entry.getValue();
				Calendar calendar = Calendar.getInstance();
				long currentTime = System.currentTimeMillis();
				calendar.setTimeInMillis(currentTime);
				// The alarm broadcasts this action with alarm_extra 3, which onReceive routes to
				// showNotification for this show type.
				Intent notificationIntent = new Intent("com.belberio.theskylight.AlarmReceiver").putExtra(SHOW_TYPE,showType);
				notificationIntent.putExtra("alarm_extra", 3);
				switch (showType) {
				case 1:
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// From 15:00 onward the date moves to tomorrow before the time is pinned to
					// 15:00:00, so the first trigger is never in the past. At 16:20 it fires at
					// 15:00 tomorrow, and at 09:00 it fires at 15:00 today. Milliseconds keep
					// their current value.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 15) calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 15);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 2:
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// At or after 19:30 the trigger moves to the next day. At 19:45 it fires at
					// 19:30 tomorrow, and at 19:10 it fires at 19:30 today.
					if (calendar.get(Calendar.HOUR_OF_DAY) > 19 ||
						calendar.get(Calendar.MINUTE) >= 30 && calendar.get(Calendar.HOUR_OF_DAY) == 19) {
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}
					calendar.set(Calendar.HOUR_OF_DAY, 19);
					calendar.set(Calendar.MINUTE, 30);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 3:
					// From 09:00 onward the trigger is 09:00 tomorrow, so 14:37 gives 09:00
					// tomorrow. Before 09:00 the trigger is 09:00 today, but only when the
					// "arena_times" preference is positive. Otherwise break leaves intent null
					// and nothing is scheduled.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 9) {
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					} else {
						if (getIntegerForKey(context, "arena_times", 0) <= 0) {
							break;
						}
					}
					calendar.set(Calendar.HOUR_OF_DAY, 9);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					triggerAtMillis =  calendar.getTimeInMillis();
					break;
				case 4:
					// The earliest manor time is compared with now as epoch seconds. The long
					// literal keeps the multiplication from overflowing int. A time that is not in
					// the future, including 0, schedules nothing.
					triggerAtMillis = getManorMinTime(context) * 1000L;
					if (triggerAtMillis > currentTime) {
						intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					}
					break;
				case 5:
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				default:
					break;
				}

				if (intent != null) {
					alarm.intent = intent;
					// Types 1, 2 and 5 repeat every day (INTERVAL_DAY). Types 3 and 4 are
					// one-shot and need another startPush to be scheduled again.
					if (showType == 1 || showType == 2 || showType == 5) {
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, intent);
					} else {
						am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
					}
				}
			
			}
		}

		/**
		 * Clears notification id 0, the only id showNotification uses. It then cancels every
		 * stored intent and nulls it, so a second stopPush does nothing.
		 */
		public static void stopPush(Context context) {
			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifyMgr != null) {
				notifyMgr.cancel(0);
			}
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null ) {
				for (Iterator<Map.Entry<Integer, Alarm>> iter = alarmMap.entrySet().iterator(); iter.hasNext();){
					Map.Entry<Integer, Alarm> entry = iter.next();
					Alarm alarm = entry.getValue();
					if (alarm.intent != null) {
						am.cancel(alarm.intent);
						alarm.intent = null;
					}
				}
			}		
		}
		/**
		 * All reminders share notification id 0, so a newer one replaces an older one, and tapping
		 * it opens clientapp. The LED flashes green, 300 ms on and 1000 ms off, and default
		 * vibration is added.
		 */
		private static void showNotification(Context context, int showType) {
			Alarm alarm = alarmMap.get(showType);
			if (alarm != null) {
				CharSequence text = context.getString(alarm.resId);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, clientapp.class), 0);
				Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
				notification.ledARGB = LED_COLOR;
				notification.ledOnMS = LED_ON_MS;
				notification.ledOffMS = LED_OFF_MS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, contentIntent);
				NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifyMgr != null) {
					notifyMgr.notify(0, notification);
				}
			}
		}

		/**
		 * Both getters read the same private preferences file (MODE_PRIVATE) that the arena check and
		 * getManorMinTime rely on.
		 */
		public static int getIntegerForKey(Context context, String key, int defaultValue) {
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getInt(key, defaultValue);
		}

		public static String getStringForKey(Context context, String key, String defaultValue) {
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getString(key, defaultValue);
		}
		/**
		 * Zero counts as unset, so (500, 300, 0) gives 300 and (0, 300, 200) gives 200. Only when
		 * all three are unset is the result 0, and type 4 is then not scheduled.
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
	 * Acts only while a Cocos2dxActivity instance exists; otherwise the change is only logged.
	 */
	public static class ConnectionReceiver extends BroadcastReceiver {
		public static final String TAG = "theskylight.ConnectionReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = mgr.getActiveNetworkInfo();
			// Logs whether network info is null and whether the activity exists.
			Log.d(TAG, String.format("network change %s Activity %s", Boolean.toString(ni == null), Boolean.toString(Cocos2dxActivity.getInstance() != null)));

			if (Cocos2dxActivity.getInstance() != null) {
				// -1 tells the game that no network is connected
				if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
					Cocos2dxHelper.notifyNetworkType(-1);
				} else {
					// Passes ConnectivityManager's network type constant, such as TYPE_WIFI or
					// TYPE_MOBILE, to the engine.
					Cocos2dxHelper.notifyNetworkType(ni.getType());
				}
			}
		}
	}
}
