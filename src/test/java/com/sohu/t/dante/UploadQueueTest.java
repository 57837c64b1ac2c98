/*
 * Tests the upload queue's behaviour across network changes, failing chunks, missing files and app
 * restarts, against StubServer. Each test logs in and binds app "1" first. Tasks are queued with
 * TaskActivityTest.post, and the ShareTestUtil helpers wait on the queue and read the server's
 * uploads. wifi() changes what Robolectric's ConnectivityManager reports, and
 * Config.netStateChanged() or App init makes the app read it. Config.exit() followed by
 * App.getInstance().init() acts as a restart.
 */
package com.sohu.t.dante;

import static com.sohu.t.dante.ShareTestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;
import com.sohu.t.dante.tools.ApnUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The upload queue's rules: resume offset, retries, wifi only, kept in the database across a restart, none after exit. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

	@Before
	public void setUp() throws Exception {
		login();
		bind("1");
	}

	@After
	public void tearDown() {
		exitApp();
	}

	private static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the detailed and the coarse state of the Wi-Fi NetworkInfo follow the flag. The app
		// does not see the change until something rereads the network state, as netStateChanged()
		// or init does in these tests.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static void onlyOnWifi() {
		// as SettingActivity keeps the setting
		RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("setting_wifi", true).commit();
		Config.onlyUploadInWifi = true;
	}

	@Test
	public void anOffsetTheStandInDoesNotHoldRestartsAtItsOffset() throws Exception {
		File f = video("DCIM/off.jpg", 50000);
		onlyOnWifi();
		wifi(false);
		Config.netStateChanged();
		MaintainUploadTask t = TaskActivityTest.post(f, FileType.TYPE_IMAGE);
		t.getStatusData().sendSize = 30000; // e.g. kept from a session the stand-in no longer has
		// Turning Wi-Fi on starts the task even though sendSize claims 30000 of 50000 bytes are
		// sent. The server must still end up with the whole file.
		wifi(true);
		Config.netStateChanged();
		waitUntil(() -> queue().isEmpty());
		assertArrayEquals(Files.readAllBytes(f.toPath()), serverFile(uploads().getJSONObject(0)));
	}

	@Test
	public void aChunkRefusedFourTimesFailsTheTaskWhichCanBeResumed() throws Exception {
		// A wrong password makes every chunk fail. The task stops in STATE_CRASH_ERROR with
		// retryTimes at 4, stays resumable and leaves nothing on the server.
		Config.passwordWeibo = "wrong";
		Config.resetAuthorization();
		File f = photo("DCIM/retry.png", 20);
		MaintainUploadTask t = TaskActivityTest.post(f, FileType.TYPE_IMAGE);
		waitUntil(() -> head().getStatusData().state == UploadState.STATE_CRASH_ERROR);
		assertEquals(4, t.getStatusData().retryTimes);
		assertTrue(head().canBeResumed());
		assertEquals(0, uploads().length());

		// password comes from the ShareTestUtil static import. Restoring it and resetting
		// authorization lets the same task, resumed by name, finish with the full file.
		Config.passwordWeibo = password;
		Config.resetAuthorization();
		TaskManager.resumeMaintainTaskByName(t.getTaskName());
		waitUntil(() -> queue().isEmpty());
		assertArrayEquals(Files.readAllBytes(f.toPath()), serverFile(uploads().getJSONObject(0)));
	}

	@Test
	public void aTaskWhoseFileIsGoneIsKeptAcrossARestart() throws Exception {
		File f = photo("DCIM/gone.png", 20);
		assertTrue(f.delete()); // e.g. deleted in the gallery after sharing
		String name = TaskActivityTest.post(f, FileType.TYPE_IMAGE).getTaskName();
		// A missing file also ends in STATE_CRASH_ERROR, yet after the restart below the queue
		// still holds exactly that task, under the same name.
		waitUntil(() -> head().getStatusData().state == UploadState.STATE_CRASH_ERROR);

		Config.exit(); // the app ends, then starts again
		App.getInstance().init();
		assertEquals(1, queue().size());
		assertEquals(name, head().getTaskName());
	}

	@Test
	public void queueSurvivesARestartAndWaitsForWifiWhenOnlyWifiIsSet() throws Exception {
		onlyOnWifi();
		wifi(false);
		Config.netStateChanged();
		File f = photo("DCIM/keep.png", 20);
		String name = TaskActivityTest.post(f, FileType.TYPE_IMAGE).getTaskName();

		Config.exit(); // the app ends, then starts again
		App.getInstance().init();
		assertEquals(1, queue().size());
		assertEquals(name, head().getTaskName());
		// The reloaded task keeps its text, its app ids as the string "1" and its waiting state.
		assertEquals("t", head().getStatusData().sendText);
		assertEquals("1", head().getStatusData().appIds);
		assertEquals(UploadState.STATE_WAITING, head().getStatusData().state);
		// 300 ms gives any upload that wrongly started time to reach the server. There must be
		// none.
		Thread.sleep(300);
		assertEquals(0, uploads().length());

		wifi(true);
		Config.exit();
		// a data connection or access point change after exit starts no upload
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is the one registered with TelephonyManager. Calling it directly reports
		// the data connection coming up, and the APN change notification follows.
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ApnUtil.PREFERRED_APN_URI, null);
		// Idling the main looper delivers the content observer notification before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(0, uploads().length());
		// Only the next init, with Wi-Fi now on, starts the upload and completes it.
		App.getInstance().init();
		waitUntil(() -> queue().isEmpty());
		assertArrayEquals(Files.readAllBytes(f.toPath()), serverFile(uploads().getJSONObject(0)));
	}
}
