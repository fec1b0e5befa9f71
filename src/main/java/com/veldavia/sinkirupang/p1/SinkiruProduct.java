/*
 * Registers and chooses the product serial number. The screen works in one of two modes, read from
 * the preference activityCodeProduct. Mode 0 is the first-run flow: Start opens SinkiruIntro and
 * Next opens SinkiruSetting. Mode 1 edits an existing setup: Start saves the chosen serial and
 * closes the screen. Adding a serial runs SerialSync, which posts the typed serial, parses the
 * JSON reply and appends the serial to an indexed list in preferences. Picking a serial goes
 * through PickerView and then UserSerialSync, which reports the chosen list entry; both tasks
 * share the one dialog field.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;
import com.veldavia.sinkirupang.p1.common.PickerView;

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
import org.json.JSONObject;

public class SinkiruProduct extends Activity implements View.OnClickListener{

	/**
	 * Both act and clicker hold this activity. The inner tasks also read share, edit, serialInput,
	 * serialSelect and dialog straight from the outer instance.
	 */
	Activity act;
	View.OnClickListener clicker;
	/**
	 * All persisted state for this screen lives in this one private preferences file. The single
	 * editor is reused for every write, and each batch of writes ends with commit.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	TextView product_title;
	EditText serialInput;
	Button serialSelect;

	/**
	 * Each task's onPreExecute replaces this reference, so onPostExecute dismisses whichever
	 * dialog was assigned most recently.
	 */
	ProgressDialog dialog;

	Bitmap mBmp = null;
	String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_product);
		act = this;
		clicker = this;
		share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
		edit = share.edit();

		// A missing key counts as mode 0, which hides only the first bottom image. Mode 1 hides
		// the second image and the Next button, and switches the title and bottom-button text to
		// editing wording. Any other value leaves the layout unchanged.
		if (share.getInt("activityCodeProduct", 0) == 0) {
			ImageView bottom_img1 = (ImageView) findViewById(R.id.product_bottom_img1);
			bottom_img1.setVisibility(View.GONE);
		} else if (share.getInt("activityCodeProduct", 0) == 1) {
			ImageView bottom_img2 = (ImageView) findViewById(R.id.product_bottom_img2);
			TextView bottom_text1 = (TextView) findViewById(R.id.product_bottom_btn1_text);
			bottom_img2.setVisibility(View.GONE);
			CommonData.getView(act, R.id.product_next).setVisibility(View.GONE);
			product_title = (TextView) CommonData.getView(act, R.id.product_title);
			product_title.setText(CommonData.getLocaleString(act, R.string.string_modifying_product_info));
			bottom_text1.setText(CommonData.getLocaleString(act, R.string.string_go_bakc_to_menu));
		}


		serialInput = (EditText) CommonData.getView(act ,R.id.product_serial_input);
		serialSelect = (Button) CommonData.getView(act, R.id.product_serial_select);
		serialSelect.setOnClickListener(clicker);

		CommonData.getView(act, R.id.product_info).setOnClickListener(clicker);
		findViewById(R.id.product_start).setOnClickListener(clicker);
		findViewById(R.id.product_next).setOnClickListener(clicker);
		findViewById(R.id.product_serial_add).setOnClickListener(clicker);

		// The label falls back in three steps: the saved product_key, then the first registered
		// serial product_List0, then the localized prompt. For example, with no product_key and
		// product_List0 = "A1", the button shows "A1".
		serialSelect.setText(share.getString("product_key", share.getString("product_List0", CommonData.getLocaleString(act, R.string.string_select_serial_no))));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.product_serial_select:
			MyLog.d(share.getString("product_List0", ""), share.getString("product_List0", ""));
			// The picker opens only when at least one serial is registered; otherwise the tap does
			// nothing. pickerNo 1 is committed before the launch, and request code 1 is matched
			// again in onActivityResult.
			if(!share.getString("product_List0", "").equals(""))
			{
				edit.putInt("pickerNo", 1);
				edit.commit();
				Intent intent = new Intent(act, PickerView.class);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.product_serial_add:
			// Only an empty field is ignored. The text is not trimmed, so input made only of
			// spaces still starts a request.
			if (!serialInput.getText().toString().equals("")) {
				new SerialSync().execute();
			}
			break;
		case R.id.product_start:
			// In mode 1, whatever label the button currently shows becomes product_key, including
			// the prompt text from the fallback in onCreate.
			if (share.getInt("activityCodeProduct", 0) == 0) {
				Intent intent = new Intent(act, SinkiruIntro.class);
				startActivity(intent);
				finish();
			} else if (share.getInt("activityCodeProduct", 0) == 1) {
				edit.putString("product_key", serialSelect.getText().toString());
				edit.commit();
				finish();
			}
			break;
		case R.id.product_info:
			Intent intent = new Intent(act, SinkiruProductIntroduce.class);
			startActivity(intent);
			break;
		case R.id.product_next:
			// Mode 1 has no branch body here; that mode hides this button in onCreate.
			if (share.getInt("activityCodeProduct", 0) == 0) {
				
				//로컬 아이디를 0으로 설정한다.
				edit.putInt("activityCodeService", 0);
				edit.commit();
				
				Intent intent2 = new Intent(act, SinkiruSetting.class);
				startActivity(intent2);
				finish();

			} else if (share.getInt("activityCodeProduct", 0) == 1) {
				
			} 
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// A picker closed without a result gives null data, and the current selection is kept.
		if (data == null) 
			return;
		
		// Only the picker's custom result code is handled. The shown label comes from "returns",
		// while the list index "returnsNo" is stored as sellist, which UserSerialSync then uses to
		// build its keys.
		if (resultCode == CommonData.RESULT_RETURN && requestCode == 1) {
			serialSelect.setText(data.getStringExtra("returns"));
			MyLog.d("qN", data.getStringExtra("returnsNo"));
			edit.putString("sellist", data.getStringExtra("returnsNo"));
			edit.commit();
			new UserSerialSync().execute();
			
		}
	}
	

	/**
	 * SerialSync posts the phone number and the typed serial on a background thread. It returns
	 * either the raw response body or one of the markers network_error, timeout or catch, which
	 * onPostExecute then interprets.
	 */
	public class SerialSync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(act);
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
			String result = "";

			// Without a mobile or Wi-Fi connection, no request is made and the result is
			// network_error.
			if (NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)) {
				DefaultHttpClient client = new DefaultHttpClient();
				// Turning off Expect: 100-continue makes the client send the form body together
				// with the headers, without waiting for the server's go-ahead.
				client.getParams().setParameter("http.protocol.expect-continue", false);

				// timeout setting
				client.getParams().setParameter("http.connection.timeout", 15000);
				// Together with the line above, this caps each stage at 15000 ms: connecting,
				// reading the socket, waiting for a pooled connection, and waiting for the head or
				// body.
				client.getParams().setParameter("http.socket.timeout", 15000);
				client.getParams().setParameter("http.connection-manager.timeout", 15000);
				client.getParams().setParameter("http.protocol.head-body-timeout", 15000);

				HttpResponse response;

				// http.post
				String url = "https://www.service.example/registerSN.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);

				// http.post.para
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("sn", serialInput.getText().toString()));
				MyLog.e("pho", share.getString("phoneNo", ""));
				MyLog.e("sn", serialInput.getText().toString());
				try {
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					// Timeouts from either connecting or reading become timeout. Any other
					// exception becomes catch, which onPostExecute does not recognise, so its JSON
					// parse fails and it shows the "error" toast.
					response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String str = EntityUtils.toString(responseEntity);

					// log print
					MyLog.e("LOG", "제품정보 결과 : " + str.toString().trim());
					result = str;

				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					result = "timeout";
				} catch (SocketTimeoutException ee) {
					ee.printStackTrace();
					result = "timeout";
				} catch (Exception eee) {
					eee.printStackTrace();
					result = "catch";
				}
				// The catch blocks do not rethrow, so the connection manager is shut down on
				// success and on failure alike.
				client.getConnectionManager().shutdown();
			} else {
				result = "network_error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancelling the dialog only dismisses it and does not stop the task, so the result
			// below is still applied; the isShowing check skips a second dismiss.
			if (dialog.isShowing())
				dialog.dismiss();

			if (result.equals("network_error")) {
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), 0);
			} else if (result.equals("timeout")) {
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), 0);
			} else {
				// json parsing
				JSONObject jO;
				int productName = 0;
				String sn = null;
				
				try {
					jO = new JSONObject(result);
					// The values of TYPE, case and COMPANY are thrown away, but getString throws
					// when a key is missing. Any missing field therefore jumps to the catch block
					// and shows "error".
					if (jO.getString("case").equalsIgnoreCase("ok")) {
						
						productName = jO.getInt("productName");
						jO.getString("TYPE");
						jO.getString("case");
						sn = jO.getString("sn");
						jO.getString("COMPANY");
						
						serialInput.setText("");
						serialSelect.setText(sn);
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_register_serial_no_success), 0);
						
						int smsSupport = 0;
						// productName selects the SMS allowance added to sms_All_Count: 1 gives 0,
						// 2 or 3 give 50, 4 gives 100, and any other value gives 0. For example, a
						// stored count of 20 with product 4 becomes 120.
						switch (productName) {
						case 1:
							smsSupport = 0;
							break;
						case 2:
							smsSupport = 50;
							break;
						case 3:
							smsSupport = 50;
							break;
						case 4:
							smsSupport = 100;
							break;
						}

						// Sharedpreference 업데이트 및 저장
						edit.putInt("sms_All_Count", share.getInt("sms_All_Count", 0) + smsSupport);
						// Serials are kept as an indexed list: the new entry is written at the
						// current size, and then the size is increased. For example, size 2 writes
						// product_List2 and becomes 3. product_Name uses the same scheme. A
						// repeated serial is appended again.
						edit.putString("product_List" + share.getInt("product_List_Size", 0), sn);
						edit.putInt("product_List_Size", share.getInt("product_List_Size", 0) + 1);
						
						edit.putInt("product_Name" + share.getInt("product_Name_Size", 0), productName);

						edit.putInt("product_Name_Size", share.getInt("product_Name_Size", 0) + 1);

						edit.putInt("product_strap", 3);
						edit.putBoolean("smsType", false);
						edit.putBoolean("product_key_state", true);

						edit.putString("company_name", jO.getString("name"));
						edit.putString("company_phone", jO.getString("phone"));
						edit.putString("company_advertise", jO.getString("advertise"));
						edit.putString("company_url", jO.getString("url"));
						edit.putString("company_Text", jO.getString("text"));
						edit.putString("company_srv_adv_url", jO.getString("srv_adv_url"));
						edit.putString("company_lun_adv_url", jO.getString("lun_adv_url"));
						
						// One commit writes every put since the last commit, so none of these
						// values reach storage until this line runs.
						edit.commit();
						
						
					} else if (jO.getString("case").equalsIgnoreCase("error")) {
						CommonData.toast(act, "error", 0);
					}

				} catch (Exception e) {
					CommonData.toast(act, "error", 0);
				}
			}
			
			
		}
	}
	
	

	/**
	 * UserSerialSync reports the serial selected in the picker, together with its stored type and
	 * the phone number. Its result is reduced to the reply's case field.
	 */
	public class UserSerialSync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(act);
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
			String result = "";

			if (NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)) {
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue", false);

				// timeout setting
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				HttpResponse response;

				// http.post
				String url = "https://www.service.example/updateUserSerialNo.php";
				MyLog.d("url", url);

				// sellist is appended to the key prefixes. For example, "1" reads company_type1
				// and product_List1. An empty sellist reads the bare keys company_type and
				// product_List, which this class never writes, so empty strings are sent.
				String selectedIndex = share.getString("sellist", "");
				
				HttpPost httpPost = new HttpPost(url);

				// http.post.para
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("type", share.getString("company_type" + selectedIndex, "")));
				nvps.add(new BasicNameValuePair("sn", share.getString("product_List" + selectedIndex, "")));

				try {
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String str = EntityUtils.toString(responseEntity);

					// log print
					MyLog.e("LOG", "PANG 결과 : " + str.trim());
					// Only the case value is kept. A body that is not JSON, or that has no case
					// field, ends up as catch.
					result = new JSONObject(str).getString("case");
					

				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					result = "timeout";
				} catch (SocketTimeoutException ee) {
					ee.printStackTrace();
					result = "timeout";
				} catch (Exception eee) {
					eee.printStackTrace();
					result = "catch";
				}
				client.getConnectionManager().shutdown();

			} else {
				result = "network_error";

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())
				dialog.dismiss();

			// ok is silent. network_error and timeout show localized toasts, and any other value,
			// such as catch or a server case like error, is shown as raw text.
			if (result.equals("ok")) {

			} else {
				if (result.equals("network_error")) {
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
				} else if (result.equals("timeout")) {
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
				} else {
					CommonData.toast(act, result, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * In mode 0 the back press is consumed and the screen stays open. In mode 1 the activity
	 * finishes and then broadcasts an intent with action "setting". Any other mode value does
	 * nothing.
	 */
	@Override
	public void onBackPressed() {
		if (share.getInt("activityCodeProduct", 0) == 0) {
		} else if (share.getInt("activityCodeProduct", 0) == 1) {
			super.onBackPressed();
			
			Intent intent = new Intent();
			intent.setAction("setting");
			sendBroadcast(intent);
		}

	}

}
