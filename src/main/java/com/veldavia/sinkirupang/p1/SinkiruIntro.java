/*
 * Startup screen that checks the SIM and phone number and uploads any locally stored GPS records.
 * It then fixes the current location, asks the server whether this phone is registered, and on an
 * existing account logs in and copies the account settings into shared preferences. Control passes
 * through a chain of steps. onCreate starts either a GPSSync chain or, after a delay, a MyGio
 * lookup. GPSSync ends by starting the lookup, whose Handler-polled runnable starts RegisterSync,
 * which may start LoginSync. Each step reads and writes the same SharedPreferences file through
 * one shared editor, and the background tasks use the activity's fields.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyGio;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;
import com.veldavia.sinkirupang.p1.db.DatabaseHandler;
import com.veldavia.sinkirupang.p1.gcm.GcmRegistraionId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the launch checks and hands off to the main, registration or same screen depending on the
 * server's answers.
 */
public class SinkiruIntro extends Activity {

	/**
	 * Set to this activity in onCreate; the inner tasks use it as the Context for toasts, network
	 * checks, MyGio and intents.
	 */
	Activity act;
	/**
	 * Opened in onCreate only on the path that shows the intro layout; GPSSync.onPostExecute reads
	 * and deletes stored GPS rows through it.
	 */
	DatabaseHandler dh;
	/**
	 * Replaced each time a new location lookup starts; the polling runnable reads its wGeocoder
	 * state and result fields, and onDestroy releases it.
	 */
	MyGio mygio = null;

	/**
	 * Created on the main thread, so every posted Runnable, including the polling loop, runs on
	 * the UI thread.
	 */
	Handler h = new Handler();
	/**
	 * Private preference file shared with the background tasks, which read phoneNo from it when
	 * building requests.
	 */
	SharedPreferences share = null;
	/**
	 * Single editor reused by every step, including the background threads of the tasks; each
	 * group of writes is committed before the next step reads it.
	 */
	SharedPreferences.Editor edit = null;

