/*
 * Edits one of three stored emergency-SMS contact slots (number, message and a send toggle)
 * through a single form, with the slot chosen by the "mod_button" extra. onCreate loads that slot
 * from the shared preferences into the form. The contact picker fills the number through
 * onActivityResult, and submit runs MsgAsyng. The task posts all three slots to the server, taking
 * the edited slot from the form and the other two from preferences. Only when the server's "case"
 * is "ok" does onPostExecute write the edited slot and the derived "sms" flag back to preferences;
 * any other outcome leaves them unchanged and keeps the screen open.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SinkiruSettingContactsJoyMode extends Activity implements View.OnClickListener{

	Activity act;
	View.OnClickListener clicker;
	ProgressDialog dialog;
	
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	
	EditText et_smsNo1, et_smsText1;
	EditText et_smsNo2, et_smsText2;
	EditText et_smsNo3, et_smsText3;
	
	Button setting_contacts_btn1;
	Button setting_contacts_btn2;
	Button setting_contacts_btn3;
	TextView contacts_joymode_product_yn_text;
	
	/**
	 * Slot number 1, 2 or 3 the form is bound to. With any other value, such as the default 0, no
	 * slot is loaded, the upload sends false and empty strings for all three slots, and a
	 * successful save writes no slot.
	 */
	int modButton = 0;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.sinkiru_setting_contacts_joymod);
	act = this;
	clicker = this;
	
	modButton = getIntent().getIntExtra("mod_button", 0);
	share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
	edit = share.edit();
	
	

	//메시지 수신 안내 문구
	et_smsNo1 = (EditText) findViewById(R.id.et_smsNumber1_pop_joy);
	et_smsText1 = (EditText) findViewById(R.id.et_smsText1_pop_joy);
	setting_contacts_btn1 = (Button) findViewById(R.id.setting_contacts_btn1_pop_joy);
	contacts_joymode_product_yn_text = (TextView) findViewById(R.id.contacts_joymode_product_yn_text);
	
	
	String str = "";
	// The explanatory text depends only on "product_key_state"; the two branches cover true and
	// false, so str is never left empty.
	if(!share.getBoolean("product_key_state", false)) {
		str = getString(R.string.string_person_to_send_sms_when_emergency_product_n);	
	} else if(share.getBoolean("product_key_state", false)) {
		str = getString(R.string.string_person_to_send_sms_when_emergency_product_y);	
	}
	contacts_joymode_product_yn_text.setText(str);
	
	// Only the chosen slot's keys ("send_N", "number_N", "message_N") are shown; the same suffix
	// is used again when uploading and when saving.
	switch (modButton) {
	case 1:
		setting_contacts_btn1.setSelected(share.getBoolean("send_1", false));
		et_smsNo1.setText(share.getString("number_1", ""));
		et_smsText1.setText(share.getString("message_1", ""));
		break;
	case 2:
		setting_contacts_btn1.setSelected(share.getBoolean("send_2", false));
		et_smsNo1.setText(share.getString("number_2", ""));
		et_smsText1.setText(share.getString("message_2", ""));
		break;
	case 3:
		setting_contacts_btn1.setSelected(share.getBoolean("send_3", false));
		et_smsNo1.setText(share.getString("number_3", ""));
		et_smsText1.setText(share.getString("message_3", ""));
		break;
	}
	
	

	setting_contacts_btn1.setOnClickListener(clicker);
	findViewById(R.id.cancel_pop_joy).setOnClickListener(clicker);
	findViewById(R.id.submit_pop_joy).setOnClickListener(clicker);
	findViewById(R.id.setting_contacts_list1_pop_joy).setOnClickListener(clicker);	
	
	
	// Registered after the stored values are loaded, so it does not react to them; from then on,
	// emptying the number field turns the send toggle off.
	et_smsNo1.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() > 0) {
			} else {
				
				setting_contacts_btn1.setSelected(false);		
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	});
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(data != null) {
		// Only results tagged CommonData.RESULT_RETURN are used, and the request code is not
		// checked. Dashes are stripped from the returned "returns" string, e.g. "555-0100" becomes
		// "5550100", before it fills the number field.
		if(resultCode == CommonData.RESULT_RETURN) {	//연락처 이벤트
			String returnData;
			if(data.getStringExtra("returns").contains("-")) {
				returnData = data.getStringExtra("returns").replace("-", "");
			} else {
				returnData = data.getStringExtra("returns");
			}
			et_smsNo1.setText(returnData);			
		}
	}
}

