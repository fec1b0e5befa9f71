/*
 * Robolectric tests of the membership flow. The intro screen sends a phone number either to
 * sign-up or to the main screen. The sign-up screen texts a PIN and checks it against a countdown
 * and the terms before creating a member on SinkiruServer. Each test drives the activities with
 * clicks and reads the outcome from started intents, toasts, the share preferences and the
 * server's fields for PHONE. Sign-up tests first go through signUpScreen, which presets the
 * preferences and requests the PIN, then read that PIN back from the server's sent SMS with
 * pinSms.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.common.PickerView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SinkiruServer;

public class MembershipTest extends AppTest {
	/**
	 * Returns the class name of the component an intent targets, so started screens can be
	 * compared by name; an intent without an explicit component throws here.
	 */
	static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void introSendsANewNumberToSignUp() {
		start(SinkiruIntro.class);
		// A number the server does not know leads to sign-up with register code 0. The location
		// lookup still stores an address and the latitude, and no member record is created.
		assertEquals(SinkiruRegister.class.getName(), name(nextStarted()));
		assertEquals(0, share.getInt("activityCodeRegister", -1));
		assertFalse(share.getString("gps_address", "").isEmpty());
		assertEquals("37.5663", share.getString("gps_Lattitude", ""));
		assertNull(SinkiruServer.field(PHONE, "phone"));
	}

	@Test
	public void introLogsAMemberIn() {
		// With PHONE already a member, the intro logs in instead: register code 1, and autoLogin
		// is recorded both on the server and in the preferences.
		SinkiruServer.addMember(PHONE);
		start(SinkiruIntro.class);
		assertEquals(SinkiruMain.class.getName(), name(nextStarted()));
		assertEquals(1, share.getInt("activityCodeRegister", -1));
		assertEquals("true", SinkiruServer.field(PHONE, "autoLogin"));
		assertTrue(share.getBoolean("auto_Login", false));
		assertEquals(0, share.getInt("product_kind", -1)); // no product without a purchase
	}

	@Test
	public void introLeftWhileLookingUpTheAddressLooksNoFurther() {
		// Builds the intro directly so its lifecycle can be driven by hand, then lets 1.6 seconds
		// of main-looper time pass so the address lookup has started before the screen is torn
		// down.
		ActivityController<SinkiruIntro> intro = Robolectric.buildActivity(SinkiruIntro.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNotNull(intro.get().mygio); // the lookup has begun
		intro.pause().stop().destroy();
		assertFalse(intro.get().h.hasCallbacks(intro.get().runnable)); // no polling left behind
		for (int i = 0; i < 2; i++) { // time for the address, then for the membership check it would start
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			waitFor(AppTest::settled);
		}
		// No activity started after destruction shows that the destroyed intro did not act on a
		// late result.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void introStopsWithoutASimAndAsksForLocationWhenItIsOff() {
		// With an empty line-1 number, the intro finishes at once with the no-SIM toast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("");
		assertTrue(start(SinkiruIntro.class).isFinishing());
		assertEquals(string(R.string.message_no_usim), toast());

		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
		// An empty list of allowed location providers turns location off, so the intro asks
		// through a dialog whose positive button opens the location settings.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
		SinkiruIntro intro = start(SinkiruIntro.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.message_go_to_gps_setting), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent settings = nextStarted();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// Location is switched on before the settings screen returns, and even a cancelled result
		// lets the intro go on to sign-up.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		shadowOf(intro).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(SinkiruRegister.class.getName(), name(nextStarted()));
	}

	/** The PIN the server texted to the phone, read from the last of the SMS it sent. */
	static String pinSms(int sent) {
		assertEquals(sent, SinkiruServer.sentSms().size());
		// Matches the whole SMS text for PHONE and captures the four digits in square brackets, so
		// PHONE + ": code [4821]" gives "4821". The size check first makes sure exactly sent
		// messages went out.
		Matcher m = Pattern.compile(PHONE + ": .*\\[(\\d{4})\\]").matcher(SinkiruServer.sentSms().get(sent - 1));
		assertTrue(m.matches());
		return m.group(1);
	}

	SinkiruRegister signUpScreen() {
		// Code 0 opens the register screen in sign-up mode. The PIN button is clicked, and the
		// wait ends only once the already-sent toast shows.
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeRegister", 0).commit();
		SinkiruRegister reg = start(SinkiruRegister.class);
		reg.findViewById(R.id.edit_authoBtn).performClick();
		waitFor(() -> string(R.string.message_sms_already_sent).equals(toast()));
		return reg;
	}

	@Test
	public void signUpChecksThePinAndTermsThenMakesAMember() {
		SinkiruRegister reg = signUpScreen();
		EditText autho = reg.findViewById(R.id.edit_authoNo);
		assertTrue(autho.isEnabled());
		String pin = pinSms(1);
		reg.findViewById(R.id.edit_tnc).performClick();
		reg.findViewById(R.id.edit_cancel).performClick(); // terms ticked but the PIN not confirmed
		assertEquals(string(R.string.message_not_correct_certify_no), toast());
		// The refused attempt must leave no member on the server once background work settles.
		waitFor(AppTest::settled);
		assertNull(SinkiruServer.field(PHONE, "phone"));
		// A second click unticks the terms box, so the later cancel click exercises the terms
		// check.
		reg.findViewById(R.id.edit_tnc).performClick();
		// Picks a wrong PIN that can never equal the real one: if the texted PIN is 1000 it types
		// 1001, otherwise 1000.
		autho.setText(pin.equals("1000") ? "1001" : "1000");
		reg.findViewById(R.id.edit_autho_confirm).performClick();
		assertEquals(string(R.string.message_not_correct_certify_no), toast());
		autho.setText(pin);
		reg.findViewById(R.id.edit_autho_confirm).performClick();
		assertEquals(string(R.string.message_success_to_certifying), toast());

		// The password-question button opens PickerView, and answering with row 2 puts that
		// question's text on the button.
		reg.findViewById(R.id.edit_pass_question).performClick();
		assertEquals(PickerView.class.getName(), name(nextStarted()));
		answer(reg, R.id.picker_list, 2);
		assertEquals(string(R.string.ask_impressed_movie), ((Button) reg.findViewById(R.id.edit_pass_question)).getText().toString());

		// With the PIN confirmed but the terms unticked, saving is refused with the terms toast.
		// Once ticked, it saves the member, returns to the intro and finishes.
		reg.findViewById(R.id.edit_cancel).performClick();
		assertEquals(string(R.string.terms_and_conditions_confirm), toast());
		reg.findViewById(R.id.edit_tnc).performClick();
		reg.findViewById(R.id.edit_cancel).performClick();
		assertEquals(SinkiruIntro.class.getName(), name(nextStarted()));
		assertEquals(string(R.string.message_save_success), toast());
		assertNotNull(SinkiruServer.field(PHONE, "phone"));
		assertTrue(reg.isFinishing());
	}

	/** The seconds the PIN countdown shows, or -1 when it shows none. */
	static int secondsLeft(Activity reg) {
		// Requires the text to hold exactly one run of digits: "115s left" gives 115, while "1:55"
		// or text without digits gives -1.
		Matcher m = Pattern.compile("\\D*(\\d+)\\D*").matcher(text(reg, R.id.edit_authoNoTime));
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void signUpRefusesAnExpiredPinAndAnExistingMember() {
		SinkiruRegister reg = signUpScreen();
		String pin = pinSms(1);
		// 130 simulated seconds run the countdown out, after which the old PIN is refused even
		// though it is the one that was texted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
		assertEquals(string(R.string.message_time_for_certifying_is_over),
				((TextView) reg.findViewById(R.id.edit_authoNoTime)).getText().toString());
		((EditText) reg.findViewById(R.id.edit_authoNo)).setText(pin);
		reg.findViewById(R.id.edit_autho_confirm).performClick();
		assertEquals(string(R.string.message_not_correct_certify_no), toast());

		for (int sent = 2; sent <= 3; sent++) { // each new PIN runs one full countdown
			reg.findViewById(R.id.edit_authoBtn).performClick();
			int n = sent;
			// n copies sent because the lambda needs an effectively final value. The wait ends
			// when this round's SMS is counted and background work has settled.
			waitFor(() -> SinkiruServer.sentSms().size() == n && settled());
			int left = secondsLeft(reg);
			// A fresh countdown starts above 110 seconds and reads exactly ten less after ten
			// ticks; this would fail if an earlier countdown kept updating the same view.
			assertTrue(left > 110);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500)); // ten ticks, whatever the phase
			assertEquals(left - 10, secondsLeft(reg));
		}
		((EditText) reg.findViewById(R.id.edit_authoNo)).setText(pinSms(3));
		reg.findViewById(R.id.edit_autho_confirm).performClick();
		assertEquals(string(R.string.message_success_to_certifying), toast());

		// Making PHONE a member after the PIN check makes the save meet the server's
		// existing-member refusal, and the screen stays open.
		SinkiruServer.addMember(PHONE);
		reg.findViewById(R.id.edit_tnc).performClick();
		reg.findViewById(R.id.edit_cancel).performClick();
		waitFor(() -> string(R.string.message_already_join_in).equals(toast()));
		assertFalse(reg.isFinishing());
	}
}
