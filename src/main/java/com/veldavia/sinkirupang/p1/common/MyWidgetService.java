/*
 * Keeps the home-screen widget's play button in step with the "service_start_stop" preference and
 * starts MyService when the button is tapped to start. Each start command registers myWidget for
 * screen-on and battery-change broadcasts and sets the click flag when the start intent carries
 * WIDGET_BROADCAST, the action of the PendingIntent attached to the button. The receiver then
 * redraws the widget: after a click it flips the stored state and clears click, otherwise it only
 * shows the stored state. The runnable polls mygio.wGeocoder and saves an address, coordinates and
 * time fields to the same preferences.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyWidgetService extends Service {

	private MyGio mygio;
	private Handler h = new Handler();
	private Service service;
	private Context act;
	final String SCREEN_ON = "android.intent.action.SCREEN_ON";
	final String BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED";
	final String WIDGET_BROADCAST = "com.veldavia.sinkirupang.p1.widget";

	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;

	/**
	 * Set by a start command carrying WIDGET_BROADCAST, then consumed and cleared by the next
	 * screen-on or battery broadcast the receiver handles.
	 */
	private boolean click = false;
	private boolean registered = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		share = this.getSharedPreferences("com.veldavia.sinkirupang.p1",
				Context.MODE_PRIVATE);

		edit = share.edit();

		String action = null;

		if (intent != null) {
			action = intent.getAction();
		} else {
			MyLog.e("MywidgetService intent", "null");
		}
		service = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction(SCREEN_ON);
		filter.addAction(BATTERY_CHANGED);

		if (action != null) {
			MyLog.e("action", action);

			if (action.equals(WIDGET_BROADCAST)) {
				click = true;
			}
		} else {
			// A start with no action, as from MyWidgetReceiver.onUpdate or MyReceiver, only
			// redraws. A non-null action other than WIDGET_BROADCAST leaves click unchanged.
			click = false;
		}

		// Registered anew on every start command, so the sticky BATTERY_CHANGED redraws the widget
		// at once; the previous registration is released first.
		if (registered)
			unregisterReceiver(myWidget);
		registerReceiver(myWidget, filter);
		registered = true;

		// If the system recreates the service it may pass a null intent, which the null check
		// above handles as a plain redraw.
		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		if (registered)
			unregisterReceiver(myWidget);
		super.onDestroy();
	}

	BroadcastReceiver myWidget = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			MyLog.v("actionRec", action);
			if (action.equals(SCREEN_ON) || action.equals(BATTERY_CHANGED)) {

				MyLog.d("MyWidgetService", "Receiver");

				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_sinkiru);

				if (click) {
					MyLog.e(
							"service_start_stop",
							share.getBoolean("service_start_stop", false)
									+ "");
					if (share.getBoolean("service_start_stop", false)) {

						// While isEmergency is true, a tap on a running widget changes no state;
						// click is still cleared below.
						if (!share.getBoolean("isEmergency", false)) {
							views.setImageViewResource(R.id.widget_btn_play,
									R.drawable.widget_start);
							edit.putBoolean("service_start_stop", false);
							edit.putBoolean("isStart", false);
						}
					} else if (!share
							.getBoolean("service_start_stop", false)) {

						// This is a comma-separated provider list; for example "gps" alone fails
						// the check, so the toast shows and MyService is not started.
						String gpsStatus = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

						if (!gpsStatus.contains("network")) {
							Toast.makeText(context,
									context.getString(R.string.message_go_to_gps_on), Toast.LENGTH_SHORT).show();
						} else {
							edit.putBoolean("mygio", true).commit();
							views.setImageViewResource(R.id.widget_btn_play,
									R.drawable.widget_stop);
							edit.putBoolean("service_start_stop", true);
							edit.putBoolean("isStart", true);
							edit.putBoolean("isSiren", false);
							// Disarms MyReceiver so that an unplug right after starting does
							// nothing until a new plug arms it.
							MyReceiver.headset = false;

							CommonData.serviceIntent = new Intent(service,
									MyService.class);

							startService(CommonData.serviceIntent);

						}
					}
					// Commits the flag writes from either branch; the "mygio" flag above was
					// already committed on its own.
					edit.commit();
					click = false;

				} else {
					MyLog.i(
							"service_start_stop",
							share.getBoolean("service_start_stop", false)
									+ "");
					if (share.getBoolean("service_start_stop", false)) {
						views.setImageViewResource(R.id.widget_btn_play,
								R.drawable.widget_stop);
						CommonData.serviceIntent = new Intent(service, MyService.class);
					} else if (!share
							.getBoolean("service_start_stop", false)) {
						views.setImageViewResource(R.id.widget_btn_play,
								R.drawable.widget_start);
					}
				}

				// A tap sends this intent to onStartCommand, which sets click and re-registers
				// myWidget; the sticky battery broadcast then arrives at once and runs the click
				// branch.
				Intent active = new Intent(WIDGET_BROADCAST);

				PendingIntent actionPendingIntent = PendingIntent.getService(
						service, 0, active, 0);

				views.setOnClickPendingIntent(R.id.widget_btn_play,
						actionPendingIntent);
				AppWidgetManager manager = AppWidgetManager
						.getInstance(service);

				ComponentName name = new ComponentName(context,
						MyWidgetReceiver.class);

				// The ComponentName makes this update every placed instance of MyWidgetReceiver's
				// widget with the same views.
				manager.updateAppWidget(name, views);
			}
		}

	};

	/**
	 * Reposts itself every 500 ms while wGeocoder is empty, and at once after "latlon" triggers
	 * addressGet. On "true" it stores the address, coordinates and the first CommonData.getCal()
	 * entry's date parts, then resets wGeocoder and destroys mygio. Any other value ends the
	 * polling, with a toast for "gps".
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			if (mygio.wGeocoder.equals("")) {
				h.postDelayed(runnable, 500);
			} else {
				if (mygio.wGeocoder.equals("latlon")) {
					mygio.addressGet();

					h.postDelayed(runnable, 0);

				} else if (mygio.wGeocoder.equals("true")) {
					String address = mygio.getAddress();

					Log.d("address", address);
					ArrayList<HashMap<String, String>> calList = CommonData.getCal();
					// /// preference에 데이타 저장
					edit.putString("gps_address", address);
					edit.putString("gps_Lattitude",
							String.valueOf(mygio.latitude));
					edit.putString("gps_Longitude",
							String.valueOf(mygio.longitude));
					edit.putString("gps_Year", calList.get(0).get("year"));
					edit.putString("gps_Month", calList.get(0).get("month"));
					edit.putString("gps_Day", calList.get(0).get("day"));
					edit.putString("gps_Hour", calList.get(0).get("hour"));
					edit.putString("gps_Minute", calList.get(0).get("minute"));
					edit.putString("gps_Second", calList.get(0).get("second"));
					edit.commit();
					mygio.wGeocoder = "";
					if (mygio != null) {
						mygio.destroyGio();
					}

				} else if (mygio.wGeocoder.equals("false")) {
				} else if (mygio.wGeocoder.equals("gps")) {

					Toast.makeText(
							act,
							act.getString(R.string.message_go_to_gps_setting),
							Toast.LENGTH_SHORT).show();
				} else if (mygio.wGeocoder.equals("ingps")) {
				}
			}

		}
	};

}
