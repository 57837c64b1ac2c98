/*
 * Exercises TaskActivity's upload list and the TaskMsgViewP strip against StubServer, with a
 * logged-in account bound to app "1" set up before each test. The helpers imported from
 * ShareTestUtil give access to the queue, its head task and the server's uploads. Most tests set
 * Config.onlyUploadInWifi with isWifiConnected false, so a posted task stays queued while the
 * screen is inspected. Gate lets a test freeze an upload between chunks and release it later by
 * clearing closed.
 */
package com.sohu.t.dante;

import static com.sohu.t.dante.ShareTestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.t.dante.async.ExamineVideoTask;
import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.SimpleUICallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;
import com.sohu.t.dante.view.TaskMsgViewP;
import com.sohu.t.stubs.server.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload queue screen (pause, resume, delete, preview, review state) and the strip on other screens. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

	/** A screen that holds the upload's progress reports while closed, as TaskActivity does during its animations. */
	static class Gate implements SimpleUICallback {
		/**
		 * Starts closed, so a Gate added to a task blocks from its first report until a test sets
		 * this to false.
		 */
		volatile boolean closed = true;
		volatile MaintainUploadTask after; // once set, holds only after this task has sent a chunk

		@Override
		public boolean isBlock() {
			// Example: closed, with after set and its sendSize still 0, returns false, so the
			// first chunk goes out. Once sendSize becomes positive it returns true and later
			// reports wait. With after null, blocking depends on closed alone.
			return closed && (after == null || after.getStatusData().sendSize > 0);
		}

		@Override
		public void feedback(Object result) {
		}
	}

	@Before
	public void setUp() throws Exception {
		login();
		bind("1");
	}

	@After
	public void tearDown() {
		exitApp();
	}

	static MaintainUploadTask post(File f, FileType type) {
		Vector<String> apps = new Vector<String>();
		apps.add("1");
		return (MaintainUploadTask) TaskManager.postMaintainTask(Config.getMaintainUrlByType(type), Uri.fromFile(f).toString(),
				"t", type, true, false, apps, false);
	}

	/** The first row as the list shows it now. */
	private static View row(TaskActivity a) {
		// Idling first runs status updates already posted to the main thread. The adapter then
		// builds a fresh view of position 0, so the view reflects the current data and does not
		// depend on the list's laid-out children.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.uploading);
		return list.getAdapter().getView(0, null, list);
	}

	private static String status(TaskActivity a) {
		return ((TextView) row(a).findViewById(R.id.uploadStatus)).getText().toString();
	}

	@Test
	public void pausedUploadResumesFromWhereTheStandInStoppedAndEndsWithTheSameBytes() throws Exception {
		File f = video("DCIM/big.jpg", 400000);
		// Wi-Fi-only with Wi-Fi off keeps the new task from starting, so the first status read is
		// the label for a waiting task.
		Config.onlyUploadInWifi = true;
		Config.isWifiConnected = false;
		MaintainUploadTask t = post(f, FileType.TYPE_IMAGE);
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		assertEquals("排队中", status(a));
		Gate gate = new Gate();
		t.addCallback(gate);
		Config.isWifiConnected = true;
		TaskManager.tryResumeMaintainTask(); // held at its first report
		// Pointing the gate at the head task lets exactly one chunk pass before reports are held
		// again, so sendSize is positive and steady when the pause is tapped.
		gate.after = head();
		waitUntil(() -> head().getStatusData().sendSize > 0); // one chunk sent, the next report held

		assertEquals("上传中", status(a));
		row(a).findViewById(R.id.pausePlayBtn).performClick();
		assertEquals("暂停", status(a));
		// The byte count at the pause is kept to prove that the resume neither starts again from
		// zero nor moves on while the gate is still closed.
		long sent = head().getStatusData().sendSize;

		gate.after = null; // the resumed upload is held at its first report
		row(a).findViewById(R.id.pausePlayBtn).performClick();
		assertEquals("上传中", status(a));
		assertEquals(sent, head().getStatusData().sendSize);
		// Opening the gate lets the upload run to the end. The copy stored on the server must
		// match the file byte for byte.
		gate.closed = false;
		waitUntil(() -> queue().isEmpty());
		assertArrayEquals(Files.readAllBytes(f.toPath()), serverFile(uploads().getJSONObject(0)));
	}

	@Test
	public void deletingAsksFirstThenDropsTheTask() throws Exception {
		Config.onlyUploadInWifi = true;
		Config.isWifiConnected = false;
		post(photo("DCIM/del.png", 20), FileType.TYPE_IMAGE);
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		assertEquals("排队中", status(a));
		final View row = row(a);
		// The context menu is driven directly: item 0, with menu info pointing at row 0, must lead
		// to a confirmation dialog carrying the delete_running_task_tishi text.
		a.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, 0, 0);
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.delete_running_task_tishi),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// Only confirming removes the task. After the looper runs, the queue is empty and the
		// running_complete_task_tishi view is shown.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(queue().isEmpty());
		assertTrue(a.findViewById(R.id.running_complete_task_tishi).isShown());
	}

	@Test
	public void deletingTheLastShownRowOfALongQueueLeavesTheListUsable() throws Exception {
		Config.onlyUploadInWifi = true;
		Config.isWifiConnected = false;
		File f = photo("DCIM/long.png", 20);
		// Twenty identical tasks overflow the screen, so the last visible position is below 18 and
		// the deleted row is not the list's final item.
		for (int i = 0; i < 20; i++)
			post(f, FileType.TYPE_IMAGE);
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		ListView list = a.findViewById(R.id.uploading);
		final int last = list.getLastVisiblePosition();
		assertTrue(last < 18);
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted from the adapter position.
		final View row = list.getChildAt(last - list.getFirstVisiblePosition());
		a.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(row, last, 0);
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second of looper time lets the delayed work that follows the delete finish. Afterwards
		// the list must be enabled again and hold 19 rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.isEnabled());
		assertEquals(19, list.getCount());
	}

	@Test
	public void keysOtherThanBackAreLeftToTheSystem() {
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		// dispatchKeyEvent returns false for the volume and menu keys, leaving them to the system,
		// while back is consumed and finishes the screen.
		assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void tappingAPhotoOpensItsPreview() throws Exception {
		Config.onlyUploadInWifi = true;
		Config.isWifiConnected = false;
		File f = photo("DCIM/pre.png", 30);
		post(f, FileType.TYPE_IMAGE);
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		row(a).findViewById(R.id.img).performClick();
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(ImgPreviewActivity.class.getName(), preview.getComponent().getClassName());
		ImgPreviewActivity p = Robolectric.buildActivity(ImgPreviewActivity.class, preview).setup().get();
		ImageView img = p.findViewById(R.id.myimage);
		// The expected width of 30 matches the size passed to photo() above, showing the preview
		// decoded that very file.
		assertEquals(30, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void videoTheStandInRefusesIsShownAsFailed() throws Exception {
		post(video("DCIM/bad.mp4", 20000), FileType.TYPE_VIDEO);
		// No Wi-Fi rule is set in this test, so the video goes up and the test waits for
		// STATE_EXAMINE. StubServer is then told to answer "0" for the review of that video id.
		waitUntil(() -> head().getStatusData().state == UploadState.STATE_EXAMINE);
		StubServer.setReviewRemote(head().getStatusData().videoId, "0");
		ExamineVideoTask.interruptWorkThread(); // the next poll, without the minute's wait
		waitUntil(() -> head().getStatusData().state == UploadState.STATE_EXAMINE_FAILED);
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		assertEquals("审核未通过", status(a));
		// A row whose review failed offers no pause/play button at all.
		assertEquals(View.GONE, row(a).findViewById(R.id.pausePlayBtn).getVisibility());
	}

	@Test
	public void stripShowsTheRunningUploadThenItsToast() throws Exception {
		Config.onlyUploadInWifi = true;
		Config.isWifiConnected = false;
		post(photo("DCIM/strip.png", 20), FileType.TYPE_IMAGE).addCallback(new Gate());
		Config.isWifiConnected = true;
		TaskManager.tryResumeMaintainTask(); // held at its first report

		// back on a screen with the strip, which joins the upload's callbacks while it waits
		ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).create();
		// The strip is built by hand and given the task_msg id before it becomes the content view.
		// It is then created, started, resumed and made visible while the upload is still held.
		TaskMsgViewP strip = new TaskMsgViewP(c.get(), null);
		strip.setId(R.id.task_msg);
		c.get().setContentView(strip);
		c.start().resume().visible();
		TextView msg = strip.findViewById(R.id.txt_msg);
		assertEquals("正在上传图片-\"t\"", msg.getText().toString());

		((Gate) head().getCallbackList().elementAt(0)).closed = false;
		waitUntil(() -> queue().isEmpty());
		assertEquals("上传成功-\"t\"", ((TextView) strip.findViewById(R.id.txt_toast)).getText().toString());
		// Once the upload ends, the toast view carries the finished upload's line and the message
		// falls back to BaseActivity.DEFAULT_MSG.
		assertEquals(BaseActivity.DEFAULT_MSG, msg.getText().toString());
	}
}
