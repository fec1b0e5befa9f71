/*
 * Reacts to headset plug broadcasts by updating flags in the app's private preferences and the
 * static headset flag. An unplug (state 0) counts only when "isStart" is true and headset is
 * armed: it opens SinkiruSecret if no instance is recorded, then disarms and stores isPlug false.
 * A plug (state 1) vibrates and stores isPlug true. If a SinkiruSecret instance is live and
 * isSiren is false, it also clears the run flags, broadcasts CommonData.receiverFilterAction,
 * finishes that activity and starts MyWidgetService, after which headset copies isStart.
 */
package com.veldavia.sinkirupang.p1.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import com.veldavia.sinkirupang.p1.SinkiruSecret;

public class MyReceiver extends BroadcastReceiver {
	/**
	 * Static, so it persists across receiver instances in the process; only a plug event while
	 * isStart is true arms it, so an unplug with no armed plug before it does nothing.
	 */
	public static boolean headset = false;
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	
	public void onReceive(Context context, Intent intent) {
		share = context.getSharedPreferences("com.veldavia.sinkirupang.p1",
				Context.MODE_PRIVATE);
		edit = share.edit();

		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {

			if (intent.hasExtra("state")) {

				MyLog.d("headset", headset + "");
				MyLog.d("state", intent.getIntExtra("state", 0) + "");
				MyLog.d("isStartReceiver", share.getBoolean("isStart", false)
						+ "");

				if (share.getBoolean("isStart", false) == true && headset == true
						&& intent.getIntExtra("state", 0) == 0) {
					MyLog.d("headSet11", headset + "");
					if (SinkiruSecret.act == null) {
						Intent in = new Intent(context, SinkiruSecret.class);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
					}
					// Disarming here means a repeated unplug report without a new plug cannot open
					// the activity a second time.
					headset = false;

					edit.putBoolean("headset", headset);
					edit.putBoolean("isPlug", false);
					edit.commit();

					MyLog.d("플러그 빠짐", "플러그 빠짐");

				} else if (intent.getIntExtra("state", 0) == 1) {

					Vibrator vibrator = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(1000);
					edit.putBoolean("isPlug", true).commit();

					MyLog.d("플러그 끼워짐000", "플러그 끼워짐");
					if (SinkiruSecret.act != null) {
						MyLog.d("플러그 끼워짐", "플러그 끼워짐");
						MyLog.d("isSiren",
								share.getBoolean("isSiren", false) + "");
						if (share.getBoolean("isSiren", false) == false) {
							headset = true;

							edit.putBoolean("isEmergency", false);
							edit.putBoolean("isSiren", false);

							edit.putBoolean("secretIsDestroy", true);

							edit.putBoolean("service_start_stop", false);
							edit.putBoolean("isStart", false);
							edit.commit();

							Intent intent2 = new Intent();

							intent2.setAction(CommonData.receiverFilterAction);

							context.sendBroadcast(intent2);
							MyLog.w("act", "null");
							SinkiruSecret.act.finish();
							SinkiruSecret.act = null;

							Intent i = new Intent(context,
									MyWidgetService.class);
							context.startService(i);

						}
					}

					// Read after the commit above, so when the reset branch ran, isStart is false
					// and headset ends false; a plug while isStart is true and no SinkiruSecret
					// instance is recorded leaves headset true.
					if (share.getBoolean("isStart", false) == true) {
						headset = true;
					} else {
						headset = false;
					}
					MyLog.e("headset firs", headset + "");
				}
			}
		}

	}
}
