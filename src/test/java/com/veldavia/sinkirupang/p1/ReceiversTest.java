/*
 * Robolectric tests of broadcast receivers. Widget deletion stops the widget service. A
 * connectivity change makes SinkiruDataChangedReceiver send the position fixes stored in the local
 * TBL_GPS table to SinkiruServer and delete those the server took. db() seeds two fixes for PHONE
 * before each connectivity test.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.veldavia.sinkirupang.p1.common.MyWidgetReceiver;
import com.veldavia.sinkirupang.p1.common.MyWidgetService;
import com.veldavia.sinkirupang.p1.common.SinkiruDataChangedReceiver;
import com.veldavia.sinkirupang.p1.db.DatabaseHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.SinkiruServer;

public class ReceiversTest extends AppTest {
	/**
	 * Opens the app database and stores two fixes for PHONE, each with latitude, longitude and a
	 * time split into fields.
	 */
	DatabaseHandler db() {
		DatabaseHandler dh = DatabaseHandler.open(app);
		dh.insertTBL_GPS(1, PHONE, "1", "37.5663", "126.9779", "2024", "05", "01", "10", "00", "00");
		dh.insertTBL_GPS(2, PHONE, "1", "37.5700", "126.9800", "2024", "05", "01", "10", "01", "00");
		return dh;
	}

	@Test
	public void widgetRemovalStopsTheWidgetService() {
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		new MyWidgetReceiver().onReceive(app, i);
		// Deletion stops MyWidgetService, read from the shadow application's stopped-service
		// queue.
		assertEquals(MyWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void connectivityChangeResendsStoredFixesAndDeletesThoseTaken() {
		DatabaseHandler dh = db();
		new SinkiruDataChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Both stored fixes reach the server, and the table is empty afterwards.
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2 && settled());
		assertEquals(0, dh.selectTBL_GPS().getCount());
	}

	@Test
	public void aClosedDatabaseIsOpenedAgainForTheNextChange() {
		// Closing the handler before the broadcast checks that the receiver still reaches the
		// database.
		db().close();
		new SinkiruDataChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2 && settled());
		assertEquals(0, DatabaseHandler.open(app).selectTBL_GPS().getCount());
	}

	@Test
	public void fixesStayStoredWhileOfflineOrWhenRefused() {
		DatabaseHandler dh = db();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Clearing both mobile and Wi-Fi network info makes the device look offline, so nothing is
		// sent and both fixes remain.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		new SinkiruDataChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(AppTest::settled);
		assertEquals(2, dh.selectTBL_GPS().getCount());
		assertEquals(0, SinkiruServer.fixCount(PHONE));
		// A third fix with empty latitude and longitude. Once Wi-Fi is connected, the two
		// positioned fixes are sent, while the server refuses this one and it stays stored.
		dh.insertTBL_GPS(3, PHONE, "1", "", "", "2024", "05", "01", "10", "02", "00");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		new SinkiruDataChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2 && settled());
		assertEquals(1, dh.selectTBL_GPS().getCount()); // the refused fix without a position
	}
}
