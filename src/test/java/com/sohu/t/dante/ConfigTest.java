/*
 * Checks Config's static state under Robolectric. It covers the cached Basic authorization, how
 * connectivity broadcasts set the network flags and pause or restart the maintain upload queue,
 * and which settings and help flags survive a save followed by init(). It also covers App's exit
 * and restart and the one-time update offer. The tests share Config, App and TaskManager statics,
 * so each sets the values it relies on, such as clearing the maintain queue before reading its
 * head, or logging out at the end.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.RequestData;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void requestsCarryBasicAuthorizationOfTheCurrentAccount() {
		// Passing explicit credentials builds the header value directly, so this check needs no
		// account to be set first.
		assertEquals("Basic dXNlcjpwYXNz", Config.getAuthorization("user", "pass"));
		Config.passportWeibo = "a@b.c";
		Config.passwordWeibo = "secret";
		// This reset drops any header cached for an earlier account, so the next request is built
		// from the passportWeibo and passwordWeibo set just above.
		Config.resetAuthorization();
		// The header on a request built by RequestData is the same value getAuthorization() gives
		// for the current account.
		assertEquals("Basic YUBiLmM6c2VjcmV0", RequestData.getMBlogBasicRequest("http://api.example/x.json",
				Http.HttpMethod.GET, null, null).getFirstHeader("Authorization").getValue());
		// a new sign-in resets the cached value before the account changes
		Config.resetAuthorization();
		Config.passportWeibo = "other";
		// The reset comes before passportWeibo changes, yet the value read afterwards is built for
		// "other". So the header is built on the next read, not at reset time.
		assertEquals(Config.getAuthorization("other", "secret"), Config.getAuthorization());
	}

	/**
	 * Sets the shadowed wifi and mobile NetworkInfo entries, sends the connectivity-change
	 * broadcast and idles the main looper, so any receiver registered for that broadcast has run
	 * before the caller reads Config.
	 */
	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Posts one maintain task in the uploading state, for a file path that does not exist, and
	 * returns it. The cast and elementAt(0) assume the maintain queue was empty beforehand.
	 */
	private MaintainUploadTask runningUpload() {
		MaintainStatusData data = new MaintainStatusData();
		data.taskName = "t1";
		data.filePath = "/nonexistent/p.jpg";
		data.uploadType = MaintainStatusData.FileType.TYPE_IMAGE;
		data.state = MaintainStatusData.UploadState.STATE_UPLOADING_NORMAL;
		data.isDelete = "0";
		TaskManager.postMaintainTask(data);
		return (MaintainUploadTask) TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN).elementAt(0);
	}

	@Test
	public void losingWifiPausesUploadsOnlyWhenWifiOnlyIsSetAndWifiBringsThemBack() {
		Vector<Task> queue = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		// Clearing first makes runningUpload's elementAt(0) return the task posted here rather
		// than one left behind by another test.
		queue.clear();
		network(true, true);
		assertTrue(Config.isWifiConnected);
		MaintainUploadTask task = runningUpload();

		// onlyUploadInWifi has not been set yet, so losing wifi while mobile stays up leaves the
		// task running.
		network(false, true);
		assertTrue(Config.isNetEnable);
		assertFalse(Config.isWifiConnected);
		assertTrue(task.isRunning());

		Config.onlyUploadInWifi = true;
		// The same broadcast, repeated after onlyUploadInWifi is set, now pauses the task.
		network(false, true);
		assertEquals(MaintainStatusData.UploadState.STATE_PAUSE, task.getStatusData().state);

		network(true, false);
		assertTrue(Config.isWifiConnected);
		// When wifi returns, the head of the queue is a new task object with the same task name,
		// not the paused one resumed.
		assertNotSame(task, queue.elementAt(0));
		assertEquals("t1", queue.elementAt(0).getTaskName());
	}

	@Test
	public void settingsHelpFlagsAndAccountAreKeptAcrossStarts() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(Config.isFirstUseCamera);
		assertTrue(Config.isFirstUsePuzzle);
		assertFalse(Config.isLogin());
		// The two keys are written straight into the preferences, so the asserts after init() show
		// it reads them into onlyUploadInWifi and isAutoLoc.
		app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("setting_wifi", true)
				.putBoolean("setting_auto_loc", true).commit();
		Config.closeHelp(false);
		Config.showShareCompleted();
		Config.passportWeibo = "a@b.c";
		Config.passwordWeibo = "secret";
		Config.weiboShow = "a@b.c";
		DB.saveConfig();

		// These fields are overwritten after saving, so the asserts below pass only if init()
		// restores them from storage.
		Config.passportWeibo = "";
		Config.isFirstUsePuzzle = true;
		Config.isShowShare = false;
		Config.init();
		assertTrue(Config.onlyUploadInWifi);
		assertTrue(Config.isAutoLoc);
		// After closeHelp(false) the camera help flag stays true while the puzzle help flag reads
		// back false.
		assertTrue(Config.isFirstUseCamera);
		assertFalse(Config.isFirstUsePuzzle);
		assertTrue(Config.isShowShare);
		assertTrue(Config.isLogin());
		assertEquals("a@b.c", Config.passportWeibo);

		// init() after logout finds no account, so the sign-in was removed from storage and not
		// only from memory.
		Config.logout();
		Config.init();
		assertFalse(Config.isLogin());
	}

	@Test
	public void exitStopsAndSavesAndTheNextStartInitialisesAgain() {
		App app = App.getInstance();
		Config.passportWeibo = "a@b.c";
		Config.passwordWeibo = "secret";
		// exit() sets App.isExit and stopAllMaintainTask. The account set above is what app.init()
		// must bring back below.
		Config.exit();
		assertTrue(app.isExit);
		assertTrue(TaskManager.stopAllMaintainTask);

		Config.passportWeibo = "";
		// init() clears both flags again and reloads passportWeibo from storage, since it was
		// blanked just above.
		app.init();
		assertFalse(app.isExit);
		assertEquals("a@b.c", Config.passportWeibo);
		assertFalse(TaskManager.stopAllMaintainTask);
		// Logging out keeps the saved account from reaching later tests.
		Config.logout();
	}

	@Test
	public void aDeviceWithoutMobileNetworkStartsOnWifi() {
		network(true, false);
		Config.exit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry acts as a device with no mobile network. init() must still find the
		// network enabled through wifi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		App.getInstance().init();
		assertTrue(Config.isNetEnable);
		assertTrue(Config.isWifiConnected);
	}

	@Test
	public void newerVersionOffersTheDownloadOnlyOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A version of 99.0 counts as newer than the app's, so an update is needed.
		Config.checkUpdateNeeded("{\"version\":\"99.0\",\"url\":\"http://inner.example/paike.apk\",\"desc\":\"\"}");
		assertTrue(Config.isNeedUpdate());
		Config.showNeedUpdateDialog(activity, false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button starts an activity whose data is the url from the version JSON.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://inner.example/paike.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		// the camera screen asks on every resume
		assertFalse(Config.isNeedUpdate());
		// Once the download has been offered, a second call shows no new dialog and no toast.
		Config.showNeedUpdateDialog(activity, false);
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
	}
}
