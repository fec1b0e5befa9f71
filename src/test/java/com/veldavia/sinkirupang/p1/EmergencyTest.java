/*
 * Drives the emergency path from end to end: a headset plug-in followed by an unplug opens
 * SinkiruSecret, which counts down and then sounds the siren, uploads GPS fixes and texts up to
 * three protectors. arm() prepares each test as a logged-in member with a two-second countdown,
 * the siren, location and SMS on, and three protector numbers stored; it also registers the member
 * on the fake server and creates MyService, so that a receiver hears the plug broadcasts. Messages
 * go either through the server, which spends the member's credits, or through the phone's
 * SmsManager, whose shadow lets the test fire each sent intent with a result code. Tests move the
 * countdown and the per-minute location loop forward by advancing the main looper's clock.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyService;
import com.veldavia.sinkirupang.p1.common.MyWidgetService;
import com.veldavia.sinkirupang.p1.db.DatabaseHandler;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import server.SinkiruServer;

public class EmergencyTest extends AppTest {
	/**
	 * Protector numbers in slot order, so index i belongs to send_(i+1) and number_(i+1).
	 */
	static final String[] NO = { "01011110001", "01011110002", "01011110003" };
	/**
	 * Created in arm so the headset receiver is registered; one test destroys it to check that
	 * unplugging then opens nothing.
	 */
	ServiceController<MyService> service;

	@Before
	public void arm() {
		// Registers the siren resource with the shadow media player, lasting 1000 ms with no
		// preparation delay, so playing it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// pass_time 2 gives the two-second countdown that the first test reads on screen.
		SharedPreferences.Editor e = share.edit().putString("phoneNo", PHONE).putBoolean("isStart", true)
				.putBoolean("service_start_stop", true).putBoolean("mygio", true).putInt("pass_time", 2)
				.putBoolean("siren", true).putBoolean("location", true).putBoolean("sms", true);
		for (int i = 1; i <= 3; i++)
			e.putBoolean("send_" + i, true).putString("number_" + i, NO[i - 1]);
		// commit writes synchronously, so the service and the activity see these values as soon as
		// they start.
		e.commit();
		SinkiruServer.addMember(PHONE);
		service = Robolectric.buildService(MyService.class).create();
	}

	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Sends a headset state change, 1 for plugged and 0 for unplugged, and drains the looper so
	 * the receiver has handled it before this returns.
	 */
	void plug(int state) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		idle();
	}

	/**
	 * The unplug must follow a plug-in to trigger anything; the intent the app then starts is
	 * built into a running SinkiruSecret.
	 */
	SinkiruSecret unplug() {
		plug(1);
		plug(0);
		return Robolectric.buildActivity(SinkiruSecret.class, nextStarted()).setup().get();
	}

	/**
	 * Fixes kept in the local GPS table; the upload test expects them here while they cannot be
	 * sent.
	 */
	int rows() {
		try (Cursor c = DatabaseHandler.open(app).selectTBL_GPS()) {
			return c.getCount();
		}
	}

	@Test
	public void unplugStartsTheCountdownThenSirenGpsAndServerSms() throws IOException {
		// All three protectors are registered on the server, and three credits are given;
		// sms_All_Count copies the server's smsSupport value so the app knows how many messages
		// the server can send.
		post("registerMSG.php", "phone=" + PHONE + "&send_1=true&number_1=" + NO[0] + "&send_2=true&number_2=" + NO[1]
				+ "&send_3=true&number_3=" + NO[2]);
		SinkiruServer.giveCredits(PHONE, 3);
		share.edit().putInt("sms_All_Count", Integer.parseInt(SinkiruServer.field(PHONE, "smsSupport"))).commit();
		SinkiruSecret s = unplug();
		// With pass_time 2 the screen shows 2 seconds, and one simulated second later it shows 1;
		// the siren stays off while the countdown runs.
		assertEquals("2" + string(R.string.message_second), text(s, R.id.secret_second));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1" + string(R.string.message_second), text(s, R.id.secret_second));
		assertFalse(CommonData.isPlayingMediaPlayer());
		// After the countdown, one fix reaches the server and the server sends three messages, the
		// third to NO[2]; only then is the siren playing.
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 1 && SinkiruServer.sentSms().size() == 3);
		assertTrue(SinkiruServer.sentSms().get(2).startsWith(NO[2]));
		assertTrue(CommonData.isPlayingMediaPlayer());
		assertEquals(share.getString("gps_address", "-"), text(s, R.id.location_current_location));
		waitFor(() -> share.getBoolean("smsType", false)); // credits used up: the phone sends next time
		// Three server sends are counted, matching the three credits given.
		assertEquals(3, share.getInt("sms_Send_Count", 0));
		assertEquals(string(R.string.secret_sms_ok_), text(s, R.id.protector3_sms));
		plug(1); // the siren is on: the screen stays
		assertFalse(s.isFinishing());
	}

	@Test
	public void protectorsBeyondTheCreditsGetThePhonesSmsOneAfterAnother() throws Exception {
		// Only protector 1 is registered on the server and one credit is given, so the server
		// covers protector 1 and the phone must cover 2 and 3.
		post("registerMSG.php", "phone=" + PHONE + "&send_1=true&number_1=" + NO[0]);
		SinkiruServer.giveCredits(PHONE, 1);
		share.edit().putInt("sms_All_Count", Integer.parseInt(SinkiruServer.field(PHONE, "smsSupport"))).commit();
		SinkiruSecret s = unplug();
		waitFor(() -> sms().getLastSentTextMessageParams() != null);
		assertEquals(1, share.getInt("sms_Send_Count", 0));
		assertTrue(share.getBoolean("smsType", false));
		assertEquals("1", SinkiruServer.field(PHONE, "localSms"));
		assertEquals(1, SinkiruServer.sentSms().size()); // the server texted the first protector
		assertTrue(SinkiruServer.sentSms().get(0).startsWith(NO[0]));
		assertEquals(2, share.getInt("local_SMS_Count", 0)); // the phone texts only the other two
		// The phone sends one message at a time, and the next goes out only after the previous
		// sent intent reports RESULT_OK; each message is gps_address followed by the emergency
		// text.
		for (int i = 1; i < 3; i++) {
			ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
			assertEquals(NO[i], p.getDestinationAddress());
			assertEquals(share.getString("gps_address", "-") + string(R.string.message_affair_emergency_situation_in), p.getText());
			p.getSentIntent().send(Activity.RESULT_OK);
			idle();
		}
		// After the last OK no further message goes out, so the latest one is still to the third
		// protector.
		assertEquals(NO[2], sms().getLastSentTextMessageParams().getDestinationAddress());
		for (int id : new int[] { R.id.protector1_sms, R.id.protector2_sms, R.id.protector3_sms })
			assertEquals(string(R.string.secret_sms_ok_), text(s, id));
	}

	@Test
	public void aServerRequestThatFailsIsSentByThePhone() {
		SinkiruServer.giveCredits(PHONE, 3);
		share.edit().putInt("sms_All_Count", 3).commit();
		// dropSendingSms makes the server's send request fail; the phone then texts all three
		// protectors itself, starting with the first, and no server send is counted.
		SinkiruServer.dropSendingSms = true;
		unplug();
		waitFor(() -> sms().getLastSentTextMessageParams() != null);
		assertEquals(NO[0], sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(3, share.getInt("local_SMS_Count", 0));
		assertEquals(0, share.getInt("sms_Send_Count", 0));
	}

	@Test
	public void eachMinuteKeepsOneLocationListenerAndTheClosedScreenStopsItsLoop() {
		// With SMS off, only the location loop runs.
		share.edit().putBoolean("sms", false).commit();
		plug(1);
		plug(0);
		ActivityController<SinkiruSecret> c = Robolectric.buildActivity(SinkiruSecret.class, nextStarted()).setup();
		LocationManager lm = app.getSystemService(LocationManager.class);
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 1);
		// The listener count after the first fix is the baseline; the fix a minute later must not
		// add another GPS listener.
		int listeners = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2);
		assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Both stop buttons are tapped and the screen is torn down; two more simulated minutes
		// must bring no third fix, which shows the loop ended with the screen.
		c.get().findViewById(R.id.done_btn1_).performClick();
		c.get().findViewById(R.id.done_btn2_).performClick();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitFor(() -> settled());
		assertEquals(2, SinkiruServer.fixCount(PHONE));
	}

	@Test
	public void withoutAProductThePhoneTextsTheFirstProtectorAndRetriesAfterARadioFailure() throws Exception {
		// smsType true selects phone sending, and with location off the message is the bare
		// emergency text with no address and no fix is uploaded.
		share.edit().putBoolean("smsType", true).putBoolean("location", false).commit();
		unplug();
		waitFor(() -> sms().getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
		assertEquals(NO[0], p.getDestinationAddress());
		assertEquals(string(R.string.message_affair_emergency_situation), p.getText());
		// A generic radio failure resends to the same protector as a new message; an OK then ends
		// sending, so the latest message stays the same.
		p.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		idle();
		assertNotSame(p, sms().getLastSentTextMessageParams());
		assertEquals(NO[0], sms().getLastSentTextMessageParams().getDestinationAddress());
		p = sms().getLastSentTextMessageParams();
		p.getSentIntent().send(Activity.RESULT_OK);
		idle();
		assertSame(p, sms().getLastSentTextMessageParams());
		assertEquals(0, SinkiruServer.fixCount(PHONE));
	}

	@Test
	public void aFixThatCannotBeUploadedIsStoredAndSentAfterwards() {
		share.edit().putBoolean("sms", false).commit();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With no mobile network info the fix cannot be uploaded, so it is stored in the local
		// table instead of reaching the server.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		unplug();
		waitFor(() -> rows() == 1);
		assertEquals(0, SinkiruServer.fixCount(PHONE));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// With the network back, the next minute's cycle uploads both the stored fix and the new
		// one, for a count of 2, and empties the table.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2);
		assertEquals(0, rows());
	}

	@Test
	public void withoutCreditsTheServerModeWarnsAndTheAlarmStopsInTwoSteps() {
		// With no credits given, server mode shows not_enough_sms while the siren still plays.
		SinkiruSecret s = unplug();
		waitFor(() -> CommonData.isPlayingMediaPlayer());
		assertEquals(string(R.string.not_enough_sms), toast());
		// Stopping takes done_btn1_ and then done_btn2_; tapping done_btn2_ alone only shows
		// done_btn_toast_ and keeps the screen open.
		s.findViewById(R.id.done_btn2_).performClick();
		assertEquals(string(R.string.done_btn_toast_), toast());
		assertFalse(s.isFinishing());
		s.findViewById(R.id.done_btn1_).performClick();
		s.findViewById(R.id.done_btn2_).performClick();
		assertTrue(s.isFinishing());
		assertFalse(CommonData.isPlayingMediaPlayer());
		// A full stop clears isStart and isEmergency, silences the siren and starts
		// MyWidgetService.
		assertFalse(share.getBoolean("isStart", true) || share.getBoolean("isEmergency", true));
		assertEquals(MyWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theHeadsetOpensTheScreenOnlyAfterAPlugAndClosesItBeforeTheSiren() {
		// An unplug with no plug-in seen first opens nothing.
		plug(0); // no plug-in seen yet
		assertNull(shadowOf(app).getNextStartedActivity());
		SinkiruSecret s = unplug();
		// Plugging back in during the countdown closes the screen, clears SinkiruSecret.act and
		// isStart, and starts MyWidgetService.
		plug(1);
		assertTrue(s.isFinishing());
		assertNull(SinkiruSecret.act);
		assertFalse(share.getBoolean("isStart", true));
		assertEquals(MyWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		share.edit().putBoolean("isStart", true).commit();
		// A destroyed service has unregistered its receiver, so even a plug-in and unplug with
		// isStart true open nothing.
		service.destroy();
		plug(1);
		plug(0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aListOfPhoneSmsResendsAFailedFirstMessageThenSendsEachOtherOnce() throws Exception {
		// With one credit the server texts protector 1; a generic failure on the phone's first
		// message resends it, and each OK then moves on to the next protector exactly once.
		SinkiruServer.giveCredits(PHONE, 1);
		share.edit().putInt("sms_All_Count", Integer.parseInt(SinkiruServer.field(PHONE, "smsSupport"))).commit();
		unplug();
		waitFor(() -> sms().getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
		p.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		idle();
		assertNotSame(p, sms().getLastSentTextMessageParams());
		for (int i = 1; i < 3; i++) { // the server texted the first protector
			p = sms().getLastSentTextMessageParams();
			assertEquals(NO[i], p.getDestinationAddress());
			p.getSentIntent().send(Activity.RESULT_OK);
			idle();
		}
		assertSame(p, sms().getLastSentTextMessageParams());
	}

	@Test
	public void theSoundPoolSirenPlaysOnceItsSampleIsLoaded() {
		// The pool plays only after the shadow reports siren1 as loaded.
		CommonData.playSoundPool(Robolectric.buildActivity(Activity.class).get(), 1);
		ShadowSoundPool pool = shadowOf(CommonData.soundPool);
		assertFalse(pool.wasResourcePlayed(R.raw.siren1));
		pool.notifyResourceLoaded(R.raw.siren1, true);
		assertTrue(pool.wasResourcePlayed(R.raw.siren1));
		// Stopping the static pool keeps it from running on into later tests.
		CommonData.stopSoundPool();
	}
}
