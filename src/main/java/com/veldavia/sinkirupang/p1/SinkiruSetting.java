/*
 * Shows the alert settings screen: siren, location and SMS toggles, a choice between local and
 * service SMS, and a 0–10 time value. Initial states come from one private preferences file, and
 * the stored activityCodeService value changes some labels and where the screen goes next. Taps
 * only change the buttons' selected state and pass_time in memory. The back bar button runs
 * PangSync, which posts those states to a registration endpoint and writes them to preferences
 * only when the trimmed reply is "ok".
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SinkiruSetting extends Activity implements View.OnClickListener {

	/**
	 * Both hold this activity; act is what CommonData helpers and the inner task receive as
	 * context.
	 */
	Activity act;
	View.OnClickListener clicker;

	Button siren;
	Button location;
	Button sms;
	Button smstype;
	
	TextView setting_title;
	TextView localSMS;
	TextView serviceSMS;

	/**
	 * Opened once in onCreate; every key this screen reads or writes lives in this one file, and
	 * the same editor is reused for each commit.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	
	/**
	 * Mirrors the seek bar's progress (0 to 10); it is sent as "time" and saved as "pass_time"
	 * only after a successful sync.
	 */
	int pass_time = 0;
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it belongs to the latest PangSync
	 * run.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sinkiru_setting);

		act = this;
		clicker = this;

		share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
		edit = share.edit();

		// default setting - locale
		if (share.getInt("activityCodeService", 0) == 0) {
			// A value of 0 retitles the screen and 1 relabels the bottom button; any other value
			// leaves the layout text as is, and the same key also decides back handling and the
			// route after saving.
			setting_title = (TextView) CommonData.getView(act,
					R.id.setting_title);
			setting_title.setText(CommonData.getLocaleString(act,
					R.string.string_enroll_event_running_settings));
		} else if (share.getInt("activityCodeService", 0) == 1) {
			TextView bottom_btn1 = (TextView) CommonData.getView(act,
					R.id.setting_bottom_btn1_text);
			bottom_btn1.setText(CommonData.getLocaleString(act,
					R.string.save_and_return_menu));
		}

		// default setting - time
		SeekBar setting_seek = (SeekBar) findViewById(R.id.setting_seek);
		// With max 10, a stored pass_time outside 0..10 is clamped by setProgress, so pass_time is
		// read back from the bar instead of from preferences.
		setting_seek.setMax(10);
		setting_seek.setProgress(share.getInt("pass_time", 0));
		pass_time = setting_seek.getProgress();

		setting_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Called for programmatic and user changes alike; the value stays in memory until
				// a sync returns "ok".
				pass_time = progress;
			}
		});

		// find viewer
		siren = (Button) findViewById(R.id.setting_siren);
		location = (Button) findViewById(R.id.setting_location);
		sms = (Button) findViewById(R.id.setting_sms);
		smstype = (Button) findViewById(R.id.setting_sms_type);
		serviceSMS = (TextView) CommonData.getView(act,
				R.id.tv_useMySms_j);
		localSMS = (TextView) CommonData.getView(act,
				R.id.tv_useMySms_Title_j);

		// default setting - read from share pref
		// if setting image > pressed img, selected = true

		siren.setSelected(share.getBoolean("siren", false));
		location.setSelected(share.getBoolean("location", false));
		sms.setSelected(share.getBoolean("sms", false));
		
		// check sms service
		int ssup = share.getInt("sms_All_Count", 0);
		int scnt = share.getInt("sms_Send_Count", 0);
		
		// Service SMS is offered only while the total quota exceeds the sent count, e.g. 10 total
		// and 3 sent enables it, 10 and 10 or a total of 0 disables it.
		if(ssup > 0){
			if(ssup > scnt){
				smstype.setEnabled(true);
			}else{
				// service quota used up: fall back to local sms
				smstype.setEnabled(false);
				// Committed at once, so the forced switch to local SMS sticks even if the user
				// leaves without saving.
				edit.putBoolean("smsType", true);
				edit.commit();
			}
		}else{
			// no service quota: fall back to local sms
			smstype.setEnabled(false);
			edit.putBoolean("smsType", true);
			edit.commit();
		}
		// Selected means local SMS; PangSync sends this state as "smsType".
		smstype.setSelected(share.getBoolean("smsType", false));
		// smsType true: local sms in use, service text grayed
		if (share.getBoolean("smsType", false)) {
			localSMS.setTextColor(Color.parseColor("#000000"));
			serviceSMS.setTextColor(Color.parseColor("#aaaaaa"));
			// Local mode shows this month's local count in black and greys out the service label.
			localSMS.setText(CommonData.getLocaleString(act,
					R.string.message_local_sms)
					+ CommonData.getLocaleString(act,
							R.string.message_this_month)
					+ share.getInt("local_SMS_Count", 0)
					+ CommonData.getLocaleString(act,
							R.string.message_affair_used));
			serviceSMS.setText(CommonData.getLocaleString(act,
					R.string.message_survice_sms));
		} else {
			localSMS.setTextColor(Color.parseColor("#aaaaaa"));
			serviceSMS.setTextColor(Color.parseColor("#000000"));
			localSMS.setText(CommonData.getLocaleString(act,
					R.string.message_local_sms));
			// Service mode shows usage as sent/total, e.g. "3/10", between the localized labels.
			serviceSMS.setText(CommonData.getLocaleString(act,
					R.string.message_survice_sms)
					+ share.getInt("sms_Send_Count", 0)
					+ "/"
					+ share.getInt("sms_All_Count", 0)
					+ CommonData.getLocaleString(act,
							R.string.message_affair_used));
		}

		// toggle buttons
		siren.setOnClickListener(clicker);
		location.setOnClickListener(clicker);
		sms.setOnClickListener(clicker);
		smstype.setOnClickListener(clicker);

		// sel button
		findViewById(R.id.setting_siren_sel).setOnClickListener(clicker);
		findViewById(R.id.setting_sms_sel).setOnClickListener(clicker);

		// setting back.
		findViewById(R.id.setting_back).setOnClickListener(clicker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// without any contact to send to, sms is disabled
		if(share.getBoolean("send_1", false) || share.getBoolean("send_2", false) || share.getBoolean("send_3", false)){
			// SMS alerts need at least one of send_1, send_2 or send_3; checking here, not only in
			// onCreate, picks up changes made in the contacts screen opened from setting_sms_sel.
			sms.setEnabled(true);
			sms.setSelected(share.getBoolean("sms", false));
		}else{
			// With no recipients the toggle is forced off and the stored "sms" flag is cleared
			// right away.
			sms.setEnabled(false);
			sms.setSelected(false);
			
			edit.putBoolean("sms", false);
			edit.commit();
		}
		
	}

	@Override
	public void onClick(View v) {
		// Toggle cases only flip selected state and labels; nothing is persisted until PangSync
		// succeeds.
		switch (v.getId()) {

		// setting img set selected
		case R.id.setting_siren:

			// if sel = true > sel = false;
			// selected -> normal img
			if (v.isSelected()) {
				v.setSelected(false);
			} else {
				// if sel = false > sel = true;
				// normal -> selected img
				v.setSelected(true);
			}
			break;

		case R.id.setting_location:

			if (v.isSelected()) {
				v.setSelected(false);
			} else {
				v.setSelected(true);
			}

			break;

		case R.id.setting_sms:

			// Turning SMS on re-checks the recipients; if none remain, the button is disabled and
			// stays off.
			if (v.isSelected()) {
				// on
				v.setSelected(false);
			} else {
				// off
				if(share.getBoolean("send_1", false) || share.getBoolean("send_2", false) || share.getBoolean("send_3", false)){
					v.setEnabled(true);
					v.setSelected(true);
				}else{
					v.setEnabled(false);
					v.setSelected(false);
				}
			}

			break;

		case R.id.setting_sms_type:
			// Mirrors the label setup in onCreate: leaving selected switches to service display,
			// becoming selected switches to local display.
			if (v.isSelected()) {
				// local -> service
				localSMS.setTextColor(Color.parseColor("#aaaaaa"));
				serviceSMS.setTextColor(Color.parseColor("#000000"));
				localSMS.setText(CommonData.getLocaleString(act,
						R.string.message_local_sms));
				serviceSMS.setText(CommonData.getLocaleString(act,
						R.string.message_survice_sms)
						+ share.getInt("sms_Send_Count", 0)
						+ "/"
						+ share.getInt("sms_All_Count", 0)
						+ CommonData.getLocaleString(act,
								R.string.message_affair_used));
				v.setSelected(false);
			} else {
				// service -> local
				localSMS.setTextColor(Color.parseColor("#000000"));
				serviceSMS.setTextColor(Color.parseColor("#aaaaaa"));
				localSMS.setText(CommonData.getLocaleString(act,
						R.string.message_local_sms)
						+ CommonData.getLocaleString(act,
								R.string.message_this_month)
						+ share.getInt("local_SMS_Count", 0)
						+ CommonData.getLocaleString(act,
								R.string.message_affair_used));
				serviceSMS.setText(CommonData.getLocaleString(act,
						R.string.message_survice_sms));
				v.setSelected(true);
			}
			break;

		// siren select! // to setting siren activity
		case R.id.setting_siren_sel:

			// The siren picker opens only while service_start_stop is false; otherwise a toast
			// asks the user to stop first.
			if (!share.getBoolean("service_start_stop", false)) {
				Intent intent = null;
				intent = new Intent(SinkiruSetting.this, SinkiruSiren.class);
				startActivity(intent);
			} else {
				CommonData.toast(
						act,
						CommonData.getLocaleString(act,
								R.string.massage_push_stop_later), Toast.LENGTH_SHORT);
			}
			break;

		// sms select! // to setting sms activity
		case R.id.setting_sms_sel:

			Intent intent = null;
			intent = new Intent(SinkiruSetting.this, SinkiruSettingContacts.class);
			startActivity(intent);

			break;

		// setting back - bottom bar
		case R.id.setting_back:
			// A new task per tap, since an AsyncTask instance can run only once; nothing blocks a
			// second tap from starting a parallel sync.
			new PangSync().execute();

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// back is only allowed when opened from the service menu
		if(share.getInt("activityCodeService", 0) == 1){
			super.onBackPressed();
		}
	}

	/**
	 * Returns a status string to onPostExecute: "network_error", "timeout", "catch", or the
	 * trimmed server reply, where "ok" means success.
	 */
	public class PangSync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act,
					R.string.please_wait));
			// Cancelling only dismisses the dialog; the request keeps running and onPostExecute
			// still acts on its result.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {

			// set default result string
			String result = null;

			// is3g or wifi service is not valid, result = "network error"
			if (!NetworkCheck.Is3GAvailable(act)
					&& !NetworkCheck.IsWifiAvailable(act)) {
				// Checked before building the client, so no request is attempted with both mobile
				// data and Wi-Fi down.
				result = "network_error";
			}
			// is3g or wifi On, go on
			else {
				// http client variable
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// Disables Expect: 100-continue and applies TIME_OUT_LONG to connecting, reading,
				// waiting for a pooled connection and head-to-body wait.
				httpclient.getParams().setParameter(
						"http.protocol.expect-continue", false);
				httpclient.getParams().setParameter(
						"http.connection.timeout", CommonData.TIME_OUT_LONG);
				httpclient.getParams().setParameter(
						"http.socket.timeout", CommonData.TIME_OUT_LONG);
				httpclient.getParams().setParameter(
						"http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				httpclient.getParams().setParameter(
						"http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				
				MyLog.d("url", "https://www.pang-service.example/registerPANG.php");
				// set request type
				// URL set-post
				HttpPost httppost = new HttpPost(
						"https://www.pang-service.example/registerPANG.php");

				// Add your data
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// Fields are sent as strings, booleans as "true"/"false"; flash is always "false",
				// phone falls back to an empty value if no "phoneNo" is stored.
				nvps.add(new BasicNameValuePair("phone", share.getString(
						"phoneNo", "")));
				nvps.add(new BasicNameValuePair("siren", String
						.valueOf(siren.isSelected())));
				nvps.add(new BasicNameValuePair("gps", String
						.valueOf(location.isSelected())));
				nvps.add(new BasicNameValuePair("flash", String
						.valueOf(false)));
				nvps.add(new BasicNameValuePair("sms", String
						.valueOf(sms.isSelected())));
				nvps.add(new BasicNameValuePair("smsType", String
						.valueOf(smstype.isSelected())));
				nvps.add(new BasicNameValuePair("time", String
						.valueOf(pass_time)));
				MyLog.d("time", String.valueOf(pass_time));
				MyLog.d("flash", String
						.valueOf(false));

				// input data to send
				try {
					// input
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							nvps, "UTF-8");
					httppost.setEntity(p_entity);

					// execute, get server response
					HttpResponse response = httpclient.execute(httppost);

					// get server entity
					HttpEntity resEntity = response.getEntity();

					// convert, set result from entity to string
					result = EntityUtils.toString(resEntity);

					MyLog.e("LOG", "PANG 결과 : " + result.trim());

					// convert result to string...
					result = result.trim();

				} catch (ConnectTimeoutException ce) {
					ce.printStackTrace();
					result = "timeout";
				} catch (SocketTimeoutException se) {
					se.printStackTrace();
					result = "timeout";
				} catch (Exception e) {
					e.printStackTrace();
					result = "catch";
				} finally {
					// Runs on success and on every caught failure, releasing the client's
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// if PANG registered successfully, add shared pref
			if (result.equals("ok")) {
				// Saves the on-screen states as they are now, not as they were when the request
				// was sent.
				edit.putBoolean("siren", siren.isSelected());
				edit.putBoolean("location", location.isSelected());
				edit.putBoolean("sms", sms.isSelected());
				edit.putBoolean("smsType", smstype.isSelected());
				edit.putInt("pass_time", pass_time);
				edit.commit();

				CommonData.toast(act, CommonData.getLocaleString(act,
						R.string.message_set_register_complete), Toast.LENGTH_SHORT);

				// 0 opens the intro screen and closes this one; 1 broadcasts the "setting" action
				// so listeners can reload, then closes; other values keep the screen open.
				if (share.getInt("activityCodeService", 0) == 0) {

					// to service intro! - finish this
					Intent intent = new Intent(SinkiruSetting.this, SinkiruIntro.class);
					startActivity(intent);
					finish();
				} else if (share.getInt("activityCodeService", 0) == 1) {
					// broadcast the settings change
					Intent tempIntent = new Intent();
					tempIntent.setAction("setting");
					sendBroadcast(tempIntent);

					finish();
				}
			} else if (result.equals("network_error")) {
				CommonData.toast(act, CommonData.getLocaleString(act,
						R.string.network_error), Toast.LENGTH_SHORT);
			} else if (result.equals("timeout")) {
				CommonData.toast(act, CommonData.getLocaleString(act,
						R.string.time_out), Toast.LENGTH_SHORT);
			} else {
				// Covers "catch" and any server reply other than "ok".
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}
	}
}
