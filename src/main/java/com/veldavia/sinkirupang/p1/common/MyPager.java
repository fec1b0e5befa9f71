/*
 * Serves three pre-built pages to a ViewPager: a service tab, a menu tab and a link tab. Each time
 * a page is instantiated, its widgets are bound from the app-private SharedPreferences, and all of
 * its clicks are routed through this adapter's own onClick. On the service tab, a start/stop
 * toggle and a mode toggle choose between two layouts. In the security-labelled mode, joyRun
 * repeats every 60 seconds and triggers `runnable`. That runnable polls CommonData.mygio.wGeocoder
 * until a fix is ready, stores location and time, then plays the siren, posts GPS and sends SMS
 * through the server quota or from the phone. The AsyncTask inner classes post settings to the
 * server and reconcile the toggles and preferences with the reply. The preferences, the widget
 * fields bound in serviceTab and the shared dialog field are the state that ties these parts
 * together.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.R;
import com.veldavia.sinkirupang.p1.SinkiruAD;
import com.veldavia.sinkirupang.p1.SinkiruMap;
import com.veldavia.sinkirupang.p1.SinkiruProduct;
import com.veldavia.sinkirupang.p1.SinkiruRegister;
import com.veldavia.sinkirupang.p1.SinkiruSecret;
import com.veldavia.sinkirupang.p1.SinkiruSetting;
import com.veldavia.sinkirupang.p1.SinkiruSettingContacts;
import com.veldavia.sinkirupang.p1.SinkiruSettingContactsJoyMode;
import com.veldavia.sinkirupang.p1.SinkiruSiren;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyPager extends PagerAdapter implements View.OnClickListener{
	/**
	 * Bitmap decoded from the app's internal files directory in the second constructor and set as
	 * the service tab background.
	 */
	private Bitmap mBmp;
	private LayoutInflater mInflater;
	/**
	 * Pre-inflated page views from the second constructor. instantiateItem hands these same
	 * instances to the pager instead of inflating new ones, so every rebind reuses one View per
	 * tab.
	 */
	private View tabService,tabMenu,tabLink ;
	private Activity act;
	private ImageView image;
	/**
	 * Set to this by the second constructor. Every tab button registers it, so every click ends in
	 * this class's onClick switch.
	 */
	private View.OnClickListener clicker;
	private AdView adView;
	private String fileImagePath ="";
	private String pagerStr = "";
	private int imageCount=0;
	private int pageCount=0;
	private String imageUrl= "";
	/**
	 * App-private preferences file shared by every binding, receiver and task here. `edit` is the
	 * single editor they all put to and commit through. Both stay null under the first
	 * constructor.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	/**
	 * One progress dialog shared by PangJoySync and MsgJoyAsyng. Each onPreExecute replaces it,
	 * and onPostExecute dismisses whichever dialog is stored at that moment.
	 */
	ProgressDialog dialog;
	private ArrayList<Drawable> dArr;
	private Button modify_tel1_joy,modify_tel2_joy,modify_tel3_joy,setting_siren_joy,setting_siren_sel_joy,setting_contacts_btn1_joy,setting_contacts_btn2_joy,setting_contacts_btn3_joy;
	private Button service_start_stop,service_mode,service_refresh;
	private LinearLayout service_start_stop_Lin;
	private RelativeLayout joymode_layout;
	private LinearLayout securitymode_layout;
	private LinearLayout joymode_layout_screen;

	private TextView service_mode_text,text_siren_joy,text_tel1_joy,text_tel2_joy,text_tel3_joy,text_message1_joy,text_message2_joy,text_message3_joy;
	private TextView service_latlng, service_address, service_time, service_location, service_location_service,service_sms,menu_app_version;
	private LinearLayout service_tab_not_emergency;
	private RelativeLayout service_tab_emergency;
	private TextView service_tab_emergency_text;
	private ProgressBar service_refresh_progress; 
	private boolean refresh=false;
	private boolean intro;
	/**
	 * True only while a location pass was started by the refresh button. `runnable` then just
	 * redraws the location labels instead of running the siren, GPS and SMS actions.
	 */
	private boolean isRefresh=false;
	/**
	 * Selects the layout pair: true shows securitymode_layout with the mode label "JOY", false
	 * shows joymode_layout with the security-mode label. It lives only in this adapter, so
	 * serviceTab restores it when the page is rebuilt, but it is not saved to preferences.
	 */
	private boolean sevicemodebool=true;




	/**
	 * Both handlers are bound to the thread that builds the adapter and both post the same
	 * `runnable`. Callbacks removed from one handler stay queued on the other.
	 */
	Handler refreshHandler = new Handler();
	Handler gpsHandler = new Handler();

	/**
	 * Stores only a page count and image settings. Tab views, clicker and preferences stay null,
	 * so the page-binding methods need the other constructor.
	 */
	public MyPager(Activity _act,int _cCount, int _pCount,String _iurl) {
		mInflater = LayoutInflater.from(_act);
		act = _act;
		imageCount = _cCount;
		pageCount = _pCount;
		imageUrl = _iurl;
		dArr = new ArrayList<Drawable>();
	}

	/**
	 * Keeps the three page views and the ad view, opens the preferences, and tries to load a
	 * stored background image for the selected company index.
	 */
	public MyPager(Activity _act, int _pCount,View v1,View v2,View v3,AdView _adView) {  
		mInflater = LayoutInflater.from(_act);
		act = _act;
		pageCount = _pCount;
		tabService = v1;                                      
		tabMenu = v2;                                                           
		tabLink = v3;
		clicker = this;
		adView = _adView;
		
		share = act.getSharedPreferences("com.veldavia.sinkirupang.p1", Context.MODE_PRIVATE);
		edit = share.edit();
		// The image path comes from three preference values. For example, main_sn_idx "7",
		// company_type7 "X" and company_ldate7 "5" give filesDir + "/imgsrvX5.png".
		String nosn = share.getString("main_sn_idx", "");
		String type = share.getString("company_type"+nosn,"");
		// An absent company_type key returns the default literal, and the image lookup is skipped.
		if(type != ""){
			String ldate = share.getString("company_ldate"+nosn,"");
			String ffileName = type + ldate + ".png";
			String filesPath = act.getFilesDir().getAbsolutePath(); // where SinkiruIntro's openFileOutput writes
			String filePath1 =  filesPath+"/"+"imgsrv"+ffileName;
			image = (ImageView) v1.findViewById(R.id.servicetab_bg);
			File files = new File(filePath1);
			// If no such file exists, the layout's own background stays as it is.
			if(files.exists()){

				mBmp = BitmapFactory.decodeFile(filePath1);
				image.setImageBitmap(mBmp);

			}
		}
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	/**
	 * Resets the refresh button before binding, so a spinner left visible by an earlier refresh
	 * does not outlive a page rebuild. Position 0 rebinds every service-tab widget from
	 * preferences on each instantiation.
	 */
	@Override
	public Object instantiateItem(View container, int position) {

		// These widgets are null until serviceTab has run once, hence the checks.
		if(service_refresh != null){
			service_refresh.setVisibility(View.VISIBLE);
		}
		if(service_refresh_progress != null){
			service_refresh_progress.setVisibility(View.GONE);
		}
		MyLog.d("aaaa", pageCount + ",,,,,,,,,,," );
			View v = null;
			switch(position) {
			case 0:
				v = tabService;
				serviceTab(v);
				break;  
			case 1:
				v = tabMenu;
				menuTab(v);
				break; 
			case 2:
				v = tabLink;
				linkTab(v);
				break; 

			default:
				v = null;
			}  
			
			
			((ViewPager) container).addView(v,0);
			
		return v;

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);

	}
	@Override
	public boolean isViewFromObject(View container, Object object) {
		// instantiateItem returns the page View itself as the key, so an identity comparison is
		// enough.
		return container == object;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state, and restoreState has nothing to
		// restore.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	public String getPagerStr() {
		return pagerStr;
	}

	/**
	 * Looks up every service-tab widget into fields, fills them from preferences, fills the ad
	 * strip once, and wires the clicks. onClick, both receivers, `runnable` and the tasks read
	 * these fields, so this must run before any of them.
	 */
	public void serviceTab(View v) {
		service_start_stop = (Button) v.findViewById(R.id.service_start_stop);
		service_start_stop_Lin = (LinearLayout) v.findViewById(R.id.service_start_stop_Lin);
		service_mode_text = (TextView) v.findViewById(R.id.service_mode_text);
		service_mode = (Button) v.findViewById(R.id.service_mode);
		service_latlng = (TextView) v.findViewById(R.id.service_latlng);
		service_address = (TextView) v.findViewById(R.id.service_address);
		service_time = (TextView) v.findViewById(R.id.service_time);
		service_location = (TextView) v.findViewById(R.id.service_location);
		service_location_service = (TextView) v.findViewById(R.id.service_location_service);
		service_sms = (TextView) v.findViewById(R.id.service_sms);
		service_refresh_progress = (ProgressBar) v.findViewById(R.id.service_refresh_progress);
		service_refresh = (Button) v.findViewById(R.id.service_refresh);
		service_tab_emergency = (RelativeLayout) v.findViewById(R.id.service_tab_emergency);
		service_tab_not_emergency = (LinearLayout) v.findViewById(R.id.service_tab_not_emergency);
		service_tab_emergency_text = (TextView) v.findViewById(R.id.service_tab_emergency_text);
		securitymode_layout = (LinearLayout) v.findViewById(R.id.securitymode_layout);
		joymode_layout = (RelativeLayout) v.findViewById(R.id.joymode_layout);
		joymode_layout_screen = (LinearLayout) v.findViewById(R.id.joymode_layout_screen);

		setting_siren_joy = (Button) v.findViewById(R.id.setting_siren_joy);
		setting_contacts_btn1_joy =(Button) v.findViewById(R.id.setting_contacts_btn1_joy);
		setting_contacts_btn2_joy =(Button) v.findViewById(R.id.setting_contacts_btn2_joy);
		setting_contacts_btn3_joy =(Button) v.findViewById(R.id.setting_contacts_btn3_joy);
		text_siren_joy = (TextView) v.findViewById(R.id.text_siren_joy);
		text_tel1_joy = (TextView) v.findViewById(R.id.text_tel1_joy);
		text_message1_joy = (TextView) v.findViewById(R.id.text_message1_joy);
		text_tel2_joy = (TextView) v.findViewById(R.id.text_tel2_joy);
		text_message2_joy = (TextView) v.findViewById(R.id.text_message2_joy);
		text_tel3_joy = (TextView) v.findViewById(R.id.text_tel3_joy);
		text_message3_joy = (TextView) v.findViewById(R.id.text_message3_joy);

		setting_siren_joy.setSelected(share.getBoolean("siren", false));
		// siren_mp3 indexes 0 to 5 pick the sound name appended to the label. Any other value
		// leaves the label's layout text in place.
		switch(share.getInt("siren_mp3", 0)){
		case 0:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Scream");
			break;
		case 1:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Siren1");
			break;
		case 2:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Siren2");
			break;
		case 3:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Bowwow");
			break;
		case 4:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Ringtones1");
			break;
		case 5:
			text_siren_joy.setText(act.getString(R.string.string_siren)+ " : Ringtones2");
			break;
		}

		setting_contacts_btn1_joy.setSelected(share.getBoolean("send_1", false));
		setting_contacts_btn2_joy.setSelected(share.getBoolean("send_2", false));
		setting_contacts_btn3_joy.setSelected(share.getBoolean("send_3", false));
		text_tel1_joy.setText(share.getString("number_1", "-"));
		text_tel2_joy.setText(share.getString("number_2", "-"));
		text_tel3_joy.setText(share.getString("number_3", "-"));
		
		// Messages over 10 characters are cut for display. "Meet me at the park" (19 chars) shows
		// as "Meet me at...". MsgJoyAsyng re-reads the full text from preferences.
		if(share.getString("message_1", "-").length() > 10){
			text_message1_joy.setText(share.getString("message_1", "-").substring(0,10) + "...");
		}else{
			text_message1_joy.setText(share.getString("message_1", "-"));
		}
		if(share.getString("message_2", "-").length() > 10){
			text_message2_joy.setText(share.getString("message_2", "-").substring(0,10) + "...");
		}else{
			text_message2_joy.setText(share.getString("message_2", "-"));
		}
		if(share.getString("message_3", "-").length() > 10){
			text_message3_joy.setText(share.getString("message_3", "-").substring(0,10) + "...");
		}else{
			text_message3_joy.setText(share.getString("message_3", "-"));
		}

		// A missing key already shows "-" from the default above. These checks also turn a stored
		// empty string into "-", the marker that the contact toggles and MsgJoyAsyng treat as "no
		// contact".
		if(share.getString("number_1", "").equals("")){
			text_tel1_joy.setText("-");
		}
		if(share.getString("number_2", "").equals("")){
			text_tel2_joy.setText("-");
		}
		if(share.getString("number_3", "").equals("")){
			text_tel3_joy.setText("-");
		}

		if(share.getString("message_1", "").equals("")){
			text_message1_joy.setText("-");
		}
		if(share.getString("message_2", "").equals("")){
			text_message2_joy.setText("-");
		}
		if(share.getString("message_3", "").equals("")){
			text_message3_joy.setText("-");
		}

		// The toggle state comes from the stored flag, not from querying any running service.
		service_start_stop.setSelected(share.getBoolean("service_start_stop", false));
		service_start_stop_Lin.setSelected(share.getBoolean("service_start_stop", false));
		if(sevicemodebool){
			service_mode.setSelected(true);
			service_mode_text.setText("JOY");
			service_mode.setText(CommonData.getLocaleString(act, R.string.message_security_mode));
			securitymode_layout.setVisibility(View.VISIBLE);
			joymode_layout.setVisibility(View.GONE);
		}else{
			service_mode.setSelected(false);
			service_mode_text.setText(CommonData.getLocaleString(act, R.string.message_security_mode));
			service_mode.setText("JOY");
			securitymode_layout.setVisibility(View.GONE);
			joymode_layout.setVisibility(View.VISIBLE);
		}
		// With smsType false, the label shows the server quota as sent/total, for example 3 and 10
		// give "...3/10...". With smsType true, it shows the local month zero-padded (7 gives
		// "07") and the local count.
		if(!share.getBoolean("smsType", false)){
			service_sms.setText(CommonData.getLocaleString(act, R.string.message_survice_sms) + share.getInt("sms_Send_Count", 0) + "/" + share.getInt("sms_All_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
		}else{
			String mon;
			if(share.getInt("localMonth", 0) < 10){
				mon = "0" + share.getInt("localMonth", 0);
			}else{
				mon = String.valueOf(share.getInt("localMonth", 0));
			}
			service_sms.setText(CommonData.getLocaleString(act, R.string.message_local_sms2) + mon + CommonData.getLocaleString(act, R.string.message_monthly_accumulate) + share.getInt("local_SMS_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
		}
		// This setting is a comma-separated provider list and is matched by substring. With
		// neither "network" nor "gps" present, the provider name stays empty.
		String allowedProviders = android.provider.Settings.Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		String providerNames = "";
		if(allowedProviders.contains("network") && allowedProviders.contains("gps")){
			providerNames = providerNames + "Network, GPS";
		}else if(allowedProviders.contains("network") && !allowedProviders.contains("gps")){
			providerNames = providerNames + "Network";
		}else if(!allowedProviders.contains("network") && allowedProviders.contains("gps")){
			providerNames = providerNames +  "GPS";
		}
		service_latlng.setText(CommonData.getLocaleString(act, R.string.message_latitude)+ share.getString("gps_Lattitude", "")+"\t"+CommonData.getLocaleString(act, R.string.message_longitude)+share.getString("gps_Longitude", ""));
		service_address.setText("GPS\t"+CommonData.getLocaleString(act, R.string.message_gps_location)+share.getString("gps_address", ""));
		service_time.setText("NETWORK\t"+CommonData.getLocaleString(act, R.string.message_network_time)+share.getString("gps_Year", "")+"/"+share.getString("gps_Month", "")+"/"+share.getString("gps_Day", "")
				+" "+share.getString("gps_Hour", "")+":"+share.getString("gps_Minute", "")+":"+share.getString("gps_Second", ""));
		service_location.setText(CommonData.getLocaleString(act, R.string.massage_current_location)+share.getString("gps_address", ""));
		service_location_service.setText(CommonData.getLocaleString(act, R.string.message_gps_location_service)+ providerNames + CommonData.getLocaleString(act, R.string.message_gps_location_use));
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.adLin);
		// Filled only when the strip is empty, so rebuilding the page does not stack a second
		// banner or text view.
		if(layout.getChildCount() <= 0){
			// Values above 1 show the stored company text, which opens SinkiruAD when tapped.
			// Otherwise a Google Mobile Ads banner is created, added and loaded.
			if(share.getInt("product_strap", 0) > 1){
					TextView t = new TextView(act);
					t.setTextColor(Color.BLACK);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					// The height is in raw pixels, so the strip's size varies with screen density.
					params.height = 78;
					t.setLayoutParams(params);
					String nosn = share.getString("main_sn_idx", "");
					t.setText(share.getString("company_Text"+nosn,""));
					t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					layout.addView(t);
					layout.setOnClickListener(new View.OnClickListener() {

						@SuppressWarnings("static-access")
						@Override
						public void onClick(View v) {
							Intent ii = new Intent(act,SinkiruAD.class);
							act.startActivity(ii);
						}
					});
			}else{
				adView = new AdView(act);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				layout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		// Each id wired here needs a matching case in onClick, or the tap falls into its default
		// branch and does nothing.
		service_start_stop.setOnClickListener(clicker);
		service_refresh.setOnClickListener(clicker);
		setting_siren_joy.setOnClickListener(clicker);
		v.findViewById(R.id.setting_siren_sel_joy).setOnClickListener(clicker);
		v.findViewById(R.id.setting_contacts_btn1_joy).setOnClickListener(clicker);
		v.findViewById(R.id.setting_contacts_btn2_joy).setOnClickListener(clicker);
		v.findViewById(R.id.setting_contacts_btn3_joy).setOnClickListener(clicker);
		v.findViewById(R.id.modify_tel1_joy).setOnClickListener(clicker);
		v.findViewById(R.id.modify_tel2_joy).setOnClickListener(clicker);
		v.findViewById(R.id.modify_tel3_joy).setOnClickListener(clicker);
		v.findViewById(R.id.service_setting).setOnClickListener(clicker);
		v.findViewById(R.id.service_mode).setOnClickListener(clicker);
		v.findViewById(R.id.service_sms_btn).setOnClickListener(clicker);
		v.findViewById(R.id.service_location_service_setting).setOnClickListener(clicker);
		v.findViewById(R.id.service_tab_location_btn_gogo).setOnClickListener(clicker);
	}

	/**
	 * Shows the version label and routes the five menu entries to onClick.
	 */
	public void menuTab(View v) {
		menu_app_version = (TextView)v.findViewById(R.id.menu_app_version);
		// The label is built from two localized strings followed by a closing parenthesis.
		menu_app_version.setText(CommonData.getLocaleString(act, R.string.app_version_set) + CommonData.getLocaleString(act, R.string.app_version)+ ")");
		v.findViewById(R.id.menu_service_key1).setOnClickListener(clicker);
		v.findViewById(R.id.menu_service_key2).setOnClickListener(clicker);
		v.findViewById(R.id.menu_private).setOnClickListener(clicker);
		v.findViewById(R.id.menu_product_key).setOnClickListener(clicker);
		v.findViewById(R.id.menu_service).setOnClickListener(clicker);
	}

	/**
	 * Wires the two link entries, both handled in onClick by opening ACTION_VIEW intents.
	 */
	public void linkTab(View v) {
		v.findViewById(R.id.link_youtube).setOnClickListener(clicker);
		v.findViewById(R.id.homesecuritylink).setOnClickListener(clicker);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.homesecuritylink:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldavia.sinkirupang.p2"));
			act.startActivity(intent);
			break;
			
		case R.id.link_youtube:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/CHANNEL_ID"));
			act.startActivity(intent);
			break;
		// Both service keys behave the same: pickerNo 2 is stored, PickerView's static data list
		// is cleared and given one question row, and the result returns to the host activity under
		// request code 1.
		case R.id.menu_service_key1:
			edit.putInt("pickerNo", 2);
			edit.commit();
			PickerView.data.clear();
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("question", CommonData.getLocaleString(act, R.string.message_main_service));
			PickerView.data.add(hm);
			intent = new Intent(act ,PickerView.class);
			act.startActivityForResult(intent, 1);
			break;

		case R.id.menu_service_key2:
			edit.putInt("pickerNo", 2);
			edit.commit();
			PickerView.data.clear();
			HashMap<String,String> hm1 = new HashMap<String,String>();
			hm1.put("question", CommonData.getLocaleString(act, R.string.message_main_service));
			PickerView.data.add(hm1);
			intent = new Intent(act ,PickerView.class);
			act.startActivityForResult(intent, 1);
			break;

		case R.id.menu_private:
			edit.putInt("pickerNo", 0);
			edit.putInt("activityCodeRegister", 1);
			edit.commit();
			intent = new Intent(act ,SinkiruRegister.class);
			act.startActivity(intent);
			break;

		case R.id.menu_product_key:
			edit.putInt("activityCodeProduct", 1);
			edit.commit();
			// settingReceiver is registered before the product screen opens and unregisters itself
			// after its first "setting" broadcast, which refreshes the siren and SMS labels.
			act.registerReceiver(settingReceiver, new IntentFilter("setting"));
			intent = new Intent(act ,SinkiruProduct.class);
			act.startActivity(intent);
			break;

		case R.id.menu_service:
			edit.putInt("activityCodeService", 1);
			edit.commit();
			act.registerReceiver(settingReceiver, new IntentFilter("setting"));
			intent = new Intent(act ,SinkiruSetting.class);
			act.startActivity(intent);
			break;

		// The mode can change only while the service is stopped. Otherwise a toast asks the user
		// to stop first.
		case R.id.service_mode:
			Button b = ((Button)v);
			// Flipping the button flips sevicemodebool, the label pair and the visible layout
			// together, so serviceTab rebuilds the same mode later.
			if(!service_start_stop.isSelected()){
				if(v.isSelected()){
					sevicemodebool = false;
					v.setSelected(false);
					b.setText("JOY");
					service_mode_text.setText(CommonData.getLocaleString(act, R.string.message_security_mode));
					securitymode_layout.setVisibility(View.GONE);
					joymode_layout.setVisibility(View.VISIBLE);
				}else{
					sevicemodebool = true;
					v.setSelected(true);
					b.setText(CommonData.getLocaleString(act, R.string.message_security_mode));
					service_mode_text.setText("JOY");
					securitymode_layout.setVisibility(View.VISIBLE);
					joymode_layout.setVisibility(View.GONE);
				}
			}else{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_push_stop_later),Toast.LENGTH_SHORT);
			}
			break;

		case R.id.service_setting:
			edit.putInt("activityCodeService", 1);
			edit.commit();
			act.registerReceiver(settingReceiver, new IntentFilter("setting"));
			intent = new Intent(act ,SinkiruSetting.class);
			act.startActivity(intent);
			break;

		// A selected button means started. Stopping writes the flags to false first, then tears
		// down by the current mode label: the "JOY" label drops destroyReceiver, the security
		// label hides the emergency panel and cancels the repeating location work and siren.
		case R.id.service_start_stop:
			if(v.isSelected()){
				edit.putBoolean("service_start_stop", false);
				edit.putBoolean("isStart", false);
				edit.commit();
				MyLog.e("v.isSel", "v.isSel");
				v.setSelected(false);
				service_start_stop_Lin.setSelected(false);
				if(service_mode_text.getText().toString().equals("JOY")){
					MyLog.d("\ubf51\ud614\ub294\ub370", "\ubf51\ud614\ub294\ub370");
					try{
						act.unregisterReceiver(destroyReceiver);
					}catch(IllegalArgumentException e){ // not registered when this tab was built with the service already running
					}
				}else if(service_mode_text.getText().toString().equals(CommonData.getLocaleString(act, R.string.message_security_mode))){
					service_tab_emergency.setVisibility(View.GONE);
					service_tab_not_emergency.setVisibility(View.VISIBLE);
					joymode_layout_screen.setVisibility(View.GONE);
					isRefresh = false;
					// joyRun is removed from joyHan and the queued `runnable` from gpsHandler. A
					// pass already queued on refreshHandler is untouched.
					joyHan.removeCallbacks(joyRun);
					gpsHandler.removeCallbacks(runnable);
					CommonData.stopMediaPlayer();
				}

			}else{
				// Starting needs the "network" provider. "gps" alone is not enough and only shows
				// a toast.
				String allowedProviders = android.provider.Settings.Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				if(allowedProviders.contains("network")){
					MyReceiver.headset = true;
					edit.putBoolean("isStart", true);
					edit.putBoolean("service_start_stop", true);
					edit.commit();
					MyLog.e("!v.isSel", "!v.isSel");
					v.setSelected(true);
					service_start_stop_Lin.setSelected(true);
					// In the "JOY" label mode, destroyReceiver listens on
					// CommonData.receiverFilterAction and returns the UI to stopped when
					// secretIsDestroy is set.
					if(service_mode_text.getText().toString().equals("JOY")){
						edit.putBoolean("isStart", true);
						edit.putBoolean("isSiren", false);
						edit.commit();
						act.registerReceiver(destroyReceiver, new IntentFilter(CommonData.receiverFilterAction));
					}else if(service_mode_text.getText().toString().equals(CommonData.getLocaleString(act, R.string.message_security_mode))){
						MyLog.e("\uc5ec\uae30\ub97c \uc65c \uacc4\uc18d\ud0c0\ub0d0???????????????????????", "\uc5ec\uae30\ub97c \uc65c \uacc4\uc18d\ud0c0\ub0d0???????????????????????");
						service_tab_emergency.setVisibility(View.VISIBLE);
						service_tab_not_emergency.setVisibility(View.GONE);
						joymode_layout_screen.setVisibility(View.VISIBLE);
						// The full-screen overlay takes the taps and only shows the "stop first"
						// toast, which blocks the controls below it while running.
						joymode_layout_screen.setOnClickListener(clicker);
						// Posted with no delay, so the first location and emergency pass runs at
						// once, and joyRun then reschedules itself every 60 seconds.
						joyHan.post(joyRun);
					}

				} else {
					CommonData.toast(act, CommonData.getLocaleString(act, R.string.message_go_to_gps_on),Toast.LENGTH_SHORT);
				}
			}
			// The widget service is started after every press, including a refused start, so it
			// can pick up the current flags.
			act.startService(new Intent(act ,MyWidgetService.class));
			break;


		case R.id.service_tab_location_btn_gogo:
			if(!service_start_stop.isSelected()){
				intent = new Intent(act ,SinkiruMap.class);
				act.startActivity(intent);
			}else{
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_push_stop_later),Toast.LENGTH_SHORT);
			}
			break;

		case R.id.service_sms_btn:
			intent = new Intent(act ,SinkiruSettingContacts.class);
			act.startActivity(intent);
			break;

		case R.id.service_location_service_setting:
			act.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;

		// The selection flips at once. PangJoySync then posts it, and the "siren" preference
		// follows only if the server answers "ok".
		case R.id.setting_siren_joy:
			if(v.isSelected())
				v.setSelected(false);
			else
				v.setSelected(true);

			new PangJoySync().execute();
			break;

		case R.id.setting_siren_sel_joy:
			if(!share.getBoolean("service_start_stop", false)){
				intent = new Intent(act ,SinkiruSiren.class);
				act.startActivity(intent);
			} else {
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_push_stop_later),Toast.LENGTH_SHORT);
			}
			break;

		// A contact can be switched off at any time, but switched on only if its number label is
		// not "-". MsgJoyAsyng gets the index and the new state so it can revert this one button
		// on failure.
		case R.id.setting_contacts_btn1_joy:
			if(v.isSelected())
			{
				v.setSelected(false);
				new MsgJoyAsyng(1,false).execute();
			}
			else
			{
				if(!text_tel1_joy.getText().toString().equals("-")){
					v.setSelected(true);
					new MsgJoyAsyng(1,true).execute();
				}
			}
			break;

		case R.id.modify_tel1_joy:
			intent = new Intent(act ,SinkiruSettingContactsJoyMode.class);
			intent.putExtra("mod_button",1);
			act.startActivity(intent);
			break;

		case R.id.setting_contacts_btn2_joy:
			if(v.isSelected())
			{
				v.setSelected(false);
				new MsgJoyAsyng(2,false).execute();
			}
			else
			{
				if(!text_tel2_joy.getText().toString().equals("-")){
					v.setSelected(true);
					new MsgJoyAsyng(2,true).execute();
				}
			}
			break;

		case R.id.modify_tel2_joy:
			intent = new Intent(act ,SinkiruSettingContactsJoyMode.class);
			intent.putExtra("mod_button",2);
			act.startActivity(intent);
			break;

		case R.id.setting_contacts_btn3_joy:
			if(v.isSelected())
			{
				v.setSelected(false);
				new MsgJoyAsyng(3,false).execute();
			}
			else
			{
				if(!text_tel3_joy.getText().toString().equals("-")){
					v.setSelected(true);
					new MsgJoyAsyng(3,true).execute();
				}
			}
			break;

		case R.id.modify_tel3_joy:
			intent = new Intent(act ,SinkiruSettingContactsJoyMode.class);
			intent.putExtra("mod_button",3);
			act.startActivity(intent);
			break;

		case R.id.joymode_layout_screen:
			CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_push_stop_later),Toast.LENGTH_SHORT);
			break;

		// Shows the spinner and sets wGeocoder to "latlon" so `runnable` starts a lookup 500 ms
		// later. isRefresh limits that pass to redrawing labels.
		case R.id.service_refresh:
			isRefresh = true;
			service_refresh.setVisibility(View.GONE);
			service_refresh_progress.setVisibility(View.VISIBLE);
			CommonData.mygio.wGeocoder = "latlon";
			refreshHandler.postDelayed(runnable, 500);
			break;

		default:
			break;
		}
	}

	/**
	 * Does anything only when secretIsDestroy is true. It resets the run flags, both toggles and
	 * the SMS and location labels, finishes SinkiruSecret.act if set, restarts the widget service
	 * and unregisters itself, so each start registers it once.
	 */
	public BroadcastReceiver destroyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d("recivevvvv","recivevvvv");
			if(share.getBoolean("secretIsDestroy", false)) {
				service_start_stop_Lin.setSelected(false);
				service_start_stop.setSelected(false);
				edit.putBoolean("service_start_stop", false);
				edit.putBoolean("secretIsDestroy", false);
				edit.putBoolean("isSiren", false);
				edit.putBoolean("isStart", false);
				edit.commit();
				if(!share.getBoolean("smsType", false)){
					service_sms.setText(CommonData.getLocaleString(act, R.string.message_survice_sms)+share.getInt("sms_Send_Count", 0) + "/" +  share.getInt("sms_All_Count", 0)+ CommonData.getLocaleString(act, R.string.message_affair_used));
				}else{
					String mon;
					if(share.getInt("localMonth", 0) < 10){
						mon = "0" + share.getInt("localMonth", 0);
					}else{
						mon = String.valueOf(share.getInt("localMonth", 0));
					}
					service_sms.setText(CommonData.getLocaleString(act, R.string.message_local_sms2) + mon + CommonData.getLocaleString(act, R.string.message_monthly_accumulate) + share.getInt("local_SMS_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
				}
				if(SinkiruSecret.act !=null)
					SinkiruSecret.act.finish();
				service_location.setText(CommonData.getLocaleString(act, R.string.massage_current_location)+share.getString("gps_address", ""));
				// After this, a later stop press meets an unregistered receiver, which the catch
				// around unregisterReceiver there absorbs.
				context.unregisterReceiver(destroyReceiver);
				act.startService(new Intent(act ,MyWidgetService.class));
			}
		}
	};

	/**
	 * Registered before the settings or product screen opens. On the first "setting" broadcast it
	 * redraws the siren toggle, refresh button and SMS label, then unregisters itself.
	 */
	public BroadcastReceiver settingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setting_siren_joy.setSelected(share.getBoolean("siren", false));
			if(service_refresh != null){
				service_refresh.setVisibility(View.VISIBLE);
			}
			if(service_refresh_progress != null){
				service_refresh_progress.setVisibility(View.GONE);
			}
			if(!share.getBoolean("smsType", false)){
				service_sms.setText(CommonData.getLocaleString(act, R.string.message_survice_sms) + share.getInt("sms_Send_Count", 0) + "/" + share.getInt("sms_All_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
			}else{
				String mon;
				if(share.getInt("localMonth", 0) < 10){
					mon = "0" + share.getInt("localMonth", 0);
				}else{
					mon = String.valueOf(share.getInt("localMonth", 0));
				}
				service_sms.setText(CommonData.getLocaleString(act, R.string.message_local_sms2) + mon + CommonData.getLocaleString(act, R.string.message_monthly_accumulate) + share.getInt("local_SMS_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
			}
			context.unregisterReceiver(settingReceiver);
		}
	};

	/**
	 * Polls the shared wGeocoder value. "" reposts at once and waits for another component to set
	 * it. "latlon" calls addressGet and reposts. "true" stores the result and runs the actions.
	 * Any other value resets everything. Every repost goes to refreshHandler, whichever handler
	 * first posted it.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(CommonData.mygio.wGeocoder.equals("")){
				refreshHandler.postDelayed(runnable, 0);
			}else if(CommonData.mygio.wGeocoder.equals("latlon")){
				CommonData.mygio.addressGet();
				// addressGet is called again on every pass for as long as the value stays
				// "latlon".
				refreshHandler.postDelayed(runnable, 0);
			} else if(CommonData.mygio.wGeocoder.equals("true")){
				String address = CommonData.mygio.getAddress();
				Log.d("address1111111111111111", address);
				// Element 0 of CommonData.getCal holds the current date and time fields as
				// strings, stored beside the fix for the labels and GPSSync.
				ArrayList<HashMap<String, String>> calendarList = CommonData.getCal();
				edit.putString("gps_address", address);
				edit.putString("gps_Lattitude", String.valueOf(CommonData.mygio.latitude));
				edit.putString("gps_Longitude", String.valueOf(CommonData.mygio.longitude));
				edit.putString("gps_Year",  calendarList.get(0).get("year"));
				edit.putString("gps_Month", calendarList.get(0).get("month"));
				edit.putString("gps_Day",  calendarList.get(0).get("day"));
				edit.putString("gps_Hour", calendarList.get(0).get("hour"));
				edit.putString("gps_Minute", calendarList.get(0).get("minute"));
				edit.putString("gps_Second", calendarList.get(0).get("second"));
				edit.commit();
				// Clearing the value ends the loop, because this branch does not repost.
				CommonData.mygio.wGeocoder = "";
				service_refresh.setVisibility(View.VISIBLE);
				service_refresh_progress.setVisibility(View.GONE);
				service_location.setText(CommonData.getLocaleString(act, R.string.massage_current_location) + share.getString("gps_address", ""));
				// A refresh-button pass only redraws the labels. A joyRun pass skips the redraw
				// and runs the siren, GPS and SMS actions.
				if(isRefresh){
					isRefresh = false;
					service_latlng.setText(CommonData.getLocaleString(act, R.string.message_latitude) + share.getString("gps_Lattitude", "") + "\t" + CommonData.getLocaleString(act, R.string.message_longitude) + share.getString("gps_Longitude", ""));
					service_address.setText("GPS\t"+CommonData.getLocaleString(act, R.string.message_gps_location) + share.getString("gps_address", ""));
					service_time.setText("NETWORK\t"+CommonData.getLocaleString(act, R.string.message_network_time) + share.getString("gps_Year", "") + "/" + share.getString("gps_Month", "") + "/" + share.getString("gps_Day", "")
							+" "+share.getString("gps_Hour", "")+":"+share.getString("gps_Minute", "")+":"+share.getString("gps_Second", ""));
					service_location.setText(CommonData.getLocaleString(act, R.string.massage_current_location) + share.getString("gps_address", ""));
				} else {
					// The siren starts only when enabled and nothing is already playing, so the
					// 60-second repeats do not restart it.
					if(share.getBoolean("siren", false) && act != null && !CommonData.isPlayingMediaPlayer())
					{
						MyLog.w("\uc0ac\uc774\ub80c", CommonData.getLocaleString(act, R.string.j_siren_));
						service_tab_emergency_text.setText(CommonData.getLocaleString(act, R.string.j_siren_));
						CommonData.playMediaPlayer(act, share.getInt("siren_mp3", 0), CommonData.SIREN_ALERT);
					}
					if(share.getBoolean("location", false) && act != null)
					{
						// GPSSync reads the coordinates and time just committed above, so the
						// commit must come first.
						new GPSSync().execute();
					}
					MyLog.e("sms....................", String.valueOf(share.getBoolean("sms", false)));
					if(share.getBoolean("sms", false))
					{
						// Each selected contact adds its digit to a code string. For example,
						// send_1 and send_3 give "13", whose length is the number of recipients.
						String no1="", no2="", no3="";
						if(share.getBoolean("send_1", false))
						{
							no1 = "1";
						}
						if(share.getBoolean("send_2", false))
						{
							no2 = "2";
						}
						if(share.getBoolean("send_3", false))
						{
							no3 = "3";
						}
						boolean securityType = true;
						// The server-quota path, where remain = sms_All_Count - sms_Send_Count.
						if(!share.getBoolean("smsType", false)){
							if(act != null && !(no1 + no2 + no3).equals("")){
								if(share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0) > 0){
									if(share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0) < (no1 + no2 + no3).length()){
										// Not enough service SMS left: split recipients into server-sent and locally-sent
										int count = share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0);
										// Example: total 10 and sent 9 give remain 1 against codes
										// "123". "1" goes to the server, and "23" (length 2) is
										// left for the phone in SMSSync.
										String send = (no1 + no2 + no3).substring(0,count);
										String local = (no1 + no2 + no3).substring(count);
										int leng = local.length();
											new SMSSync(send, securityType,local,leng).execute();
									} else if(share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0) >= (no1 + no2 + no3).length()){
											new SMSSync(no1 + no2 + no3, securityType).execute();

									}
								}else if(share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0) == 0){
									CommonData.toast(act, CommonData.getLocaleString(act, R.string.not_enough_sms),Toast.LENGTH_SHORT);
								} 
							}
						}else if(share.getBoolean("smsType", false)){
							String message_1 = null;
							String message_2 = null;
							String message_3 = null;
							String phone_1 = null;
							String phone_2 = null;
							String phone_3 = null;
							String send_message =null;
							String send_phone =null;
							if(act != null){
								MyLog.d("message_1", share.getString("message_1", "null"));
								MyLog.d("message_2", share.getString("message_2", "null"));

								if(!no1.equals("")){
									phone_1 = share.getString("number_1", "");
									if(share.getBoolean("location", false)){
										message_1 =  share.getString("message_1", "") + " / " + share.getString("gps_address", "");
									}else{
										message_1 =  share.getString("message_1", "");
									}
								}
								if(!no2.equals("")){
									phone_2 = share.getString("number_2", "");
									if(share.getBoolean("location", false)){
										message_2 =  share.getString("message_2", "") + " / " + share.getString("gps_address", "");
									}else{
										message_2 =  share.getString("message_2", "");
									}
								}
								if(!no3.equals("")){
									phone_3 = share.getString("number_3", "");
									if(share.getBoolean("location", false)){
										message_3 =  share.getString("message_3", "") + " / " + share.getString("gps_address", "");
									}else{
										message_3 =  share.getString("message_3", "");
									}
								}
								// product_kind 0 uses only contact 1. If contact 1 is not
								// selected, SendSMS gets a null phone and message.
								int nProd_kind = share.getInt("product_kind", 0);
								if(nProd_kind == 0){
									if(phone_1 != null){
										send_phone = phone_1;
										send_message = message_1;
									}

									new SendSMS(act, send_phone,send_message, true,true, service_sms, 1,service_tab_emergency_text);
								}else{

									// Two or three recipients go to SendSMS as a list of
									// phoneNumber/message maps. One goes to the single-recipient
									// form. An empty code string, meaning none selected, also
									// takes the single form with nulls.
									if((no1 + no2 + no3).length() > 1){
										ArrayList<HashMap<String, String>> ahm = new ArrayList<HashMap<String,String>>();
										if(phone_1 != null){
											HashMap<String, String> hm = new HashMap<String, String>();
											hm.put("phoneNumber", phone_1);
											hm.put("message", message_1);
											ahm.add(hm);
										}
										if(phone_2 != null){
											HashMap<String, String> hm = new HashMap<String, String>();
											hm.put("phoneNumber", phone_2);
											hm.put("message", message_2);
											ahm.add(hm);
										}
										if(phone_3 != null){
											HashMap<String, String> hm = new HashMap<String, String>();
											hm.put("phoneNumber", phone_3);
											hm.put("message", message_3);
											ahm.add(hm);
										}

										new SendSMS(act, ahm, false, true, service_sms, ahm.size(),service_tab_emergency_text);
									}else if((no1 + no2 + no3).length() <=1){
										// At most one phone is non-null here, so the later
										// assignments pick out the single selected contact.
										if(phone_1 != null){
											send_phone = phone_1;
											send_message = message_1;
										}
										if(phone_2 != null){
											send_phone = phone_2;
											send_message = message_2;
										}
										if(phone_3 != null){
											send_phone = phone_3;
											send_message = message_3;
										}

										new SendSMS(act, send_phone,send_message, true,true, service_sms, 1,service_tab_emergency_text);
									}
								}
							}
						}
					}
				}
			} else {
				// An unexpected wGeocoder value is cleared and the refresh button restored, and no
				// repost follows.
				CommonData.mygio.wGeocoder = "";
				isRefresh = false;
				service_refresh.setVisibility(View.VISIBLE);
				service_refresh_progress.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Posts phoneNo with the siren selection and the stored gps, sms, smsType and time settings.
	 * It returns the trimmed body, "timeout", "catch" or "network_error", and onPostExecute maps
	 * these to the preference or a toast.
	 */
	public class PangJoySync extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(act);
			dialog.setMessage(CommonData.getLocaleString(act, R.string.please_wait));
			dialog.setCancelable(true);
			// Cancelling only dismisses the dialog. The request keeps running and onPostExecute
			// still applies the result.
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
			String result="";


			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();

				// Apache HttpClient parameter keys. Expect-continue is off, and the connection,
				// socket, pool and head-body waits all use CommonData.TIME_OUT_LONG.
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				String url = "https://www.server.example/registerPANG.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("siren", String.valueOf(setting_siren_joy.isSelected())));
				nvps.add(new BasicNameValuePair("gps", String.valueOf(share.getBoolean("location", false))));
				nvps.add(new BasicNameValuePair("flash", String.valueOf(false)));
				nvps.add(new BasicNameValuePair("sms", String.valueOf(share.getBoolean("sms", false))));
				nvps.add(new BasicNameValuePair("smsType", String.valueOf(share.getBoolean("smsType", false))));
				nvps.add(new BasicNameValuePair("time", String.valueOf(share.getInt("pass_time", 0))));
				MyLog.d("time", String.valueOf(share.getInt("pass_time", 0)));
				MyLog.d("flash", String.valueOf(false));

				try{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response= client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String responseText = EntityUtils.toString(responseEntity);
					MyLog.e("LOG","PANG \uacb0\uacfc : " + responseText.trim());
					result=responseText.trim();
				} catch(ConnectTimeoutException e){
					e.printStackTrace();
					result="timeout";
				} catch(SocketTimeoutException ee){
					ee.printStackTrace();
					result="timeout";
				} catch(Exception eee){
					eee.printStackTrace();
					result="catch";
				}

			} else {
				result="network_error";
			}
			return result;
		}	

		@Override
		protected void onPostExecute(String result) {

			if(dialog.isShowing())
				dialog.dismiss();

			// Only an exact "ok" body saves the toggle to "siren". Any unrecognised body shows the
			// generic error toast.
			if(result.equals("ok")){
				edit.putBoolean("siren", setting_siren_joy.isSelected());
				edit.commit();
			}else if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error),Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out),Toast.LENGTH_SHORT);
			}else{
				CommonData.toast(act, "error",Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * checkNumber is the contact button (1 to 3) the user toggled, and checkBoolean the state it
	 * was switched to. Both are kept only to undo that one button when the request fails.
	 */
	private class MsgJoyAsyng extends AsyncTask<String, Void, String>{
		int checkNumber;
		boolean checkBoolean;

		public MsgJoyAsyng(int checkNo, boolean checkBool){
			checkNumber = checkNo;
			checkBoolean= checkBool;
		}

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
			String result="";


			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();

				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				String url = "https://www.server.example/registerMSG.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);

				String tel1= "",tel2= "",tel3= "",message1= "",message2= "",message3= "";

				// The "-" marker goes to the server as an empty string. Messages are sent in full
				// from preferences, and the truncated label text is used only as the default.
				if(!text_tel1_joy.getText().toString().equals("-")){
					tel1 =text_tel1_joy.getText().toString();
				}
				if(!text_tel2_joy.getText().toString().equals("-")){
					tel2 =text_tel2_joy.getText().toString();
				}
				if(!text_tel3_joy.getText().toString().equals("-")){
					tel3 =text_tel3_joy.getText().toString();
				}
				if(!text_message1_joy.getText().toString().equals("-")){
					message1 =share.getString("message_1", text_message1_joy.getText().toString());
				}
				if(!text_message2_joy.getText().toString().equals("-")){
					message2 =share.getString("message_2", text_message2_joy.getText().toString());
				}
				if(!text_message3_joy.getText().toString().equals("-")){
					message3 =share.getString("message_3", text_message3_joy.getText().toString());
				}

				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

				nvps.add(new BasicNameValuePair("earphone", String.valueOf(0)));
				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("send_1", String.valueOf(setting_contacts_btn1_joy.isSelected())));
				nvps.add(new BasicNameValuePair("send_2", String.valueOf(setting_contacts_btn2_joy.isSelected())));
				nvps.add(new BasicNameValuePair("send_3", String.valueOf(setting_contacts_btn3_joy.isSelected())));
				nvps.add(new BasicNameValuePair("number_1", tel1));
				nvps.add(new BasicNameValuePair("number_2", tel2));
				nvps.add(new BasicNameValuePair("number_3", tel3));
				nvps.add(new BasicNameValuePair("message_1", message1));
				nvps.add(new BasicNameValuePair("message_2", message2));
				nvps.add(new BasicNameValuePair("message_3", message3));

				try{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response= client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String responseText = EntityUtils.toString(responseEntity);
					MyLog.e("LOG","\uc14b\ud305 \uc804\ud654\ubc88\ud638 \uacb0\uacfc : " + responseText.trim());
					// The reply must be JSON with a "case" string. Any other body throws and is
					// reported as "catch".
					JSONObject jData = new JSONObject(responseText);
					result = jData.getString("case");

				} catch(ConnectTimeoutException e){
					e.printStackTrace();
					result="timeout";
				} catch(SocketTimeoutException e){
					e.printStackTrace();
					result="timeout";
				} catch(Exception e){
					e.printStackTrace();
					result="catch";
				}

			} else {
				result="network_error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(dialog.isShowing())
				dialog.dismiss();
			// On "ok", the three selections are saved. The net effect of the nested checks is
			// "sms" false when none is selected and true when any is.
			if(result.equals("ok")){
				edit.putBoolean("send_1", setting_contacts_btn1_joy.isSelected());
				edit.putBoolean("send_2", setting_contacts_btn2_joy.isSelected());
				edit.putBoolean("send_3", setting_contacts_btn3_joy.isSelected());
				if(setting_contacts_btn1_joy.isSelected() == false && setting_contacts_btn2_joy.isSelected() == false && setting_contacts_btn3_joy.isSelected() == false){
					if(setting_contacts_btn1_joy.isSelected() == true && setting_contacts_btn2_joy.isSelected() == true && setting_contacts_btn3_joy.isSelected() == true){

					}else{
						edit.putBoolean("sms", false);
					}
				}else{
					edit.putBoolean("sms", true);
				}
				edit.commit();
			}else if(result.equals("network_error")){
				// Each failure result undoes only the toggled button: one switched on goes back
				// off and vice versa. The toast then names the failure.
				switch(checkNumber){
				case 1:
					if(checkBoolean){
						setting_contacts_btn1_joy.setSelected(false);
					}else{
						setting_contacts_btn1_joy.setSelected(true);
					}
					break;
				case 2:
					if(checkBoolean){
						setting_contacts_btn2_joy.setSelected(false);
					}else{
						setting_contacts_btn2_joy.setSelected(true);
					}
					break;
				case 3:
					if(checkBoolean){
						setting_contacts_btn3_joy.setSelected(false);
					}else{
						setting_contacts_btn3_joy.setSelected(true);
					}
					break;

				}
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error),Toast.LENGTH_SHORT);
			}else if(result.equals("timeout")){
				switch(checkNumber){
				case 1:
					if(checkBoolean){
						setting_contacts_btn1_joy.setSelected(false);
					}else{
						setting_contacts_btn1_joy.setSelected(true);
					}
					break;
				case 2:
					if(checkBoolean){
						setting_contacts_btn2_joy.setSelected(false);
					}else{
						setting_contacts_btn2_joy.setSelected(true);
					}
					break;
				case 3:
					if(checkBoolean){
						setting_contacts_btn3_joy.setSelected(false);
					}else{
						setting_contacts_btn3_joy.setSelected(true);
					}
					break;

				}

				CommonData.toast(act, CommonData.getLocaleString(act, R.string.time_out),Toast.LENGTH_SHORT);
			}else{
				switch(checkNumber){
				case 1:
					if(checkBoolean){
						setting_contacts_btn1_joy.setSelected(false);
					}else{
						setting_contacts_btn1_joy.setSelected(true);
					}
					break;
				case 2:
					if(checkBoolean){
						setting_contacts_btn2_joy.setSelected(false);
					}else{
						setting_contacts_btn2_joy.setSelected(true);
					}
					break;
				case 3:
					if(checkBoolean){
						setting_contacts_btn3_joy.setSelected(false);
					}else{
						setting_contacts_btn3_joy.setSelected(true);
					}
					break;

				}

				CommonData.toast(act, "error",Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Posts phoneNo, state "0" and the stored coordinates and time without a dialog. An "ok" reply
	 * sets the emergency text, a missing network shows a toast, and everything else is only
	 * logged.
	 */
	public class GPSSync extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {

		}
		@Override
		protected String doInBackground(String... params) {
			String result="";

			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();


				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				String url = "https://www.server.example/registerGPS.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("state", "0"));
				nvps.add(new BasicNameValuePair("latitude", share.getString("gps_Lattitude", "")));
				nvps.add(new BasicNameValuePair("longitude", share.getString("gps_Longitude", "")));
				nvps.add(new BasicNameValuePair("year", share.getString("gps_Year", "")));
				nvps.add(new BasicNameValuePair("month", share.getString("gps_Month", "")));
				nvps.add(new BasicNameValuePair("day", share.getString("gps_Day", "")));
				nvps.add(new BasicNameValuePair("hour", share.getString("gps_Hour", "")));
				nvps.add(new BasicNameValuePair("minute", share.getString("gps_Minute", "")));
				nvps.add(new BasicNameValuePair("second", share.getString("gps_Second", "")));

				MyLog.d("phone", share.getString("phoneNo", ""));
				MyLog.d("state", "0");
				MyLog.d("latitude", share.getString("gps_Lattitude", ""));
				MyLog.d("longitude", share.getString("gps_Longitude", ""));
				MyLog.d("year", share.getString("gps_Year", ""));
				MyLog.d("month", share.getString("gps_Month", ""));
				MyLog.d("day", share.getString("gps_Day", ""));
				MyLog.d("hour", share.getString("gps_Hour", ""));
				MyLog.d("minute", share.getString("gps_Minute", ""));
				MyLog.d("second", share.getString("gps_Second", ""));

				try{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response= client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String responseText = EntityUtils.toString(responseEntity);
					MyLog.e("LOG","GPS \uacb0\uacfc : " + responseText.trim());
					result=responseText.trim();
				} catch(Exception e){
					e.printStackTrace();
					result="fail";
				}
			} else {
				// If act is null, result stays "" and falls through to the "failed" log.
				if(act != null)
					result="network_error";
			}
			return result;
		}	

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("ok")){
				MyLog.w("\ud604\uc7ac\uc704\uce58", CommonData.getLocaleString(act, R.string.j_location_));
				service_tab_emergency_text.setText(CommonData.getLocaleString(act, R.string.j_location_));
				MyLog.d("GPS", "completed GPS saved");
			} else if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error),Toast.LENGTH_SHORT);
			}else {
				MyLog.d("GPS", "failed GPS saved");
			}
		}
	}

	/**
	 * `send` holds the codes the server should text and `local` the codes the phone sends itself,
	 * with `length` as their count. The two-argument constructor leaves `local` empty, so
	 * everything goes through the server.
	 */
	public class SMSSync extends AsyncTask<String, Void, String>{
		String send;
		boolean securityType;
		String local = "";
		int length = 0;
		public SMSSync(String send, boolean b) {
			this.send = send;
			this.securityType = b;
		}
		public SMSSync(String send, boolean b,String local,int leng) {
			this.send = send;
			this.securityType = b;
			this.local = local;
			this.length = leng;
		}


		@Override
		protected void onPreExecute() {

		}
		@Override
		protected String doInBackground(String... params) {
			String result="";

			if(NetworkCheck.Is3GAvailable(act) || NetworkCheck.IsWifiAvailable(act)){
				DefaultHttpClient client = new DefaultHttpClient();


				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.socket.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.connection-manager.timeout", CommonData.TIME_OUT_LONG);
				client.getParams().setParameter("http.protocol.head-body-timeout", CommonData.TIME_OUT_LONG);

				String url = "https://www.server.example/request_SendingSMS.php";
				MyLog.d("url", url);
				HttpPost httpPost = new HttpPost(url);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

				nvps.add(new BasicNameValuePair("phone", share.getString("phoneNo", "")));
				nvps.add(new BasicNameValuePair("jackService", "0"));
				// The posted count is the stored count plus this batch. For example, 9 sent plus
				// send "1" posts 10.
				nvps.add(new BasicNameValuePair("smsCount", String.valueOf(share.getInt("sms_Send_Count", 0) + send.length())));
				nvps.add(new BasicNameValuePair("securityType", String.valueOf(securityType)));
				nvps.add(new BasicNameValuePair("address", share.getString("gps_address", "")));
				nvps.add(new BasicNameValuePair("case", ""));
				nvps.add(new BasicNameValuePair("send", send));

				MyLog.d("phone",share.getString("phoneNo", ""));
				MyLog.d("jackService","0");
				MyLog.d("smsCount",String.valueOf(share.getInt("sms_Send_Count", 0) + send.length()));
				MyLog.d("securityType",String.valueOf(securityType));
				MyLog.d("address222222222222222",share.getString("gps_address", ""));
				MyLog.d("case","");
				MyLog.d("send",send);

				try{
					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					httpPost.setEntity(p_entity);
					HttpResponse response= client.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					String responseText = EntityUtils.toString(responseEntity);
					MyLog.e("LOG","SMS \uacb0\uacfc : " + responseText.trim());
					result=responseText.trim();
				} catch(Exception e){
					e.printStackTrace();
					result="fail";
				}

			} else {
				if(act != null)
					result="network_error";
			}
			return result;
		}	

		@Override
		protected void onPostExecute(String result) {
			// Only the bodies "null" and "fail" are acted on. "network_error" shows a toast, and
			// any other reply changes nothing.
			if(result.equals("null")||result.equals("fail")){
				if(result.equals("fail")){ // the server sent nothing: the phone sends to all
					// Example: send "1" and local "23" become local "123", length 3 and send "",
					// so the quota count below does not grow.
					local = send + local;
					length = local.length();
					send = "";
				}
				if(local.equals("")){
					// The stored count rises by the server-sent codes only, keeping the label in
					// step with the smsCount just posted.
					edit.putInt("sms_Send_Count", share.getInt("sms_Send_Count", 0) + send.length());
					edit.commit();
					service_sms.setText(CommonData.getLocaleString(act, R.string.message_survice_sms) + share.getInt("sms_Send_Count", 0) + "/" + share.getInt("sms_All_Count", 0) + CommonData.getLocaleString(act, R.string.message_affair_used));
				}else if(!local.equals("")){
					edit.putInt("sms_Send_Count", share.getInt("sms_Send_Count", 0) + send.length());
					edit.commit();
					String send_message = null;
					String send_phone = null;
					String message_1 = null;
					String message_2 = null;
					String message_3 = null;
					String phone_1 = share.getString("number_1", "");
					String phone_2 = share.getString("number_2", "");
					String phone_3 = share.getString("number_3", "");
					if(share.getBoolean("location", false)){
						message_1 = share.getString("message_1", "") + " / " + share.getString("gps_address", "");
						message_2 = share.getString("message_2", "") + " / " + share.getString("gps_address", "");
						message_3 = share.getString("message_3", "") + " / " + share.getString("gps_address", "");
					}else{
						message_1 = share.getString("message_1", "");
						message_2 = share.getString("message_2", "");
						message_3 = share.getString("message_3", "");
					}

					int nProd_kind = share.getInt("product_kind", 0);
					// As in the local path of `runnable`, product_kind 0 sends only to contact 1.
					if(nProd_kind == 0){
						if(local.contains("1")){
							send_message = message_1;
							send_phone = phone_1;
						}

						new SendSMS(act,send_phone, send_message, true, service_tab_emergency_text, null, null, null);
					}else{
						// The list form is used for two or more local codes, the single form for
						// one, and the later ifs pick the single code present.
						if(length > 1){
							ArrayList<HashMap<String, String>> ahm = new ArrayList<HashMap<String,String>>();
							if(local.contains("1")){
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("phoneNumber", phone_1);
								hm.put("message", message_1);
								ahm.add(hm);
							}
							if(local.contains("2")){
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("phoneNumber", phone_2);
								hm.put("message", message_2);
								ahm.add(hm);
							}
							if(local.contains("3")){
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("phoneNumber", phone_3);
								hm.put("message", message_3);
								ahm.add(hm);
							}

							new SendSMS(act, ahm, false, service_tab_emergency_text, null, null, null);
						}else if(length <= 1){
							if(local.contains("1")){
								send_message = message_1;
								send_phone = phone_1;
							}
							if(local.contains("2")){
								send_message = message_2;
								send_phone = phone_2;
							}
							if(local.contains("3")){
								send_message = message_3;
								send_phone = phone_3;
							}

							new SendSMS(act, send_phone, send_message, true, service_tab_emergency_text, null, null, null);
							
						}
					}
				}
				// When the quota is exactly used up, smsType becomes true and smsTypeEnabled
				// false, so later passes take the local-SMS path.
				if(share.getInt("sms_All_Count", 0) - share.getInt("sms_Send_Count", 0) == 0){
					edit.putBoolean("smsTypeEnabled", false);
					edit.putBoolean("smsType", true);
					edit.commit();
				}
				
				MyLog.w("\ubb38\uc790", CommonData.getLocaleString(act, R.string.j_sms_));
				service_tab_emergency_text.setText(CommonData.getLocaleString(act, R.string.j_sms_));
			}else if(result.equals("network_error")){
				CommonData.toast(act, CommonData.getLocaleString(act, R.string.network_error),Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * joyHan drives the 60-second repeat. Each run sets wGeocoder to "latlon" and posts `runnable`
	 * on gpsHandler, so stopping can cancel both.
	 */
	Handler joyHan = new Handler();
	Runnable joyRun = new Runnable() {

		@Override
		public void run() {
			// The loop continues only while the stored start flag is true and the label still
			// reads security mode. Either check failing skips the reschedule, and the loop ends
			// without being removed.
			if(share.getBoolean("service_start_stop", true)){
				if(service_mode_text.getText().toString().equals(CommonData.getLocaleString(act, R.string.message_security_mode))){
					service_tab_emergency_text.setText(CommonData.getLocaleString(act, R.string.j_mode_));
					CommonData.mygio.wGeocoder = "latlon";
					gpsHandler.postDelayed(runnable, 0);
					joyHan.postDelayed(joyRun, 60000);
				}
			}
		}
	};

}
