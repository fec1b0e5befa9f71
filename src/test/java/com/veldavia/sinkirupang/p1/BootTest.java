/*
 * Checks that a boot-completed broadcast starts SinkiruIntro only when the activity manager lists
 * no task belonging to the app's package.
 */
package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BootTest extends AppTest {
	/**
	 * Fakes the running task list with one task per package, using packagename.Main as both the
	 * base and the top activity, then sends the boot broadcast and drains the main looper so the
	 * receiver has run.
	 */
	void boot(String... taskPackages) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		for (String p : taskPackages) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			t.baseActivity = t.topActivity = new ComponentName(p, p + ".Main");
			tasks.add(t);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	@Test
	public void bootOpensTheIntroOnlyWhenTheAppHasNoTask() {
		// getNextStartedActivity consumes each intent, so each assertion sees only the latest
		// boot: the launcher alone starts the intro, the app's own task starts nothing, an empty
		// list starts it, and the app among other tasks still starts nothing.
		boot("com.android.launcher");
		assertEquals(SinkiruIntro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		boot(app.getPackageName());
		assertNull(shadowOf(app).getNextStartedActivity());
		boot();
		assertEquals(SinkiruIntro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		boot("com.android.launcher", app.getPackageName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
