/*
 * Robolectric tests of the protector settings. Covered are the screen that saves three protector
 * numbers, messages and send toggles to SinkiruServer and the preferences, and the contact list
 * with its filter. Also covered are the contact file reader in FilePath, the phone-and-group query
 * in Contacts, and the joy-mode popup that edits one slot. Contacts are picked by opening the list
 * and answering with a row index.
 */
package com.veldavia.sinkirupang.p1;

import static com.veldavia.sinkirupang.p1.SettingsTest.type;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import com.veldavia.sinkirupang.p1.common.Contacts;
import com.veldavia.sinkirupang.p1.common.FilePath;

import server.SinkiruServer;

public class ProtectorsTest extends AppTest {
	/**
	 * Joins the name of every row in an activity's contact list, each followed by a semicolon, so
	 * a whole list compares as one string such as "김철수;박민수;".
	 */
	static String names(Activity a) {
		ListView l = a.findViewById(R.id.contacts_list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			b.append(((Map<?, ?>) l.getAdapter().getItem(i)).get("name")).append(";");
		return b.toString();
	}

	@Test
	public void protectorsAreSavedWithAPickedNumberWithoutDashes() {
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).commit();
		SinkiruSettingContacts sc = start(SinkiruSettingContacts.class);
		View btn1 = sc.findViewById(R.id.setting_contacts_btn1), btn2 = sc.findViewById(R.id.setting_contacts_btn2);
		// A toggle clicked with no number stays off and asks for a phone number.
		btn1.performClick();
		assertFalse(btn1.isSelected());
		assertEquals(string(R.string.ask_login_phone), toast());
		type(sc, R.id.et_smsNumber1, "01022223333");
		type(sc, R.id.et_smsText1, "엄마 도와줘");
		btn1.performClick();
		assertTrue(btn1.isSelected());
		sc.findViewById(R.id.setting_contacts_list2).performClick();
		answer(sc, R.id.contacts_list, 3); // 이영희 010-3333-4444
		// The picked number is stored without its dashes.
		assertEquals("01033334444", text(sc, R.id.et_smsNumber2));
		btn2.performClick();
		// Slot 3 gets a number but its toggle stays off, which the saved send_3 value of false
		// checks.
		type(sc, R.id.et_smsNumber3, "0244445555");
		sc.findViewById(R.id.setting_contacts_save).performClick();
		waitFor(sc::isFinishing);
		assertEquals(string(R.string.message_save_success), toast());
		// Server fields are joined in slot order so all three are checked in one assert.
		assertEquals("true true false", SinkiruServer.field(PHONE, "send_1") + " " + SinkiruServer.field(PHONE, "send_2") + " " + SinkiruServer.field(PHONE, "send_3"));
		assertEquals("01022223333 01033334444 0244445555", SinkiruServer.field(PHONE, "number_1") + " " + SinkiruServer.field(PHONE, "number_2") + " " + SinkiruServer.field(PHONE, "number_3"));
		assertEquals("엄마 도와줘", SinkiruServer.field(PHONE, "message_1"));
		// The local copy holds slot 2's flag, the overall sms flag and the picked number.
		assertTrue(share.getBoolean("send_2", false) && share.getBoolean("sms", false));
		assertEquals("01033334444", share.getString("number_2", ""));

		sc = start(SinkiruSettingContacts.class);
		btn1 = sc.findViewById(R.id.setting_contacts_btn1);
		assertTrue(btn1.isSelected());
		type(sc, R.id.et_smsNumber1, "");
		assertFalse(btn1.isSelected()); // clearing the number drops the toggle
		// After the reset the save fails: the error toast shows and the screen stays open.
		SinkiruServer.reset();
		sc.findViewById(R.id.setting_contacts_save).performClick();
		waitFor(() -> "error".equals(toast()));
		assertFalse(sc.isFinishing());
	}

	@Test
	public void contactsListEachNumberOnceAndFilterByTextOrInitialConsonants() {
		Activity c = start(SinkiruContacts.class);
		idle();
		assertEquals("Alice Kim;김철수;박민수;이영희;최지우;", names(c));
		// The list itself shows the second row's number in dashed form.
		assertEquals("010-1111-2222", ((TextView) ((ListView) c.findViewById(R.id.contacts_list)).getChildAt(1).findViewById(R.id.tv_phoneNumber)).getText().toString());
		View none = c.findViewById(R.id.no_data);
		// Each pair is filter text and the expected names. Initial consonants such as ㄱㅊ match
		// 김철수, and a filter that matches nothing shows the empty view.
		String[][] cases = { { "ㄱㅊ", "김철수;" }, { "민", "박민수;" }, { "Kim", "Alice Kim;" }, { "ㅎㄱ", "" }, { "", "Alice Kim;김철수;박민수;이영희;최지우;" } };
		for (String[] k : cases) {
			type(c, R.id.contacts_text, k[0]);
			assertEquals(k[1], names(c));
			assertEquals(k[1].isEmpty() ? View.VISIBLE : View.GONE, none.getVisibility());
		}
	}

