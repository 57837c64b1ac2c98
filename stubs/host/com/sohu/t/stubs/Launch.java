package com.sohu.t.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sohu.t.stubs.server.StubServer;

/**
 * The start launcher (host side, not a test of the app): Robolectric creates the real App from the
 * manifest; this starts the launcher activity with the launcher intent as Android would, lets the
 * 1.5 s splash pass, prints the activity that was started next, starts it and saves a PNG of its
 * window under the build directory. It then starts the app a second time with the data kept.
 * The service's stand-in (server.StubServer) is started first, for the version check App makes.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// the service the app calls at start (version check)
		StubServer.ensureStarted();
		for (int run = 1; run <= 2; run++) {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity start = startActivity(launcher);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			Intent next = shadowOf(start).getNextStartedActivity();
			if (next == null) {
				throw new AssertionError("run " + run + ": " + start.getClass().getName() + " started nothing");
			}
			Activity reached = startActivity(next);
			File png = new File(buildDir(), "launch-" + run + ".png");
			save(reached, png);
			System.out.println("run " + run + ": " + start.getClass().getName() + " -> " + reached.getClass().getName()
					+ (reached.isFinishing() ? " (finishing)" : "") + ", window saved to " + png);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity startActivity(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static File buildDir() throws Exception {
		// test-classes/com/sohu/t/stubs/Launch.class lies in the build directory
		File f = new File(Launch.class.getResource("Launch.class").toURI());
		for (int i = 0; i < 6; i++) {
			f = f.getParentFile();
		}
		return f;
	}

	private static void save(Activity activity, File png) throws Exception {
		View view = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
