/*
 * Lets the user set up to three emergency SMS recipients, each with a number, a message and a send
 * toggle, and saves them to a server before storing them locally. onCreate fills the views from
 * SharedPreferences. The contact-list buttons store the chosen slot (1 to 3) under
 * "contactsButtonNo" and open SinkiruContacts, and onActivityResult writes the returned number
 * into that slot. Save runs MsgAsyng, which posts every value as a form and reads the "case" field
 * of the JSON reply. Only when that field is "ok" does it commit the values to preferences and
 * close the screen.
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

public class SinkiruSettingContacts extends Activity implements View.OnClickListener
{
	/**
	 * Holds this activity so that inner listeners and the task can use it as their Context.
	 */
	Activity act;
	View.OnClickListener clicker;
	/**
	 * The preferences file that is read on start, used to pass the picked slot number, and written
	 * after a successful save.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	
	EditText et_smsNo1, et_smsNo2, et_smsNo3;
	EditText et_smsText1, et_smsText2, et_smsText3;
	Button setting_contacts_btn1, setting_contacts_btn2, setting_contacts_btn3;
	TextView contacts_product_yn_text;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it exists only while a save is
	 * running.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_setting_contacts);

		act = this;
		clicker = this;
		// The key names read here ("send_n", "number_n", "message_n") are the same ones
		// onPostExecute writes, so a saved setup reappears the next time the screen opens.
		share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
		edit = share.edit();
		
		et_smsNo1 = (EditText) findViewById(R.id.et_smsNumber1);
		et_smsNo2 = (EditText) findViewById(R.id.et_smsNumber2);
		et_smsNo3 = (EditText) findViewById(R.id.et_smsNumber3);
		et_smsText1 = (EditText) findViewById(R.id.et_smsText1);
		et_smsText2 = (EditText) findViewById(R.id.et_smsText2);
		et_smsText3 = (EditText) findViewById(R.id.et_smsText3);
		setting_contacts_btn1 = (Button) findViewById(R.id.setting_contacts_btn1);
		setting_contacts_btn2 = (Button) findViewById(R.id.setting_contacts_btn2);
		setting_contacts_btn3 = (Button) findViewById(R.id.setting_contacts_btn3);
		contacts_product_yn_text = (TextView) findViewById(R.id.contacts_product_yn_text);
		String text = "";
		// A missing "product_key_state" reads as false and picks the _n text. The two branches
		// test both values of the flag, so one of the two strings is always shown.
		if(!share.getBoolean("product_key_state", false)){
			text = getString(R.string.string_person_to_send_sms_when_emergency_product_n);
		}else if(share.getBoolean("product_key_state", false)){
			text = getString(R.string.string_person_to_send_sms_when_emergency_product_y);
		}
		
		contacts_product_yn_text.setText(text);
		
		// A button's selected state is the send flag for its slot. On first run every toggle
		// starts off and every field starts empty.
		setting_contacts_btn1.setSelected(share.getBoolean("send_1", false));
		setting_contacts_btn2.setSelected(share.getBoolean("send_2", false));
		setting_contacts_btn3.setSelected(share.getBoolean("send_3", false));
		et_smsNo1.setText(share.getString("number_1", ""));
		et_smsNo2.setText(share.getString("number_2", ""));
		et_smsNo3.setText(share.getString("number_3", ""));
		et_smsText1.setText(share.getString("message_1", ""));
		et_smsText2.setText(share.getString("message_2", ""));
		et_smsText3.setText(share.getString("message_3", ""));
		
		setting_contacts_btn1.setOnClickListener(clicker);
		setting_contacts_btn2.setOnClickListener(clicker);
		setting_contacts_btn3.setOnClickListener(clicker);
		findViewById(R.id.setting_contacts_save).setOnClickListener(clicker);
		findViewById(R.id.setting_contacts_list1).setOnClickListener(clicker);
		findViewById(R.id.setting_contacts_list2).setOnClickListener(clicker);
		findViewById(R.id.setting_contacts_list3).setOnClickListener(clicker);

		// Whenever the first number field becomes empty, its send toggle is deselected. The same
		// rule is repeated for slots 2 and 3 below.
		et_smsNo1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() <= 0)
				{
					setting_contacts_btn1.setSelected(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});

		et_smsNo2.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() <= 0)
				{
					setting_contacts_btn2.setSelected(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});

		et_smsNo3.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() <= 0)
				{
					setting_contacts_btn3.setSelected(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result is used only when it carries data and CommonData.RESULT_RETURN. Anything else
		// leaves the fields unchanged.
		if(data != null){
			if(resultCode == CommonData.RESULT_RETURN)
			{
				String returnData = "";
				// Removes every hyphen, so "12-34-56" becomes "123456" before it is put into the
				// number field.
				if(data.getStringExtra("returns").contains("-"))returnData = data.getStringExtra("returns").replace("-", "");
				else returnData = data.getStringExtra("returns");
				
				// The target slot comes from the value stored in preferences before the picker
				// opened, not from requestCode. A value of 0 or any other number matches no case,
				// so no field is changed.
				switch(share.getInt("contactsButtonNo", 0))
				{
					case 1:et_smsNo1.setText(returnData);break;
					case 2:et_smsNo2.setText(returnData);break;
					case 3:et_smsNo3.setText(returnData);break;
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_contacts_btn1:
			{
				// Deselecting is always allowed. Selecting works only when the slot's number field
				// is non-empty; otherwise a toast is shown and the toggle stays off.
				if (v.isSelected())
					v.setSelected(false);
				else
				{
					if (!et_smsNo1.getText().toString().equals(""))
					{
						v.setSelected(true);
					}
					else
					{
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.ask_login_phone), Toast.LENGTH_SHORT);
					}
				}
				break;
			}
			case R.id.setting_contacts_btn2:
			{
				if (v.isSelected())
					v.setSelected(false);
				else
				{
					if (!et_smsNo2.getText().toString().equals(""))
					{
						v.setSelected(true);
					}
					else
					{
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.ask_login_phone), Toast.LENGTH_SHORT);
					}
				}
				break;
			}
			case R.id.setting_contacts_btn3:
			{
				if (v.isSelected())
					v.setSelected(false);
				else
				{
					if (!et_smsNo3.getText().toString().equals(""))
					{
						v.setSelected(true);
					}
					else
					{
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.ask_login_phone), Toast.LENGTH_SHORT);
					}
				}
				break;
			}
			case R.id.setting_contacts_list1:
			{
				// The slot is committed synchronously before the picker starts, so
				// onActivityResult can read it back. The slot number is also passed as the request
				// code.
				edit.putInt("contactsButtonNo", 1);
				edit.commit();
				Intent intent = new Intent(act, SinkiruContacts.class);
				startActivityForResult(intent, share.getInt("contactsButtonNo", 0));
				break;
			}
			case R.id.setting_contacts_list2:
			{
				edit.putInt("contactsButtonNo", 2);
				edit.commit();
				Intent intent = new Intent(act, SinkiruContacts.class);
				startActivityForResult(intent, share.getInt("contactsButtonNo", 0));
				break;
			}
			case R.id.setting_contacts_list3:
			{
				edit.putInt("contactsButtonNo", 3);
				edit.commit();
				Intent intent = new Intent(act, SinkiruContacts.class);
				startActivityForResult(intent, share.getInt("contactsButtonNo", 0));
				break;
			}
			case R.id.setting_contacts_save:
			{
				// A new task is started on every tap; nothing stops a second tap while a save is
				// still in progress.
				new MsgAsyng().execute();
				break;
			}
		}
	}
	
	/**
	 * Posts the settings and returns a status string: "network_error", "timeout", "catch", or the
	 * server's "case" value. onPostExecute acts on that string.
	 */
	private class MsgAsyng extends AsyncTask<String , Void , String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(act);		
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			// Cancelling only hides the dialog. The background request keeps running and
			// onPostExecute still runs when it ends.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();				
				}		
			});	
			dialog.show();		
		}

		@Override
		protected String doInBackground(String... params) {
			// When neither mobile data nor Wi-Fi is reported as available, no request is made.
			if(!NetworkCheck.Is3GAvailable(act) && !NetworkCheck.IsWifiAvailable(act)) {
				return "network_error";
			}
			
			DefaultHttpClient client = new DefaultHttpClient();
			// Turns off expect-continue so the body is sent right away. Every connect, read and
			// pool-wait timeout is set to CommonData.TIME_OUT_LONG.
			client.getParams().setParameter("http.protocol.expect-continue", false);
			client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
			client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
			
			String url = "https://www.app-server.example/registerMSG.php";
			MyLog.d("url", url);
			HttpPost httpPost = new HttpPost(url);   
			
			// The send toggles are sent as the text "true" or "false". "earphone" is always "0",
			// and "phone" is an empty string if "phoneNo" was never stored. All values come from
			// the current views, not from preferences.
			List<BasicNameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("earphone", String.valueOf(0)));
			nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
			nvps.add(new BasicNameValuePair("send_1", String.valueOf(setting_contacts_btn1.isSelected())));
			nvps.add(new BasicNameValuePair("send_2", String.valueOf(setting_contacts_btn2.isSelected())));
			nvps.add(new BasicNameValuePair("send_3", String.valueOf(setting_contacts_btn3.isSelected())));
			nvps.add(new BasicNameValuePair("number_1", et_smsNo1.getText().toString()));
			nvps.add(new BasicNameValuePair("number_2", et_smsNo2.getText().toString()));
			nvps.add(new BasicNameValuePair("number_3", et_smsNo3.getText().toString()));
			nvps.add(new BasicNameValuePair("message_1", et_smsText1.getText().toString()));
			nvps.add(new BasicNameValuePair("message_2", et_smsText2.getText().toString()));
			nvps.add(new BasicNameValuePair("message_3", et_smsText3.getText().toString()));
					        		        
			try {
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
				httpPost.setEntity(p_entity);
				
				HttpResponse response = client.execute(httpPost);
				
				HttpEntity responseEntity = response.getEntity();
				String result = EntityUtils.toString(responseEntity);
				
				MyLog.e("LOG", "셋팅 전화번호 결과 : " + result.trim());
			
				// The reply must be a JSON object with a "case" string. If the body is not JSON or
				// has no "case" field, a JSONException is thrown and the generic catch returns
				// "catch".
				JSONObject jsonObj = new JSONObject(result);
				
				return jsonObj.getString("case");
				
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return "timeout";
			}catch (SocketTimeoutException ee) {
				ee.printStackTrace();
				return "timeout";
			} catch (Exception eee) {
				eee.printStackTrace();
				return "catch";
			} finally {
				// Runs on every path after the client is created, including early returns from the
				// catch blocks, so its connections are released.
				client.getConnectionManager().shutdown();
			}
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The check is there because the user may already have cancelled, and so dismissed,
			// the dialog.
			if(dialog.isShowing())
				dialog.dismiss();
			
			// Only "ok" writes the values locally. Any other server value falls through to the
			// generic "error" toast, and the screen stays open for another try.
			if (result.equals("ok"))
			{
				edit.putBoolean("send_1", setting_contacts_btn1.isSelected());
				edit.putBoolean("send_2", setting_contacts_btn2.isSelected());
				edit.putBoolean("send_3", setting_contacts_btn3.isSelected());
				edit.putString("number_1", et_smsNo1.getText().toString());
				edit.putString("number_2", et_smsNo2.getText().toString());
				edit.putString("number_3", et_smsNo3.getText().toString());
				edit.putString("message_1", et_smsText1.getText().toString());
				edit.putString("message_2", et_smsText2.getText().toString());
				edit.putString("message_3", et_smsText3.getText().toString());
				// "sms" becomes true when at least one slot is selected and false when none is.
				// For example, only slot 2 on gives true.
				if(setting_contacts_btn1.isSelected() || setting_contacts_btn2.isSelected() || setting_contacts_btn3.isSelected())
					edit.putBoolean("sms", true);
				else if( setting_contacts_btn1.isSelected() || setting_contacts_btn2.isSelected() || setting_contacts_btn3.isSelected()){}
				else
					edit.putBoolean("sms", false);
				// The commit happens before finish(), so the saved values are already in
				// preferences when the next screen reads them.
				edit.commit();
				
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_save_success), Toast.LENGTH_SHORT);
				finish();
			}
			else if(result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){				
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}else{
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}	
	}
}