	/**
	 * If SinkiruMain.act is already set and no logout was flagged, the activity finishes at once.
	 * Otherwise it validates the SIM, stores the phone number, and either uploads the first stored
	 * GPS row or starts a fresh location lookup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		MyLog.log = true;

		share = getSharedPreferences("com.veldavia.sinkirupang.p1",
				MODE_PRIVATE);
		edit = share.edit();
		// A logout flag forces the full intro path by clearing the static main-screen reference.
		// The flag is reset so the next launch behaves normally.
		if (share.getBoolean("logoutbtn", false)) {
			SinkiruMain.act = null;
			edit.putBoolean("logoutbtn",false);
			edit.commit();
		}

		// A non-null SinkiruMain.act takes the else branch, which only finishes this activity.
		if (SinkiruMain.act == null) {
			Log.d("loglog", "null");
			setContentView(R.layout.sinkiru_intro);
			TextView intro = (TextView) CommonData.getView(act, R.id.intro_txt);

			new GcmRegistraionId(act, share);

			dh = DatabaseHandler.open(act);
			
			Locale locale = Locale.getDefault();
			MyLog.d("country", locale.getCountry());
			MyLog.d("displaycountry", locale.getDisplayCountry());
			MyLog.d("DisplayName", locale.getDisplayName());
			MyLog.d("DisplayVariant", locale.getDisplayVariant());
					

			edit.putBoolean("isStart", false);
			edit.commit();

			Calendar c = Calendar.getInstance();
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; for March it yields 3. A
			// stored localMonth of 0 can therefore only mean no month was saved yet.
			int mon = c.get(Calendar.MONTH) + 1;

			// reset the local SMS counter when the month changes
			if (share.getInt("localMonth", 0) == 0) {
				// First run records the month without touching local_SMS_Count. A later launch in
				// a different month, for example stored 2 and current 3, resets the count to 0.
				edit.putInt("localMonth", mon);
				edit.commit();
			} else if (share.getInt("localMonth", 0) != mon) {
				edit.putInt("local_SMS_Count", 0);
				edit.putInt("localMonth", mon);
				edit.commit();
			}

			TelephonyManager telM = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			// A null or empty line number ends the activity with the no-USIM toast.
			if (telM.getLine1Number() != null && !telM.getLine1Number().equals("")) {
				String networkoper = telM.getSimOperatorName();
				
				// Only a null operator name is rejected here; an empty name continues.
				if (networkoper == null) {
					CommonData.toast(act, CommonData.getLocaleString(act,R.string.message_no_usim), Toast.LENGTH_SHORT);
					finish();
				} else {
					// store the number in domestic format
					if(telM.getLine1Number().startsWith("+")){
						// A number in +82 form is stored in domestic form, for example
						// +821012345678 becomes 01012345678. Every "+82" in the string is
						// replaced, not just a leading one.
						edit.putString("phoneNo",
							telM.getLine1Number().replace("+82", "0"));
						edit.commit();
					}else {
						edit.putString("phoneNo",telM.getLine1Number());
						edit.commit();
					}

					// Row 1 is the first stored GPS record to upload; with no row the code goes
					// straight to a location lookup.
					Cursor cursor = dh.selectTBL_GPS(1);
					if (!cursor.moveToFirst()) {
						// The lookup starts 1.5 s after onCreate, and its first poll runs 0.5 s
						// after MyGio is created.
						h.postDelayed(new Runnable() {
							public void run() {
								mygio = new MyGio(act);
								h.postDelayed(runnable, 500);
							}
						}, 1500);

					} else {
						Log.d("@@@", "@@@");
						// Column order passed here must match the GPSSync constructor: index 0 is
						// idx, 1 to 10 are the strings, 11 is index.
						new GPSSync(cursor.getInt(0), cursor.getString(1),
								cursor.getString(2), cursor.getString(3),
								cursor.getString(4), cursor.getString(5),
								cursor.getString(6), cursor.getString(7),
								cursor.getString(8), cursor.getString(9),
								cursor.getString(10), cursor.getInt(11))
								.execute();
					}
					// The values were already copied into GPSSync, so the cursor can close before
					// the task runs.
					cursor.close();
					
				}
			} else {
				CommonData.toast(act,CommonData.getLocaleString(act,R.string.message_no_usim), Toast.LENGTH_SHORT);
				finish();
			}
			Log.d("loglog", " 찍혀? null");
		} else {
			Log.d("loglog", "not null");
			// Another instance of the main screen exists, so this screen closes without any work.
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending polls and delayed starts so no runnable touches a finished activity.
		h.removeCallbacksAndMessages(null);
		if (mygio != null)
			mygio.destroyGio();
	}

	/**
	 * Handles the return from the location settings screen opened by the GPS dialog with request
	 * code 11.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MyLog.d("resultCode", resultCode + ",,,,,");
		MyLog.d("requestCode", requestCode + ",,,,,");

		// 0 is Activity.RESULT_CANCELED, which is what the settings screen returns on back. In
		// that case the lookup restarts with a new MyGio and a poll after 0.5 s.
		if (resultCode == 0) {
			switch (requestCode) {
			case 11:
				MyLog.d("ddd", requestCode + ",,,,,");
				mygio = new MyGio(this.act);
				h.postDelayed(runnable, 500);
				break;
			default:
				break;
			}
		}
	}
	
	// polls the geocoder state until a location or an error is available
	Runnable runnable = new Runnable() {
		// Dispatches on mygio.wGeocoder. Each branch either reposts itself to keep polling or
		// performs one terminal action. The "false" state reposts nothing, which ends the loop
		// without further action.
		public void run() {
			// Empty state means the lookup has no answer yet; check again in 0.5 s.
			if (mygio.wGeocoder.equals("")) {
				h.postDelayed(runnable, 500);
			} else if (mygio.wGeocoder.equals("latlon")) {
				mygio.addressGet();
				h.postDelayed(runnable, 0);
			} else if (mygio.wGeocoder.equals("true")) {
				String address = mygio.getAddress();
				Log.d("address", address);

				// Only the first map of CommonData.getCal() is read, for the timestamp fields
				// stored with the address.
				ArrayList<HashMap<String, String>> cal = CommonData.getCal();
				edit.putString("gps_address", address);
				edit.putString("gps_Lattitude", String.valueOf(mygio.latitude));
				edit.putString("gps_Longitude", String.valueOf(mygio.longitude));
				edit.putString("gps_Year", cal.get(0).get("year"));
				edit.putString("gps_Month", cal.get(0).get("month"));
				edit.putString("gps_Day", cal.get(0).get("day"));
				edit.putString("gps_Hour", cal.get(0).get("hour"));
				edit.putString("gps_Minute", cal.get(0).get("minute"));
				edit.putString("gps_Second", cal.get(0).get("second"));
				edit.commit();
				// wGeocoder is cleared after the location is stored and before registration
				// starts.
				mygio.wGeocoder = "";

				// Registration checks use the phoneNo stored in onCreate, not the location just
				// saved.
				new RegisterSync().execute();

			}  else if (mygio.wGeocoder.equals("false")) {
			} else if (mygio.wGeocoder.equals("gps")) {
				
				// Location is off: confirm opens the system location settings with request code
				// 11, handled in onActivityResult; cancel closes this screen.
				new AlertDialog.Builder(act)
						.setMessage(CommonData.getLocaleString(act,R.string.message_go_to_gps_setting))
						.setPositiveButton(CommonData.getLocaleString(act,R.string.string_confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								SinkiruIntro.this.startActivityForResult(
										new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
										11);
							}
						}).setNegativeButton(CommonData.getLocaleString(act,R.string.message_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								finish();
							}
						}).show();
						
			} else if (mygio.wGeocoder.equals("ingps")) {
				// No location could be obtained; the user is told, and registration continues
				// without new GPS values.
				CommonData.toast(act,CommonData.getLocaleString(act,R.string.message_no_location_info),Toast.LENGTH_SHORT);

				new RegisterSync().execute();
			}
		}
	};

	
	/**
	 * Downloads strUrl into the app's private files directory under fileName in 1 KB chunks. It
	 * returns true only if the whole body was read and the output file closed without error; a
	 * failed download leaves no file behind.
	 */
	boolean downloadFile(String strUrl, String fileName) {
		boolean downloaded = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();

			// MODE_PRIVATE overwrites any existing file of the same name.
			fos = openFileOutput(fileName, MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int count;

			// The loop stops when read returns -1 at end of stream.
			while (true) {
				count = is.read(buf);
				if (count <= 0)
					break;
				fos.write(buf, 0, count);
			}
		    downloaded = true;
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				// A failed close may leave data unwritten, so the download counts as failed and
				// the file is deleted below.
				downloaded = false;
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		if (!downloaded)
			deleteFile(fileName); // a partial file would never be fetched again
		return downloaded;
	}

   /**
    * Runs downloadFile on a background thread with args[0] as URL and args[1] as file name. It
    * returns "True" on success and "" otherwise.
    */
   private class HttpReqTask extends AsyncTask<String, String, String> {
    protected String doInBackground(String... args) {
    	boolean result = false;
        if(args.length != 1)
           result = downloadFile(args[0], args[1]);
        return result ? "True" : "";
    }
    /**
     * The result is checked but nothing is done with it, so callers get no signal when a download
     * finishes.
     */
    protected void onPostExecute(String result) {
        if(result.length() > 0) {
        	
        }
    }
   }
	
	/**
	 * Starts downloads of the advertisement image and the service image for one company unless
	 * they are already on disk. For example, type A and ldate 5 give imgadvA5.jpg and
	 * imgsrvA5.png. True means the downloads were started or skipped, not that they finished,
	 * since they run asynchronously.
	 */
	boolean down_data(String dtype, String dldate, String dadvertise, String dsrv_adv_url) {
	     String fileName1, fileName2;
		try{
	        fileName1 = "imgadv" + dtype + dldate;
	        fileName2 = "imgsrv" + dtype + dldate;
	        String filesPath = getFilesDir().getAbsolutePath(); // where openFileOutput writes
		    String filePath1 = filesPath + "/" + fileName1 + ".jpg";
		    String filePath2 = filesPath + "/" + fileName2 + ".png";
		    // The existence check uses the same directory and name that downloadFile writes to, so
		    // a completed earlier download is not fetched again.
		    File files = new File(filePath1);
		    
		    if(!files.exists()){  
		    	new HttpReqTask().execute(dadvertise, fileName1 + ".jpg");
		    }
		    files = new File(filePath2);
		    if(!files.exists()){  
		    	new HttpReqTask().execute(dsrv_adv_url, fileName2 + ".png");
		    }
			
		}catch(Exception e){
			// Only an exception while building paths or starting tasks gives false.
			return false;
		}
		return true;
	}
	
	/**
	 * Posts one stored GPS record to the server. On success it deletes that row and starts another
	 * GPSSync for the row at index + 1, so stored rows are sent one at a time in index order.
	 * Every ending of the chain starts a fresh location lookup.
	 */
	public class GPSSync extends AsyncTask<String, Void, String> {
		String phone = "";
		String state = "";
		String latitude = "";
		String longitude = "";
		String year = "";
		String month = "";
		String day = "";
		String hour = "";
		String minute = "";
		String second = "";
		/**
		 * First column of the stored row; used only in the log line.
		 */
		int idx;
		/**
		 * Last column of the stored row; used both to delete this row and to find the next one at
		 * index + 1.
		 */
		int index;

		public GPSSync(int idx, String phone, String state, String latitude,
				String longitude, String year, String month, String day,
				String hour, String minute, String second, int index) {
			this.idx = idx;
			this.phone = phone;
			this.state = state;
			this.latitude = latitude;
			this.longitude = longitude;
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String phpURL = "https://www.app-server.example/registerGPS.php";
			String result = "";
			// Without mobile data or Wi-Fi, no request is sent and the result is "network_error".
			if (NetworkCheck.Is3GAvailable(act)
					|| NetworkCheck.IsWifiAvailable(act)) {
				DefaultHttpClient client = new DefaultHttpClient();
				// The same four timeouts, all CommonData.TIME_OUT_LONG, are set on each client in
				// this class. A connect or read timeout becomes the "timeout" result.
				client.getParams().setParameter("http.protocol.expect-continue",
						false);
				client.getParams().setParameter("http.connection.timeout",
						CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				MyLog.d("url", phpURL);
				HttpPost httpPost = new HttpPost(phpURL);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", phone));
				nvps.add(new BasicNameValuePair("state", state));
				nvps.add(new BasicNameValuePair("latitude", latitude));
				nvps.add(new BasicNameValuePair("longitude", longitude));

				nvps.add(new BasicNameValuePair("year", year));
				nvps.add(new BasicNameValuePair("month", month));
				nvps.add(new BasicNameValuePair("day", day));
				nvps.add(new BasicNameValuePair("hour", hour));

				nvps.add(new BasicNameValuePair("minute", minute));
				nvps.add(new BasicNameValuePair("second", second));
				try {
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							nvps, HTTP.UTF_8);
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					result = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "GPS " + idx + " 결과 : "
							+ result.trim());
					// The trimmed body is the result, so the server must answer exactly "ok" for
					// the row to count as sent.
					result = result.trim();

				} catch (ConnectTimeoutException e) {
					result = "timeout";
					e.printStackTrace();
				} catch (SocketTimeoutException ee) {
					result = "timeout";
					ee.printStackTrace();
				} catch (Exception eee) {
					result = "catch";
					eee.printStackTrace();
				}
			} else {
				// If act is null, the result stays "" and falls to the generic failure branch.
				if (act != null) {
					result = "network_error";
				}
			}
			return result;
		}

		/**
		 * Only "ok" deletes the row and advances the chain. Every other result, and the end of the
		 * chain, creates a new MyGio and starts polling after 0.5 s.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				MyLog.d("GPS", "completed GPS saved");
				// Deleting before selecting the next row means a row is not sent twice when its
				// upload succeeded.
				dh.deleteTBL_GPS(index);

				// send the next stored GPS record, if any
				Cursor c = dh.selectTBL_GPS(index + 1);
				// The next row is looked up as index + 1. If none exists, a toast reports the last
				// record was sent and the location lookup begins.
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						new GPSSync(c.getInt(0), c.getString(1), c.getString(2),
								c.getString(3), c.getString(4), c.getString(5),
								c.getString(6), c.getString(7), c.getString(8),
								c.getString(9), c.getString(10), c.getInt(11))
								.execute();
					} else {
						CommonData.toast(act,CommonData.getLocaleString(act,R.string.last_gps_server), Toast.LENGTH_SHORT);
						mygio = new MyGio(act);
						h.postDelayed(runnable, 500);
					}
					c.close();
				} else {
					c.close();
					CommonData.toast(act,CommonData.getLocaleString(act,R.string.last_gps_server), Toast.LENGTH_SHORT);
					mygio = new MyGio(act);
					h.postDelayed(runnable, 500);
				}
			} else if (result.equals("network_error")) {

				mygio = new MyGio(act);
				h.postDelayed(runnable, 500);
			} else if (result.equals("timeout")) {

				mygio = new MyGio(act);
				h.postDelayed(runnable, 500);
			} else {
				// Failure leaves the row in the table, so it is sent again on a later launch.
				MyLog.d("GPS", "failed GPS saved");
				mygio = new MyGio(act);
				h.postDelayed(runnable, 500);
			}
		}
	}

	/**
	 * Asks the server about this phone number and turns the JSON "case" value into the next screen
	 * or a toast.
	 */
	public class RegisterSync extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String phpURL = "https://www.app-server.example/registerPrivateNew.php";
			String result = "";
			if (NetworkCheck.Is3GAvailable(act)
					|| NetworkCheck.IsWifiAvailable(act)) {
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue",
						false);
				client.getParams().setParameter("http.connection.timeout",
						CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				MyLog.d("url", phpURL);
				HttpPost httpPost = new HttpPost(phpURL);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// The phone is read from preferences, so this depends on onCreate having stored
				// phoneNo; otherwise an empty string is sent.
				nvps.add(new BasicNameValuePair("phone", share.getString(
						"phoneNo", "")));
				nvps.add(new BasicNameValuePair("check", "yes"));
				nvps.add(new BasicNameValuePair("product", "1"));
				MyLog.e("pho", share.getString("phoneNo", ""));
				MyLog.e("chk", "yes");
				try {
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							nvps, HTTP.UTF_8);
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					result = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "회원체크 결과 : " + result.trim());
					JSONObject recv = new JSONObject(result);
					// A body that is not JSON or lacks "case" raises an exception and gives
					// "catch", which shows the generic "error" toast.
					result = recv.getString("case");

				} catch (ConnectTimeoutException e) {
					result = "timeout";
					e.printStackTrace();
				} catch (SocketTimeoutException ee) {
					result = "timeout";
					ee.printStackTrace();
				} catch (Exception eee) {
					result = "catch";
					eee.printStackTrace();
				}
			} else {
				// No network gives "network_error" without any request.
				result = "network_error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Server cases are compared ignoring case; the local results network_error, timeout
			// and unregistered are compared exactly.
			if (result.equalsIgnoreCase("ok")) {
				CommonData
						.toast(act,
								CommonData.getLocaleString(act,
										R.string.message_save_success), Toast.LENGTH_SHORT);

				// Success wipes every preference, including phoneNo and the month counter, and
				// restarts this screen so onCreate rebuilds them.
				edit.clear();
				edit.commit();

				Intent intent = new Intent(act, SinkiruIntro.class);
				startActivity(intent);

				finish();
			} else if (result.equalsIgnoreCase("out")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.error_login_memout), Toast.LENGTH_SHORT);
			} else if (result.equalsIgnoreCase("already")) {
				// An existing account records activityCodeRegister 1 and continues to automatic
				// login.
				edit.putInt("activityCodeRegister", 1);
				edit.commit();

				new LoginSync().execute();
			} else if (result.equalsIgnoreCase("enough")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.inquiry_admin), Toast.LENGTH_SHORT);
			} else if (result.equals("network_error")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.network_error), Toast.LENGTH_SHORT);
			} else if (result.equals("timeout")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			} else if (result.equals("unregistered")) {
				edit.putInt("activityCodeRegister", 0);
				edit.commit();

				Intent intent = new Intent(act, SinkiruRegister.class);
				// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing registration
				// screen; this screen then finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
			} else {
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Logs in with the stored phone number and, for case "ok", copies the account profile into
	 * preferences on the background thread. onPostExecute then opens the main screen on "ok" and
	 * shows a toast for other results.
	 */
	public class LoginSync extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String phpURL = "https://www.app-server.example/checkLoginNew.php";

			String result = "";
			if (NetworkCheck.Is3GAvailable(act)
					|| NetworkCheck.IsWifiAvailable(act)) {
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue",
						false);
				client.getParams().setParameter("http.connection.timeout",
						CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter(
						"http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				MyLog.d("url", phpURL);
				HttpPost httpPost = new HttpPost(phpURL);

				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", share.getString(
						"phoneNo", "")));
				// Only the phone number and the autoLogin flag are sent.
				nvps.add(new BasicNameValuePair("autoLogin", "true"));
				MyLog.e("phone", share.getString("phoneNo", ""));
				MyLog.e("autoLogin", "true");
				try {
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							nvps, HTTP.UTF_8);
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String str = EntityUtils.toString(responseEntity);

					MyLog.e("LOG", "로그인결과 : " + str);

					try {

						// Any missing key or wrong type below throws JSONException and gives
						// "catch". Values committed before the throw stay stored.
						JSONObject jO = new JSONObject(str);
						// For case "fail", nothing is written and the case value is returned as
						// is.
						if (jO.getString("case").equals("fail")) {

						} else if (jO.getString("case").equals("ok")) {
							JSONArray jProduct_List = null;
							JSONArray jProduct_Name = null;
							// The field holds a JSON array as text, or the text "null".
							// product_kind is 1 when the array is present and 0 otherwise.
							if (!jO.getString("PRODUCT_LIST").equals("null")) {
								jProduct_List = new JSONArray(jO
										.getString("PRODUCT_LIST"));
								edit.putInt("product_kind", 1);
							} else
								edit.putInt("product_kind", 0);
							if (!jO.getString("productName").equals("null")) {
								jProduct_Name = new JSONArray(jO
										.getString("productName"));
							}
							if (jProduct_List != null) {
								// Entries go to product_List0 through product_ListN-1 and the
								// count to product_List_Size. Keys from an earlier, longer list
								// are not removed.
								for (int i = 0; i < jProduct_List.length(); i++) {
									MyLog.i("jProduct_List",
											jProduct_List.getString(i));
									edit.putString("product_List" + i,
											jProduct_List.getString(i));
									edit.commit();
								}
								edit.putInt("product_List_Size",
										jProduct_List.length());
								edit.commit();
							}
							// Reset first so only a 3 in this response sets the key state.
							edit.putBoolean("product_key_state", false);
							edit.commit();
							if (jProduct_Name != null) {
								for (int i = 0; i < jProduct_Name.length(); i++) {
									MyLog.i("jProduct_List", jProduct_Name.getInt(i)+"");
									// Later entries override earlier ones. For example, [1, 3]
									// leaves product_strap 3 with key state true. [3, 1] leaves
									// product_strap 1 but key state still true, because value 1
									// does not clear it.
									if(jProduct_Name.getInt(i) == 1)
										edit.putInt("product_strap", 1);
									else if(jProduct_Name.getInt(i) == 3){
										edit.putBoolean("product_key_state", true);
										edit.putInt("product_strap", 3);
									}
									
									edit.putInt(
											"product_Name" + i,
											jProduct_Name.getInt(i));
									edit.commit();
								}
								edit.putInt("product_Name_Size",
										jProduct_Name.length());
								edit.commit();
							}

							// Each send flag is stored only when the value is neither empty nor
							// the text "null"; otherwise the previously stored flag stays.
							if (jO.getString("send_1").length() > 0) {
								if (!jO.getString("send_1").equals("null")) {
									MyLog.i(
											"send_1",
											jO.getString("send_1")
													);
									edit.putBoolean("send_1",
											jO.getBoolean("send_1"));
									edit.commit();
								}
							} else {
								if (!jO.getString("send_1").equals("")) {
									MyLog.i(
											"send_1",
											jO.getString("send_1")
													);
									edit.putBoolean("send_1",
											jO.getBoolean("send_1"));
									edit.commit();
								}
							}

							if (jO.getString("send_2").length() > 0) {
								if (!jO.getString("send_2").equals("null")) {
									MyLog.i(
											"send_2",
											jO.getString("send_2")
													);
									edit.putBoolean("send_2",
											jO.getBoolean("send_2"));
									edit.commit();
								}
							} else {
								if (!jO.getString("send_2").equals("")) {
									MyLog.i(
											"send_2",
											jO.getString("send_2")
													);
									edit.putBoolean("send_2",
											jO.getBoolean("send_2"));
									edit.commit();
								}
							}

							if (jO.getString("send_3").length() > 0) {
								if (!jO.getString("send_3").equals("null")) {
									MyLog.i(
											"send_3",
											jO.getString("send_3")
													);
									edit.putBoolean("send_3",
											jO.getBoolean("send_3"));
									edit.commit();
								}
							} else {
								if (!jO.getString("send_3").equals("")) {
									MyLog.i(
											"send_3",
											jO.getString("send_3")
													);
									edit.putBoolean("send_3",
											jO.getBoolean("send_3"));
									edit.commit();
								}
							}

							MyLog.i("number_1", jO.getString("number_1"));
							MyLog.i("number_2", jO.getString("number_2"));
							MyLog.i("number_3", jO.getString("number_3"));
							MyLog.i("message_1", jO.getString("message_1"));
							MyLog.i("message_2", jO.getString("message_2"));
							MyLog.i("message_3", jO.getString("message_3"));

							// Each number and message is stored as "" when it is empty or the text
							// "null", and as the text otherwise.
							if (jO.getString("number_1").length() > 0) {
								if (jO.getString("number_1").equals("null")) {
									edit.putString("number_1", "");
								} else
									edit.putString("number_1", jO.getString("number_1"));
							} else
								edit.putString("number_1", "");
							
							if (jO.getString("number_2").length() > 0) {
								if (jO.getString("number_2").equals("null")) {
									edit.putString("number_2", "");
								} else
									edit.putString("number_2", jO.getString("number_2"));
							} else
								edit.putString("number_2", "");
							
							if (jO.getString("number_3").length() > 0) {
								if (jO.getString("number_3").equals("null")) {
									edit.putString("number_3", "");
								} else
									edit.putString("number_3", jO.getString("number_3"));
							} else 
								edit.putString("number_3", "");
						
							if (jO.getString("message_1").length() > 0) {
								if (jO.getString("message_1").equals("null")) {
									edit.putString("message_1", "");
								} else
									edit.putString("message_1", jO.getString("message_1"));
							} else
								edit.putString("message_1", "");
							
							if (jO.getString("message_2").length() > 0) {
								if (jO.getString("message_2").equals("null")) {
									edit.putString("message_2", "");
								} else
									edit.putString("message_2", jO.getString("message_2"));
							} else
								edit.putString("message_2", "");
							
							if (jO.getString("message_3").length() > 0) {
								if (jO.getString("message_3").equals("null")) {
									edit.putString("message_3", "");
								} else
									edit.putString("message_3", jO.getString("message_3"));
							} else
								edit.putString("message_3", "");

							edit.putString("main_sn_type",
									jO.getString("main_sn_type"));
							edit.putString("main_sn_no",
									jO.getString("main_sn_no"));
							// Committed before main_sn_type is read back below, so that read sees
							// the value from this response.
							edit.commit();

							// GPS log entries are only logged; nothing from them is stored.
							if (!jO.getString("GPS_LOG").equals("null")) {
								JSONArray jGPS = new JSONArray(
										jO.getString("GPS_LOG"));
								for (int i = 0; i < jGPS.length(); i++) {
									if (!jGPS.getString(i).equals("null")) {
										JSONObject jo2 = new JSONObject(
												jGPS.getString(i));

										MyLog.i("state", jo2.getString("state"));
										MyLog.i("longitude",
												jo2.getString("longitude"));
										MyLog.i("latitude",
												jo2.getString("latitude"));
										MyLog.i("year", jo2.getString("year"));
										MyLog.i("month", jo2.getString("month"));
										MyLog.i("day", jo2.getString("day"));
										MyLog.i("hour", jo2.getString("hour"));
										MyLog.i("minute",
												jo2.getString("minute"));
										MyLog.i("second",
												jo2.getString("second"));
									}
								}
							}

							// An empty main_sn_type selects the last company as the main one.
							String mainSnType = share.getString("main_sn_type", "");
							if (!jO.getString("COMPANY").equals("null")) {
								JSONArray jCompany = new JSONArray(
										jO.getString("COMPANY"));

								String no;
								// Each non-null entry i is stored under keys with suffix i, such
								// as company_phone0. Entries that are the text "null" are skipped
								// but still counted in company_Size.
								for (int i = 0; i < jCompany.length(); i++) {
									no = String.valueOf(i);
									if (!jCompany.getString(i).equals("null")) {
										JSONObject jo2 = new JSONObject(
												jCompany.getString(i));
										
										MyLog.i("phone",
												jo2.getString("phone")
														);
										MyLog.i("advertise",
												jo2.getString("advertise")
														);
										MyLog.i("url", jo2.getString("url")
												);
										MyLog.i("text", jo2.getString("text")
												);
										MyLog.i("srv_adv_url",
												jo2.getString("srv_adv_url")
														);

										edit.putString("company_type" + no,
												jo2.getString("type"));
										edit.putString("company_phone" + no,
												jo2.getString("phone"));
										edit.putString("company_advertise" + no,
												jo2.getString("advertise"));
										edit.putString("company_url" + no,
												jo2.getString("url"));
										edit.putString("company_Text" + no,
												jo2.getString("text"));
										edit.putString("company_srv_adv_url"
												+ no,
												jo2.getString("srv_adv_url"));
										edit.putString("company_ldate" + no,
												jo2.getString("ldate"));
										
										// use the selected main company, or the last one if none is selected
										if (mainSnType != null && !mainSnType.equals("")) {
											// Every entry whose type matches gets its images
											// downloaded. With several matches, main_sn_idx ends
											// as the last match.
											if (jo2.getString("type").equals(
													mainSnType)) {
												edit.putString("main_sn_idx", String.valueOf(i));
												down_data(jo2.getString("type"), jo2.getString("ldate"), jo2.getString("advertise"), jo2.getString("srv_adv_url"));
											}
										}
										else {
											// With no main type, only the last entry is chosen.
											// For three companies, main_sn_idx becomes "2" and
											// only that company's images are fetched.
											if(i == (jCompany.length() - 1) ){
												edit.putString("main_sn_idx", String.valueOf(i));
												
												down_data(jo2.getString("type"), jo2.getString("ldate"), jo2.getString("advertise"), jo2.getString("srv_adv_url"));
											}
										}

										edit.commit();
									}
								}
								// The count is the array length, including skipped "null" entries.
								edit.putInt("company_Size", jCompany.length());
								edit.commit();

							}

							MyLog.i("autoLogin",
									jO.getString("autoLogin")
											);
							MyLog.i("statusSecurity",
									jO.getString("statusSecurity")
										);
							MyLog.i("smsSupport",
									jO.getString("smsSupport")
											);
							MyLog.i("smsCount",
									jO.getString("smsCount")
										);
							MyLog.i("siren", jO.getString("siren")
									);
							MyLog.i("location",
									jO.getString("location")
										);
							MyLog.i("sms", jO.getString("sms")
											);
							MyLog.i("smsType",
									jO.getString("smsType")
										);
							MyLog.i("pwdTime",
									jO.getString("pwdTime")
										);

							// These four values are read with typed getters, so a missing or
							// non-numeric value ends the parse with "catch".
							edit.putBoolean("auto_Login",
									jO.getBoolean("autoLogin"));
							edit.putString("statusSecurity",
									jO.getString("statusSecurity"));
							edit.putInt("sms_All_Count",
									jO.getInt("smsSupport"));
							edit.putInt("sms_Send_Count", jO.getInt("smsCount"));

							// An empty siren or location value defaults to true; an empty sms or
							// smsType value defaults to false.
							if (jO.getString("siren").length() <= 0)
								edit.putBoolean("siren", true);
							else
								edit.putBoolean("siren", jO.getBoolean("siren"));
							
							if (jO.getString("location").length() <= 0)
								edit.putBoolean("location", true);
							else
								edit.putBoolean("location", jO.getBoolean("location"));
							
							if (jO.getString("sms").length() <= 0)
								edit.putBoolean("sms", false);
							else
								edit.putBoolean("sms", jO.getBoolean("sms"));
							
							if (jO.getString("smsType").length() <= 0)
								edit.putBoolean("smsType", false);
							else
								edit.putBoolean("smsType", jO.getBoolean("smsType"));
							
							
							// pwdTime is stored as pass_time; this commit makes the SMS counts
							// readable by the check below.
							edit.putInt("pass_time", jO.getInt("pwdTime"));
							edit.commit();

							// no SMS left: force the other send type and lock the choice
							if (share.getInt("sms_All_Count", 0)
									- share.getInt("sms_Send_Count", 0) == 0) {
								// Only an exact difference of zero applies. For example, 30
								// allowed and 30 sent gives 0, so smsType is forced to true and
								// disabled for the user.
								edit.putBoolean("smsTypeEnabled", false);
								edit.putBoolean("smsType", true);
								edit.commit();
							}

						}
						// The returned case drives onPostExecute; only "ok" also wrote the profile
						// above.
						result = jO.getString("case");
						MyLog.d("case", result);
						
					} catch (JSONException e) {
						result = "catch";
						e.printStackTrace();
					}
				} catch (ConnectTimeoutException e) {
					result = "timeout";
					e.printStackTrace();
				} catch (SocketTimeoutException ee) {
					result = "timeout";
					ee.printStackTrace();
				} catch (Exception e) {
					// Errors outside the JSON parsing, such as a failed request, also give
					// "catch".
					result = "catch";
					e.printStackTrace();
				}
			} else {
				result = "network_error";
			}
			return result;
		}

		/**
		 * Runs on the UI thread after doInBackground. Only "ok" leaves this screen; every other
		 * result shows a toast and the user stays here.
		 */
		@Override
		protected void onPostExecute(String result) {
			MyLog.d("result", result);
			if (result.equals("ok")) {
				Intent intent = new Intent(act, SinkiruMain.class);
				startActivity(intent);

				finish();
			} else if (result.equals("empty")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.massage_unregistered), Toast.LENGTH_SHORT);
			} else if (result.equals("fail")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.massage_incorrect_pwd), Toast.LENGTH_SHORT);
			} else if (result.equals("network_error")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act,
								R.string.network_error), Toast.LENGTH_SHORT);
			} else if (result.equals("timeout")) {
				CommonData.toast(act,
						CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			} else {
				// "catch" and any unknown case share the generic "error" toast.
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}
	}
}
