/*
 * Checks that SinkiruIntro inflates its layout and stores the phone number, and that SinkiruMain's
 * three-page pager follows the tab clicks.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void introFindsItsLayoutOnAPhoneWithALineNumber() {
		SinkiruIntro intro = start(SinkiruIntro.class);
		assertNotNull(intro.findViewById(R.id.intro_txt));
		assertEquals(PHONE, share.getString("phoneNo", ""));
	}

	@Test
	public void mainShowsThreeTabsAndSwitchesThePager() {
		SinkiruMain main = start(SinkiruMain.class);
		// The pager is the first child of the center layout.
		ViewPager pager = (ViewPager) ((LinearLayout) main.findViewById(R.id.center)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		main.findViewById(R.id.linkTab).performClick();
		// linkTab is the third tab, so the pager moves to index 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.linkTab).isSelected());
	}
}
