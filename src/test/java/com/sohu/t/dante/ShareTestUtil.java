package com.sohu.t.dante;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers of the share/upload tests: a signed-in user of the stand-in server, media files, waiting, a tap. */
public final class ShareTestUtil {
	static String user, password = "pw";

	/** A new user of the stand-in, signed in, online on wifi, the account list not loaded yet. */
	static void login() throws Exception {
		StubServer.ensureStarted();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		user = "share" + System.nanoTime();
		StubServer.addAccountRemote(user, password);
		Config.passportWeibo = user;
		Config.passwordWeibo = password;
		Config.resetAuthorization();
		DB.logout(); // as signing in keeps the account
		DB.saveConfig();
		Config.isNetEnable = true;
		Config.isWifiConnected = true;
		Config.onlyUploadInWifi = false;
		Config.isShowShare = true;
		AccountManager.clear();
		// the database helper outlives the test's App in this JVM: start from an empty queue
		DB.removeAllRunningTaskData();
		queue().clear();
	}

	/** Binds the user's account of the app id at the stand-in, as its bind page does. */
	static void bind(String appId) throws Exception {
		get("http://service.example/thirdparty/callback?appId=" + appId + "&nick=n" + appId, Config.getAuthorization());
	}

	static byte[] get(String url, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (authorization != null)
			c.setRequestProperty("Authorization", authorization);
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A PNG of noise (so it does not shrink) on the storage card. */
	static File photo(String name, int side) throws Exception {
		Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Random r = new Random(side);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static File video(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The Intent the capture screens send to ShareActivity. */
	static Intent shareIntent(File f, FileType type, boolean delete) {
		return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).setData(Uri.fromFile(f))
				.putExtra(ShareActivity.SHARE_UPLOAD_TYPE, type).putExtra(ShareActivity.IS_DELETE, delete);
	}

	static Vector<Task> queue() {
		return TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
	}

	static MaintainUploadTask head() {
		return (MaintainUploadTask) queue().elementAt(0);
	}

	/** Runs the main looper until cond holds (background tasks run on real threads). */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Taps a view where the screen shows it, as a finger would: the strip holding it is scrolled
	 * to it first, then the window is touched at the view's centre, so a view that its layout puts
	 * out of reach gets no tap.
	 */
	public static void tapOnScreen(View v) {
		int[] at = new int[2], strip = new int[2];
		for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent())
			if (p instanceof HorizontalScrollView) {
				HorizontalScrollView s = (HorizontalScrollView) p;
				v.getLocationInWindow(at);
				s.getLocationInWindow(strip);
				s.scrollBy(at[0] - strip[0] - (s.getWidth() - v.getWidth()) / 2, 0);
			}
		v.getLocationInWindow(at);
		View root = v.getRootView();
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		assertTrue("on screen: " + x + "," + y, x >= 0 && x < root.getWidth() && y >= 0 && y < root.getHeight());
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 50));
	}

	/** What the stand-in joined for this user: one JSON object per finished upload. */
	static JSONArray uploads() throws Exception {
		JSONArray all = new JSONArray(StubServer.admin("uploads")), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("passport").equals(user))
				mine.put(all.getJSONObject(i));
		return mine;
	}

	static byte[] serverFile(JSONObject upload) throws Exception {
		return get("http://localhost/stub/file?name=" + upload.getString("file"), null);
	}

	/** Ends the app's never-ending review poll and any upload still running, as the app's exit does. */
	static void exitApp() {
		App.getInstance().isExit = true;
		TaskManager.setStopTask(true);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("AsyncTask"))
				t.interrupt();
	}
}