	@Test
	public void contactFileSkipsLinesWithoutANumberAndAnEmptyFileEnds() throws Exception {
		File f = File.createTempFile("contacts", ".csv");
		// A file in the MS949 encoding with CRLF line ends and a blank middle line; the blank line
		// adds no entry, leaving two.
		Files.write(f.toPath(), "김철수,01011112222\r\n\r\n이영희,01033334444\r\n".getBytes("MS949"));
		// ahm is static and shared, so it is cleared first; index 1 holds the second line that has
		// a number.
		FilePath.ahm.clear();
		FilePath.fileRead(f.getPath());
		assertEquals(2, FilePath.ahm.size());
		assertEquals("이영희 01033334444", FilePath.ahm.get(1).get("name") + " " + FilePath.ahm.get(1).get("tel"));
		// An empty file is read on a daemon thread joined for five seconds, so a read that never
		// returns fails the test without keeping the JVM alive.
		Files.write(f.toPath(), new byte[0]);
		Thread t = new Thread(() -> FilePath.fileRead(f.getPath()));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void contactGroupList1GivesThePhoneAndGroupMembershipRows() {
		// An in-memory SQLite table holds one phone row, one group-membership row and one email
		// row.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table data (mimetype text, data1 text)");
		for (String[] r : new String[][] { { CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "01011112222" }, { CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "7" },
				{ CommonDataKinds.Email.CONTENT_ITEM_TYPE, "a@b.example" } })
			db.execSQL("insert into data values (?, ?)", r);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() { // evaluates the app's SQL
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("data", p, s, a, null, null, o); }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		Cursor c = Contacts.contactGroupList1(app);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext())
			b.append(c.getString(1)).append(";");
		// Only the phone and group rows come back, in table order; the app's selection filters out
		// the email row.
		assertEquals("01011112222;7;", b.toString());
	}

	@Test
	public void joyModeEditsTheSlotItWasOpenedFor() {
		SinkiruServer.addMember(PHONE);
		share.edit().putString("phoneNo", PHONE).commit();
		for (int n = 1; n <= 3; n++)
			share.edit().putString("number_" + n, "0100000000" + n).putString("message_" + n, "m" + n).commit();
		for (int n = 1; n <= 3; n++) {
			// The mod_button extra picks which slot, 1 to 3, the popup edits; it opens showing
			// that slot's stored number and message.
			Intent i = new Intent(app, SinkiruSettingContactsJoyMode.class).putExtra("mod_button", n);
			Activity j = Robolectric.buildActivity(SinkiruSettingContactsJoyMode.class, i).setup().get();
			assertEquals("0100000000" + n, text(j, R.id.et_smsNumber1_pop_joy));
			assertEquals("m" + n, text(j, R.id.et_smsText1_pop_joy));
			j.findViewById(R.id.setting_contacts_list1_pop_joy).performClick();
			answer(j, R.id.contacts_list, 1); // 김철수 010-1111-2222
			type(j, R.id.et_smsText1_pop_joy, "새 " + n);
			j.findViewById(R.id.setting_contacts_btn1_pop_joy).performClick();
			j.findViewById(R.id.submit_pop_joy).performClick();
			waitFor(j::isFinishing);
			assertEquals("01011112222", SinkiruServer.field(PHONE, "number_" + n));
			assertEquals("새 " + n, SinkiruServer.field(PHONE, "message_" + n));
			assertEquals("true", SinkiruServer.field(PHONE, "send_" + n));
			// number_3 changes only in the round for slot 3, so each round leaves the other slots
			// alone.
			assertEquals(n == 3 ? "01011112222" : "0100000000" + 3, SinkiruServer.field(PHONE, "number_3"));
			assertEquals("01011112222", share.getString("number_" + n, ""));
			assertTrue(share.getBoolean("send_" + n, false) && share.getBoolean("sms", false));
		}
	}

	@Test
	public void joyModeToggleNeedsANumberAndCancelSavesNothing() {
		SinkiruServer.addMember(PHONE);
		Activity j = Robolectric.buildActivity(SinkiruSettingContactsJoyMode.class, new Intent().putExtra("mod_button", 2)).setup().get();
		View b = j.findViewById(R.id.setting_contacts_btn1_pop_joy);
		b.performClick();
		assertFalse(b.isSelected());
		assertEquals(string(R.string.ask_login_phone), toast());
		type(j, R.id.et_smsNumber1_pop_joy, "01099998888");
		b.performClick();
		// Cancel after a valid toggle finishes the popup without writing slot 2 locally or on the
		// server.
		j.findViewById(R.id.cancel_pop_joy).performClick();
		assertTrue(j.isFinishing());
		assertEquals("", share.getString("number_2", ""));
		assertEquals("", SinkiruServer.field(PHONE, "number_2"));
	}
}
