/*
 * Shows a stored phone's recorded positions on a Google map and lets the user narrow them down in
 * three steps: person, then year and month, then a timestamp. On start, a background task posts
 * the phone number kept in shared preferences to the server and plots the first fix it returns.
 * Each picker button then runs a task that posts to the server, fills the shared PickerView.data
 * list and opens the picker with request code 1. The wBtn field remembers which button opened the
 * picker, so onActivityResult writes the choice back to the right button. The button labels also
 * act as state: the date and time steps read the earlier buttons' text to check the order and to
 * build their requests. A chosen fix goes to mapMeth, which moves the marker and camera and fills
 * the address line by reverse geocoding.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;
import com.veldavia.sinkirupang.p1.common.PickerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SinkiruMap extends FragmentActivity implements View.OnClickListener{
	/**
	 * The activity itself, kept so the inner tasks and listeners can pass it as a context.
	 */
	Activity act;
	View.OnClickListener clicker;
	/**
	 * Private preferences file holding phoneNo; edit writes to the same file.
	 */
	SharedPreferences share=null;
	SharedPreferences.Editor edit=null;
	Button mapP, mapD, mapT;
	/**
	 * Phone number whose history the date and time steps query; set from preferences at start, or
	 * from the person picker.
	 */
	String phoneNo;
	TextView mapAddress;

	/**
	 * Obtained once in onCreate from the map fragment; mapMeth clears and redraws it on every
	 * plot.
	 */
	GoogleMap googlemap;
	
	/**
	 * Shared by all three task types: each onPreExecute replaces it with a new dialog, and each
	 * onPostExecute dismisses whatever it holds at that moment.
	 */
	ProgressDialog dialog;
	/**
	 * 0, 1 or 2 for the person, date and time buttons; set before a picker opens and read in
	 * onActivityResult to route the choice.
	 */
	int wBtn;
	/**
	 * Set to "0", "1" or "2" after a choice is applied for the matching button.
	 */
	String selectBox="";
	/**
	 * Coordinates for each row of the last time list, in picker row order, so picker index n maps
	 * to latlng.get(n); each entry holds the keys lat and lon.
	 */
	ArrayList<HashMap<String, Double>> latlng=new ArrayList<HashMap<String, Double>>();
	
	/**
	 * Wires all clicks to onClick and starts MapFistSync once, so the map opens on the first fix
	 * the server returns for the stored phone.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_map);

		act=this;
		clicker=this;
		share=getSharedPreferences("com.veldavia.sinkirupang.p1", Activity.MODE_PRIVATE);
		edit=share.edit();
		
		mapP=(Button)CommonData.getView(act, R.id.map_people);
		mapD=(Button)CommonData.getView(act, R.id.map_date);
		mapT=(Button)CommonData.getView(act, R.id.map_time);
		mapAddress=(TextView)CommonData.getView(act, R.id.map_address);
		
		mapP.setOnClickListener(clicker);
		mapD.setOnClickListener(clicker);
		mapT.setOnClickListener(clicker);
		CommonData.getView(act, R.id.map_back).setOnClickListener(clicker);
		
		googlemap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap)).getMap();
		// Runs only after googlemap is set, because its onPostExecute calls mapMeth.
		new MapFistSync().execute();

		
		
	}
	
	/**
	 * Starts the address lookup first, then replaces any previous marker with one at the point,
	 * titled with the time text, and animates to zoom 17; the address view updates later, when the
	 * lookup finishes.
	 */
	public void mapMeth(double dLat, double dLon, View child, String title){
		mapGeocoder(dLat,dLon);
		LatLng latlng=new LatLng(dLat, dLon);
		googlemap.clear();
		googlemap.addMarker(new MarkerOptions().position(latlng).title(title));
		googlemap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
		
	}
	/**
	 * Fills mapAddress with one address line for the point, off the main thread; a "fail" result
	 * leaves the view as it is, so an address cleared by onClick stays empty.
	 */
	private void mapGeocoder(final double latitude, final double longitude){
		final Geocoder mGeoCoder = new Geocoder(act, Locale.getDefault());
		    // Both lookups block on the network, so the task asks the platform geocoder and, when it fails, the web geocoding service
			String languageCode = getResources().getConfiguration().locale.getLanguage();
		    // With language code en and point 1.5,2.5, the query ends in
		    // latlng=1.5,2.5&sensor=false&language=en.
		    String url="https://maps.googleapis.com/maps/api/geocode/json?latlng=";
		    String latlonUrl=latitude+","+longitude;
		    String andUrl="&sensor=false&language="+languageCode;
		    
		    new AsyncTask<String, Void, String>() {
		    	@Override
				protected String doInBackground(String... params) {
					try{
						// An empty list returns "fail" at once, without trying the web service;
						// only an IOException falls through to the HTTP request below.
						List<Address> addrs = mGeoCoder.getFromLocation(latitude, longitude, 1);
						return addrs.size()>0 ? addrs.get(0).getAddressLine(0) : "fail";
					} catch(IOException e){
						Log.d("ddddMyGio", "catch");
						e.printStackTrace();
					}
					DefaultHttpClient client=new DefaultHttpClient();
					// params[0] is the web geocoding URL built before execute.
					HttpGet httpGet = new HttpGet(params[0]);
					
					String result="";
					try {
						HttpResponse response=client.execute(httpGet);
						HttpEntity entity=response.getEntity();
						String str=EntityUtils.toString(entity);
						Log.e("str", str);
						JSONObject jo=new JSONObject(str);
						// Takes formatted_address from the first entry of results; an empty array,
						// a missing key or a non-JSON body lands in the catch and yields "fail".
						JSONArray ja=jo.getJSONArray("results");
						JSONObject jo1=(JSONObject) ja.get(0);
						result=jo1.getString("formatted_address");
						
					} catch (Exception e) {
						result="fail";
						e.printStackTrace();
					}
					// Releases the client's connections on both the success path and the failure
					// path.
					client.getConnectionManager().shutdown();
					
					return result;
				}
		    	

				@Override
				protected void onPostExecute(String result) {
					
					// "fail" is the failure marker shared by both lookups.
					if(!"fail".equals(result)){
						mapAddress.setText(result);
						
					}
				}
				
				
			}.execute(url+latlonUrl+andUrl);
		    
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.map_people:
			// Each step clears the address, because it describes the marker currently shown.
			mapAddress.setText("");
			
			wBtn=0;//people
				// Stores 2 under pickerNo with a synchronous commit before the picker opens; all
				// three picker buttons write the same value.
				edit.putInt("pickerNo", 2).commit();
				// A new person makes the later steps stale, so the date and time buttons go back
				// to their prompt texts, which the guards below compare against.
				mapD.setText(CommonData.getLocaleString(act, R.string.string_selection_year_and_month));
				mapT.setText(CommonData.getLocaleString(act, R.string.message_choose_day_and_time));
				new LocationSync().execute();
			break;
			
		case R.id.map_date:
			mapAddress.setText("");
			// The date step is allowed only once the person button no longer shows its localized
			// prompt, so the label itself records whether a person was picked.
			if(!mapP.getText().toString().equals(CommonData.getLocaleString(act, R.string.string_person_selection))){
					wBtn=1;
					edit.putInt("pickerNo", 2).commit();
					// A new month makes any shown time stale, so the time button returns to its
					// prompt.
					mapT.setText(CommonData.getLocaleString(act, R.string.message_choose_day_and_time));
					// Passes the current phoneNo; the task keeps its own copy, so a later change
					// to the field does not affect a running request.
					new MapSync1(phoneNo,1).execute();
			}else{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_choose_the_person), Toast.LENGTH_SHORT);
			}
			break;
			
		case R.id.map_time:
			mapAddress.setText("");
			// Requires a chosen year and month, because MapSync1 with 2 parses both out of mapD's
			// label.
			if(!mapD.getText().toString().equals(CommonData.getLocaleString(act, R.string.string_selection_year_and_month))){
				wBtn=2;
				edit.putInt("pickerNo", 2).commit();
					new MapSync1(phoneNo,2).execute();
			}else{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_choose_year_and_month), Toast.LENGTH_SHORT);
			}
			break;

		case R.id.map_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Applies only picker results with request code 1 and CommonData.RESULT_RETURN; the picker
		// returns the chosen label under returns and its row index under returnsNo.
		if(data!=null){
			if(resultCode==CommonData.RESULT_RETURN && requestCode==1){
				if(wBtn==0){
					mapP.setText(data.getStringExtra("returns"));
					
					// The my-location entry maps back to the stored phone number; any other entry
					// is a phone number from the server's list.
					if(data.getStringExtra("returns").equals(CommonData.getLocaleString(act, R.string.message_my_location))){
						phoneNo=share.getString("phoneNo", "");
					}else{
						phoneNo=data.getStringExtra("returns");
					}
					
						selectBox="0";
				}else if(wBtn==1){
					mapD.setText(data.getStringExtra("returns"));

					selectBox="1";
				}else if(wBtn==2){
					// The time label is the month label plus the picked day-and-time text, and it
					// also becomes the marker title.
					mapT.setText(mapD.getText().toString()+" "+data.getStringExtra("returns"));
								
						// returnsNo is the picker row index, which matches the latlng index
						// because MapSync1 appended both in the same loop; for example, returnsNo
						// "3" plots the fourth fix of the fetched month.
						mapMeth(latlng.get(Integer.valueOf(data.getStringExtra("returnsNo"))).get("lat"), 
								latlng.get(Integer.valueOf(data.getStringExtra("returnsNo"))).get("lon"), 
								null,
								mapT.getText().toString());
						MyLog.e("lat",latlng.get(Integer.valueOf(data.getStringExtra("returnsNo")))
								.get("lat")+"");
						MyLog.e("lat",latlng.get(Integer.valueOf(data.getStringExtra("returnsNo")))
								.get("lon")+"");
						selectBox="2";
				}
				MyLog.d("qN", data.getStringExtra("returnsNo"));
			}
		}
	}
	
	/**
	 * Fetches the stored phone's first fix and fills all three buttons from it, so the screen
	 * starts as if all three pickers had been used; doInBackground returns the body, or timeout,
	 * catch or network_error.
	 */
	public class MapFistSync extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {

			dialog=new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			dialog.setCancelable(true);
			// Cancelling only dismisses the dialog; the task keeps running and its onPostExecute
			// still runs.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String str="";
			String url="";
			// With neither mobile data nor Wi-Fi, no request is made and network_error is
			// returned.
			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();
				// Turns off the Expect: 100-continue handshake and applies
				// CommonData.TIME_OUT_LONG to the connect and socket timeouts and to two more
				// named timeouts.
				client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CommonData.TIME_OUT_LONG);					
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				url="https://www.locator.example/requestLocationFirst.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);
				List <BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
				// Also sets the phoneNo field, so the date and time steps work for this phone
				// without first using the person picker.
				phoneNo=share.getString("phoneNo", "");
				
				nvps.add(new BasicNameValuePair("phone", phoneNo));
				MyLog.d("phone", phoneNo);
	
				UrlEncodedFormEntity p_entity;
				try {
					p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity entity = response.getEntity();
					str =EntityUtils.toString(entity);
					// Throws when the response is not JSON with a "case" field
					new JSONObject(str).getString("case").equalsIgnoreCase("ok");
					str=str.trim();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					str="timeout";
				} catch (SocketTimeoutException ee) {
					ee.printStackTrace();
					str="timeout";
				} catch (Exception eee) {
					eee.printStackTrace();
					str="catch";
				}
				client.getConnectionManager().shutdown();
			}else{
				str="network_error";
			}
			
			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// catch falls into the JSON branch, where parsing fails and the generic error toast
			// shows.
			if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}else{
				try {
					JSONObject jo=new JSONObject(result);
					// A case other than ok leaves the screen unchanged.
					if(jo.getString("case").equalsIgnoreCase("ok")){
						// gps_total holds a JSON-encoded array string, and only its element 0 is
						// used.
						JSONArray ja=new JSONArray(jo.getString("gps_total"));
							JSONObject jo1=new JSONObject(ja.getString(0));
							MyLog.d("longitude", jo1.getString("longitude"));
							MyLog.d("latitude", jo1.getString("latitude"));
							mapP.setText(CommonData.getLocaleString(act, R.string.message_my_location));
							// Builds the same year-month label that MapSync1 parses later: year,
							// year suffix, a space, month, month suffix.
							mapD.setText(jo1.getString("YEAR")+CommonData.getLocaleString(act, R.string.message_year)+" "+jo1.getString("MONTH")+CommonData.getLocaleString(act, R.string.message_month));								
							mapT.setText(jo1.getString("YEAR")+CommonData.getLocaleString(act, R.string.message_year)+" "+jo1.getString("MONTH")+CommonData.getLocaleString(act, R.string.message_month)+jo1.getString("DAY")+CommonData.getLocaleString(act, R.string.message_day)+" "+jo1.getString("HOUR")+CommonData.getLocaleString(act, R.string.message_hour)+" "+jo1.getString("MINUTE")+CommonData.getLocaleString(act, R.string.message_minute)+" "+jo1.getString("SECOND")+CommonData.getLocaleString(act, R.string.message_second));
							// Coordinates arrive as strings and are parsed before plotting; a bad
							// number ends in the error toast.
							mapMeth(Double.valueOf(jo1.getString("latitude")), Double.valueOf(jo1.getString("longitude")), null, mapT.getText().toString());

					}
				} catch (Exception e) {
					CommonData.toast(act, "error", Toast.LENGTH_SHORT);
				}
			}
			
			
		};
	}
	
	/**
	 * Asks the server for the phone numbers tied to the stored number and opens the person picker,
	 * listing my location first and then those numbers.
	 */
	public class LocationSync extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {

			dialog=new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String str="";
			String url="";
			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CommonData.TIME_OUT_LONG);					
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				url="https://www.locator.example/requestLocation.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);
				List <BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
				// Sends the stored number, not the phoneNo field, so the list does not depend on
				// an earlier person choice.
				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				MyLog.e("pho", share.getString("phoneNo", ""));
				

				UrlEncodedFormEntity p_entity;
				try {
					p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity entity = response.getEntity();
					str =EntityUtils.toString(entity);
					MyLog.e("LOG", "대상자 찾기 결과 : "+str.trim());
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					str="timeout";
				} catch (SocketTimeoutException ee) {
					ee.printStackTrace();
					str="timeout";
				} catch (Exception eee) {
					eee.printStackTrace();
					str="catch";
				}
				client.getConnectionManager().shutdown();
			}else{
				str="network_error";
			}
			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// A body of exactly nothing still opens the picker, with only the my-location entry.
			if(result.equals("nothing")){
				PickerView.data.clear();

				HashMap<String, String> hm1 = new HashMap<String, String>();
				hm1.put("question", CommonData.getLocaleString(act, R.string.message_my_location));
				PickerView.data.add(hm1);
				Intent intent=new Intent(act,PickerView.class);
				startActivityForResult(intent, 1);
			}else if(result.equals("fail")){
				
			}else if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}else{
				try {
					JSONObject jo=new JSONObject(result);
					// My location is always row 0, so picker index 0 means the stored phone and
					// the server's numbers follow in reply order.
					PickerView.data.clear();

					HashMap<String, String> hm1 = new HashMap<String, String>();
					hm1.put("question", CommonData.getLocaleString(act, R.string.message_my_location));
					PickerView.data.add(hm1);
					// The phone field holds a JSON-encoded array of strings.
					JSONArray ja=new JSONArray(jo.getString("phone"));
					for(int i=0;i<ja.length();i++){
						MyLog.d("ja.i", ja.getString(i));
						HashMap<String, String> hm=new HashMap<String, String>();
						hm.put("question", ja.getString(i));
						PickerView.data.add(hm);
					}
								
					Intent intent=new Intent(act,PickerView.class);
				      startActivityForResult(intent, 1);
					
				} catch (Exception e) {
					CommonData.toast(act, "error", Toast.LENGTH_SHORT);
				}
			}
			
			
		};
	}
	
	/**
	 * Serves both later steps: with 1 it fetches the months that have fixes for phoneNo, and with
	 * 2 it fetches the fixes of the month shown on mapD. The picker rows are built in
	 * doInBackground, and onPostExecute only opens the picker.
	 */
	public class MapSync1 extends AsyncTask<String, Void, String>{
		String phoneNo;
		int whatBtn;
		
		public MapSync1(String phoneN, int btn) {
			phoneNo=phoneN;
			whatBtn=btn;
		}

		@Override
		protected void onPreExecute() {

			dialog=new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String str="";
			if(NetworkCheck.Is3GAvailable(act) ||
				NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client=new DefaultHttpClient();
				client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CommonData.TIME_OUT_LONG);					
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				String url="";
				// onClick passes only 1 or 2.
				if(whatBtn==1){
					url="https://www.locator.example/requestUser.php";
				}else if(whatBtn==2){
					url="https://www.locator.example/requestYM.php";
				}
				MyLog.d("url", url);
				HttpPost httpPost=new HttpPost(url);
				List <BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
				
				if(whatBtn==1){
					nvps.add(new BasicNameValuePair("phone", phoneNo));
					MyLog.d("phone", phoneNo);
				}else if(whatBtn==2){
					nvps.add(new BasicNameValuePair("phone", phoneNo));
					// The year is the text before the localized year suffix, and the month is the
					// text after the year suffix plus a space, up to the month suffix; with
					// suffixes Y and M, "1234Y 5M" sends year 1234 and month 5.
					nvps.add(new BasicNameValuePair("year", mapD.getText().toString().split(CommonData.getLocaleString(act, R.string.message_year))[0]));
					nvps.add(new BasicNameValuePair("month", mapD.getText().toString().split(CommonData.getLocaleString(act, R.string.message_year)+" ")[1].split(CommonData.getLocaleString(act, R.string.message_month))[0]));
					MyLog.d("phone", phoneNo);
					MyLog.d("year", mapD.getText().toString().split(CommonData.getLocaleString(act, R.string.message_year))[0]);
					MyLog.d("month", mapD.getText().toString().split(CommonData.getLocaleString(act, R.string.message_year)+" ")[1].split(CommonData.getLocaleString(act, R.string.message_month))[0]);
				}
				
				UrlEncodedFormEntity p_entity;
				try {
					p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response=client.execute(httpPost);
					HttpEntity entity=response.getEntity();
					str=EntityUtils.toString(entity);
					JSONObject jo=new JSONObject(str);
					if(whatBtn==1){
						// If case is not ok, the picker list is left as it was, and onPostExecute
						// does not open the picker either.
						if(jo.getString("case").equalsIgnoreCase("ok")){
							PickerView.data.clear();
							
							JSONArray ja=new JSONArray(jo.getString("gps_ym"));
							for(int i=0;i<ja.length();i++){
								MyLog.d("ja.i", ja.getString(i));
								JSONObject jj=new JSONObject(ja.getString((i)));
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("question", jj.getString("year")+CommonData.getLocaleString(act, R.string.message_year)+" "+jj.getString("month")+CommonData.getLocaleString(act, R.string.message_month));
								PickerView.data.add(hm);
							}
						}
					}else if(whatBtn==2){
						PickerView.data.clear();
						// Coordinates are indexed like the picker entries
						latlng.clear();
				    	  
				    	  // Each gps_day element is itself a JSON string; a missing field or an
				    	  // unparsable coordinate throws, and the task returns catch.
				    	  JSONArray jArr=new JSONArray(jo.getString("gps_day"));
				    	  for(int i=0;i<jArr.length();i++){
				    		  
				    		  JSONObject jj=new JSONObject(jArr.getString(i));
				    		  
				    		  String minute=jj.getString("minute");
				    		  String second=jj.getString("second");
				    		  double longitude=Double.parseDouble(jj.getString("longitude"));
				    		  String hour=jj.getString("hour");
				    		  String day=jj.getString("day");
				    		  double latitude=Double.parseDouble(jj.getString("latitude"));
				    		  
				    		  HashMap<String, String> hm = new HashMap<String, String>();
							  // The row label is day, hour, minute and second with their localized
							  // suffixes; onActivityResult puts the month label in front of it.
							  hm.put("question", day+CommonData.getLocaleString(act, R.string.message_day)+" "+hour+CommonData.getLocaleString(act, R.string.message_hour)+" "+minute+CommonData.getLocaleString(act, R.string.message_minute)+" "+second+CommonData.getLocaleString(act, R.string.message_second));
							  PickerView.data.add(hm);  
							  
							  HashMap<String, Double> hh=new HashMap<String, Double>();
				    		  hh.put("lat", latitude);
				    		  hh.put("lon", longitude);
				    		  latlng.add(hh);
							  
				    	  }
				    	  
				      }
					
					
					// On success the trimmed JSON body is returned, so onPostExecute can read case
					// again.
					str=str.trim();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					str="timeout";
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					str="timeout";
				} catch (Exception e) {
					e.printStackTrace();
					str="catch";
				}
				client.getConnectionManager().shutdown();
				
				
				
			}else{
				str="network_error";
			}
			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}else{
				try {
					JSONObject jo=new JSONObject(result);
					// With 1 the picker opens only when case is ok; with 2 it opens whatever case
					// says.
					if(whatBtn==1){
						if(jo.getString("case").equalsIgnoreCase("ok")){
							Intent intent=new Intent(act,PickerView.class);
						    startActivityForResult(intent, 1);						
						}
					}else if(whatBtn==2){
		    		      Intent intent=new Intent(act,PickerView.class);
					      startActivityForResult(intent, 1);		      
							
					}
					
				} catch (Exception e) {
					CommonData.toast(act, "error", Toast.LENGTH_SHORT);
				}
			}
			
			
		};
	}
	
	
}
