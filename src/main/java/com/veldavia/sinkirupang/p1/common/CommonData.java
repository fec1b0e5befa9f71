/*
 * Holds the app's shared constants, static state and small helpers: server endpoint strings,
 * preference and view shortcuts, a timestamp builder, and two ways to play a siren clip. The
 * MediaPlayer path saves the audio mode and music volume in static fields, then forces
 * speakerphone, in-call mode and full volume and loops the chosen clip. stopMediaPlayer reads
 * those saved fields back, so it has to follow playMediaPlayer. The SoundPool path likewise keeps
 * its pool and stream id in static fields that stopSoundPool relies on. Because all of this state
 * is static, only one playback of each kind can be tracked at a time.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CommonData {
	public static final String FIND_PASS = "https://www.siren-service.example/findPWD.php";
	public static final String CHECK_AUTO_LOGIN = "https://www.siren-service.example/check_autoLogin.php";
	public static final String LOGIN = "https://www.siren-service.example/checkLogin.php";
	public static final String LOGIN_NEW = "https://www.siren-service.example/checkLoginNew.php";

	public static final String REGISTER_PRIVATE = "https://www.siren-service.example/registerPrivate.php";
	public static final String REGISTER_PRIVATE_TEST = "https://www.siren-service.example/registerPrivatetest.php";	
	public static final String REGISTER_PRIVATE_TR = "https://www.siren-service.example/tR.php"; 
	public static final String REGISTER_PRIVATE_NEW = "https://www.siren-service.example/registerPrivateNew.php";	
	public static final String UPDATE_PRIVATE = "https://www.siren-service.example/updatePrivate.php";
	public static final String REQUEST_USER = "https://www.siren-service.example/requestUser.php";
	
	
	public static final String REGISTER_PANG = "https://www.siren-service.example/registerPANG.php";
	
	public static final String REGISTER_SMS = "https://www.siren-service.example/registerSMS.php";
	public static final String REGISTER_MSG = "https://www.siren-service.example/registerMSG.php";
	public static final String REGISTER_GPS = "https://www.siren-service.example/registerGPS.php";
	public static final String SEND_SMS = "https://www.siren-service.example/request_SendingSMS.php";
	public static final String REQUEST_COMPANY_CONT = "https://www.siren-service.example/requestCompanyType.php";
	public static final String REGISTER_SERIAL_NO = "https://www.siren-service.example/registerSN.php";
	public static final String UPDATE_USER_SERIALNO = "https://www.siren-service.example/updateUserSerialNo.php";
	public static final String REQUEST_LOCAL_SMS = "https://www.siren-service.example/requestLocalSMS.php";
	
	public static final String REQUEST_LOCATION = "https://www.siren-service.example/requestLocation.php";
	public static final String REQUEST_LOCATION_FIRST = "https://www.siren-service.example/requestLocationFirst.php";
	public static final String REQUEST_YM = "https://www.siren-service.example/requestYM.php";

	public static final String SERVER_GCM_TEST = "https://www.siren-service.example/gcmtest.php";

	public static final String PACKAGE_NAME = "com.veldavia.sinkirupang.p1";
	
	/**
	 * These values, 0 and 1, are the same as Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so they can
	 * be passed straight to toast() as the duration.
	 */
	public static final int TOAST_SHORT = 0;
	public static final int TOAST_LONG = 1;
    public static final String MOGEF_URL = "http://m.mogef.go.kr/mobile/index.jsp";
    public static final String PRODUCT_INTRODUCE_URL = "https://www.product-info.example";
    public static final int RESULT_RETURN = 1;
    public static final int TIME_OUT_SHORT = 8000;
    public static final int TIME_OUT_LONG = 15000;
    public static final int ACTIVITY_NAME = 1;
    
    /**
     * Non-null only between playMediaPlayer and stopMediaPlayer; isPlayingMediaPlayer and
     * stopMediaPlayer test it for null.
     */
    public static MediaPlayer mp = null;
    public static AudioManager am = null;
    /**
     * audioMode and audioVolume are the settings captured just before playMediaPlayer changes
     * them; stopMediaPlayer writes them back.
     */
    public static int audioMode, audioVolume;
    public static SoundPool soundPool;
    public static int soundPoolStream;
    public static MyGio mygio = null;
    public static String receiverFilterAction = "";
    public static final String SETTING_RECEIVER_ACTION = "setting";
    public static Intent serviceIntent;
    public static final int SIREN_TEST = 1;
    public static final int SIREN_ALERT = 2;  
    public static BroadcastReceiver myreceiver;
	public static String regId;  
	/**
	 * Reads the clock once and returns a one-element list holding a single map with the keys year,
	 * month, day, hour, minute and second; every value except year is zero-padded to two digits.
	 */
	public static ArrayList<HashMap<String, String>> getCal() {
		
		Calendar c = Calendar.getInstance();
		String cY = String.valueOf(c.get(Calendar.YEAR));
		
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; for March the raw value 2
		// becomes 3 and is stored as "03".
		int cMNum = c.get(Calendar.MONTH)+1;
		int cDNum = c.get(Calendar.DATE);
		// HOUR_OF_DAY runs from 0 to 23, so the hour is always in 24-hour form.
		int cHNum = c.get(Calendar.HOUR_OF_DAY);
		int cMinNum = c.get(Calendar.MINUTE);
		int cSNum = c.get(Calendar.SECOND);
		
		String cM = "";
		// Padding rule, used the same way for each field below: 7 becomes "07", while 12 stays
		// "12".
		if (cMNum < 10) cM = "0"+cMNum; else cM = String.valueOf(cMNum);
		String cD = "";
		if (cDNum < 10) cD = "0"+cDNum; else cD = String.valueOf(cDNum);
		String cH = "";
		if (cHNum < 10) cH = "0"+cHNum; else cH = String.valueOf(cHNum);
		String cMin = "";
		if (cMinNum < 10) cMin = "0"+cMinNum; else cMin = String.valueOf(cMinNum);
		String cS = "";
		if (cSNum < 10) cS = "0"+cSNum; else cS = String.valueOf(cSNum);
		
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("year", cY);
		hm.put("month", cM);
		hm.put("day", cD);
		hm.put("hour", cH);
		hm.put("minute", cMin);
		hm.put("second", cS);
		
		ArrayList<HashMap<String, String>> ahm = new ArrayList<HashMap<String, String>>();
		ahm.add(hm);
		return ahm;
	}
	/**
	 * Opens the private preferences file named after the package; MyGio opens the same file, so
	 * both see the same keys.
	 */
	public static SharedPreferences getShare(Activity act) {
		return act.getSharedPreferences(PACKAGE_NAME,Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences.Editor getShareEdit(SharedPreferences share) {
		return share.edit();
	}
	public static void toast(Activity act, String msg, int duration) {
		Toast.makeText(act, msg, duration).show();
	}
	public static View inflate(Activity act, int resid) {
		return LayoutInflater.from(act).inflate(resid, null);
	}
	public static View getView(Activity act, int resid) {
		return act.findViewById(resid);
	}
	
	/**
	 * Each call builds a new pool with a single stream on the music channel, then loads the clip
	 * for test_mode 0, 1 or 2; any other mode loads nothing, so nothing plays.
	 */
	public static void playSoundPool(Activity act, int test_mode) {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// play once the sample is loaded; a play before that is dropped
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				if (status == 0)
					soundPoolStream = pool.play(sampleId, 1, 1, 1, -1, (float) 1.0);
			}
		});
		int i = -1;
		switch (test_mode) {
		case 0:
			i = soundPool.load(act, R.raw.siren, 1);
			break;
		case 1:
			i = soundPool.load(act, R.raw.siren1, 1);
			break;
		case 2:
			i = soundPool.load(act, R.raw.siren2, 1);
			break; 
		}
	}
	/**
	 * Only valid after playSoundPool has run. It stops the looping stream and then releases the
	 * pool, so another sound needs a fresh playSoundPool call.
	 */
	public static void stopSoundPool() {
		soundPool.stop(soundPoolStream);
		soundPool.release();
	}
	/**
	 * i picks one of six raw clips, 0 to 5. The current mode and music volume are saved before the
	 * stream is switched to speakerphone, in-call mode and its maximum volume. The method always
	 * returns true.
	 */
	public static boolean playMediaPlayer(Activity act, int i, int who) {
		am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		audioMode = am.getMode();
		audioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setSpeakerphoneOn(true);
        am.setMode(AudioManager.MODE_IN_CALL);
        // Flag 0 sets the new volume without showing the system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);
		switch (i) {
		case 0:
			mp = MediaPlayer.create(act, R.raw.siren);
			break; 
		case 1:
			mp = MediaPlayer.create(act, R.raw.siren1);
			break;
		case 2:
			mp = MediaPlayer.create(act, R.raw.siren2);
			break;
		case 3:
			mp = MediaPlayer.create(act, R.raw.siren7);
			break;
		case 4:
			mp = MediaPlayer.create(act, R.raw.siren8);
			break;
		case 5:
			mp = MediaPlayer.create(act, R.raw.siren9);
			break;
		}
		mp.start();
		// restart playback each time it completes
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer player) {
		    	MyLog.i("반복", "반복");
		        player.start();
		    }
		});
		return true;
	}
	/**
	 * Returns false when no player exists; otherwise it returns the player's own playing state.
	 */
	public static boolean isPlayingMediaPlayer() {
		boolean re_bool = false;
		if (mp != null) {
			re_bool = mp.isPlaying();
		} else if (mp == null) {
			re_bool = false;
		}
		return re_bool;
	}
	/**
	 * Does nothing when there is no player. Otherwise it restores the saved mode and volume, turns
	 * speakerphone off, then stops and releases the player and nulls it, so a second call is a
	 * no-op.
	 */
	public static void stopMediaPlayer() {
		if (mp != null) {
			if (am != null) {
		        am.setMode(audioMode);
		        am.setSpeakerphoneOn(false);
		        am.setStreamVolume(AudioManager.STREAM_MUSIC,
		                audioVolume,
		                0);
		        // Clearing am ensures the audio restore runs at most once per playback.
		        audioVolume = 0;
		        am = null;		
			}
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	/**
	 * Resolves a string resource against the activity's current configuration, so the result
	 * follows the device language.
	 */
	public static String getLocaleString(Activity act, int res) {
		return act.getResources().getString(res);
	}
}
