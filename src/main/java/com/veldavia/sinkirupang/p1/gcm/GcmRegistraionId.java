package com.veldavia.sinkirupang.p1.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegistraionId {

	/**
	 * GCM sender ID (project number).
	 */
	String SENDER_ID = "YOUR_SENDER_ID";

	String regId;

	static final String TAG = "GCMTEST";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();

	SharedPreferences share;

	/**
	 * Runs the Play Services check and the cached id lookup on the calling thread; only the
	 * network registration is deferred.
	 */
	public GcmRegistraionId(Activity act, SharedPreferences sharePre) {
		share = sharePre;

		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices(act)) {
			gcm = GoogleCloudMessaging.getInstance(act);
			regId = getRegistrationId(act);

			// An empty id means either no stored id or an id saved under a different app version;
			// both cases register again.
			if (TextUtils.isEmpty(regId)) {
				registerInBackground(act);
			} else {
				MyLog.d("regId", regId);
				SharedPreferences.Editor edit = sharePre.edit();
				CommonData.regId = regId;
				edit.putString("regId", regId);
				edit.commit();
			}
		} else {
			MyLog.i("STONE", "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				MyLog.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Activity act) {
		try {
			PackageInfo packageInfo = act.getPackageManager()
					.getPackageInfo(act.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Activity act) {
		final SharedPreferences prefs = getGCMPreferences(act);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			MyLog.i(TAG, "Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = getAppVersion(act);
			if (registeredVersion != currentVersion) {
				MyLog.i(TAG, "App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's {@code SharedPreferences}.
	 */

	private void registerInBackground(final Activity act) {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(act);
					}
					// Blocking network call, which is why it runs in doInBackground and never on
					// the main thread.
					regId = gcm.register(SENDER_ID);
					msg = regId;

					// Persist the regID - no need to register again.
					storeRegistrationId(act, regId);
				} catch (IOException ex) {
					// On failure msg holds the error text for the log only; regId gets no new id,
					// so onPostExecute stores nothing and the next start registers again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				MyLog.d("msg", msg);
				if (!TextUtils.equals(msg, regId)) {
					return;
				}

				// The passed-in preferences differ from the per-activity file used by
				// getGCMPreferences; both hold a copy of the id.
				SharedPreferences.Editor edit = share.edit();
				CommonData.regId = msg;
				edit.putString("regId", msg);
				edit.commit();
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param act
	 *            activity whose preferences are used.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Activity act, String regId) {
		final SharedPreferences prefs = getGCMPreferences(act);
		int appVersion = getAppVersion(act);
		MyLog.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Activity act) {
		// The file name is the activity's simple class name, so the cached id is found again only
		// through the same activity class.
		return act.getSharedPreferences(act.getClass().getSimpleName(),
				Context.MODE_PRIVATE);
	}
}
