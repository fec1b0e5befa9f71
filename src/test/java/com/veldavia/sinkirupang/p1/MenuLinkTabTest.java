/*
 * Robolectric tests of the main screen's menu and link tabs. Each menu entry opens its screen in
 * menu mode, which shows as code 1 in the preferences and in the bottom-button labels. The link
 * tab's two entries start view intents.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.veldavia.sinkirupang.p1.common.PickerView;

import org.junit.Test;

public class MenuLinkTabTest extends AppTest {
	/**
	 * The main activity under test; each test sets it before use.
	 */
	SinkiruMain main;

	@Test
	public void menuOpensItsScreensInMenuMode() {
		// The phone number and the siren flag are stored before start, so the service tab begins
		// from known values.
		share.edit().putString("phoneNo", PHONE).putBoolean("siren", true).commit();
		main = start(SinkiruMain.class);
		SinkiruRegister register = open(main, R.id.menu_private, SinkiruRegister.class);
		assertEquals(1, share.getInt("activityCodeRegister", 0));
		assertEquals(string(R.string.string_saving), text(register, R.id.edit_bottom_btn2_text));
		SinkiruProduct product = open(main, R.id.menu_product_key, SinkiruProduct.class);
		assertEquals(string(R.string.string_go_bakc_to_menu), text(product, R.id.product_bottom_btn1_text));
		// leaving the product screen tells the service tab to reread the settings
		share.edit().putBoolean("siren", false).commit();
		product.onBackPressed();
		idle();
		assertTrue(product.isFinishing());
		// The siren button now reflects the false value written just before leaving the product
		// screen.
		assertFalse(main.findViewById(R.id.setting_siren_joy).isSelected());
		SinkiruSetting setting = open(main, R.id.menu_service, SinkiruSetting.class);
		assertEquals(string(R.string.save_and_return_menu), text(setting, R.id.setting_bottom_btn1_text));
		PickerView picker = open(main, R.id.menu_service_key2, PickerView.class);
		ListView list = (ListView) picker.findViewById(R.id.picker_list);
		// Opened from the menu, the picker lists a single entry, the main-service message.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(string(R.string.message_main_service), ((java.util.HashMap<?, ?>) list.getAdapter().getItem(0)).get("question"));
	}

	@Test
	public void linkTabOpensItsTwoLinks() {
		main = start(SinkiruMain.class);
		main.findViewById(R.id.linkTab).performClick();
		idle();
		main.findViewById(R.id.homesecuritylink).performClick();
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The first link opens the market details page for the p2 package.
		assertEquals(Uri.parse("market://details?id=com.veldavia.sinkirupang.p2"), i.getData());
		main.findViewById(R.id.link_youtube).performClick();
		assertEquals(Uri.parse("http://www.youtube.com/channel/CHANNEL_ID"), nextStarted().getData());
	}
}
