/*
 * Checks that SinkiruMain's pager and tab highlight stay in step whether a page is swiped to or a
 * tab is tapped, and that the page index is saved in pagerPosition and restored on start. It also
 * checks each button of the back-key dialog, and that finishing happens only once the service flag
 * is off.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.veldavia.sinkirupang.p1.common.MyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {
	@Test
	public void pagerPageSelectsItsTabAndIsRestored() {
		share.edit().putInt("pagerPosition", 2).commit();
		SinkiruMain main = start(SinkiruMain.class);
		ViewPager pager = (ViewPager) ((LinearLayout) main.findViewById(R.id.center)).getChildAt(0);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.linkTab).isSelected());
		pager.setCurrentItem(1);
		assertTrue(main.findViewById(R.id.menuTab).isSelected());
		assertFalse(main.findViewById(R.id.linkTab).isSelected());
		assertEquals(1, share.getInt("pagerPosition", 0));
		main.findViewById(R.id.serviceTab).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.serviceTab).isSelected());
		assertFalse(main.findViewById(R.id.menuTab).isSelected());
	}

	@Test
	public void backDialogCancelsHidesAndFinishesOnlyWhenStopped() {
		SinkiruMain main = start(SinkiruMain.class);
		share.edit().putBoolean("service_start_stop", true).putInt("pagerPosition", 1).commit();
		back(main, AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		back(main, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shadowOf(main).isTaskMovedToBack());
		back(main, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.massage_push_stop_later), toast());
		assertFalse(main.isFinishing());
		share.edit().putBoolean("service_start_stop", false).commit();
		back(main, AlertDialog.BUTTON_NEGATIVE);
		// Finishing stops MyService, resets pagerPosition to 0 and clears SinkiruMain.act.
		assertTrue(main.isFinishing());
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, share.getInt("pagerPosition", 1));
		assertNull(SinkiruMain.act);
	}

	/**
	 * Presses back, taps the given button of the newest dialog, and drains the looper so the
	 * button's action has run.
	 */
	private static void back(SinkiruMain main, int button) {
		main.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}
}
