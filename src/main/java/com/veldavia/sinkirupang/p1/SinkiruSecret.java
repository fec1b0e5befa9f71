/*
 * Runs the alert screen of an emergency. It counts down from the stored pass_time once per second,
 * then waits for a MyGio location lookup to yield an address, saves that address with a timestamp
 * in shared preferences, and may start the siren. It then notifies up to three protectors by SMS
 * and, when location sharing is on, uploads the position. The smsType preference picks how SMS
 * goes out: through the server with SMSSync, which charges a prepaid counter and hands any
 * overflow to SendSMS on the phone, or straight from the phone with SendSMS. GPSSync posts one
 * position, drains stored TBL_GPS rows one by one on success, and reposts the countdown so the
 * cycle repeats; on network failure it queues the current position and retries a minute later. The
 * static act field acts as the "screen still alive" flag that the callbacks check, and the
 * two-step release in onClick clears it, resets the emergency flags and finishes the activity.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyGio;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.MyReceiver;
import com.veldavia.sinkirupang.p1.common.MyWidgetService;
import com.veldavia.sinkirupang.p1.common.NetworkCheck;
import com.veldavia.sinkirupang.p1.common.SendSMS;
import com.veldavia.sinkirupang.p1.db.DatabaseHandler;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class SinkiruSecret extends Activity implements View.OnClickListener {
	ProgressDialog dialog;
	
	SharedPreferences share;
	SharedPreferences.Editor edit;
	
	/**
	 * Static so the runnables and tasks can reach this screen. It is set in onCreate and nulled on
	 * release and in onDestroy, and each null check on it means the screen is gone.
	 */
	public static Activity act;
	
	/**
	 * h carries the countdown, runnable1 started from run, and the GPSSync retries. h1 carries
	 * runnable, which polls CommonData.mygio, and the zero-delay reposts of runnable1. Both are
	 * cleared in onDestroy.
	 */
	Handler h, timerT;
	Handler h1 = new Handler();
	
	DatabaseHandler dh;
	
	TextView secretSecond, siren_available_status, location_current_location,
	protector1_tel, protector2_tel, protector3_tel, protector1_sms, protector2_sms
	, protector3_sms, protector1_current_location, protector2_current_location, protector3_current_location;
	
	MyGio mygio;
	
	/**
	 * Seconds left in the countdown, loaded from pass_time and shown in secretSecond.
	 */
	int timer;
	
	Button done_btn1_;
	
	View.OnClickListener clicker;
	
	/**
	 * Tag stored with positions queued after failed uploads. It is incremented on each failure and
	 * reset to 0 when an upload succeeds.
	 */
	int reSync = 0;
	
	boolean gps_netword_error = false;
	
	/**
	 * Polls the MyGio owned by this screen and, once an address is ready, stores it, updates the
	 * labels, may start the siren, sends the SMS and then uploads the location.
	 */
	Runnable runnable1 = new Runnable() {

		@Override
		public void run() {
			MyLog.e("what1", "what1");
			// Reposts itself with zero delay while the state is empty, meaning the lookup is still
			// running. "latlon" means coordinates are ready, so addressGet is asked for the
			// address and polling continues. "true" means the address can be read. "false" stops
			// polling with nothing done.
			if (mygio.wGeocoder.equals("")){
				h1.postDelayed(runnable1, 0);
			}
			else if(mygio.wGeocoder.equals("latlon")){
				mygio.addressGet();
				h1.postDelayed(runnable1, 0);
			}
			else if (mygio.wGeocoder.equals("true")) {	//	지역명 가져옴
				String address = mygio.getAddress();
				Log.d("address", address);
				
				// getCal supplies the current date and time. Only its first map is read, and its
				// fields become the timestamp that GPSSync and stored TBL_GPS rows send with the
				// position.
				ArrayList<HashMap<String,String>> cal =CommonData.getCal();
				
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
				
				// Resetting the state to empty makes this branch run once per fix; any later post
				// of this runnable keeps polling until the state changes again.
				mygio.wGeocoder = "";
				
				location_current_location.setText(address);
				
				// Labels are reset to not-sent every cycle, so only sends that succeed in this
				// round are marked. Protector location labels change only for selected protectors.
				if(act!=null){
					protector1_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
					protector2_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
					protector3_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
					if(share.getBoolean("send_1", false)){protector1_current_location.setText(address);}
					if(share.getBoolean("send_2", false)){protector2_current_location.setText(address);}
					if(share.getBoolean("send_3", false)){protector3_current_location.setText(address);}
				}
				
				// more ensures isSiren is set and the siren started only on the first address of
				// this screen, not on every later location cycle.
				if(!more){
					more = true;
					edit.putBoolean("isSiren", true);
					edit.commit();
					if(share.getBoolean("siren", false)){
						if(act!=null){
							if(!CommonData.isPlayingMediaPlayer()){
								CommonData.playMediaPlayer(act, share.getInt("siren_mp3", 0), CommonData.SIREN_ALERT);
							}
						}
					}
				}
				// The send_1..send_3 flags become a digit string, for example "13" for protectors
				// 1 and 3. Its length is the number of messages, and the digits name the
				// recipients for the server and for SMSSync.
				if(share.getBoolean("sms", false)){//	문자전송A
					boolean securityType = false;
					String no1 = "";
					String no2 = "";
					String no3 = "";
					
					if(share.getBoolean("send_1", false)){
						no1 = "1";
					}
					if(share.getBoolean("send_2", false)){
						no2 = "2";
					}
					if(share.getBoolean("send_3", false)){
						no3 = "3";
					}
					
					if(share.getBoolean("smsType", false)==false){//	서버 SMS 모드
						if(act!=null){
							if(!(no1+no2+no3).equals("")){
								
								// The difference is the prepaid server messages left:
								// sms_All_Count minus sms_Send_Count.
								if(share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)!=0){//	문자잔여량이 0이 아니면
									
									// When fewer messages remain than recipients, the first
									// remaining digits go to the server and the rest become local,
									// for SMSSync to send from the phone. Example: with "123", 5
									// bought and 4 used, count is 1, send is "1", local is "23"
									// and leng is 2.
									if((share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)<(no1+no2+no3).length())){//	전송해야할문자개수가 잔여량보다 클때
										
										int count = share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0);
										
										String send = (no1+no2+no3).substring(0, count);
										String local = (no1+no2+no3).substring(count);
										
										int leng = local.length();
										//count전송(send)
										//local전송안함
										new SMSSync(send, securityType, local, leng).execute();
									}
									else if((share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)>=(no1+no2+no3).length())){//	전송해야할문자개수가 잔여량보다 작거나갈을때
										// There is enough credit, so every selected protector goes
										// through the server and local stays empty.
										new SMSSync(no1+no2+no3, securityType).execute();
									}
								}
								else if(share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)==0){
									CommonData.toast(act, CommonData.getLocaleString(act, R.string.not_enough_sms), Toast.LENGTH_SHORT);
								}
							}
						}
					}
					else if(share.getBoolean("smsType", false)==true){//	내가전송한메시지
						if(act!=null){
							// Phone mode. Each selected protector gets its stored number and a
							// message that starts with the saved address when the location option
							// is on, or a plain emergency text otherwise. Protectors that are not
							// selected keep a null phone and message.
							String phone1 = null;
							String phone2 = null;
							String phone3 = null;
							
							String message1 = null;
							String message2 = null;
							String message3 = null;
							
							MyLog.d("message_1", share.getString("message_1", "null"));
							MyLog.d("message_2", share.getString("message_2", "null"));
							
							if(!no1.equals("")){
								phone1 = share.getString("number_1", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message1 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message1 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							if(!no2.equals("")){
								phone2 = share.getString("number_2", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message2 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message2 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							if(!no3.equals("")){
								phone3 = share.getString("number_3", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message3 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message3 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							
							// Only the labels of selected protectors are handed to SendSMS; the
							// others stay null, so their rows cannot be changed by this send.
							TextView tv1 = null;
							TextView tv2 = null;
							TextView tv3 = null;
							
							if((no1+no2+no3).equals("1")){
								tv1 = protector1_sms;
							}
							else if((no1+no2+no3).equals("2")){
								tv2 = protector2_sms;
							}
							else if((no1+no2+no3).equals("3")){
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("12")){
								tv1 = protector1_sms;
								tv2 = protector2_sms;
							}
							else if((no1+no2+no3).equals("23")){
								tv2 = protector2_sms;
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("13")){
								tv1 = protector1_sms;
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("123")){
								tv1 = protector1_sms;
								tv2 = protector2_sms;
								tv3 = protector3_sms;
							}
							
							// With product_kind 0, only protector 1 is messaged whatever else is
							// selected, and the other two labels are dropped.
							int nProd_kind = share.getInt("product_kind", 0);
							if(nProd_kind==0) {
								String phone = null;
								String message = null;
								
								if(phone1!=null) {
									phone = phone1;
									message = message1;
									tv1 = protector1_sms;
								}
								
								tv2 = null;
								tv3 = null;
								
								new SendSMS(act, phone, message, true, null, tv1, tv2, tv3);
							}
							else if( ( no1+no2+no3 ).length() > 1 )
							{
								// Two or three recipients go as one list of phoneNumber/message
								// maps, in protector order.
								ArrayList<HashMap<String,String>> ahm = new ArrayList<HashMap<String,String>>();
								if( phone1 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone1);
									hm.put("message", message1);
									ahm.add(hm);
								}
								if( phone2 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone2);
									hm.put("message", message2);
									ahm.add(hm);
								}
								if( phone3 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone3);
									hm.put("message", message3);
									ahm.add(hm);
								}
								new SendSMS(act, ahm, false, null, tv1, tv2, tv3);
							}
							else if( ( no1+no2+no3 ).length() <= 1 )
							{
								String phone = null;
								String message = null;
								
								// Here at most one protector is selected, so these checks pick its
								// number and message.
								if( phone1 != null ) { phone = phone1; message = message1; }
								if( phone2 != null ) { phone = phone2; message = message2; }
								if( phone3 != null ) { phone = phone3; message = message3; }
								
								new SendSMS(act, phone, message, true, null, tv1, tv2, tv3);
							}
						}
					}
				}
				// With location sharing on, a row from selectTBL_GPS(1) is uploaded first with min
				// false, so GPSSync goes on to drain the stored rows. With no row, the position
				// just saved in preferences is sent directly.
				if(share.getBoolean("location", false)){	//	위치서버 위치값전송
					if(act!=null){
						Cursor c = dh.selectTBL_GPS(1);
						if(c.moveToFirst()){
							new GPSSync(
									c.getInt(0),
									c.getString(1),
									c.getString(2),
									c.getString(3),
									c.getString(4),
									c.getString(5),
									c.getString(6),
									c.getString(7),
									c.getString(8),
									c.getString(9),
									c.getString(10),
									c.getInt(11),
									false).execute();
						}
						else{
							new GPSSync(true).execute();
						}
						// The row values were read into the task's fields, so the cursor can close
						// while the task is still running.
						c.close();
					}
				}
			}
			else if(mygio.wGeocoder.equals("false")){	//	지역명 못가져옴
			
			}
		}
	};
	
	/**
	 * Same handling as runnable1, but it polls the shared CommonData.mygio and reposts on h1. It
	 * starts the location upload before the SMS branch, the reverse of runnable1's order.
	 */
	Runnable runnable = new Runnable() {
        public void run() {
        	MyLog.e("what", "what");
        	if(CommonData.mygio.wGeocoder.equals("")){
            	h1.postDelayed(runnable, 0);
            }
            else if(CommonData.mygio.wGeocoder.equals("latlon")){
            	CommonData.mygio.addressGet();
            	h1.postDelayed(runnable, 0);
            }
            else if (CommonData.mygio.wGeocoder.equals("true")) {	//	지역명 가져옴
    			String address = CommonData.mygio.getAddress();
    			Log.d("address", address);
    			
    			ArrayList<HashMap<String,String>> cal =CommonData.getCal();
    			
    			edit.putString("gps_address", address);
    			edit.putString("gps_Lattitude", String.valueOf(CommonData.mygio.latitude));
    			edit.putString("gps_Longitude", String.valueOf(CommonData.mygio.longitude));
    			edit.putString("gps_Year", cal.get(0).get("year"));
    			edit.putString("gps_Month", cal.get(0).get("month"));
    			edit.putString("gps_Day", cal.get(0).get("day"));
    			edit.putString("gps_Hour", cal.get(0).get("hour"));
    			edit.putString("gps_Minute", cal.get(0).get("minute"));
    			edit.putString("gps_Second", cal.get(0).get("second"));
    			edit.commit();
    			
    			CommonData.mygio.wGeocoder = "";
    				
    			location_current_location.setText(address);
    			
    			if(act!=null){
    				protector1_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
    				protector2_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
    				protector3_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
    				if(share.getBoolean("send_1", false)){protector1_current_location.setText(address);}
    				if(share.getBoolean("send_2", false)){protector2_current_location.setText(address);}
    				if(share.getBoolean("send_3", false)){protector3_current_location.setText(address);}
    			}
    			
    			if(!more){
        			more = true;
        			edit.putBoolean("isSiren", true);
        			edit.commit();
        			if(share.getBoolean("siren", false)){
        				if(act!=null){
        					if(!CommonData.isPlayingMediaPlayer()){
        						CommonData.playMediaPlayer(act, share.getInt("siren_mp3", 0), CommonData.SIREN_ALERT);
        					}
        				}
        			}
        		}
    			// GPSSync is started here before any SMS goes out.
    			if(share.getBoolean("location", false)){	//	위치서버 위치값전송
    				if(act!=null){
    					Cursor c = dh.selectTBL_GPS(1);
    					if(c.moveToFirst()){
    						new GPSSync(
    							c.getInt(0),
    							c.getString(1),
    							c.getString(2),
    							c.getString(3),
    							c.getString(4),
    							c.getString(5),
    							c.getString(6),
    							c.getString(7),
    							c.getString(8),
    							c.getString(9),
    							c.getString(10),
    							c.getInt(11),
    							false).execute();
    					}
    					else{
    						new GPSSync(true).execute();
    					}
    					c.close();
    				}
    			}
    			if(share.getBoolean("sms", false)){//	문자전송A
					boolean securityType = false;
					String no1 = "";
					String no2 = "";
					String no3 = "";
					
					if(share.getBoolean("send_1", false)){
						no1 = "1";
					}
					if(share.getBoolean("send_2", false)){
						no2 = "2";
					}
					if(share.getBoolean("send_3", false)){
						no3 = "3";
					}
					
					if(share.getBoolean("smsType", false)==false){//	서버 SMS 모드
						if(act!=null){
							if(!(no1+no2+no3).equals("")){
								
								if(share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)!=0){//	문자잔여량이 0이 아니면
									
									if((share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)<(no1+no2+no3).length())){//	전송해야할문자개수가 잔여량보다 클때
										
										int count = share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0);
										
										// The same split as in runnable1: the first count digits
										// go to the server, and leng counts the digits left for
										// the phone.
										int leng = (no1+no2+no3).substring(count).length();
										//count전송(send)
										//local전송안함
										new SMSSync((no1+no2+no3).substring(0, count), securityType, (no1+no2+no3).substring(count), leng).execute();
									}
									else if((share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)>=(no1+no2+no3).length())){//	전송해야할문자개수가 잔여량보다 작거나갈을때
										new SMSSync(no1+no2+no3, securityType).execute();
									}
								}
								else if(share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)==0){
									CommonData.toast(act, CommonData.getLocaleString(act, R.string.not_enough_sms), Toast.LENGTH_SHORT);
								}
							}
						}
					}
					else if(share.getBoolean("smsType", false)==true){//	내가전송한메시지
						if(act!=null){
							String phone1 = null;
							String phone2 = null;
							String phone3 = null;
							
							String message1 = null;
							String message2 = null;
							String message3 = null;
							
							MyLog.d("message_1", share.getString("message_1", "null"));
							MyLog.d("message_2", share.getString("message_2", "null"));
							
							if(!no1.equals("")){
								phone1 = share.getString("number_1", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message1 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message1 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							if(!no2.equals("")){
								phone2 = share.getString("number_2", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message2 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message2 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							if(!no3.equals("")){
								phone3 = share.getString("number_3", "");
								if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
									//	주소값을 같이 보낸다
									message3 = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
								}
								else{
									message3 = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
								}
							}
							
							TextView tv1 = null;
							TextView tv2 = null;
							TextView tv3 = null;

							if((no1+no2+no3).equals("1")){
								tv1 = protector1_sms;
							}
							else if((no1+no2+no3).equals("2")){
								tv2 = protector2_sms;
							}
							else if((no1+no2+no3).equals("3")){
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("12")){
								tv1 = protector1_sms;
								tv2 = protector2_sms;
							}
							else if((no1+no2+no3).equals("23")){
								tv2 = protector2_sms;
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("13")){
								tv1 = protector1_sms;
								tv3 = protector3_sms;
							}
							else if((no1+no2+no3).equals("123")){
								tv1 = protector1_sms;
								tv2 = protector2_sms;
								tv3 = protector3_sms;
							}
							
							int nProd_kind = share.getInt("product_kind", 0);
							if(nProd_kind==0) {
								String phone = null;
								String message = null;
								
								if(phone1!=null) {
									phone = phone1;
									message = message1;
									tv1 = protector1_sms;
								}
								
								tv2 = null;
								tv3 = null;
								
								new SendSMS(act, phone, message, true, null, tv1, tv2, tv3);
							}
							else if( ( no1+no2+no3 ).length() > 1 )
							{
								ArrayList<HashMap<String,String>> ahm = new ArrayList<HashMap<String,String>>();
								if( phone1 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone1);
									hm.put("message", message1);
									ahm.add(hm);
								}
								if( phone2 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone2);
									hm.put("message", message2);
									ahm.add(hm);
								}
								if( phone3 != null )
								{
									HashMap<String, String> hm = new HashMap<String,String>();
									hm.put("phoneNumber", phone3);
									hm.put("message", message3);
									ahm.add(hm);
								}
								new SendSMS(act, ahm, false, null, tv1, tv2, tv3);
							}
							else if( ( no1+no2+no3 ).length() <= 1 )
							{
								String phone = null;
								String message = null;
								
								if( phone1 != null ) { phone = phone1; message = message1; }
								if( phone2 != null ) { phone = phone2; message = message2; }
								if( phone3 != null ) { phone = phone3; message = message3; }
								
								new SendSMS(act, phone, message, true, null, tv1, tv2, tv3);
							}
						}
					}
				}
            }
            else if(CommonData.mygio.wGeocoder.equals("false")){	//	지역명 못가져옴
            	
            }
        }
    };
    
    /**
     * Set by the first address that triggers the siren, and stays true for the life of this
     * activity.
     */
    boolean more=false;
	/**
	 * Ticks the countdown once a second on h. At zero it starts a location lookup instead of
	 * reposting itself, and GPSSync posts it again later to repeat the lookup.
	 */
	Runnable run = new Runnable() {
        public void run() {
        	if (timer <= 0) {
        		// With the mygio preference on, a fresh MyGio owned by this screen replaces any
        		// earlier one (whose destroyGio runs first), and runnable1 polls it. Otherwise the
        		// shared CommonData.mygio is set to "latlon", so runnable first calls addressGet
        		// on it.
        		if(share.getBoolean("mygio", false)){
        			MyLog.i("if Common.mygio", String.valueOf(share.getBoolean("mygio", false)));
        			if(mygio!=null){
        				mygio.destroyGio();
        			}
        			mygio = new MyGio(act);
        			h.postDelayed(runnable1, 0);
        		}
        		else{
        			MyLog.i("else Common.mygio", String.valueOf(share.getBoolean("mygio", false)));
        			CommonData.mygio.wGeocoder = "latlon";
        			h1.postDelayed(runnable, 0);
        		}
			} else {
				// While isPlug is true, the tick neither decreases timer nor reposts, so the
				// countdown freezes until something posts run again.
				if(share.getBoolean("isPlug", false)){
					
				}
				else{
					// With pass_time 10, ten ticks take timer to 0 about ten seconds after
					// creation, and the next tick a second later starts the lookup.
					timer--;
					secretSecond.setText(timer + CommonData.getLocaleString(act,R.string.message_second));
					h.postDelayed(run, 1000);
				}
			}
        }
    };
    
    /**
     * Stores the current preference position in TBL_GPS tagged with reSync, then restarts a
     * lookup. Once reSync is above 3, it only resets reSync to 0 and stores nothing.
     */
    Runnable tTask1 = new Runnable() {
        public void run() {
        	if(reSync<=3){
        		if(act!=null){
        			// A -1 return from insertTBL_GPS skips the restart.
        			if(dh.insertTBL_GPS(
	        			reSync,
	        			share.getString("phoneNo", ""),
	        			"0",
	        			share.getString("gps_Lattitude", ""),
	        			share.getString("gps_Longitude", ""),
	        			share.getString("gps_Year", ""),
	        			share.getString("gps_Month", ""),
	        			share.getString("gps_Day", ""),
	        			share.getString("gps_Hour", ""),
	        			share.getString("gps_Minute", ""),
	        			share.getString("gps_Second", "")
	        			) != -1 ){
        				// A false mygio preference here uses this screen's mygio field with
        				// runnable1 after 500 ms; a true one uses CommonData.mygio with runnable.
        				if(share.getBoolean("mygio", false)==false){
        					mygio.wGeocoder = "latlon";
    						h.postDelayed(runnable1, 500);
    					}
        				else{
        					CommonData.mygio.wGeocoder = "latlon";
        					h1.postDelayed(runnable, 0);
        				}
        			}
        		}
        	}
        	else if(reSync>3){
        		reSync = 0;
        	}
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sinkiru_secret_new);
        
        // Assigned before anything else, because the view lookups, string lookups and callbacks
        // all go through act.
        act = this;
        clicker = this;
        
        share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
    	edit = share.edit();
    	// secretIsDestroy false and isEmergency true record in preferences that this alert screen
    	// is active. onClick sets both back on release.
    	edit.putBoolean("secretIsDestroy", false);
    	edit.commit();
        
        // Database used to queue positions whose upload failed and to read them back for GPSSync.
        dh = DatabaseHandler.open(act);
    	
    	h = new Handler();
    	
        // pass_time is the countdown length in seconds. The default 0 starts the lookup on the
        // first tick, one second after creation.
        timer = share.getInt("pass_time", 0);
        
        secretSecond = (TextView) CommonData.getView(act, R.id.secret_second);
        siren_available_status = (TextView) CommonData.getView(act, R.id.siren_available_status);
        location_current_location = (TextView) CommonData.getView(act, R.id.location_current_location);
        protector1_tel = (TextView) CommonData.getView(act, R.id.protector1_tel);
        protector2_tel = (TextView) CommonData.getView(act, R.id.protector2_tel);
        protector3_tel = (TextView) CommonData.getView(act, R.id.protector3_tel);
        protector1_sms = (TextView) CommonData.getView(act, R.id.protector1_sms);
        protector2_sms = (TextView) CommonData.getView(act, R.id.protector2_sms);
        protector3_sms = (TextView) CommonData.getView(act, R.id.protector3_sms);
        protector1_current_location = (TextView) CommonData.getView(act, R.id.protector1_current_location);
        protector2_current_location = (TextView) CommonData.getView(act, R.id.protector2_current_location);
        protector3_current_location = (TextView) CommonData.getView(act, R.id.protector3_current_location);
        
        //	시간
        secretSecond.setText(timer + CommonData.getLocaleString(act,R.string.message_second));
        //	싸이렌 알림
        if(share.getBoolean("siren", false)){
        	siren_available_status.setText(CommonData.getLocaleString(act, R.string.secret_siren_available_));
        }
        else{
        	siren_available_status.setText(CommonData.getLocaleString(act, R.string.secret_siren_not_available_));
        }
        
        //	보호자번호
        protector1_tel.setText(share.getString("number_1", ""));
        protector2_tel.setText(share.getString("number_2", ""));
        protector3_tel.setText(share.getString("number_3", ""));
        //	문자전송
        
        protector1_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
        protector2_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
        protector3_sms.setText(CommonData.getLocaleString(act,R.string.secret_sms_not_ok_));
        
        //	해제버튼
        done_btn1_ = (Button) CommonData.getView(act, R.id.done_btn1_);
        done_btn1_.setOnClickListener(clicker);
        CommonData.getView(act, R.id.done_btn2_).setOnClickListener(clicker);
        
        edit.putBoolean("isEmergency", true);
        edit.commit();
        
        // Starts the countdown; nothing else here is posted at creation.
        h.postDelayed(run, 1000);
    }
	
	/**
	 * Release needs two presses in order. done_btn1_ only marks itself selected, and done_btn2_
	 * acts only once done_btn1_ is selected; otherwise it shows a toast.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.done_btn1_:{
				done_btn1_.setSelected(true);
			}
			break;
			case R.id.done_btn2_:{
				if(done_btn1_.isSelected()){
					v.setSelected(true);
					// MyWidgetService is started while act still holds this context. Nulling act
					// afterwards makes pending runnables and GPSSync results stop scheduling new
					// work.
					act.startService(new Intent(act, MyWidgetService.class));
					act = null;
					CommonData.stopMediaPlayer();
					MyReceiver.headset = false;
					edit.putBoolean("isEmergency", false);
					edit.putBoolean("isSiren", false);
					// isPlug true makes any later tick of run stop without reposting.
					edit.putBoolean("isPlug", true);
					edit.putBoolean("isStart", false);
					edit.putBoolean("service_start_stop", false);
					edit.putBoolean("secretIsDestroy", true);
					edit.commit();
					
					// The broadcast is sent only after the flags are committed, so any receiver
					// that reads them sees the released state.
					Intent intent2 = new Intent();
			        intent2.setAction(CommonData.receiverFilterAction);
			        sendBroadcast(intent2);
			        
					// finish leads to onDestroy, which clears both handlers and destroys this
					// screen's MyGio.
					finish();
				}
				else{
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.done_btn_toast_), Toast.LENGTH_SHORT);
				}
			}
			break;
		}
	}
	
	/**
	 * Back is swallowed, so the screen can only be left through the two-step release.
	 */
	public void onBackPressed(){
		
	}
	
	/**
	 * Both handlers are cleared so no pending tick, poll or retry runs against a destroyed screen.
	 * Only this screen's own MyGio is destroyed; CommonData.mygio is not touched here.
	 */
	protected void onDestroy() {
		h.removeCallbacksAndMessages(null);
		h1.removeCallbacksAndMessages(null);
		if(mygio!=null){
			MyLog.e("mygio destroy", "mygio");
			mygio.destroyGio();
		}
		else {
			MyLog.e("Common.mygio destroy", "mygio");
		}
		act = null;
		super.onDestroy();
	}
	/**
	 * Sends the server share of the SMS on a background thread. Then, on the UI thread, it updates
	 * the prepaid counter, marks labels, and sends any phone share through SendSMS.
	 */
	public class SMSSync extends AsyncTask<String, Void, String>{
		
		/**
		 * send and local are protector-digit strings for the server and for the phone. length is
		 * local's digit count, and it picks between SendSMS's list form and single form.
		 */
		String send = "";
		boolean securityType = false;
		String local = "";
		int length = 0;
		
		public SMSSync(String send, boolean securityType, String local, int length){
			this.send = send;
			this.securityType = securityType;
			this.local = local;
			this.length = length;
		}
		
		/**
		 * Server-only form: local stays empty and length stays 0.
		 */
		public SMSSync(String send, boolean securityType){
			this.send = send;
			this.securityType = securityType;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			
			// Without 3G or Wi-Fi no request is made. The result is network_error while act is
			// set, or empty once the screen is released, and onPostExecute ignores both.
			if ((NetworkCheck.Is3GAvailable(SinkiruSecret.act) || NetworkCheck
					.IsWifiAvailable(SinkiruSecret.act))) {
	            
					// HttpClient 만들기
		            DefaultHttpClient client = new DefaultHttpClient();
		            // Each timeout is CommonData.TIME_OUT_LONG, and expect-continue is off so the
		            // form body goes out with the request.
		            client.getParams().setParameter("http.protocol.expect-continue", false);
		            client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
		            client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
		            client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
		            client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);  //  http로 받는 데이터 대기시간

					// URL만들기
					String url = "https://www.safety-alert.example/request_SendingSMS.php";
					MyLog.d("url", url);
					HttpPost httpPost = new HttpPost(url);
		
					// Parameter 만들기
					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
					nvps.add(new BasicNameValuePair("jackService", String.valueOf(0)));
					// smsCount is the total after this send: the current sms_Send_Count plus one
					// per digit in send. For example, 4 sent and send "1" gives 5.
					nvps.add(new BasicNameValuePair("smsCount", String.valueOf(share.getInt("sms_Send_Count", 0)+send.length())));
					nvps.add(new BasicNameValuePair("securityType", String.valueOf(securityType)));
					nvps.add(new BasicNameValuePair("address", share.getString("gps_address", "")));    //  주소
					nvps.add(new BasicNameValuePair("case", "")); //  사건종류
					// Tells the server which protectors to text, as digits such as "13".
					nvps.add(new BasicNameValuePair("send", send));
					MyLog.d("phone", share.getString("phoneNo", ""));
					MyLog.d("jackService", String.valueOf(0));
					MyLog.d("smsCount", String.valueOf(share.getInt("sms_Send_Count", 0)+send.length()));
					MyLog.d("securityType", String.valueOf(securityType));
					MyLog.d("address", share.getString("gps_address", ""));
					MyLog.d("case", "");
					MyLog.d("send", send);
					try {
						// UTF 형식으로
						UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
		
						// 만든 Parameter 설정하기
						httpPost.setEntity(p_entity);
		
						// 요청을 날리고 응답 받기
						HttpResponse response = client.execute(httpPost);
		
						// 응답 해석하기
						HttpEntity responseEntity = response.getEntity();
		
						// 응답 값 읽기
						String responsestr = EntityUtils.toString(responseEntity);
						MyLog.e("LOG", "SMS 결과 : " + responsestr.trim());
						// The trimmed body becomes the result; onPostExecute treats the text
						// "null" as a completed send.
						result = responsestr.trim();
					
						}
						catch (ConnectTimeoutException e) {
							e.printStackTrace();
							// Both timeout types map to "timeout", which onPostExecute ignores, so
							// neither the counter update nor the phone fallback runs.
							result = "timeout";
						}
						catch (SocketTimeoutException ee) {
							ee.printStackTrace();
							result = "timeout";
						}
						catch (Exception eee) {
							eee.printStackTrace();
							// Any other failure maps to "catch", which makes onPostExecute send
							// every recipient from the phone.
							result = "catch";
						}
				} 
				else if (act != null) {
					result = "network_error";
				}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Activity act = SinkiruSecret.this;	//	이 화면: 해제 뒤 SinkiruSecret.act 가 null 이어도 결과를 기록하고 보냄
			// network_error and timeout do nothing, and only "null" and "catch" go on; any other
			// response leaves the labels and counter as they are.
			if(result.equals("network_error")||result.equals("timeout")){
			}else if(result.equals("null")||result.equals("catch")){
				if(result.equals("catch")){	//	서버가 보내지 못함: 휴대폰에서 모두 보냄
					// Example: send "1" and local "23" become local "123", length 3 and send
					// empty, so the counter gains nothing and all three messages go out as a list.
					local = send + local;
					length = local.length();
					send = "";
				}
				if(local.equals("")){
					// Server-only case: the counter grows by one per digit in send, and the
					// matching labels turn to sent.
					edit.putInt("sms_Send_Count", share.getInt("sms_Send_Count", 0) + send.length());
					edit.commit();
					
					if(send.equals("1")){
						protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("2")){
						protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("3")){
						protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("12")){
						protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
						protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("23")){
						protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
						protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("13")){
						protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
						protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
					else if(send.equals("123")){
						protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
						protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
						protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));
					}
				}
				else if(!local.equals("")){//	전송하지 못한 문자가 존재함
					// Split case: the server share is counted and its labels marked digit by
					// digit, then the local digits are sent from the phone.
					edit.putInt("sms_Send_Count", share.getInt("sms_Send_Count", 0) + send.length());
					edit.commit();
					if(send.contains("1")){protector1_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));}
					if(send.contains("2")){protector2_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));}
					if(send.contains("3")){protector3_sms.setText(CommonData.getLocaleString(act, R.string.secret_sms_ok_));}

					String phone1 = null;
					String phone2 = null;
					String phone3 = null;
					
					// Unlike in the runnables, every local recipient here gets the same message,
					// built from the saved address when the location option is on.
					phone1 = share.getString("number_1", "");
					phone2 = share.getString("number_2", "");
					phone3 = share.getString("number_3", "");
					
					String message;
					
					if(share.getBoolean("location", false)){	//	문자에 내위치를 붙임
						//	주소값을 같이 보낸다
						message = share.getString("gps_address", "")+CommonData.getLocaleString(act, R.string.message_affair_emergency_situation_in);
					}
					else{
						message = CommonData.getLocaleString(act, R.string.message_affair_emergency_situation);
					}
					
					TextView tv1 = null;
					TextView tv2 = null;
					TextView tv3 = null;
					
					// Only the labels of the local recipients go to SendSMS.
					if(local.equals("1")){
						tv1 = protector1_sms;
					}
					else if(local.equals("2")){
						tv2 = protector2_sms;
					}
					else if(local.equals("3")){
						tv3 = protector3_sms;
					}
					else if(local.equals("12")){
						tv1 = protector1_sms;
						tv2 = protector2_sms;
					}
					else if(local.equals("23")){
						tv2 = protector2_sms;
						tv3 = protector3_sms;
					}
					else if(local.equals("13")){
						tv1 = protector1_sms;
						tv3 = protector3_sms;
					}
					else if(local.equals("123")){
						tv1 = protector1_sms;
						tv2 = protector2_sms;
						tv3 = protector3_sms;
					}
					
				    // Two or more local digits go as one list in protector order; one digit goes
				    // as a single send to the matching number.
				    if(length>1){
						ArrayList<HashMap<String,String>> ahm = new ArrayList<HashMap<String,String>>();
						if(local.contains("1")){
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("phoneNumber", phone1);
							hm.put("message", message);
							ahm.add(hm);
						}
						if(local.contains("2")){
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("phoneNumber", phone2);
							hm.put("message", message);
							ahm.add(hm);
						}
						if(local.contains("3")){
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("phoneNumber", phone3);
							hm.put("message", message);
							ahm.add(hm);
						}
						new SendSMS(act, ahm, false, null, tv1, tv2, tv3);
					}
					else if(length<=1){
						String phone = null;
						if(local.contains("1")){
							phone = phone1;
						}
						if(local.contains("2")){
							phone = phone2;
						}
						if(local.contains("3")){
							phone = phone3;
						}
						new SendSMS(act, phone, message, true,  null, tv1, tv2, tv3);
					}
				}
				
				// Once the prepaid count is used up, for example 5 bought and 5 sent, smsType
				// switches to phone mode and smsTypeEnabled is cleared, so later cycles send from
				// the phone.
				if(share.getInt("sms_All_Count", 0)-share.getInt("sms_Send_Count", 0)==0){//	잔여문자가 존재하지 않음 일괄로 바꿈
					edit.putBoolean("smsTypeEnabled", false);
					edit.putBoolean("smsType", true);
					edit.commit();
				}
			}
		}
		
	}
	/**
	 * Posts one position to the server's GPS registration. Depending on the result, it drains
	 * stored rows, repeats the cycle, or queues the position for a retry.
	 */
	public class GPSSync extends AsyncTask<String, Void, String> {
		String phone;
		String state;
		String latitude;
		String longitude;
		String year;
		String month;
		String day;
		String hour;
		String minute;
		String second;
		/**
		 * index comes from the row's last column and is the key passed to deleteTBL_GPS after a
		 * successful upload.
		 */
		int index;
		int idx;
		/**
		 * When true, the fields are filled from the current preferences in doInBackground instead
		 * of from a stored row, and success reposts run a minute later.
		 */
		boolean bMin = false;
		public GPSSync(boolean min) {
			bMin = min;
		}
		/**
		 * Row form: the cursor's columns in order, with min false, so success deletes the row and
		 * moves on to the next one.
		 */
		public GPSSync(int idx, String phone, String state, String latitude, String longitude,
				String year, String month, String day, String hour, String minute, String second, int index, boolean min) {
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
			this.bMin = min;
		}
		
		@Override
		protected void onPreExecute() {

		}

		protected String doInBackground(String... params) {

			String result = "";
			
			MyLog.d("dddd", "gps_logloglog");
			
			if ((NetworkCheck.Is3GAvailable(SinkiruSecret.act) || NetworkCheck
					.IsWifiAvailable(SinkiruSecret.act))) {
				
				// Read on the worker thread, so the upload carries the position most recently
				// saved by the runnables.
				if(bMin){
					phone =share.getString("phoneNo", "");
					state = "0";
					latitude = share.getString("gps_Lattitude", "");
					longitude = share.getString("gps_Longitude", "");
					year = share.getString("gps_Year", "");
					month = share.getString("gps_Month", "");
					day = share.getString("gps_Day", "");
					hour = share.getString("gps_Hour", "");
					minute = share.getString("gps_Minute", "");
					second = share.getString("gps_Second", "");
				}

				// HttpClient 만들기
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				// URL만들기
				String url = "https://www.safety-alert.example/registerGPS.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);

				// Parameter 만들기
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// state is "0" for the current position and for rows queued by this class; a
				// stored row sends whatever state it holds.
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
				MyLog.d("phone", phone);
				MyLog.d("state", state);
				MyLog.d("latitude", latitude);
				MyLog.d("longitude", longitude);
				MyLog.d("year", year);
				MyLog.d("month", month);
				MyLog.d("day", day);
				MyLog.d("hour", hour);
				MyLog.d("minute", minute);
				MyLog.d("second", second);
				try {
					// UTF 형식으로
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							nvps, HTTP.UTF_8);

					// 만든 Parameter 설정하기
					httpPost.setEntity(p_entity);

					// 요청을 날리고 응답 받기
					HttpResponse response = client.execute(httpPost);

					// 응답 해석하기
					HttpEntity responseEntity = response.getEntity();

					// 응답 값 읽기
					String responsestr = EntityUtils.toString(responseEntity);
					MyLog.e("LOG", "GPS 결과 : " + responsestr.trim());
					result = responsestr.trim();
				}
				catch (ConnectTimeoutException e) {
					e.printStackTrace();
					result = "timeout";
					MyLog.e("catch", "Connection");
				}
				catch (SocketTimeoutException ee) {
					ee.printStackTrace();
					result = "timeout";
					MyLog.e("catch", "Socket");
				}
				catch (Exception eee) {
					eee.printStackTrace();
					result = "catch";
					MyLog.e("catch", "Excep");
				}
			}
			else if(act != null){
				result = "network_error";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only the exact response "ok" counts as success; any result other than ok,
			// network_error or timeout is only logged.
			if(result.equals("ok")){

				// Success resets the tag used for rows queued after failures.
				reSync = 0;
				MyLog.d("GPS Secret", "completed GPS saved");
				if(bMin){
					if(act!=null){	//	화면이 닫힌 뒤에는 다시 돌리지 않음
						// Because timer is already 0, this tick starts a new lookup, so the
						// position is resent about once a minute while the screen is open.
						h.postDelayed(run, 1000 * 60);
					}
				}
				else{
					// The uploaded row is deleted by its index and the next stored row is uploaded
					// in turn; when none is left, run is posted at once to start a fresh lookup.
					dh.deleteTBL_GPS(index);
					Cursor c = dh.selectTBL_GPS(1);
					if(c.moveToFirst()){
						new GPSSync(
								c.getInt(0),
								c.getString(1),
								c.getString(2),
								c.getString(3),
								c.getString(4),
								c.getString(5),
								c.getString(6),
								c.getString(7),
								c.getString(8),
								c.getString(9),
								c.getString(10),
								c.getInt(11),
								false).execute();
					}else if(act!=null){
						h.postDelayed(run, 0);
					}
					c.close();
				}
			}
			else if(result.equals("network_error")||result.equals("timeout")){
				
				// The current preference position is stored tagged with reSync. The insert runs
				// before act is checked, so the row is stored even after the screen is closed, but
				// a retry is scheduled only while act is set.
				if(dh.insertTBL_GPS(
        			reSync,
        			share.getString("phoneNo", ""),
        			"0",
        			share.getString("gps_Lattitude", ""),
        			share.getString("gps_Longitude", ""),
        			share.getString("gps_Year", ""),
        			share.getString("gps_Month", ""),
        			share.getString("gps_Day", ""),
        			share.getString("gps_Hour", ""),
        			share.getString("gps_Minute", ""),
        			share.getString("gps_Second", "")
        			) != -1 && act!=null){
					// The retry sets the MyGio state to "latlon" and polls again after 60 seconds,
					// using the same MyGio choice that run makes.
					if(share.getBoolean("mygio", false)){
						mygio.wGeocoder = "latlon";
						h.postDelayed(runnable1, 1000 * 60);
					}
    				else{
    					CommonData.mygio.wGeocoder = "latlon";
    					h1.postDelayed(runnable, 1000 * 60);
    				}
					// Counts consecutive failed uploads; the next success resets it to 0.
					reSync++;
    			}
			}
			else{
				MyLog.d("GPS", "failed GPS saved");
			}				
		}
	}
}
