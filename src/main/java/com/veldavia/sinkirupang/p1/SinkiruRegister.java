/*
 * Runs a registration form that works in two modes chosen by the stored int
 * "activityCodeRegister": 0 for first sign-up and 1 for editing personal details. In mode 0 the
 * user asks for a four-digit PIN by SMS, types it back before a 120-second countdown runs out,
 * ticks the terms box, and then registers. In mode 1 the password, security question and answer
 * are posted as an update. Each network call runs in its own AsyncTask that shares one progress
 * dialog field and reports a short status string to its onPostExecute. The countdown is a Runnable
 * that reposts itself on a main-thread Handler.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;
import com.veldavia.sinkirupang.p1.common.PickerView;
import com.veldavia.sinkirupang.p1.common.SinkiruTerms;

import java.net.SocketTimeoutException;
import java.security.SecureRandom;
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

/**
 * The activity registers itself as the click listener for every button, so one switch in onClick
 * routes all user actions. Behaviour depends on reading "activityCodeRegister" again at each
 * decision point rather than caching it.
 */
public class SinkiruRegister extends Activity implements View.OnClickListener
{
	/**
	 * Both hold this activity; act serves as the Context for dialogs, toasts and intents, and
	 * clicker is passed to setOnClickListener.
	 */
	Activity act;
	View.OnClickListener clicker;
	/**
	 * Both are set in onCreate and used by the background tasks too, so they must not be touched
	 * before onCreate runs.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	/**
	 * Shared by all three tasks; each onPreExecute replaces it, so only the most recently started
	 * task's dialog is reachable from here.
	 */
	ProgressDialog dialog;

	EditText telNo, authoNo, pass1, pass2, answer;
	Button question;
	RelativeLayout edit_save;
	TextView authoNoTime, edit_title;
	LinearLayout edit_terms;

	/**
	 * Created during field initialisation on the UI thread, so pinCountdown always runs on the
	 * main looper and may update views directly.
	 */
	Handler h = new Handler();

