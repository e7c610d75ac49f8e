/*
 * Runs the game's main Cocos2dxActivity. It loads the native "game" library, prepares crash dump
 * handling before the engine starts, locks the screen to sensor landscape, keeps the screen on,
 * binds LocalService and initializes the plugin Sdk. Lifecycle and activity-result callbacks are
 * forwarded to Sdk. The static s_instance is set in onCreate and used by makeText, restartApp,
 * openUrl and openWeb, so those need onCreate to have run first.
 */
package com.belberio.theskylight.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.belberio.plugin.Sdk;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ImagePickerHelper;

public class clientapp extends Cocos2dxActivity{
	private static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";
    static {
         // Runs when the class loads, so the native library is present before onCreate starts the
         // engine.
         System.loadLibrary("game");
    }
    boolean m_bound = false;
    boolean isSdkInited = false;
    private static ServiceConnection m_serviceConnection;
    

	public static clientapp s_instance = null;
	
	public static String phoneModel = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Done before super.onCreate so the breakpad dump path under FILES_PATH is set, and stored
		// dump files handled, before native engine code starts.
		Constants.loadFromContext(this);
		Cocos2dxHelper.nativeSetUpBreakpadPath(Constants.FILES_PATH + "/");
		NativeCrashManager.handleDumpFiles(this, HOCKEYAPP_ID);
		
		super.onCreate(savedInstanceState);

        // Gingerbread (API level 9) is where SCREEN_ORIENTATION_SENSOR_LANDSCAPE is available; older
        // devices keep the default orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        s_instance = this;
        
        phoneModel = Build.MODEL;
        
        Intent intent = new Intent(this, LocalService.class);
		// m_bound follows the connection state so onDestroy unbinds only a live binding. The
		// static field is replaced on each onCreate.
		m_serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_bound = true;
			}

			public void onServiceDisconnected(ComponentName name) {
				m_bound = false;
			}
		};

		bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		
		isSdkInited = Sdk.initSdk(this);
    }
	
	/**
	 * Unbinds before super.onDestroy, and Sdk.onDestroy runs last.
	 */
	protected void onDestroy() {
		if (m_bound) {
			unbindService(m_serviceConnection);
			m_bound = false;
		}
		super.onDestroy();
		Sdk.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers for crash reporting on every resume.
		CrashManager.register(this, HOCKEYAPP_ID);
		Sdk.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sdk.onPause();
	}
	@Override
	protected void onStart(){
		// Sdk hears onStart and onStop before the engine does, but onResume and onPause after it.
		Sdk.onStart();
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		Sdk.onStop();
		super.onStop();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Sdk.onActivityResult(requestCode,resultCode,data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back is consumed and handed to Sdk.exitGame. Other keys return false without calling
	  // super.onKeyDown, so the default key handling is skipped.
	  if (keyCode == KeyEvent.KEYCODE_BACK && s_instance!=null) { 
	   Sdk.exitGame();
	   return true;
	  }
	  return false;
	 }
	
	public static String getPhoneModel() {
		return phoneModel;
	}
	
	/**
	 * Toasts must be shown on the UI thread, so this posts to s_instance, whatever instance it is
	 * called on.
	 */
	public void makeText (final String content) {
		s_instance.runOnUiThread(new Runnable () {
			public void run() {
				Toast.makeText(s_instance, content, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Sets an RTC alarm, which does not wake the device, to relaunch this activity 300 ms later.
	 * It then kills the process, and the system-held alarm starts a fresh one.
	 */
	public static void restartApp() {
		AlarmManager am = (AlarmManager)s_instance.getSystemService(Context.ALARM_SERVICE); 
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, 
        		PendingIntent.getActivity(s_instance, 0, new Intent(s_instance,s_instance.getClass()), 0)); 
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Uses the same relaunch-after-kill pattern, but the alarm opens the URL instead of the game: in
	 * the com.android.browser activity, or where that is not installed, in the handler the system
	 * picks.
	 */
	public static void openUrl(String url) {
		Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_VIEW);  
        intent.setData(Uri.parse(url));  
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        if (s_instance.getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
        AlarmManager am = (AlarmManager)s_instance.getSystemService(Context.ALARM_SERVICE); 
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, 
        		PendingIntent.getActivity(s_instance, 0, intent, 0));
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static String UploadAvatar(int index, int quality, int width, int height, int byteslimit, int luaFunctionId) {
		return ImagePickerHelper.UploadAvatar(index, quality, width, height, byteslimit, luaFunctionId);
	}
	
	/**
	 * Unlike openUrl, starts the VIEW intent right away, lets the system choose the handler, and
	 * keeps the process running.
	 */
	public static void openWeb(String url) { 
		Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse(url)); 
		s_instance.startActivity(intent); 
	} 
}
