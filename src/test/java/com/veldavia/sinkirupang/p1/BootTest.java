package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;

public class BootTest extends AppTest {
	void boot(String topPackage) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.baseActivity = t.topActivity = new ComponentName(topPackage, topPackage + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(t));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	@Test
	public void bootOpensTheIntroOnlyWhenTheAppHasNoTask() {
		boot("com.android.launcher");
		assertEquals(SinkiruIntro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		boot(app.getPackageName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
