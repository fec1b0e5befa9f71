// The start: plays the phone (-Dphone, -Dlat, -Dlon), launches SinkiruIntro as the launcher would,
// starts each activity that the app starts, and when nothing more happens prints the activities it
// went through and writes target/screen.png of the last. Needs the server: java stubs/server/SinkiruServer.java
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.veldavia.sinkirupang.p1.SinkiruIntro;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone.play(System.getProperty("phone", "01012345678"), Double.parseDouble(System.getProperty("lat", "37.5663")),
				Double.parseDouble(System.getProperty("lon", "126.9779")));
		List<String> went = new ArrayList<>();
		Activity last = Robolectric.buildActivity(SinkiruIntro.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		went.add(last.getClass().getSimpleName());
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 5000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				last = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				went.add(last.getClass().getSimpleName());
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		System.out.println("Activities: " + String.join(" -> ", went));
		View decor = last.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
