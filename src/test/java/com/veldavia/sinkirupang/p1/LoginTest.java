/*
 * Covers the login, password-recovery and product screens against the fake server. A successful
 * login opens SinkiruMain and records the auto-login choice both in preferences and on the server.
 * memberWithPassword sets a server-side password, hint question and answer through
 * updatePrivate.php, which gives the wrong-password and recovery cases something to check against.
 * Failures are caught by waiting for the expected toast, because each check makes a server round
 * trip that ends asynchronously.
 */
package com.veldavia.sinkirupang.p1;

import static com.veldavia.sinkirupang.p1.MembershipTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.common.PickerView;

import java.io.IOException;

import org.junit.Test;

import server.SinkiruServer;

public class LoginTest extends AppTest {
	/** A member on this phone whose password is secret7, with question 3 answered blue. */
	void memberWithPassword() throws IOException {
		SinkiruServer.addMember(PHONE);
		// The server must answer ok, or the later steps would run against a member with no
		// password set.
		assertEquals("ok", post("updatePrivate.php", "phone=" + PHONE + "&hybrid=secret7&question=3&answer=blue&product=1"));
		share.edit().putString("phoneNo", PHONE).commit();
	}

	@Test
	public void loginTakesAMemberToMainWithTheAutoLoginChoice() {
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).commit();
		SinkiruLogin login = start(SinkiruLogin.class);
		((EditText) login.findViewById(R.id.login_pass)).setText("pw12");
		// Tapping the auto-login row turns the choice off; after login the server's autoLogin
		// field reads false, and the typed password is still kept locally.
		login.findViewById(R.id.login_auto_lin).performClick();
		assertFalse(login.findViewById(R.id.login_auto).isSelected());
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(SinkiruMain.class.getName(), name(nextStarted()));
		assertEquals("false", SinkiruServer.field(PHONE, "autoLogin"));
		assertFalse(share.getBoolean("auto_Login", true));
		assertEquals("pw12", share.getString("password", ""));
	}

	@Test
	public void loginWithAKeptPasswordStartsByItself() {
		SinkiruServer.addMember(PHONE);
		// A stored password makes the screen log in by itself on start with no tap, and the server
		// records autoLogin as true.
		share.edit().putString("phoneNo", PHONE).putString("password", "pw12").commit();
		start(SinkiruLogin.class);
		assertEquals(SinkiruMain.class.getName(), name(nextStarted()));
		assertEquals("true", SinkiruServer.field(PHONE, "autoLogin"));
	}

	@Test
	public void loginRefusesAnUnknownOrEmptyNumber() {
		share.edit().putString("phoneNo", PHONE).commit();
		SinkiruLogin login = start(SinkiruLogin.class);
		// The stored number isn't on the server, so it is refused with massage_unregistered; with
		// the number cleared the screen refuses it with ask_login_phone, and neither attempt
		// starts a screen.
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> string(R.string.massage_unregistered).equals(toast()));
		((EditText) login.findViewById(R.id.login_phoneNo)).setText("");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(string(R.string.ask_login_phone), toast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loginRefusesAWrongPasswordAndKeepsNoRecoverySecret() throws Exception {
		memberWithPassword();
		SinkiruLogin login = start(SinkiruLogin.class);
		EditText pass = login.findViewById(R.id.login_pass);
		pass.setText("wrong1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> string(R.string.massage_incorrect_pwd).equals(toast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		pass.setText("secret7");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(SinkiruMain.class.getName(), name(nextStarted()));
		// A successful login keeps only the question number; neither the password nor the answer
		// is stored under pass_pass or pass_answer.
		assertEquals("3", share.getString("pass_question", ""));
		assertFalse(share.contains("pass_pass"));
		assertFalse(share.contains("pass_answer"));
	}

	@Test
	public void findPasswordShowsItMaskedOnlyForTheRightQuestionAndAnswer() throws Exception {
		memberWithPassword();
		SinkiruPass pass = start(SinkiruPass.class);
		EditText answer = pass.findViewById(R.id.et_pwdHintAnswer);
		TextView shown = pass.findViewById(R.id.tv_showPwd);
		Button find = pass.findViewById(R.id.btn_findPwd);

		// PickerView rows count from 0, so row 0 is not the member's question 3 and gives the
		// different-question toast, while row 2 matches it.
		pass.findViewById(R.id.btn_pwdQ_pwd).performClick();
		assertEquals(PickerView.class.getName(), name(nextStarted()));
		answer(pass, R.id.picker_list, 0);
		answer.setText("blue");
		find.performClick();
		waitFor(() -> string(R.string.message_question_for_pwd_diffrent).equals(toast()));
		pass.findViewById(R.id.btn_pwdQ_pwd).performClick();
		assertEquals(PickerView.class.getName(), name(nextStarted()));
		answer(pass, R.id.picker_list, 2);
		answer.setText("red");
		find.performClick();
		// With the right question but a wrong answer, the wrong-answer toast shows and no password
		// is revealed.
		waitFor(() -> string(R.string.message_wrong_answer_to_question).equals(toast()));
		assertEquals("", shown.getText().toString());
		answer.setText("blue");
		find.performClick();
		waitFor(() -> shown.getText().length() > 0);
		// The right answer reveals secret7 with its last character masked.
		assertEquals("secret*", shown.getText().toString());
	}

	@Test
	public void productRefusesASerial() {
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).commit();
		SinkiruProduct product = start(SinkiruProduct.class);
		((EditText) product.findViewById(R.id.product_serial_input)).setText("SN-0001");
		product.findViewById(R.id.product_serial_add).performClick();
		// The server refuses this serial with its error text, the select button keeps its
		// placeholder, and no product count or SMS count is stored.
		waitFor(() -> "error".equals(toast()));
		assertEquals(string(R.string.string_select_serial_no),
				((Button) product.findViewById(R.id.product_serial_select)).getText().toString());
		assertEquals(0, share.getInt("product_List_Size", 0));
		assertEquals(0, share.getInt("sms_All_Count", 0));
	}
}
