/*
 * Drives the settings-side screens through Robolectric: the register screen in edit mode, password
 * recovery, the service settings screen, the siren chooser, the picker list and product choice.
 * Each test seeds the shared preferences and SinkiruServer's members, starts an activity and
 * clicks its views. It then checks toasts, the server's stored fields, the preferences and the
 * next started activity. Where a click waits on the server, the outcome is polled with waitFor
 * rather than asserted straight after the click.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.PickerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.SinkiruServer;

public class SettingsTest extends AppTest {
	/**
	 * Sets a TextView's text directly, as if the user had typed it.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	@Test
	public void personalInfoEditSavesAndFindPasswordShowsItMasked() {
		SinkiruServer.addMember(PHONE);
		// activityCodeRegister 1 opens the register screen in edit mode, with terms hidden and a
		// save button, as the next test checks; pickerNo 0 makes PickerView list the password
		// questions.
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeRegister", 1).putInt("pickerNo", 0).commit();
		SinkiruRegister reg = start(SinkiruRegister.class);
		type(reg, R.id.edit_pass1, "pw1234");
		type(reg, R.id.edit_pass2, "pw1234");
		reg.findViewById(R.id.edit_pass_question).performClick();
		answer(reg, R.id.picker_list, 2);
		// Row index 2 is the movie question; the server stores it below as question "3", one past
		// the row index.
		assertEquals(string(R.string.ask_impressed_movie), text(reg, R.id.edit_pass_question));
		type(reg, R.id.edit_pass_answer, "기생충");
		reg.findViewById(R.id.edit_save).performClick();
		waitFor(reg::isFinishing);
		assertEquals(string(R.string.message_edit_success), toast());
		// hybrid holds the password typed into edit_pass1.
		assertEquals("pw1234", SinkiruServer.field(PHONE, "hybrid"));
		assertEquals("3", SinkiruServer.field(PHONE, "question"));
		assertEquals("기생충", SinkiruServer.field(PHONE, "answer"));

		SinkiruPass pass = start(SinkiruPass.class);
		pass.findViewById(R.id.btn_pwdQ_pwd).performClick();
		// Row 1 is not the saved question, so this attempt must fail on the question before the
		// wrong answer is looked at; the next attempt has the right question and fails on the
		// answer.
		answer(pass, R.id.picker_list, 1);
		type(pass, R.id.et_pwdHintAnswer, "타이타닉");
		pass.findViewById(R.id.btn_findPwd).performClick();
		waitFor(() -> string(R.string.message_question_for_pwd_diffrent).equals(toast()));
		pass.findViewById(R.id.btn_pwdQ_pwd).performClick();
		answer(pass, R.id.picker_list, 2);
		pass.findViewById(R.id.btn_findPwd).performClick();
		waitFor(() -> string(R.string.message_wrong_answer_to_question).equals(toast()));
		type(pass, R.id.et_pwdHintAnswer, "기생충");
		pass.findViewById(R.id.btn_findPwd).performClick();
		// The shown password has its last character masked: pw1234 becomes pw123*.
		waitFor(() -> text(pass, R.id.tv_showPwd).equals("pw123*"));
	}

	@Test
	public void personalInfoEditOfNoMemberFailsAndCancelCloses() {
		// No addMember here, so the server has no such member and the save must fail.
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeRegister", 1).commit();
		SinkiruRegister reg = start(SinkiruRegister.class);
		assertEquals(View.GONE, reg.findViewById(R.id.edit_terms).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.edit_save).getVisibility()); // the save button edit mode shows
		reg.findViewById(R.id.edit_save).performClick();
		waitFor(() -> string(R.string.message_edit_fail).equals(toast()));
		// A failed save leaves the screen open; only cancel finishes it.
		assertFalse(reg.isFinishing());
		reg.findViewById(R.id.edit_cancel).performClick();
		assertTrue(reg.isFinishing());
	}

	@Test
	public void settingSavesAndGoesOnToIntroInFirstMode() {
		SinkiruServer.addMember(PHONE);
		// activityCodeService 0 is the first-run mode, which goes on to SinkiruIntro. send_1 is
		// what this test sets and the menu-mode test does not; with it, the SMS switch stays
		// enabled and keeps the stored sms value.
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeService", 0).putBoolean("send_1", true).putBoolean("sms", true).commit();
		SinkiruSetting set = start(SinkiruSetting.class);
		assertEquals(string(R.string.string_enroll_event_running_settings), text(set, R.id.setting_title));
		View sms = set.findViewById(R.id.setting_sms), type = set.findViewById(R.id.setting_sms_type);
		assertTrue(sms.isEnabled() && sms.isSelected());
		assertFalse(type.isEnabled()); // no service credits: the phone's own SMS
		assertTrue(type.isSelected());
		// Siren and location go from off to on and SMS from on to off; with seek progress 5 the
		// server should end up with true/true/false/true/5 and pass_time 5.
		set.findViewById(R.id.setting_siren).performClick();
		set.findViewById(R.id.setting_location).performClick();
		sms.performClick();
		((SeekBar) set.findViewById(R.id.setting_seek)).setProgress(5);
		// Back is swallowed; only setting_back saves and leaves.
		set.onBackPressed();
		assertFalse(set.isFinishing());
		set.findViewById(R.id.setting_back).performClick();
		assertEquals(SinkiruIntro.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(set.isFinishing());
		assertEquals(string(R.string.message_set_register_complete), toast());
		assertEquals("true/true/false/true/5", SinkiruServer.field(PHONE, "siren") + "/" + SinkiruServer.field(PHONE, "location") + "/"
				+ SinkiruServer.field(PHONE, "sms") + "/" + SinkiruServer.field(PHONE, "smsType") + "/" + SinkiruServer.field(PHONE, "pwdTime"));
		assertTrue(share.getBoolean("siren", false) && share.getBoolean("location", false) && !share.getBoolean("sms", true));
		assertEquals(5, share.getInt("pass_time", 0));
		sms = start(SinkiruSetting.class).findViewById(R.id.setting_sms);
		assertTrue(sms.isEnabled() && !sms.isSelected()); // saved off with a protector set: stays off
	}

	@Test
	public void settingFromMenuBroadcastsAndKeepsSmsOffWithoutProtector() {
		SinkiruServer.addMember(PHONE);
		// Mode 1 is the menu mode. Without send_1, the stored sms true is turned off on start,
		// while siren true is kept.
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeService", 1).putBoolean("sms", true).putBoolean("siren", true).commit();
		SinkiruSetting set = start(SinkiruSetting.class);
		assertEquals(string(R.string.save_and_return_menu), text(set, R.id.setting_bottom_btn1_text));
		View sms = set.findViewById(R.id.setting_sms);
		assertFalse(sms.isEnabled() || sms.isSelected() || share.getBoolean("sms", true));
		// Choosing SMS recipients opens the contacts screen.
		set.findViewById(R.id.setting_sms_sel).performClick();
		assertEquals(SinkiruSettingContacts.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// With monitoring running, tapping the siren chooser only shows a toast and starts no
		// activity.
		share.edit().putBoolean("service_start_stop", true).commit();
		set.findViewById(R.id.setting_siren_sel).performClick();
		assertEquals(string(R.string.massage_push_stop_later), toast());
		assertNull(shadowOf(app).getNextStartedActivity());
		set.findViewById(R.id.setting_back).performClick();
		waitFor(set::isFinishing);
		// Saving from the menu also sends a SETTING_RECEIVER_ACTION broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CommonData.SETTING_RECEIVER_ACTION.equals(i.getAction())));
		assertEquals("true", SinkiruServer.field(PHONE, "siren"));
		assertEquals("false", SinkiruServer.field(PHONE, "sms"));

		// With the member removed, saving gets the server's "error" reply; with both network types
		// cleared it fails earlier with network_error, and the screen stays open.
		SinkiruServer.reset();
		set = start(SinkiruSetting.class);
		set.findViewById(R.id.setting_back).performClick();
		waitFor(() -> "error".equals(toast()));
		for (int t : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(t, null);
		set.findViewById(R.id.setting_back).performClick();
		waitFor(() -> string(R.string.network_error).equals(toast()));
		assertFalse(set.isFinishing());
	}

	@Test
	public void sirenTapPlaysItSaveStoresItCancelDoesNot() {
		// Raw ids in list order. Each one gets an empty MediaInfo so the shadow MediaPlayer can
		// prepare and play it.
		int[] raws = { R.raw.siren, R.raw.siren1, R.raw.siren2, R.raw.siren7, R.raw.siren8, R.raw.siren9 };
		for (int r : raws)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + r),
					new ShadowMediaPlayer.MediaInfo());
		// Runs once saving and once cancelling. The first run saves row 3, so the second starts
		// with row 3 marked, and its cancel must leave siren_mp3 at 3.
		for (boolean save : new boolean[] { true, false }) {
			SinkiruSiren siren = start(SinkiruSiren.class);
			ListView list = siren.findViewById(R.id.siren_list);
			idle();
			assertEquals(6, list.getChildCount());
			// Before any tap, the marker sits on the saved row: 0 on the first run, with nothing
			// saved, and 3 on the second.
			assertEquals(View.VISIBLE, list.getChildAt(save ? 0 : 3).findViewById(R.id.siren_item2).getVisibility());
			int row = save ? 3 : 5;
			list.getChildAt(row).performClick();
			assertTrue(CommonData.mp.isPlaying());
			// Row r plays raws[r], so the list order must match the raws array.
			assertEquals(raws[row], shadowOf(CommonData.mp).getSourceResId());
			assertEquals(View.GONE, list.getChildAt(save ? 0 : 3).findViewById(R.id.siren_item2).getVisibility());
			assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.siren_item2).getVisibility());
			siren.findViewById(save ? R.id.siren_save : R.id.siren_cancel).performClick();
			// Leaving either way releases the shared player and clears CommonData.mp.
			assertNull(CommonData.mp);
			assertTrue(siren.isFinishing());
			assertEquals(3, share.getInt("siren_mp3", 0));
		}
	}

	@Test
	public void pickerListsQuestionsSerialsOrTheCallersListAndReturnsTheTappedRow() {
		// pickerNo chooses the source: 0 the fixed question list, 1 the product_List entries in
		// preferences, 2 the static PickerView.data that the caller fills.
		share.edit().putInt("pickerNo", 0).putString("product_List0", "SN-A").putString("product_List1", "SN-B").putInt("product_List_Size", 2).commit();
		Map<Integer, String[]> expect = new HashMap<>();
		expect.put(0, new String[] { string(R.string.ask_father_name), string(R.string.ask_impressed_movie) });
		expect.put(1, new String[] { "SN-A", "SN-B" });
		expect.put(2, new String[] { "2024년", "2023년" });
		for (int no = 0; no <= 2; no++) {
			share.edit().putInt("pickerNo", no).commit();
			if (no == 2) {
				// List 2 is read from PickerView.data, so it is refilled before the activity
				// starts.
				PickerView.data.clear();
				for (String y : expect.get(2)) {
					HashMap<String, String> hm = new HashMap<>();
					hm.put("question", y);
					PickerView.data.add(hm);
				}
			}
			PickerView p = start(PickerView.class);
			ListView list = p.findViewById(R.id.picker_list);
			idle();
			String[] e = expect.get(no);
			// The question list has 8 entries; the other two have the 2 rows seeded here.
			assertEquals(no == 0 ? 8 : 2, list.getAdapter().getCount());
			assertEquals(e[0], ((TextView) list.getChildAt(0).findViewById(R.id.picker_item_text)).getText().toString());
			// Tapping row 2 of the questions (the movie question) or row 1 of the others returns
			// the second expected entry, e[1].
			int row = no == 0 ? 2 : 1;
			list.getChildAt(row).performClick();
			assertTrue(p.isFinishing());
			// The result is code 1, with the row's text in returns and its index as a string in
			// returnsNo, e.g. "2" for the movie question.
			assertEquals(1, shadowOf(p).getResultCode());
			Intent r = shadowOf(p).getResultIntent();
			assertEquals(e[1], r.getStringExtra("returns"));
			assertEquals(String.valueOf(row), r.getStringExtra("returnsNo"));
		}
	}

	@Test
	public void productSerialChoiceIsSentIntroductionOpensAndNextGoesToSetting() {
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).putInt("activityCodeProduct", 0).putInt("pickerNo", 0).commit();
		SinkiruProduct prod = start(SinkiruProduct.class);
		prod.findViewById(R.id.product_serial_select).performClick();
		// With no product bought, the serial picker does not open.
		assertNull(shadowOf(prod).getNextStartedActivityForResult()); // no serial bought yet
		SinkiruServer.giveProduct(PHONE, "SN-A", 1, "5", "0211112222", "http://a.company.example", "A", "20240401");
		SinkiruServer.giveProduct(PHONE, "SN-B", 3, "7", "0233334444", "http://b.company.example", "B", "20240501");
		// Once the products exist, SinkiruIntro leads on to SinkiruMain, and a product screen
		// started afterwards shows the first serial, SN-A.
		start(SinkiruIntro.class);
		assertEquals(SinkiruMain.class.getName(), nextStarted().getComponent().getClassName());
		prod = start(SinkiruProduct.class);
		assertEquals("SN-A", text(prod, R.id.product_serial_select));
		prod.findViewById(R.id.product_serial_select).performClick();
		// Opening the serial picker switches pickerNo from 0 to the product list, 1.
		assertEquals(1, share.getInt("pickerNo", 0));
		answer(prod, R.id.picker_list, 1);
		assertEquals("SN-B", text(prod, R.id.product_serial_select));
		// Choosing SN-B sends it as the main serial together with its type, the 7 given above.
		waitFor(() -> "SN-B".equals(SinkiruServer.field(PHONE, "main_sn_no")));
		assertEquals("7", SinkiruServer.field(PHONE, "main_sn_type"));
		// After reset the member is gone, so picking a serial gets the server's "fail" reply.
		SinkiruServer.reset();
		prod.findViewById(R.id.product_serial_select).performClick();
		answer(prod, R.id.picker_list, 0);
		waitFor(() -> "fail".equals(toast())); // no member

		Activity intro = open(prod, R.id.product_info, SinkiruProductIntroduce.class);
		assertEquals(CommonData.PRODUCT_INTRODUCE_URL, shadowOf((WebView) intro.findViewById(R.id.product_introduce_web)).getLastLoadedUrl());
		intro.findViewById(R.id.product_introduce_back).performClick();
		assertTrue(intro.isFinishing());

		// Next opens the settings screen in first-run mode (activityCodeService 0) and closes the
		// product screen.
		prod.findViewById(R.id.product_next).performClick();
		assertEquals(SinkiruSetting.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(0, share.getInt("activityCodeService", -1));
		assertTrue(prod.isFinishing());
	}
}
