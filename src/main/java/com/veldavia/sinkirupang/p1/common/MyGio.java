/*
 * Tracks the device position through the Play services location client and turns it into an
 * address through the Geocoding web service. Construction writes a true "mygio" flag to the shared
 * preferences. It connects the client only when both the gps and network providers are allowed;
 * otherwise it sets wGeocoder to "gps". Once connected, high-accuracy updates overwrite latitude
 * and longitude and set wGeocoder to "latlon". addressGet then resolves those coordinates on a
 * background task and sets addressLine and wGeocoder to "true" or "false", so wGeocoder serves as
 * the status field callers read.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyGio {
	Activity act;
	Context contex;
	MyLocationListener myloclistner;
	MyConnectionCallbacks myConnectionCallbacks;
	MyOnConnectionFailedListener myConnectionFiled;
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	/**
	 * Stays 0.0 until the first update arrives, so calling addressGet earlier asks about the point
	 * 0,0.
	 */
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String addressLine = "";
	public String countryName = "";
	public String locality = "";
	public String subLocality = "";
	public String thoroghFare = "";
	public String subThoroghFare = "";
	public String bestProvider = "";
	/**
	 * Status values: "" while pending, "gps" when no client was started, "latlon" once a fix has
	 * arrived, and "true" or "false" after an address lookup.
	 */
	public String wGeocoder = "";
	private boolean onlyGPS = false;

	Geocoder mGeoCoder;

	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	/**
	 * 1000 ms times 1 second gives a requested update interval of 1000 ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 0;
	/**
	 * A fastest interval of 0 ms accepts updates as often as any source delivers them.
	 */
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	LocationClient lc;

	/**
	 * This constructor keeps the activity in act so a failed connection can show a dialog.
	 */
	public MyGio(Activity con) {
		wGeocoder = "";
		act = con;
		contex = con;
		myloclistner = new MyLocationListener();
		myConnectionCallbacks = new MyConnectionCallbacks();
		myConnectionFiled = new MyOnConnectionFailedListener();
		
		share = contex.getSharedPreferences(CommonData.PACKAGE_NAME,Context.MODE_PRIVATE);
		edit = share.edit();		
		edit.putBoolean("mygio", true);
		edit.commit();
		Log.d("tag2", "tag2");
		String allowedProviders = android.provider.Settings.Secure.getString(
				contex.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		MyLog.d("gn", allowedProviders+",,,,,,,,,");

		// The setting is a comma-separated list such as "gps,network"; a value of "network" alone
		// falls through to the last branch and sets "gps".
		if (allowedProviders.equals("")) {
			wGeocoder = "gps";
		} else if (allowedProviders.contains("gps") && allowedProviders.contains("network")) {
			MyLog.d("gn", allowedProviders+",,,,,,,,,");
			lc = new LocationClient(contex, myConnectionCallbacks,
					myConnectionFiled);
			lc.connect();
		} else {
			wGeocoder = "gps";
		}
	}

	/**
	 * Works the same as the activity constructor, but act stays null, so the failure dialog is
	 * skipped.
	 */
	public MyGio(Context con) {
		wGeocoder = "";
		contex = con;
		myloclistner = new MyLocationListener();
		myConnectionCallbacks = new MyConnectionCallbacks();
		myConnectionFiled = new MyOnConnectionFailedListener();

		share = con.getSharedPreferences(CommonData.PACKAGE_NAME,Context.MODE_PRIVATE);
		edit = share.edit();		
		edit.putBoolean("mygio", true);
		edit.commit();
		Log.d("tag2", "tag2");
		String allowedProviders = android.provider.Settings.Secure.getString(
				con.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (allowedProviders.equals("")) {
			wGeocoder = "gps";
		} else if (allowedProviders.contains("gps") && allowedProviders.contains("network")) {
			MyLog.d("gn", allowedProviders+",,,,,,,,,");
			lc = new LocationClient(con, myConnectionCallbacks,
					myConnectionFiled);
			lc.connect();
		} else {
			wGeocoder = "gps";
		}

	}

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			MyLog.d("tag3",
					"lat = " + Double.toString((location.getLatitude()))
							+ ", lon = " + Double.toString(location.getLongitude()));
			wGeocoder = "latlon";
		}

	}

	private class MyConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle dataBundle) {
			MyLog.e("onConnected", "onConnected");
			// 마지막 위치를 얻는 방법
			Location ll = lc.getLastLocation();
			if (ll==null) {
				MyLog.e("null","null");
			} else {
				MyLog.e("ll",ll.toString());
			}
			// 위치 변화 통보를 설정
			LocationRequest lr = LocationRequest.create();
			lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); 
			lr.setInterval(UPDATE_INTERVAL);
			lr.setFastestInterval(FASTEST_INTERVAL);
			// A displacement of 0 keeps updates coming even while the device stays still.
			lr.setSmallestDisplacement(0.0f);
			lc.requestLocationUpdates(lr, myloclistner);
		}

		@Override
		public void onDisconnected() { // 갑자기 위치 서비스를 이용할 수 없을때
			MyLog.e("onDisconnected", "onDisconnected");
			// Replaces lc with a new client and connects it, so destroyGio later disconnects the
			// current client.
			lc = new LocationClient(contex , myConnectionCallbacks, myConnectionFiled);
			lc.connect();
		}

	}

	private class MyOnConnectionFailedListener implements
			GooglePlayServicesClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Play services availability decides the response: SUCCESS is only logged, while the
			// three listed codes show the platform error dialog with request code 1 when an
			// activity is available.
			int check = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(contex);

			if (check == ConnectionResult.SUCCESS) {
				Log.v("ConnectionFailed", "" + check);
			} else if (check == ConnectionResult.SERVICE_MISSING
					|| check == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
					|| check == ConnectionResult.SERVICE_DISABLED) {
				// 이러한 오류들이 발생하면 해당 종류에 맞는 AlertDialog를 사용자에게 보여준다
				Log.v("ConnectionFailed", "" + check);
				if (act != null) {
					Dialog dialog = GooglePlayServicesUtil
							.getErrorDialog(check, act, 1);// 마지막 값은 RequestCode 값
					dialog.show();
				}
			}
		}

	}

	/**
	 * Clears wGeocoder to "" and builds the request from the current coordinates and the device
	 * language. For example, 37.5 and 127.0 with Korean gives
	 * latlng=37.5,127.0&sensor=false&language=ko.
	 */
	public void addressGet() {
		String Url = "";
		wGeocoder = "";
		String la = "";
		la = contex.getResources().getConfiguration().locale.getLanguage();
		Url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
		String latlon = latitude + "," + longitude;
		String andUrl = "&sensor=false&language=" + la;
		new GeoSync().execute(Url + latlon + andUrl);
	}
	
	private class GeoSync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String resultGeo = "";
			// Any failure, including a network error, a body that is not JSON, or an empty results
			// array where get(0) throws, turns the result into "fail".
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(params[0]);
			try {
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				String str = EntityUtils.toString(entity);
				Log.e("str", str);
				JSONObject mainJson = new JSONObject(str);
				JSONArray resArr = mainJson.getJSONArray("results");
				JSONObject resJSON = (JSONObject) resArr.get(0);
				// Only the first result's formatted_address is kept.
				resultGeo = resultGeo + resJSON.getString("formatted_address");

			} catch (Exception e) {
				resultGeo = "fail";
				wGeocoder = "false";
				e.printStackTrace();
			}
			// The client is created for each request, so its connection manager is shut down once
			// the request ends.
			client.getConnectionManager().shutdown();

			return resultGeo;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after the request and publishes either the address and "true",
			// or "false".
			if (!result.equals("fail")) {
				addressLine = result;
				wGeocoder = "true";
			} else {
				wGeocoder = "false";
			}
		}
	}

	public String getAddress() {
		return addressLine;
	}
	public void latlonGet() {
		// Uses the Korean locale for the lookup; an IOException sets wGeocoder to "false".
		mGeoCoder = new Geocoder(contex, Locale.KOREA);
		List<Address> listAddr = null;

		try {
			listAddr = mGeoCoder.getFromLocationName("위경도 받아올 주소", 1);
			if (listAddr.size() > 0) { // 주소값이 존재 하면
				listAddr.get(0).getLatitude(); // 위도
				listAddr.get(0).getLongitude(); // 경도
			}
		} catch (IOException e) {
			wGeocoder = "false";
			Log.d("dddd", "catch");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the coordinate as a String, such as "37.5", or "0.0" before any fix.
	 */
	public String getLatitude() {
		return String.valueOf(latitude);
	}
	public String getLongitude() {
		return String.valueOf(longitude);
	}
	/**
	 * Disconnects the client if one was created and writes the "mygio" flag as false, matching the
	 * true written at construction.
	 */
	public void destroyGio() {
		if (lc != null) {
			lc.disconnect();
		}
		edit.putBoolean("mygio", false);
		edit.commit();
	}

}
