/*
 * Tests the home-screen widget. A widget is placed on the shadow AppWidgetManager, and the update
 * service it asks for is run by hand. The play button's image, read back from the widget's views,
 * shows the monitoring state. Taps are replayed by fetching the widget's PendingIntent and feeding
 * its saved intent to the same ServiceController, so every command reaches one service instance.
 * The Launcher shadow routes updates sent by provider name to the created widget's id, so
 * getViewFor(id) sees them.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.veldavia.sinkirupang.p1.common.MyService;
import com.veldavia.sinkirupang.p1.common.MyWidgetReceiver;
import com.veldavia.sinkirupang.p1.common.MyWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends AppTest {
	/** The home screen: applies an update sent by provider name to that provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	ShadowAppWidgetManager wm;
	ServiceController<MyWidgetService> service;
	/**
	 * starts numbers the start ids handed to startCommand: 1 in place, then 2, 3 and so on for
	 * each tap.
	 */
	int id, starts;

	@Before
	public void place() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// Both flags true mean monitoring is running, so the first update should draw widget_stop.
		share.edit().putBoolean("service_start_stop", true).putBoolean("isStart", true).commit();
		wm = shadowOf(AppWidgetManager.getInstance(app));
		// Creating the widget makes the receiver start MyWidgetService; that start intent is taken
		// and run through a controller that later taps reuse.
		id = wm.createWidget(MyWidgetReceiver.class, R.layout.widget_sinkiru);
		Intent update = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(MyWidgetService.class, update).create().startCommand(0, ++starts);
		idle();
	}

	int image() {
		ImageView v = wm.getViewFor(id).findViewById(R.id.widget_btn_play);
		// Returns the drawable's resource id so tests can compare it with R.drawable ids.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Delivers the widget button's PendingIntent as the system would (Robolectric refuses implicit service intents). */
	void tap() {
		Intent t = shadowOf(PendingIntent.getService(app, 0, new Intent("com.veldavia.sinkirupang.p1.widget"),
				PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
		// Checks that the implicit action resolves to MyWidgetService before the intent is
		// delivered straight to the controller.
		assertEquals(MyWidgetService.class.getName(), app.getPackageManager().resolveService(t, 0).serviceInfo.name);
		service.withIntent(t).startCommand(0, ++starts);
		idle();
	}

	@Test
	public void anUpdateDrawsTheStateAndATapStopsOrStartsMonitoring() {
		assertEquals(R.drawable.widget_stop, image());
		tap();
		assertEquals(R.drawable.widget_start, image());
		// Stopping clears both flags.
		assertFalse(share.getBoolean("service_start_stop", true) || share.getBoolean("isStart", true));
		tap();
		assertEquals(R.drawable.widget_stop, image());
		assertTrue(share.getBoolean("service_start_stop", false) && share.getBoolean("isStart", false));
		// Starting sets both flags again and launches MyService.
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aTapNeitherStopsAnEmergencyNorStartsWithoutNetworkLocation() {
		// During an emergency a tap is ignored: the image stays widget_stop and both flags stay
		// true.
		share.edit().putBoolean("isEmergency", true).commit();
		tap();
		assertEquals(R.drawable.widget_stop, image());
		assertTrue(share.getBoolean("service_start_stop", false) && share.getBoolean("isStart", false));
		// service_start_stop false makes the next tap a start attempt.
		share.edit().putBoolean("isEmergency", false).putBoolean("service_start_stop", false).commit();
		// With only gps allowed, network location is off, so the start is refused with a toast and
		// no service is started.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		tap();
		assertEquals(string(R.string.message_go_to_gps_on), toast());
		assertFalse(share.getBoolean("service_start_stop", true));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
