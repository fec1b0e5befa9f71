/*
 * Robolectric tests of pages reached from the app: the ad page, the terms page opened from
 * sign-up, and push registration stored by the intro. The first test gives PHONE a product on
 * SinkiruServer so the intro's login fills the service tab and the ad page with images, then
 * checks the call and web intents. The last test swaps the GoogleCloudMessaging singleton to make
 * registration fail, and restores it in finally.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldavia.sinkirupang.p1.common.SinkiruTerms;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import server.SinkiruServer;

public class PagesTest extends AppTest {
	@Test
	public void productOwnersServiceTabShowsTheCompanyAndItsAdPageWithTheDownloadedImages() throws Exception {
		SinkiruAD ad = start(SinkiruAD.class);
		ImageView image = ad.findViewById(R.id.imageView2);
		// Opened without a product, the ad page shows the bundled drawable.
		assertEquals(R.drawable.img, shadowOf(image.getDrawable()).getCreatedFromResId());

		SinkiruServer.addMember(PHONE);
		// Of the product values given here, the test checks only the telephone, the web address
		// and the slot title.
		SinkiruServer.giveProduct(PHONE, "SN-7", 3, "7", "0212345678", "http://www.company.example", "회사 안내", "20240501");
		start(SinkiruIntro.class);
		Intent main = nextStarted();
		waitFor(AppTest::settled);
		// The intent the intro started is replayed into a fresh main activity once the login's
		// background work has settled.
		SinkiruMain tabs = Robolectric.buildActivity(SinkiruMain.class, main).setup().get();
		ImageView background = tabs.findViewById(R.id.servicetab_bg);
		assertEquals(48, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth()); // the service-tab image
		LinearLayout slot = tabs.findViewById(R.id.adLin);
		// The product's title fills the first child of the ad slot; clicking the slot opens the ad
		// page.
		assertEquals("회사 안내", ((TextView) slot.getChildAt(0)).getText().toString());
		ad = open(tabs, R.id.adLin, SinkiruAD.class);
		image = ad.findViewById(R.id.imageView2);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // the ad image

		ad.findViewById(R.id.ad_tel).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0212345678", call.getDataString());
		ad.findViewById(R.id.ad_url).performClick();
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.company.example", web.getDataString());
		ad.findViewById(R.id.ad_back).performClick();
		assertTrue(ad.isFinishing());
	}

	@Test
	public void termsShowTheirTextFromSignUp() {
		// The terms page is opened from the sign-up screen's terms view, and its body is loaded as
		// HTML from the terms string.
		SinkiruTerms terms = open(start(SinkiruRegister.class), R.id.edit_terms_view, SinkiruTerms.class);
		assertEquals("이용약관", ((TextView) terms.findViewById(R.id.terms_text)).getText().toString());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) terms.findViewById(R.id.terms_web)).getLastLoadDataWithBaseURL();
		assertEquals(string(R.string.terms_and_conditions), page.data);
		assertEquals("text/html", page.mimeType);
	}

	@Test
	public void pushIdIsStoredKeptWhileTheVersionStaysAndRenewedWhenItChanges() throws Exception {
		start(SinkiruIntro.class);
		waitFor(() -> !share.getString("regId", "").isEmpty());
		String id = share.getString("regId", "");
		// Registration data lives in a separate preferences file named after the intro, holding
		// the id and the app version it was obtained under.
		SharedPreferences gcm = app.getSharedPreferences("SinkiruIntro", Context.MODE_PRIVATE);
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		assertEquals(id, gcm.getString("registration_id", ""));
		assertEquals(version, gcm.getInt("appVersion", 0));

		// While the stored version is unchanged, a changed stored id is reused as is instead of
		// registering again.
		gcm.edit().putString("registration_id", "kept").commit();
		start(SinkiruIntro.class);
		assertEquals("kept", share.getString("regId", ""));

		// A lower stored version forces a new registration, which brings back the original id and
		// the current version.
		gcm.edit().putInt("appVersion", version - 1).commit();
		start(SinkiruIntro.class);
		waitFor(() -> !share.getString("regId", "").equals("kept"));
		assertEquals(id, share.getString("regId", ""));
		assertEquals(id, gcm.getString("registration_id", ""));
		assertEquals(version, gcm.getInt("appVersion", 0));

		// Replaces the private static GoogleCloudMessaging instance by reflection with one whose
		// register always throws. A forced re-registration then fails, and the old id must stay in
		// regId.
		Field instance = GoogleCloudMessaging.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object working = instance.get(null);
		instance.set(null, new GoogleCloudMessaging() {
			@Override
			public String register(String... senderIds) throws IOException {
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
		});
		try {
			gcm.edit().putInt("appVersion", version - 1).commit();
			start(SinkiruIntro.class);
			waitFor(AppTest::settled);
			assertEquals(id, share.getString("regId", ""));
		} finally {
			// Restores the working instance even when an assertion fails, so later tests register
			// normally.
			instance.set(null, working);
		}
	}
}
