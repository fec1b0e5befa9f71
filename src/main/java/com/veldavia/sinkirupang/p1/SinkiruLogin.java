/*
 * Shows a login screen for a phone number and password, posts them to a remote login endpoint on a
 * background task, and on success stores the server's account, product, contact, message and
 * setting values in the app's private SharedPreferences before opening the main screen. onCreate
 * wires the views, restores the saved phone number and, when the auto-login flag is on and a
 * password is already stored, starts LoginSync at once; the login button starts it too. LoginSync
 * shows a progress dialog, saves the typed credentials to preferences, builds the request from
 * those saved values and reduces the outcome to a result string. onPostExecute turns that string
 * into navigation or a toast, and the shared share/edit pair and the dialog field are the state
 * both the activity and the task use.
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
import android.widget.LinearLayout;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the four views registered in onCreate.
 */
public class SinkiruLogin extends Activity implements View.OnClickListener
{
	/**
	 * act and clicker both hold this activity, so the inner task and the anonymous listener can
	 * reach it as a context.
	 */
	Activity act;
	View.OnClickListener clicker;
	EditText login_phoneNo,login_pass;
	Button login_auto;
	/**
	 * One private preferences file with a single editor reused everywhere, so puts made by any
	 * step are written by whichever commit runs next.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	LinearLayout login_auto_lin;
	/**
	 * Created in onPreExecute and read in onPostExecute, so onPostExecute relies on onPreExecute
	 * having run first.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_login);
		
		act = this;
		clicker = this;
		share = this.getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
		edit = share.edit();
		login_auto_lin = (LinearLayout)this.findViewById(R.id.login_auto_lin);
		login_auto = (Button)findViewById(R.id.login_auto);
		login_phoneNo = (EditText)CommonData.getView(act, R.id.login_phoneNo);
		login_pass = (EditText)CommonData.getView(act, R.id.login_pass);
		// Restores the phone number saved by the last login attempt; it is empty on a first run.
		login_phoneNo.setText(share.getString("phoneNo", ""));
		
		// The button does not handle taps itself; its selected state is changed only by the
		// login_auto_lin handler in onClick.
		login_auto.setClickable(false);
		login_auto_lin.setOnClickListener(clicker);
		this.findViewById(R.id.btn_login).setOnClickListener(clicker);
		this.findViewById(R.id.login_search_pass).setOnClickListener(clicker);
		this.findViewById(R.id.login_register).setOnClickListener(clicker);
		
		// auto_Login defaults to true when it has never been stored, so a first launch shows the
		// option selected, but no request starts until a password has been saved by an earlier
		// attempt.
		if(share.getBoolean("auto_Login", true))
		{
			login_auto_lin.setSelected(true);
			login_auto.setSelected(true);
			login_pass.setText(share.getString("password", ""));
			if(!share.getString("password", "").equals(""))
			{
				new LoginSync().execute();
			}
		}
		
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		// Only the phone number is checked here; an empty password still sends a request.
		case R.id.btn_login:
			if(!login_phoneNo.getText().toString().equals(""))
			{
				new LoginSync().execute();
			}
			else
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.ask_login_phone), Toast.LENGTH_SHORT);
			}
			break;
		// Keeps the layout's and the button's selection in step; login_auto.isSelected() is the
		// value later sent as autoLogin.
		case R.id.login_auto_lin:
			if(login_auto.isSelected())
			{
				v.setSelected(false);
				login_auto.setSelected(false);
			}
			else
			{
				v.setSelected(true);
				login_auto.setSelected(true);
			}
			break;
		case R.id.login_search_pass:
			// pickerNo is written as 0 and committed before the next screen starts.
			edit.putInt("pickerNo", 0);
			edit.commit();
			intent = new Intent(act, SinkiruPass.class);
			startActivity(intent);
			break;
		case R.id.login_register:
			edit.putInt("pickerNo", 0);
			// The register path also resets activityCodeRegister to 0 in the same commit.
			edit.putInt("activityCodeRegister", 0);
			edit.commit();
			intent = new Intent(act, SinkiruRegister.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The String params are not read. The result is the server's case value on any parseable
	 * reply, or "timeout", "catch" or "network_error", and stays "" when JSON parsing fails.
	 */
	public class LoginSync extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			// Cancelling only dismisses the dialog; the task keeps running and onPostExecute still
			// acts on its result.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					dialogInterface.dismiss();
				}
			    });
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String result = "";
			HttpPost p_request;
			HttpEntity p_entity;
			
			// Without mobile data or Wi-Fi no request is made and the result is "network_error".
			if(NetworkCheck.Is3GAvailable(act)||NetworkCheck.IsWifiAvailable(act))
			{
				DefaultHttpClient httpClient = null;
				
				//HTTP Client Setting
				httpClient = new DefaultHttpClient();
				// Turns off Expect: 100-continue, so the form body is sent without waiting for an
				// interim server reply.
				httpClient.getParams().setParameter("http.protocol.expect-continue", false);
				
				// The same timeout value is applied to connecting, socket reads, waiting for a
				// pooled connection and the head-body wait.
				httpClient.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				httpClient.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				httpClient.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				httpClient.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);
				try
				{
					MyLog.d("url", "https://www.app-server.example/checkLoginNew.php");
					
					// The credentials are committed before the request, so they stay saved even
					// when the login fails, and the form below reads them back from preferences
					// rather than from the fields.
					edit.putString("phoneNo", login_phoneNo.getText().toString());
					edit.putString("password", login_pass.getText().toString());
	    			edit.commit();
					
					p_request = new HttpPost("https://www.app-server.example/checkLoginNew.php");
									
					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
					nvps.add(new BasicNameValuePair("autoLogin", String.valueOf(login_auto.isSelected())));
					// The password is sent under the form name "hybrid".
					nvps.add(new BasicNameValuePair("hybrid", share.getString("password", "")));
					
					MyLog.e("phone", share.getString("phoneNo", ""));
					MyLog.e("autoLogin", String.valueOf(login_auto.isSelected()));
					p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					p_request.setEntity(p_entity);
					HttpResponse response = httpClient.execute(p_request);
					HttpEntity responseEntity = response.getEntity();
					String str = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "로그인결과 : " + str);
					JSONObject jO;
					JSONObject jo;
					
					//JSON Parsing
					try
					{
						// Any key read with getString that is missing throws JSONException, which
						// is caught below and leaves result as "". Values already committed before
						// the missing key stay stored.
						jO = new JSONObject(str);
						// On "fail", or on any case other than "ok", nothing is stored and only
						// the case string becomes the result.
						if(jO.getString("case").equals("fail"))
						{
						}							
						else if(jO.getString("case").equals("ok"))
						{
							JSONArray jProduct_List = null;
							JSONArray jProduct_Name = null;
							
							// The array fields arrive as JSON text inside a string, and the
							// literal text "null" means the field is absent.
							if(!jO.getString("PRODUCT_LIST").equals("null"))
							{
								jProduct_List = new JSONArray(jO.getString("PRODUCT_LIST"));
							}
							if(!jO.getString("productName").equals("null"))
							{
								jProduct_Name = new JSONArray(jO.getString("productName"));
							}

							if(jProduct_List!=null)
							{
								for(int i=0;i<jProduct_List.length();i++)
								{
									MyLog.i("jProduct_List",jProduct_List.getString(i));
									// Entries are stored as product_List0, product_List1 and so
									// on, with the count in product_List_Size; higher indexes left
									// from an earlier, longer list are not removed.
									edit.putString("product_List"+i, jProduct_List.getString(i));
									edit.commit();
								}
								edit.putInt("product_List_Size", jProduct_List.length());
								edit.commit();
							}

							// Reset before the name scan, so only a code of 3 in this reply sets
							// it true.
							edit.putBoolean("product_key_state", false);
							edit.commit();
							
							if(jProduct_Name!=null)
							{
								for(int i=0;i<jProduct_Name.length();i++)
								{
									MyLog.i("jProduct_List",String.valueOf(jProduct_Name.getInt(i)));
									
									// The last 1 or 3 in the array decides product_strap. For
									// example, [3, 1] ends with product_strap 1 while
									// product_key_state stays true.
									if(jProduct_Name.getInt(i) == 1)
									{
										edit.putInt("product_strap", 1);
									}
									else if(jProduct_Name.getInt(i) == 3)
									{
										edit.putBoolean("product_key_state", true);
										edit.putInt("product_strap", 3);
									}
									edit.putInt("product_Name"+i, jProduct_Name.getInt(i));
									edit.commit();
								}
								edit.putInt("product_Name_Size", jProduct_Name.length());
								edit.commit();
							}
							//details
							if(jO.getString("send_1").length()>0)
							{
								// A "null" text leaves the previously stored send_1 unchanged;
								// otherwise getBoolean accepts a JSON boolean or the strings
								// "true" and "false".
								if(jO.getString("send_1").equals("null"))
								{
									
								}
								else
								{
									MyLog.i("send_1",jO.getString("send_1"));
									edit.putBoolean("send_1", jO.getBoolean("send_1"));
									edit.commit();
								}
							}
							else
							{
								if(jO.getString("send_1").equals(""))
								{
									
								}
								else
								{
									MyLog.i("send_1",jO.getString("send_1"));
									edit.putBoolean("send_1", jO.getBoolean("send_1"));
									edit.commit();
								}
							}
							if(jO.getString("send_2").length()>0)
							{
								if(jO.getString("send_2").equals("null"))
								{
									
								}
								else
								{
									MyLog.i("send_2",jO.getString("send_2"));
									edit.putBoolean("send_2", jO.getBoolean("send_2"));
									edit.commit();
								}
							}
							else
							{
								if(jO.getString("send_2").equals(""))
								{
									
								}
								else
								{
									MyLog.i("send_2",jO.getString("send_2"));
									edit.putBoolean("send_2", jO.getBoolean("send_2"));
									edit.commit();
								}
							}
							
							if(jO.getString("send_3").length()>0)
							{
								if(jO.getString("send_3").equals("null"))
								{
									
								}
								else
								{
									MyLog.i("send_3",jO.getString("send_3"));
									edit.putBoolean("send_3", jO.getBoolean("send_3"));
									edit.commit();
								}
							}
							else
							{
								if(jO.getString("send_3").equals(""))
								{
									
								}
								else
								{
									MyLog.i("send_3",jO.getString("send_3"));
									edit.putBoolean("send_3", jO.getBoolean("send_3"));
									edit.commit();
								}
							}
							
							MyLog.i("number_1",jO.getString("number_1"));
							MyLog.i("number_2",jO.getString("number_2"));
							MyLog.i("number_3",jO.getString("number_3"));
							MyLog.i("message_1",jO.getString("message_1"));
							MyLog.i("message_2",jO.getString("message_2"));
							MyLog.i("message_3",jO.getString("message_3"));
							
							// Unlike send_n, empty or "null" numbers and messages overwrite the
							// stored value with "". All six are committed together further down.
							if(jO.getString("number_1").length()>0)
							{
								if(jO.getString("number_1").equals("null"))
								{
									edit.putString("number_1", "");
								}
								else
								{
									edit.putString("number_1", jO.getString("number_1"));
								}
							}
							else
							{
								edit.putString("number_1", "");
							}
							
							if(jO.getString("number_2").length()>0)
							{
								if(jO.getString("number_2").equals("null"))
								{
									edit.putString("number_2", "");
								}
								else
								{
									edit.putString("number_2", jO.getString("number_2"));
								}
							}
							else
							{
								edit.putString("number_2", "");
							}
							
							if(jO.getString("number_3").length()>0)
							{
								if(jO.getString("number_3").equals("null"))
								{
									edit.putString("number_3", "");
								}
								else
								{
									edit.putString("number_3", jO.getString("number_3"));
								}
							}
							else
							{
								edit.putString("number_3", "");
							}
							
							if(jO.getString("message_1").length()>0)
							{
								if(jO.getString("message_1").equals("null"))
								{
									edit.putString("message_1", "");
								}
								else
								{
									edit.putString("message_1", jO.getString("message_1"));
								}
							}
							else
							{
								edit.putString("message_1", "");
							}
							
							if(jO.getString("message_2").length()>0)
							{
								if(jO.getString("message_2").equals("null"))
								{
									edit.putString("message_2", "");
								}
								else
								{
									edit.putString("message_2", jO.getString("message_2"));
								}
							}
							else
							{
								edit.putString("message_2", "");
							}
							
							if(jO.getString("message_3").length()>0)
							{
								if(jO.getString("message_3").equals("null"))
								{
									edit.putString("message_3", "");
								}
								else
								{
									edit.putString("message_3", jO.getString("message_3"));
								}
							}
							else
							{
								edit.putString("message_3", "");
							}
							
							edit.commit();
							
							JSONArray jGPS = null;
							JSONArray jCompany = null;
							
							// GPS_LOG entries are only logged, not stored, and elements whose text
							// is "null" are skipped.
							if(!jO.getString("GPS_LOG").equals("null"))
							{
								jGPS = new JSONArray(jO.getString("GPS_LOG"));
								
								for(int i = 0; i < jGPS.length(); i++)
								{
									if(!jGPS.getString(i).equals("null"))
									{
										jo = new JSONObject(jGPS.getString(i));
										MyLog.i("state",jo.getString("state"));
										MyLog.i("longitude",jo.getString("longitude"));
										MyLog.i("latitude",jo.getString("latitude"));
										MyLog.i("year",jo.getString("year"));
										MyLog.i("month",jo.getString("month"));
										MyLog.i("day",jo.getString("day"));
										MyLog.i("hour",jo.getString("hour"));
										MyLog.i("minute",jo.getString("minute"));
										MyLog.i("second",jo.getString("second"));
									}
								}
							}

							if(!jO.getString("COMPANY").equals("null"))
							{
								jCompany = new JSONArray(jO.getString("COMPANY"));
								
								// Every company entry writes the same four keys, so the last
								// non-null entry's values remain. company_Size counts all
								// elements, including skipped "null" ones.
								for(int i = 0; i < jCompany.length(); i++)
								{
									if(!jCompany.getString(i).equals("null"))
									{
										jo = new JSONObject(jCompany.getString(i));
										MyLog.i("text",jo.getString("text"));
										MyLog.i("phone",jo.getString("phone"));
										MyLog.i("url",jo.getString("url"));
										MyLog.i("advertise",jo.getString("advertise"));
										edit.putString("company_Text", jo.getString("text"));
										edit.putString("company_phone", jo.getString("phone"));
										edit.putString("company_url", jo.getString("url"));
										edit.putString("company_advertise", jo.getString("advertise"));
										edit.commit();
									}
								}
								edit.putInt("company_Size", jCompany.length());
								edit.commit();
							}
							
							if(!jO.getString("PWD").equals("null"))
							{
								// PWD is a single JSON object held as text, not an array.
								jo = new JSONObject(jO.getString("PWD"));
								MyLog.i("question",jo.getString("question"));
								MyLog.i("sendEmail",jo.getString("sendEmail"));
								edit.putString("pass_question", jo.getString("question"));
								edit.putString("pass_sendEmail", jo.getString("sendEmail"));
								edit.commit();
							}
							//Setting
							MyLog.i("autoLogin",jO.getString("autoLogin"));
							MyLog.i("email",jO.getString("email"));
							MyLog.i("statusSecurity",jO.getString("statusSecurity"));
							MyLog.i("smsSupport",jO.getString("smsSupport"));
							MyLog.i("smsCount",jO.getString("smsCount"));
							MyLog.i("siren",jO.getString("siren"));
							MyLog.i("location",jO.getString("location"));
							MyLog.i("sms",jO.getString("sms"));
							MyLog.i("smsType",jO.getString("smsType"));
							MyLog.i("pwdTime",jO.getString("pwdTime"));
							
							// The server's autoLogin value decides whether the next onCreate logs
							// in automatically.
							edit.putBoolean("auto_Login", jO.getBoolean("autoLogin"));
							edit.putString("email", jO.getString("email"));
							edit.putString("statusSecurity", jO.getString("statusSecurity"));
							// smsSupport is stored as sms_All_Count and smsCount as
							// sms_Send_Count; getInt also accepts numeric strings.
							edit.putInt("sms_All_Count", jO.getInt("smsSupport"));
							edit.putInt("sms_Send_Count", jO.getInt("smsCount"));
							
							// An empty siren or location defaults to true, while an empty sms or
							// smsType defaults to false.
							if(jO.getString("siren").length()<=0)
							{
								edit.putBoolean("siren", true);
							}
							else
							{
								edit.putBoolean("siren", jO.getBoolean("siren"));
							}
							if(jO.getString("location").length()<=0)
							{
								edit.putBoolean("location", true);
							}
							else
							{
								edit.putBoolean("location", jO.getBoolean("location"));
							}
							if(jO.getString("sms").length()<=0)
							{
								edit.putBoolean("sms", false);
							}
							else
							{
								edit.putBoolean("sms", jO.getBoolean("sms"));
							}
							if(jO.getString("smsType").length()<=0)
							{
								edit.putBoolean("smsType", false);
							}
							else
							{
								edit.putBoolean("smsType", jO.getBoolean("smsType"));
							}
							
							edit.putInt("pass_time", jO.getInt("pwdTime"));
							// This commit must come before the check below, which reads the new
							// counts back through share.
							edit.commit();
							
							// When no SMS remain, the server's smsType is overridden. For example,
							// smsSupport 5 and smsCount 5 give 0, so smsTypeEnabled becomes false
							// and smsType is forced to true.
							if((share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0))==0)
							{
								edit.putBoolean("smsTypeEnabled", false);
								edit.putBoolean("smsType", true);
								edit.commit();
							}
						}
						
						String case_result = jO.getString("case");
						MyLog.d("case",case_result);
						result = case_result;
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				catch (ConnectTimeoutException e)
				{
					e.printStackTrace();
					result = "timeout";
				}
				catch (SocketTimeoutException ee)
				{
					ee.printStackTrace();
					result = "timeout";
				}
				catch (Exception eee)
				{
					eee.printStackTrace();
					result = "catch";
				}
				// Runs after every caught outcome, so the client's connections are released on
				// each attempt.
				httpClient.getConnectionManager().shutdown();
			}
			else
			{
				result = "network_error";
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			Intent intent;
			// The dialog may already be gone if the user cancelled it.
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
			MyLog.d("result", result);
			if(result.equals("ok"))
			{
				// finish() removes the login screen, so Back from the main screen does not return
				// to it.
				intent = new Intent(act, SinkiruMain.class);
				startActivity(intent);
				finish();
			}
			else if(result.equals("empty"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_unregistered), Toast.LENGTH_SHORT);
			}
			else if(result.equals("fail"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_incorrect_pwd), Toast.LENGTH_SHORT);
			}
			else if(result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}
			else if(result.equals("timeout"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}
			else
			{
				// Any other result, including "" from a JSON error and "catch", shows the
				// contact-administrator message.
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.inquiry_admin), Toast.LENGTH_SHORT);
			}
		}
	}
}
