/*
 * Unbound service that keeps CommonData.myreceiver registered for headset plug broadcasts from
 * create to destroy, making a new receiver only when none is stored yet.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps CommonData.myreceiver registered for headset plug events while it runs.
 */
public class MyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service only runs when it is started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (CommonData.myreceiver == null)
			CommonData.myreceiver = new MyReceiver();
		registerReceiver(CommonData.myreceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(CommonData.myreceiver);
		super.onDestroy();
	}
}
