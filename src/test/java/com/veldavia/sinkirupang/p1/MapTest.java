/*
 * Drives SinkiruMap against fixes posted to the fake server. The map opens on the user's newest
 * fix, and picking a person, then a year-month, then a time through PickerView moves its single
 * marker and the camera to the chosen fix. The picks must come in that order; a date or time pick
 * made before the one it depends on only shows a toast. A shadow geocoder records which thread
 * asks for each address, so the first test can require that every lookup runs off the UI thread.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veldavia.sinkirupang.p1.common.PickerView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.SinkiruServer;

public class MapTest extends AppTest {
	static final String OTHER = "01099998888";

	/** The phone's platform geocoder on a slow network: notes whether the UI thread asked it, then fails as NoGeocoderBackend does. */
	@Implements(Geocoder.class)
	public static class UiThreadGeocoder {
		/**
		 * Lookups may come from background threads while the test thread reads the list, hence the
		 * concurrent list; it is static and is cleared at test start.
		 */
		static final List<Boolean> askedOnUiThread = new CopyOnWriteArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			// Records true only when the call runs on the main looper's thread.
			askedOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
			throw new IOException("Service not Available");
		}
	}

	/**
	 * Posts one fix for phone; t holds year, month, day, hour, minute and second, in that order,
	 * as the zero-padded strings the callers pass.
	 */
	static void gps(String phone, String lat, String lon, String... t) throws Exception {
		post("registerGPS.php", "phone=" + phone + "&state=0&latitude=" + lat + "&longitude=" + lon + "&year=" + t[0]
				+ "&month=" + t[1] + "&day=" + t[2] + "&hour=" + t[3] + "&minute=" + t[4] + "&second=" + t[5]);
	}

	/** Clicks a pick button, checks the pick list the map filled, and plays PickerView's answer back. */
	void pick(SinkiruMap map, int button, List<String> list, String returns, String no) {
		// The list PickerView receives must equal list in order; result code 1 with returns as the
		// label and returnsNo as the row index is then delivered to the map as PickerView's
		// answer.
		map.findViewById(button).performClick();
		Intent i = nextStarted();
		assertEquals(PickerView.class.getName(), i.getComponent().getClassName());
		assertEquals(list, PickerView.data.stream().map(m -> m.get("question")).collect(Collectors.toList()));
		shadowOf(map).receiveResult(i, 1, new Intent().putExtra("returns", returns).putExtra("returnsNo", no));
	}

	static void assertMarker(SinkiruMap map, double lat, double lon, String title) {
		// There must be exactly one marker, and both it and the camera target must sit on the fix,
		// with the camera at zoom 17.
		Marker m = map.googlemap.getMarkers().get(0);
		assertEquals(1, map.googlemap.getMarkers().size());
		assertEquals(title, m.getTitle());
		for (LatLng at : new LatLng[] { m.getPosition(), map.googlemap.getCamera().target }) {
			assertEquals(lat, at.latitude, 1e-9);
			assertEquals(lon, at.longitude, 1e-9);
		}
		assertEquals(17f, map.googlemap.getCamera().zoom, 0f);
	}

	@Test
	@Config(shadows = UiThreadGeocoder.class)
	public void opensOnNewestFixThenPicksAProtectedMembersDay() throws Exception {
		UiThreadGeocoder.askedOnUiThread.clear();
		share.edit().putString("phoneNo", PHONE).commit();
		// The April fix is newer than the March fix though posted first, so the map must choose by
		// time, not by posting order.
		gps(PHONE, "37.5663", "126.9779", "2024", "04", "02", "18", "05", "07");
		gps(PHONE, "37.5547", "126.9707", "2024", "03", "15", "09", "30", "00");
		SinkiruServer.addMember(OTHER);
		// OTHER lists PHONE as protector 1, which puts OTHER in PHONE's people list.
		post("registerMSG.php", "earphone=0&phone=" + OTHER + "&send_1=true&send_2=false&send_3=false&number_1=" + PHONE
				+ "&number_2=&number_3=&message_1=help&message_2=&message_3=");
		gps(OTHER, "37.5317", "126.9143", "2024", "05", "01", "07", "08", "09");
		gps(OTHER, "37.4979", "127.0276", "2024", "05", "02", "10", "11", "12");

		SinkiruMap map = start(SinkiruMap.class);
		waitFor(() -> !map.googlemap.getMarkers().isEmpty());
		// The map opens on my location, preselecting the newest fix's month and placing the marker
		// on it.
		assertEquals("내 위치", map.mapP.getText().toString());
		assertEquals("2024년 04월", map.mapD.getText().toString());
		assertMarker(map, 37.5663, 126.9779, "2024년 04월02일 18시 05분 07초");
		waitFor(() -> map.mapAddress.getText().toString().equals("서울특별시 중구 세종대로 110"));

		// Picking another person resets the date label to its placeholder.
		pick(map, R.id.map_people, List.of("내 위치", OTHER), OTHER, "1");
		assertEquals(OTHER, map.mapP.getText().toString());
		assertEquals("년월 선택", map.mapD.getText().toString());
		pick(map, R.id.map_date, List.of("2024년 05월"), "2024년 05월", "0");
		// The time rows list day and time for each of OTHER's May 2024 fixes; picking row 1 moves
		// the marker to the 2 May fix.
		pick(map, R.id.map_time, List.of("01일 07시 08분 09초", "02일 10시 11분 12초"), "02일 10시 11분 12초", "1");
		assertMarker(map, 37.4979, 127.0276, "2024년 05월 02일 10시 11분 12초");
		waitFor(() -> map.mapAddress.getText().toString().equals("서울특별시 강남구 강남대로 396"));
		assertEquals(List.of(false, false), UiThreadGeocoder.askedOnUiThread); // both lookups ran off the UI thread
	}

	@Test
	public void picksOutOfOrderAreRefusedAndMyLocationListsMyMonths() throws Exception {
		share.edit().putString("phoneNo", PHONE).commit();
		SinkiruMap map = start(SinkiruMap.class);
		// With no fixes the map stays empty once its loading dialog closes.
		waitFor(() -> !map.dialog.isShowing());
		assertTrue(map.googlemap.getMarkers().isEmpty());
		map.findViewById(R.id.map_date).performClick();
		assertEquals("사람을 먼저 선택하세요.", toast());

		pick(map, R.id.map_people, List.of("내 위치"), "내 위치", "0");
		map.findViewById(R.id.map_time).performClick();
		assertEquals("년월을 먼저 선택하세요.", toast());

		// A fix posted after the map opened still appears in the month list, so the list is read
		// when the pick is made.
		gps(PHONE, "37.5663", "126.9779", "2023", "12", "31", "23", "59", "58");
		pick(map, R.id.map_date, List.of("2023년 12월"), "2023년 12월", "0");
		pick(map, R.id.map_time, List.of("31일 23시 59분 58초"), "31일 23시 59분 58초", "0");
		assertMarker(map, 37.5663, 126.9779, "2023년 12월 31일 23시 59분 58초");
	}
}
