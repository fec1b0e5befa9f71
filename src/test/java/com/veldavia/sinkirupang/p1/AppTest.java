package com.veldavia.sinkirupang.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.telephony.SmsManager;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyReceiver;
import com.veldavia.sinkirupang.p1.db.DatabaseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.PhoneRunner;
import server.SinkiruServer;

/** Plays the phone and the backend for each test; the app runs as the launcher and Android would run it. */
@RunWith(PhoneRunner.class)
public abstract class AppTest {
	protected static final String PHONE = "01012345678";
	protected Application app;
	protected SharedPreferences share;

	@Before
	public void setUpPhone() throws Exception {
		SinkiruServer.start();
		SinkiruServer.reset();
		Phone.play(PHONE, 37.5663, 126.9779);
		app = RuntimeEnvironment.getApplication();
		share = app.getSharedPreferences(CommonData.PACKAGE_NAME, Context.MODE_PRIVATE);
		SinkiruMain.act = null;
		SinkiruSecret.act = null;
		CommonData.mygio = null;
		CommonData.mp = null;
		CommonData.myreceiver = null;
		MyReceiver.headset = false;
		DatabaseHandler.open(app).nullInstance(); // the singleton outlives each test's app
		// Without this, a wait for a sent SMS could be met by the previous test's message.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** True when every AsyncTask started so far has ended (they run one after another) and the main looper has nothing due. */
	protected static boolean settled() {
		// The serial executor runs this no-op only after every task queued before it.
		CountDownLatch ran = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
		try {
			// A timeout counts as not settled.
			return ran.await(20, TimeUnit.SECONDS) && shadowOf(Looper.getMainLooper()).isIdle();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the tasks that a test leaves running end in it, not in the next test. */
	@After
	public void settle() throws InterruptedException {
		// Gives up silently after 20 seconds of wall time rather than failing the test.
		long end = System.currentTimeMillis() + 20000;
		while (!settled() && System.currentTimeMillis() < end) {
			// Main-looper callbacks of ended tasks may queue more tasks, so the looper is run
			// between checks.
			idle();
			Thread.sleep(10);
		}
	}

	/** Runs the main looper, with its clock, until the condition holds (background tasks included). */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round moves the looper clock on 50 ms, so a long wait also moves on timed work such
		// as countdowns.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not reached");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// Gives background threads wall time to reach the condition.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> c) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(c).setup().get();
	}

	/** Clicks a view of a screen and starts the activity the app asked for, as Android would. */
	protected <T extends Activity> T open(Activity from, int view, Class<T> c) {
		from.findViewById(view).performClick();
		Intent i = nextStarted();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// The app's intent is passed on, so the new screen gets its extras.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Posts a form to the server, as another phone or the server's own page would, and gives its answer. */
	protected static String post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.service.example/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any answer but 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the list screen the caller started for a result, taps a row and hands the result back. */
	protected static void answer(Activity caller, int listId, int row) {
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		Activity a;
		try {
			a = Robolectric.buildActivity(Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// The list rows exist only once the looper has run.
		idle();
		((ListView) a.findViewById(listId)).getChildAt(row).performClick();
		// Tapping a row must finish the list screen, or no result would be handed back.
		assertTrue(a.isFinishing());
		shadowOf(caller).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** Waits for the app to start an activity and gives its intent. */
	protected Intent nextStarted() {
		Intent[] next = new Intent[1];
		// Takes the intent off the started queue; the one-element array lets the lambda keep it.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return app.getString(id);
	}
}
