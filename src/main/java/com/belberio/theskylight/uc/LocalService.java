/*
 * The service that clientapp binds for as long as it runs. onBind hands back a plain Binder, so
 * the binding connects and clientapp's onDestroy can unbind it.
 */
package com.belberio.theskylight.uc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LocalService extends Service {
	private final IBinder m_binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}
}