	/**
	 * questionNo is the 1-based picker choice, or -1 if none was picked; pin is the PIN awaiting
	 * confirmation, or -1 when there is none or it has expired; maxtime is the seconds left on the
	 * PIN countdown.
	 */
	int questionNo = -1, pin = -1, maxtime = 120;
	/**
	 * isAuthoConfirm records a correct PIN entry, nextBottomBtn records which bottom button
	 * started registration, and terms mirrors the selected state of the terms checkbox.
	 */
	boolean isAuthoConfirm = false, nextBottomBtn = false, terms = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sinkiru_edit);

		act = this;
		clicker = this;

		share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
		edit = share.edit();

		telNo = (EditText) CommonData.getView(act, R.id.edit_phoneNo);
		authoNo = (EditText) CommonData.getView(act, R.id.edit_authoNo);
		pass1 = (EditText) CommonData.getView(act, R.id.edit_pass1);
		pass2 = (EditText) CommonData.getView(act, R.id.edit_pass2);
		answer = (EditText) CommonData.getView(act, R.id.edit_pass_answer);
		question = (Button) CommonData.getView(act, R.id.edit_pass_question);
		authoNoTime = (TextView) CommonData.getView(act, R.id.edit_authoNoTime);
		edit_title = (TextView) CommonData.getView(act, R.id.edit_title);
		edit_save = (RelativeLayout) CommonData.getView(act, R.id.edit_save);
		edit_terms = (LinearLayout) CommonData.getView(act, R.id.edit_terms);

		// The phone number comes only from the stored "phoneNo" value, empty if none, because the
		// field is disabled below and cannot be typed into.
		telNo.setText(share.getString("phoneNo", ""));

		question.setOnClickListener(clicker);

		/**
		 * INTRO 에서 접근한경우 계약에 관한 약관 BAR VISIBLE
		 */
		if (share.getInt("activityCodeRegister", 0) == 0)
		{
			// Mode 0 (first sign-up) hides the save bar and image, relabels the bottom buttons,
			// and wires the terms, PIN request and PIN confirm controls, which get no listener in
			// mode 1.
			ImageView bottom_img1 = (ImageView) findViewById(R.id.edit_bottom_img1);
			TextView bottom_text1 = (TextView) findViewById(R.id.edit_bottom_btn1_text);
			TextView bottom_text2 = (TextView) findViewById(R.id.edit_bottom_btn2_text);

			edit_save.setVisibility(View.GONE);
			bottom_img1.setVisibility(View.GONE);
			bottom_text1.setText(CommonData.getLocaleString(act, R.string.string_start_service_right_now));
			bottom_text2.setText(CommonData.getLocaleString(act, R.string.string_next));
			edit_title.setText(CommonData.getLocaleString(act, R.string.string_enroll_personal_info));

			findViewById(R.id.edit_tnc).setOnClickListener(clicker);
			findViewById(R.id.edit_terms_view).setOnClickListener(clicker);
			findViewById(R.id.edit_authoBtn).setOnClickListener(clicker);
			findViewById(R.id.edit_autho_confirm).setOnClickListener(clicker);

		}
		else if (share.getInt("activityCodeRegister", 0) == 1)
		{
			// Mode 1 (editing) hides the terms bar. With any stored value other than 0 or 1,
			// neither branch runs and the layout keeps its defaults.
			edit_terms.setVisibility(View.GONE);

			ImageView bottom_img2 = (ImageView) findViewById(R.id.edit_bottom_img2);
			TextView bottom_text1 = (TextView) findViewById(R.id.edit_bottom_btn1_text);
			TextView bottom_text2 = (TextView) findViewById(R.id.edit_bottom_btn2_text);

			bottom_img2.setVisibility(View.GONE);

			bottom_text1.setText(CommonData.getLocaleString(act, R.string.string_return_to_previouse_page));
			bottom_text2.setText(CommonData.getLocaleString(act, R.string.string_saving));
		}

		// The PIN field stays disabled until AuthoSync reports "ok", so no code can be entered
		// before one has been sent.
		telNo.setEnabled(false);
		authoNo.setEnabled(false);

		findViewById(R.id.edit_cancel).setOnClickListener(clicker);
		edit_save.setOnClickListener(clicker);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.edit_authoBtn: /** 인증번호 받기 (최초 가입할때만) */

			// nextInt(9000) yields 0 to 8999, so the PIN always falls in 1000 to 9999 and is
			// always four digits, e.g. 0 gives 1000 and 8999 gives 9999. Each press generates a
			// new PIN, so a code sent earlier stops matching.
			pin = new SecureRandom().nextInt(9000) + 1000;
			new AuthoSync().execute();
			break;
		case R.id.edit_autho_confirm:
			// The check is an exact string match against the decimal PIN, with no trimming. After
			// the countdown sets pin to -1, a previously sent code no longer matches. A wrong
			// entry clears any earlier success.
			if (authoNo.getText().toString().equals(String.valueOf(pin)))
			{
				isAuthoConfirm = true;
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_success_to_certifying),
						Toast.LENGTH_SHORT);
			}
			else
			{
				isAuthoConfirm = false;
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_not_correct_certify_no),
						Toast.LENGTH_SHORT);
			}
			break;
		case R.id.edit_pass_question:/** 질문선택한 팝업 밸류피커로 보여주기 */
			intent = new Intent(act, PickerView.class);
			// Request code 1 is the only one that onActivityResult acts on.
			startActivityForResult(intent, 1);
			break;
		case R.id.edit_tnc:/** 계약에 관한 약관 동의여부 check */
			// The view's selected state and the terms flag are flipped together, so they always
			// agree after a click.
			if (v.isSelected())
			{
				terms = false;
				v.setSelected(false);
			}
			else
			{
				terms = true;
				v.setSelected(true);
			}
			break;
		case R.id.edit_terms_view:
			intent = new Intent(act, SinkiruTerms.class);
			startActivity(intent);
			break;
		case R.id.edit_cancel:

			// In mode 0 this button registers with nextBottomBtn false. On success that leads back
			// to the intro screen rather than into the product flow. The phone must be non-empty,
			// the PIN confirmed and the terms accepted, and they are checked in that order.
			if (share.getInt("activityCodeRegister", 0) == 0) /** 최초 가입 */
			{
				nextBottomBtn = false;
				if (!telNo.getText().toString().equals(""))
				{
					if (!isAuthoConfirm)
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_not_correct_certify_no),
								Toast.LENGTH_SHORT);
					else if (terms)
						new RegisterSync().execute();
					else
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.terms_and_conditions_confirm),
								Toast.LENGTH_SHORT);
				}
				else
				{
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_no_usim), Toast.LENGTH_SHORT);
				}
			}
			else if (share.getInt("activityCodeRegister", 0) == 1) /** 개인정보 수정 */
			{
				// In edit mode this button only closes the screen, without saving.
				this.finish();
			}
			break;

		case R.id.edit_save: // 저장
			// Mode 0 repeats the cancel-button checks but sets nextBottomBtn true, so a successful
			// registration continues to SinkiruProduct. Mode 1 starts UpdateSync, with no
			// client-side check on the password or answer fields.
			if (share.getInt("activityCodeRegister", 0) == 0)
			{
				nextBottomBtn = true;
				if (!telNo.getText().toString().equals(""))
				{
					if (!isAuthoConfirm)
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_not_correct_certify_no),
								Toast.LENGTH_SHORT);
					else if (terms)
						new RegisterSync().execute();
					else
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.terms_and_conditions_confirm),
								Toast.LENGTH_SHORT);
				}
				else
				{
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_no_usim), Toast.LENGTH_SHORT);
				}
			}
			else if (share.getInt("activityCodeRegister", 0) == 1)
				new UpdateSync().execute();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null Intent, for example when the picker is closed without returning anything, leaves
		// the question and questionNo unchanged.
		if (data == null)
			return;
		if (resultCode == CommonData.RESULT_RETURN)
		{
			if (requestCode == 1)
			{
				question.setText(data.getStringExtra("returns"));
				// The picker's index is 0-based and is shifted to 1-based here, so "returnsNo" "0"
				// becomes questionNo 1. A missing or non-numeric extra makes Integer.valueOf
				// throw.
				questionNo = Integer.valueOf(data.getStringExtra("returnsNo")) + 1;
				MyLog.d("qN", data.getStringExtra("returnsNo"));
			}
		}

	}

	@Override
	public void onBackPressed()
	{
		// Mode 0 just finishes, and mode 1 uses the default back handling. Any other stored value
		// leaves back presses ignored.
		if (share.getInt("activityCodeRegister", 0) == 0)
		{
			this.finish();
		}
		else if (share.getInt("activityCodeRegister", 0) == 1)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a pending countdown tick so it cannot run against this activity's views after
		// destruction.
		h.removeCallbacks(pinCountdown);
	}

	/****************************************
	 * 
	 * 인증번호 받기
	 * 
	 ****************************************/
	public class AuthoSync extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Cancelling only dismisses the dialog. The task keeps running and its onPostExecute
			// still shows a result.
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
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
		protected String doInBackground(String... params)
		{
			String result;

			// If neither mobile data nor Wi-Fi is available, no request is made and the distinct
			// "network_error" result is returned.
			if (!NetworkCheck.Is3GAvailable(act) && !NetworkCheck.IsWifiAvailable(act))
			{
				result = "network_error";
			}
			else
			{
				DefaultHttpClient client = new DefaultHttpClient();
				// Every request in this file uses the same client setup: expect-continue off and
				// all four timeouts set to CommonData.TIME_OUT_LONG.
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				MyLog.d("url", "https://www.app-server.example/registerSMS.php");
				// The displayed number is committed to preferences before the request. The
				// "sms_phone" value below is read back from there, so the stored and sent numbers
				// match.
				edit.putString("phoneNo", telNo.getText().toString()).commit();

				HttpPost httpPost = new HttpPost("https://www.app-server.example/registerSMS.php");

				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("sms_phone", share.getString("phoneNo", "")));
				// The PIN is the only variable part of the message text, so the code confirmed in
				// onClick is the one the user receives.
				nvps.add(new BasicNameValuePair("sms_msg", "Please Enter your pin Number[" + pin + "]"));
				MyLog.e("sms_phone", share.getString("phoneNo", ""));

				try
				{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();

					String responseBody = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "Register 결과 : " + responseBody.trim());
					// The body is returned untrimmed and compared with equalsIgnoreCase, so only
					// an exact "ok" in any letter case starts the countdown. Any other body falls
					// through to the generic "error" toast.
					result = responseBody;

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
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Both timeout exception types map to "timeout", and every other failure maps to
			// "catch", which gets the generic error toast.
			if (dialog.isShowing())
				dialog.dismiss();
			if (result.equalsIgnoreCase("ok"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_sms_already_sent),
						Toast.LENGTH_SHORT);
				// A new SMS restarts the full 120 seconds and enables the PIN field.
				maxtime = 120;
				authoNoTime.setText(CommonData.getLocaleString(act, R.string.message_remain_time_for_certify)
						+ maxtime + CommonData.getLocaleString(act, R.string.message_second));
				authoNoTime.setVisibility(View.VISIBLE);
				authoNo.setEnabled(true);
				// Removing any pending tick before posting keeps only one countdown chain. Two
				// chains would each decrement maxtime, halving the time allowed.
				h.removeCallbacks(pinCountdown);
				h.postDelayed(pinCountdown, 1000);
			}
			else if (result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}
			else if (result.equals("timeout"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}
			else
			{
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}
	}

	public class RegisterSync extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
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
		protected String doInBackground(String... params)
		{
			String result;
			// This task relies on the earlier checks in onClick and sends only the phone number
			// with fixed "check" and "product" values. No PIN or password is sent.
			if (!NetworkCheck.Is3GAvailable(act) && !NetworkCheck.IsWifiAvailable(act))
			{
				result = "network_error";
			}
			else
			{
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				MyLog.d("url", "https://www.app-server.example/registerPrivateNew.php");

				HttpPost httpPost = new HttpPost("https://www.app-server.example/registerPrivateNew.php");

				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", telNo.getText().toString()));
				nvps.add(new BasicNameValuePair("check", "no"));
				nvps.add(new BasicNameValuePair("product", "1"));
				MyLog.e("pho", telNo.getText().toString());
				MyLog.e("chk", "no");

				try
				{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response = client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String responseBody = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "회원가입 결과 : " + responseBody.trim());

					// The status is the "case" field of a JSON reply. A non-JSON body or a missing
					// "case" key throws JSONException, which ends in the "catch" result and the
					// generic error toast.
					JSONObject jo = new JSONObject(responseBody);
					result = jo.getString("case");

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
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing())
				dialog.dismiss();
			if (result.equalsIgnoreCase("ok"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_save_success), Toast.LENGTH_SHORT);

				// Chosen by which bottom button started the task: edit_save sets it true and
				// edit_cancel sets it false.
				if (nextBottomBtn)
				{
					String phoneNo = share.getString("phoneNo", "");

					/** 회원 가입 후 상품 생애주기 수집 시작 */
					edit.clear().commit();
					// The clear is committed on its own first, so only the phone number,
					// "pickerNo" 0 and the two activity codes written after it survive into the
					// new preferences.
					edit.putString("phoneNo", phoneNo);
					edit.putInt("pickerNo", 0);

					// Both activity codes are reset to 0, the first-visit value, before
					// SinkiruProduct starts.
					edit.putInt("activityCodeRegister", 0);
					edit.putInt("activityCodeProduct", 0);
					edit.commit();
					Intent intent = new Intent(act, SinkiruProduct.class);
					startActivity(intent);
					finish();
				}
				else
				{
					/** SinkiruIntro 로 이동 서비스 시작하기 */
					edit.clear().commit();
					// This branch clears every preference, including "phoneNo", before returning
					// to the intro screen.
					Intent intent = new Intent(act, SinkiruIntro.class);
					startActivity(intent);
					finish();
				}

			}
			else if (result.equalsIgnoreCase("out"))
			{
				// The server statuses "out", "already" and "enough" each map to their own message.
				// Registration state is left unchanged, so the user can try again.
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.error_login_memout), Toast.LENGTH_SHORT);
			}
			else if (result.equalsIgnoreCase("already"))
			{
				CommonData
						.toast(act, CommonData.getLocaleString(act, R.string.message_already_join_in), Toast.LENGTH_SHORT);
			}
			else if (result.equalsIgnoreCase("enough"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.inquiry_admin), Toast.LENGTH_SHORT);
			}
			else if (result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}
			else if (result.equals("timeout"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}
			else
			{
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}
	}

	/* 개인정보수정 */
	public class UpdateSync extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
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
		protected String doInBackground(String... params)
		{
			String result;

			if (!NetworkCheck.Is3GAvailable(act) && !NetworkCheck.IsWifiAvailable(act))
			{
				result = "network_error";
			}
			else
			{
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				MyLog.d("url", "https://www.app-server.example/updatePrivate.php");
				// As in AuthoSync, the displayed phone number is committed first and then read
				// back for the "phone" parameter.
				edit.putString("phoneNo", telNo.getText().toString()).commit();

				HttpPost httpPost = new HttpPost("https://www.app-server.example/updatePrivate.php");

				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				// Only the second password field is sent, as "hybrid". The first field is not read
				// anywhere in this class.
				nvps.add(new BasicNameValuePair("hybrid", pass2.getText().toString()));
				// If no question was picked, this sends "-1".
				nvps.add(new BasicNameValuePair("question", String.valueOf(questionNo)));
				nvps.add(new BasicNameValuePair("answer", answer.getText().toString()));
				nvps.add(new BasicNameValuePair("product", "1"));
				MyLog.e("pho", share.getString("phoneNo", ""));
				MyLog.e("ques", question.getText().toString());
				MyLog.e("quesN", String.valueOf(questionNo));

				try
				{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);

					HttpResponse response = client.execute(httpPost);

					HttpEntity responseEntity = response.getEntity();
					String responseBody = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "UPDATE 결과 : " + responseBody.trim());

					// Unlike AuthoSync, this body is trimmed, so a reply of "ok" followed by a
					// newline still counts as success.
					result = responseBody.trim();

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

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing())
				dialog.dismiss();

			if (result.equalsIgnoreCase("ok"))
			{
				// The new password is stored locally only after the server accepts it. A failed
				// update leaves the stored value as it was.
				edit.putString("pass_pass", pass2.getText().toString()).commit();
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_edit_success), Toast.LENGTH_SHORT);
				finish();
			}
			else if (result.equalsIgnoreCase("out"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_edit_fail), Toast.LENGTH_SHORT);
			}
			else if (result.equalsIgnoreCase("timeout"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out), Toast.LENGTH_SHORT);
			}
			else if (result.equals("network_error"))
			{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error), Toast.LENGTH_SHORT);
			}
			else
			{
				CommonData.toast(act, "error", Toast.LENGTH_SHORT);
			}
		}

	}

	/** 인증번호 타이머 */
	Runnable pinCountdown = new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick either ends the countdown or reposts itself one second later. For example,
			// maxtime 120 is shown at send time, the 120th tick shows 0, and the 121st tick, about
			// 121 seconds after sending, clears the PIN.
			if (maxtime <= 0)
			{
				pin = -1;
				authoNoTime.setText(CommonData.getLocaleString(act, R.string.message_time_for_certifying_is_over));
			}
			else if (isAuthoConfirm)
			{
				// A confirmed PIN stops the chain without reposting, and the success text replaces
				// the remaining-time display.
				authoNoTime.setText(CommonData.getLocaleString(act, R.string.message_success_to_certifying));
			}
			else
			{
				// The value is decremented before it is shown, so the first tick after sending
				// displays 119.
				maxtime--;
				authoNoTime.setText(CommonData.getLocaleString(act, R.string.message_remain_time_for_certify) + maxtime
						+ CommonData.getLocaleString(act, R.string.message_second));
				h.postDelayed(this, 1000);
			}

		}
	};
}
