/*
 * Robolectric tests of the main screen's service tab, which starts and stops a JOY mode or a
 * security mode. Security mode runs an alert loop that sends fixes to SinkiruServer, plays a siren
 * and texts protectors. The texts go through the server while credits last and through SmsManager
 * otherwise, and the loop repeats after 60 seconds of looper time. Every test starts from
 * member(), which resets the shadow SMS manager and stores PHONE with one protector and the siren
 * and location flags on.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyService;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import phone.Phone;
import server.SinkiruServer;

public class ServiceTabTest extends AppTest {
	/**
	 * The main activity under test; the v and text helpers read views from it, so each test sets
	 * it first.
	 */
	SinkiruMain main;

	@Before
	public void member() {
		ShadowSmsManager.reset();
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).putString("number_1", "01055556666").putString("message_1", "help")
				.putBoolean("siren", true).putBoolean("location", true).commit();
	}

	private View v(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return text(main, id);
	}

	@Test
	public void joyStartArmsTheHeadsetReceiver() {
		main = start(SinkiruMain.class);
		// Starting the main screen starts MyService, which the test then creates by hand from that
		// intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyService.class, service).create();
		assertEquals("JOY", text(R.id.service_mode_text));
		v(R.id.service_start_stop).performClick();
		assertTrue(share.getBoolean("isStart", false) && share.getBoolean("service_start_stop", false));
		assertTrue(v(R.id.service_start_stop).isSelected());
		// Unplugging a headset (state 0) while JOY mode runs opens SinkiruSecret.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(SinkiruSecret.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void securityStartRunsTheEmergencyLoopUntilStopped() throws Exception {
		share.edit().putBoolean("sms", true).putBoolean("smsType", true).putBoolean("send_1", true).commit();
		// Registers a one-second siren resource with the shadow media player so it can be prepared
		// and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		main = start(SinkiruMain.class);
		// The first mode click switches from JOY to security mode.
		v(R.id.service_mode).performClick();
		v(R.id.service_start_stop).performClick();
		assertTrue(v(R.id.service_tab_emergency).isShown());
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The first pass sends one fix and texts protector 1 from the phone with its message and
		// the address; the server records localSms as 1.
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 1 && sms.getLastSentTextMessageParams() != null);
		assertTrue(CommonData.isPlayingMediaPlayer());
		assertEquals("01055556666", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("help / 서울특별시 중구 세종대로 110", sms.getLastSentTextMessageParams().getText());
		assertEquals("1", SinkiruServer.field(PHONE, "localSms"));
		// Sixty seconds of looper time run one more pass, which sends a second fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2);
		v(R.id.service_start_stop).performClick();
		assertFalse(share.getBoolean("service_start_stop", true));
		assertFalse(v(R.id.service_tab_emergency).isShown());
		// Stopping hides the emergency view and releases the media player.
		assertNull(CommonData.mp);
	}

	@Test
	public void serverSendsTheAlertUntilCreditsRunOutThenThePhoneSends() {
		// One credit and a total count of one let the server send the first alert, so
		// sms_Send_Count reaches 1 and the server logs one message.
		SinkiruServer.giveCredits(PHONE, 1);
		share.edit().putBoolean("siren", false).putBoolean("sms", true).putInt("sms_All_Count", 1).commit();
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		v(R.id.setting_contacts_btn1_joy).performClick();
		waitFor(() -> share.getBoolean("send_1", false));
		v(R.id.service_start_stop).performClick();
		waitFor(() -> share.getBoolean("smsType", false));
		assertEquals(1, share.getInt("sms_Send_Count", 0));
		assertEquals(List.of("01055556666: help / 서울특별시 중구 세종대로 110"), SinkiruServer.sentSms());
		// On the next pass the credits are used up, so the phone sends the text and the server's
		// log stays at one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(1, SinkiruServer.sentSms().size());
	}

	@Test
	public void withTooFewCreditsThePhoneTextsOnlyTheProtectorsTheServerDidNot() throws Exception {
		// Registers protector 1 on the server directly, so only it is known there; slots 2 and 3
		// exist only locally.
		post("registerMSG.php", "phone=" + PHONE + "&send_1=true&number_1=01055556666&message_1=help");
		SinkiruServer.giveCredits(PHONE, 1);
		share.edit().putBoolean("siren", false).putBoolean("sms", true).putInt("sms_All_Count", 1).putInt("product_kind", 1)
				.putString("number_2", "01055557777").putString("number_3", "01055558888")
				.putBoolean("send_1", true).putBoolean("send_2", true).putBoolean("send_3", true).commit();
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		v(R.id.service_start_stop).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(List.of("01055556666: help / 서울특별시 중구 세종대로 110"), SinkiruServer.sentSms());
		// The phone texts the remaining protectors one at a time. Each sent intent reported as OK
		// leads to the next send, ending with slot 3.
		for (String to : new String[] { "01055557777", "01055558888" }) {
			ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
			assertEquals(to, p.getDestinationAddress());
			p.getSentIntent().send(Activity.RESULT_OK);
			idle();
		}
		assertEquals("01055558888", sms.getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void aServerRequestThatFailsIsTextedByThePhone() {
		SinkiruServer.giveCredits(PHONE, 1);
		// The server drops the sending request, so the phone texts protector 1 itself and the
		// server's send count stays at 0.
		SinkiruServer.dropSendingSms = true;
		share.edit().putBoolean("siren", false).putBoolean("sms", true).putBoolean("send_1", true).putInt("sms_All_Count", 1).commit();
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		v(R.id.service_start_stop).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("01055556666", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(0, share.getInt("sms_Send_Count", 0));
	}

	@Test
	public void aQuickStopAndRestartRunsOneAlertLoop() {
		share.edit().putBoolean("siren", false).commit();
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		v(R.id.service_start_stop).performClick();
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 1);
		// A quick stop and start must leave one loop. Fix 2 comes from the restart, and 60 seconds
		// later exactly one more fix arrives, where two loops would send more.
		v(R.id.service_start_stop).performClick();
		v(R.id.service_start_stop).performClick();
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> SinkiruServer.fixCount(PHONE) >= 3 && settled());
		assertEquals(3, SinkiruServer.fixCount(PHONE));
	}

	@Test
	public void modeSwitchIsRefusedWhileRunningAndStartNeedsNetworkLocation() {
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		assertEquals(string(R.string.message_security_mode), text(R.id.service_mode_text));
		assertTrue(v(R.id.joymode_layout).isShown());
		v(R.id.service_mode).performClick();
		assertEquals("JOY", text(R.id.service_mode_text));
		assertFalse(v(R.id.joymode_layout).isShown());
		v(R.id.service_start_stop).performClick();
		// While running, a mode click is refused with a toast and the mode stays JOY.
		v(R.id.service_mode).performClick();
		assertEquals(string(R.string.massage_push_stop_later), toast());
		assertEquals("JOY", text(R.id.service_mode_text));
		v(R.id.service_start_stop).performClick();
		assertFalse(share.getBoolean("isStart", true));
		// With only GPS allowed, start is refused with a prompt to turn on location, and the
		// service stays off.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		v(R.id.service_start_stop).performClick();
		assertEquals(string(R.string.message_go_to_gps_on), toast());
		assertFalse(share.getBoolean("service_start_stop", true));
	}

	@Test
	public void refreshShowsTheNewAddressAndTime() {
		main = start(SinkiruMain.class);
		// Phone.fix sets the position the refresh reads. The progress view shows until the new
		// address, the latitude and a time with the current year appear.
		Phone.fix(37.4979, 127.0276);
		v(R.id.service_refresh).performClick();
		assertTrue(v(R.id.service_refresh_progress).isShown());
		waitFor(() -> text(R.id.service_address).endsWith("서울특별시 강남구 강남대로 396"));
		assertTrue(text(R.id.service_latlng).contains("37.4979"));
		assertTrue(text(R.id.service_time).contains(Calendar.getInstance().get(Calendar.YEAR) + "/"));
		assertTrue(v(R.id.service_refresh).isShown());
		// One second passes before the next refresh, and the moved position then gives a new
		// address.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Phone.fix(37.5317, 126.9143); // the phone moves on
		v(R.id.service_refresh).performClick();
		waitFor(() -> text(R.id.service_address).endsWith("서울특별시 영등포구 의사당대로 1"));
		// a later start in security mode still runs the alert loop
		share.edit().putBoolean("siren", false).commit();
		v(R.id.service_mode).performClick();
		v(R.id.service_start_stop).performClick();
		waitFor(() -> SinkiruServer.fixCount(PHONE) == 1);
	}

	@Test
	public void sirenToggleIsStoredByTheServer() {
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		v(R.id.setting_siren_joy).performClick();
		waitFor(() -> !share.getBoolean("siren", true));
		assertEquals("false", SinkiruServer.field(PHONE, "siren"));
		// After the reset the server rejects the toggle: an error toast shows and the local siren
		// flag keeps false.
		SinkiruServer.reset();
		v(R.id.setting_siren_joy).performClick();
		waitFor(() -> "error".equals(toast()));
		assertFalse(share.getBoolean("siren", true));
	}

	@Test
	public void protectorToggleIsStoredAndTurnedBackOnAServerError() {
		main = start(SinkiruMain.class);
		v(R.id.service_mode).performClick();
		View first = v(R.id.setting_contacts_btn1_joy);
		first.performClick();
		waitFor(() -> share.getBoolean("send_1", false));
		assertTrue(share.getBoolean("sms", false));
		assertEquals("true", SinkiruServer.field(PHONE, "send_1"));
		assertEquals("01055556666", SinkiruServer.field(PHONE, "number_1"));
		// Protector 2 has no number, so its toggle does not turn on.
		v(R.id.setting_contacts_btn2_joy).performClick();
		assertFalse(v(R.id.setting_contacts_btn2_joy).isSelected());
		// With the server reset, turning protector 1 off shows as off at once, then the error
		// turns it back on.
		SinkiruServer.reset();
		first.performClick();
		assertFalse(first.isSelected());
		waitFor(() -> "error".equals(toast()));
		assertTrue(first.isSelected());
	}
}
