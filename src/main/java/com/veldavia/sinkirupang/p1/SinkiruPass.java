/*
 * Password recovery screen: the user picks a hint question in PickerView, types an answer and taps
 * find, which starts a FindPassSync task. The task shows a progress dialog, then posts the stored
 * phone number, the question number and the answer as a UTF-8 form to a server script.
 * doInBackground reduces failures to the strings "network_error", "timeout" or "catch".
 * onPostExecute maps these, or the "case" field of the JSON reply, to a toast or to showing the
 * password.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Password Find Activity
 */
public class SinkiruPass extends Activity implements View.OnClickListener 
{
	Activity act;
	View.OnClickListener clicker;
	SharedPreferences share=null;
	SharedPreferences.Editor edit=null;

	TextView password;
	Button question;
	EditText answer;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it is kept in a field so that both
	 * methods reach the same dialog.
	 */
	ProgressDialog dialog;

	/**
	 * -1 means no question has been picked, and it is sent as it stands if the user submits before
	 * picking; onActivityResult stores the picker's index plus one.
	 */
	int questionNo = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_pass);
		act = this;
		clicker = this;

		share = getSharedPreferences("com.veldavia.sinkirupang.p1", Activity.MODE_PRIVATE);
		edit = share.edit();


		answer = (EditText) findViewById(R.id.et_pwdHintAnswer);
		question = (Button) findViewById(R.id.btn_pwdQ_pwd);
		password = (TextView) findViewById(R.id.tv_showPwd);

		question.setOnClickListener(clicker);
		findViewById(R.id.btn_findPwd).setOnClickListener(clicker);
		findViewById(R.id.btn_back_pwd).setOnClickListener(clicker);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_pwdQ_pwd:
			Intent intent = new Intent(act, PickerView.class);
			// Request code 1 is the one onActivityResult checks before taking the picked question.
			startActivityForResult(intent,1);
			break;
		case R.id.btn_findPwd:
			// A new task instance is needed on each tap, because an AsyncTask can be executed only
			// once.
			new FindPassSync().execute();
			break;
		case R.id.btn_back_pwd:
			finish();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null result Intent is ignored, so the previously shown question and questionNo stay as
		// they were.
		if(data!=null)
		{
			if (resultCode == CommonData.RESULT_RETURN)
			{
				if(requestCode == 1)
				{	
					question.setText(data.getStringExtra("returns"));
					// returnsNo arrives as a string, so "2" becomes questionNo 3.
					questionNo=Integer.valueOf(data.getStringExtra("returnsNo"))+1;
					MyLog.d("qN",data.getStringExtra("returnsNo"));
				}
			}
		}
	}
	public class FindPassSync extends AsyncTask <String, Void, String>
	{

		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			// Cancelling only dismisses the dialog; the request keeps running and onPostExecute
			// still handles its result.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) 
		{
			String result="";
			// if network available
			if((NetworkCheck.Is3GAvailable(act)||NetworkCheck.IsWifiAvailable(act))==false)  
			{
				result="network_error";
			}
			else 
			{
				//Connect to php using http post
				DefaultHttpClient client = new DefaultHttpClient();
				// Disables the expect-continue handshake and sets every timeout to
				// CommonData.TIME_OUT_LONG, so a slow server ends in one of the timeout exceptions
				// caught below.
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				MyLog.d("url", "https://www.app-server.example/findPWD.php");

				HttpPost httpPost = new HttpPost("https://www.app-server.example/findPWD.php");
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

				// The phone number comes from the shared preference file, and an empty string is
				// sent if phoneNo was never stored.
				nameValuePairs.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nameValuePairs.add(new BasicNameValuePair("question", String.valueOf(questionNo)));
				nameValuePairs.add(new BasicNameValuePair("answer", answer.getText().toString()));
				MyLog.e("pho",share.getString("phoneNo", ""));
				MyLog.e("ques",question.getText().toString());
				MyLog.e("quesN",String.valueOf(questionNo));
				try 
				{
					UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					httpPost.setEntity(entityRequest);
					// Send post request 
					HttpResponse responsePost = client.execute(httpPost);
					HttpEntity resEntity = responsePost.getEntity();   
					result = EntityUtils.toString(resEntity);
				} 
				catch (ConnectTimeoutException e)
				{
					e.printStackTrace();
					result = "timeout";
				}
				catch (SocketTimeoutException e) 
				{
					e.printStackTrace();
					result = "timeout";
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					// "catch" is not one of the sentinels onPostExecute checks, so parsing it as
					// JSON fails and the ask-admin toast is shown.
					result = "catch";
				}
				// Reached after both a response and any caught exception, so the connection
				// manager is shut down on every request.
				client.getConnectionManager().shutdown();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			// The dialog may already be dismissed if the user cancelled it during the request.
			if(dialog.isShowing())
			{
			dialog.dismiss();
			}
			JSONObject json;
			if(result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}
			else if(result.equals("timeout"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}
			else
			{
				try 
				{
					json = new JSONObject(result);
					// A case value other than the three handled leaves the screen unchanged, and a
					// reply missing the case key throws JSONException, which shows the ask-admin
					// toast; for "is", a pwd of "abcd" is displayed as "abc*".
					if(json.getString("case").equals("is"))
					{
						// Show the password with its last character masked
						password.setText((json.getString("pwd").substring(0,json.getString("pwd").length()-1))+"*");
					}
					else if(json.getString("case").equals("notQuestion"))
					{
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_question_for_pwd_diffrent), Toast.LENGTH_SHORT);
					}
					else if(json.getString("case").equals("notAnswer"))
					{
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_wrong_answer_to_question), Toast.LENGTH_SHORT);
					}

				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.inquiry_admin), Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