@Override
public void onClick(View v) {

	switch (v.getId()) {
	case R.id.setting_contacts_btn1_pop_joy:
		// Tapping a selected toggle turns it off. Turning it on needs a non-empty number;
		// otherwise a toast asks for one and the toggle stays off.
		if(v.isSelected()) {
			v.setSelected(false);
		} else {
			if(!et_smsNo1.getText().toString().equals("")) {
				v.setSelected(true);	
			} else {
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.ask_login_phone), Toast.LENGTH_SHORT);
			}
		}
		break;
	case R.id.setting_contacts_list1_pop_joy:
		// The button number is stored under "contactsButtonNo" and then read back as the request
		// code, so the picker is started with request code 1.
		edit.putInt("contactsButtonNo", 1);
		edit.commit();
		Intent intent = new Intent(act, SinkiruContacts.class);
		startActivityForResult(intent, share.getInt("contactsButtonNo", 0));
		break;
	case R.id.cancel_pop_joy:
		finish();
		break;
	case R.id.submit_pop_joy:
		// Nothing is saved here; preferences change only after the server answers "ok" in
		// onPostExecute.
		new MsgAsyng().execute();
		break;
	}
}



//비동기 Thread 서버전송 SMS 설정 데이터
private class MsgAsyng extends AsyncTask<String, Void, String> {
	@Override
	protected void onPreExecute() {
        // The dialog is cancelable, but cancelling only dismisses it: the request keeps running
        // and onPostExecute still acts on its result.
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
		// Ends as one of four outcomes. "network_error" means neither mobile data nor Wi-Fi is
		// available, and "timeout" means a connect or socket timeout. "catch" covers any other
		// exception, including a response that is not JSON or has no "case"; otherwise the
		// server's "case" value is returned.
		String result = "";
		if (NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)) {
			DefaultHttpClient client = new DefaultHttpClient();
			// Turns off the Expect: 100-continue handshake so the form body goes out with the
			// request. The same CommonData.TIME_OUT_LONG value bounds connecting, reading, waiting
			// for a pooled connection and the head-body wait.
			client.getParams().setParameter("http.protocol.expect-continue", false);
			client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
			MyLog.d("url", "https://www.server.example/registerMSG.php");
			HttpPost httpPost = new HttpPost("https://www.server.example/registerMSG.php");			
			try {

				//sms 수신설정 - 3개 버튼
				boolean sB1 = false, sB2 = false, sB3 = false;
				
				//sms 수신번호 - 3개
				String tS1 = "", tS2 = "", tS3 = ""; 
				
				//sms 메시지 - 3개
				String mS1 = "", mS2 = "", mS3 = ""; 

				
				// The server receives all three slots on every save: the edited slot comes from
				// the form and the other two from preferences. For example, with modButton 2,
				// slots 1 and 3 carry stored values and slot 2 carries the on-screen ones.
				switch (modButton) {
				case 1:
					sB1 = setting_contacts_btn1.isSelected();
					sB2 = share.getBoolean("send_2", false);
					sB3 = share.getBoolean("send_3", false);
					
					tS1 = et_smsNo1.getText().toString();
					tS2 = share.getString("number_2", "");
					tS3 = share.getString("number_3", "");
					
					mS1 = et_smsText1.getText().toString();
					mS2 = share.getString("message_2", "");
					mS3 = share.getString("message_3", "");
					break;
				case 2:
					sB1 = share.getBoolean("send_1", false);
					sB2 = setting_contacts_btn1.isSelected();
					sB3 = share.getBoolean("send_3", false);
					
					tS1 = share.getString("number_1", "");
					tS2 = et_smsNo1.getText().toString();
					tS3 = share.getString("number_3", "");
					
					mS1 = share.getString("message_1", "");
					mS2 = et_smsText1.getText().toString();
					mS3 = share.getString("message_3", "");
					break;
				case 3:
					sB1 = share.getBoolean("send_1", false);
					sB2 = share.getBoolean("send_2", false);
					sB3 = setting_contacts_btn1.isSelected();
					
					tS1 = share.getString("number_1", "");
					tS2 = share.getString("number_2", "");
					tS3 = et_smsNo1.getText().toString();
					
					mS1 = share.getString("message_1", "");
					mS2 = share.getString("message_2", "");
					mS3 = et_smsText1.getText().toString();

					break;
				}


				
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

				// "earphone" is always sent as 0, "phone" is the stored "phoneNo" (empty if none
				// was stored), and the send flags go as "true" or "false".
				nvps.add(new BasicNameValuePair("earphone" , String.valueOf( 0 )));
				nvps.add(new BasicNameValuePair("phone" , share.getString("phoneNo", "")));
				
				nvps.add(new BasicNameValuePair("send_1" , String.valueOf(sB1)));
				nvps.add(new BasicNameValuePair("send_2" , String.valueOf(sB2)));
				nvps.add(new BasicNameValuePair("send_3" , String.valueOf(sB3)));

				nvps.add(new BasicNameValuePair("number_1" , tS1));
				nvps.add(new BasicNameValuePair("number_2" , tS2));
				nvps.add(new BasicNameValuePair("number_3" , tS3));
				
				nvps.add(new BasicNameValuePair("message_1" , mS1));
				nvps.add(new BasicNameValuePair("message_2" , mS2));
				nvps.add(new BasicNameValuePair("message_3" , mS3));

				
				
				// UTF-8 form encoding keeps non-ASCII message text intact in the body.
				UrlEncodedFormEntity param = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
				httpPost.setEntity(param);
				HttpResponse response = client.execute(httpPost);	
				
				HttpEntity resEntity = response.getEntity();
				String strResponse = EntityUtils.toString(resEntity);
				
				MyLog.e("LOG","셋팅 전화번호 결과 : " + strResponse.trim());
	
				JSONObject jData = new JSONObject(strResponse);
				 
				result = jData.getString("case");
				 
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				result = "timeout";
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				result = "timeout";
			} catch (Exception e) {
					e.printStackTrace();
					result = "catch";
			} finally {
				// The client is created per request, so its connection manager is shut down on
				// every path, success or exception.
				client.getConnectionManager().shutdown();
			}
			
		} else {
			result = "network_error";
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Checked because the user may already have cancelled the dialog.
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
		if(result.equals("ok")) {
			
			switch (modButton) {
			case 1:
				edit.putBoolean("send_1", setting_contacts_btn1.isSelected());
				edit.putString("number_1", et_smsNo1.getText().toString());
				edit.putString("message_1", et_smsText1.getText().toString());
				break;
			case 2:
				edit.putBoolean("send_2", setting_contacts_btn1.isSelected());
				edit.putString("number_2", et_smsNo1.getText().toString());
				edit.putString("message_2", et_smsText1.getText().toString());
				break;
			case 3:
				edit.putBoolean("send_3", setting_contacts_btn1.isSelected());
				edit.putString("number_3", et_smsNo1.getText().toString());
				edit.putString("message_3", et_smsText1.getText().toString());
				break;
			}
			
			// Committed first so that the reads below see the slot just written rather than its
			// old value.
			edit.commit();
			
			// "sms" ends false when all three send flags are off and true when at least one is on.
			if(!share.getBoolean("send_1", false) && !share.getBoolean("send_2", false) && !share.getBoolean("send_3", false)) {
				if(!share.getBoolean("send_1", false) || !share.getBoolean("send_2", false) || !share.getBoolean("send_3", false)) {
					edit.putBoolean("sms", false);
				}
			} else {
				edit.putBoolean("sms", true);
			}
			
			edit.commit();
			CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_save_success), Toast.LENGTH_SHORT);
			finish();
			
		}else if(result.equals("network_error")) {
			
			CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
		
		}else if(result.equals("timeout")) {
		
			CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);

		}else {
		
			// Any other result, including "catch" and server "case" values other than "ok", shows
			// a plain "error" toast and keeps the form open.
			CommonData.toast(act, "error",Toast.LENGTH_SHORT);
		
		}
	}
}
}
