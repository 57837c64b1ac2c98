/*
 * Drives single screens through Robolectric activity controllers. It checks the settings toggles
 * and their persistence across Config.init(), the about image, feedback sent to StubServer, the
 * real-name notice, the single-image review's redo and next buttons against MediaProviderStandIn,
 * and ChooseTaskActivity's picker, links and recreation. Each test builds its own activity and
 * reads the outcome through shadows, toasts, preferences or the stub server's admin view.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.AboutActivity;
import com.sohu.t.dante.camera.NoSearchActivity;
import com.sohu.t.dante.camera.SingleImageReviewActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.stubs.media.MediaProviderStandIn;
import com.sohu.t.stubs.server.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Settings toggles, about, feedback, real name, the single photo review and the choose-task screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void settingsTogglesAreKeptAndApplied() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Each click flips the matching Config flag, so the second click on the wifi button
		// returns it to false while auto location stays on.
		activity.onClick(activity.findViewById(R.id.wifi_check_btn));
		activity.onClick(activity.findViewById(R.id.auto_loc_btn));
		assertTrue(Config.onlyUploadInWifi);
		assertTrue(Config.isAutoLoc);
		activity.onClick(activity.findViewById(R.id.wifi_check_btn));
		assertFalse(Config.onlyUploadInWifi);
		// Re-reading the settings shows each toggle was saved as well as applied in memory.
		Config.init();
		assertFalse(Config.onlyUploadInWifi);
		assertTrue(Config.isAutoLoc);
	}

	@Test
	public void aboutShowsTheAboutImage() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ImageView image = (ImageView) activity.findViewById(R.id.single_image_view);
		// getCreatedFromResId reports which drawable resource the image was built from.
		assertEquals(R.drawable.theme_about, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		StubServer.ensureStarted();
		// The feedback request carries Basic authorization, so the account must exist at
		// StubServer and the header must be rebuilt for it.
		StubServer.addAccountRemote("fb_user", "pw");
		Config.passportWeibo = "fb_user";
		Config.passwordWeibo = "pw";
		Config.resetAuthorization();
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// With the text box empty, sending only shows the input_empty toast.
		activity.findViewById(R.id.send_btn).performClick();
		assertEquals(activity.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());

		// nanoTime makes the text unique, so the admin check below cannot match feedback left by
		// another run.
		String text = "快门声音太大 " + System.nanoTime();
		((EditText) activity.findViewById(R.id.send_text)).setText(text);
		activity.findViewById(R.id.send_btn).performClick();
		// The send completes off the main thread, so waitUntil idles the looper until the activity
		// finishes after success.
		ShareTestUtil.waitUntil(activity::isFinishing);
		assertEquals(activity.getString(R.string.send_seccess), ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.admin("feedback").contains(text));
	}

	@Test
	public void realNameNoticeIsClosedForGood() {
		RealNameActivity activity = Robolectric.buildActivity(RealNameActivity.class).setup().get();
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(activity.getSharedPreferences("com.sohu.t.dante.config.help", Context.MODE_PRIVATE).getBoolean("help_real_name", false));
	}

	@Test
	public void singleImageReviewRedoDeletesAndNextFilters() {
		MediaProviderStandIn.install();
		// Two images go into the media provider: the first is used for redo and the second for
		// next step.
		Uri first = MediaProviderStandIn.putImage("a.jpg", 40, 30, 0x00ff00, 1L, 0);
		Uri second = MediaProviderStandIn.putImage("b.jpg", 40, 30, 0x0000ff, 2L, 0);
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The bitmap is handed over through a static setter, and the review screen must show that
		// same object.
		NoSearchActivity.setSingleBitmap(shot);

		SingleImageReviewActivity redo = Robolectric.buildActivity(SingleImageReviewActivity.class, new Intent().setData(first)).setup().get();
		assertEquals(shot, ((android.graphics.drawable.BitmapDrawable) ((ImageView) redo.findViewById(R.id.image_view)).getDrawable()).getBitmap());
		File firstFile = new File(com.sohu.t.dante.tools.Util.pathFromUri(first));
		// Redo removes both the media row and the file on disk, then finishes the screen.
		redo.findViewById(R.id.btn_redo).performClick();
		assertTrue(redo.isFinishing());
		try (Cursor c = redo.getContentResolver().query(first, null, null, null, null)) {
			assertFalse(c != null && c.moveToFirst());
		}
		assertFalse(firstFile.exists());

		SingleImageReviewActivity next = Robolectric.buildActivity(SingleImageReviewActivity.class, new Intent().setData(second)).setup().get();
		next.findViewById(R.id.btn_next_step).performClick();
		Intent filter = shadowOf(next).getNextStartedActivity();
		assertEquals(DanteFilterImageActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals(second, filter.getData());
		// is_local is read with a default of true, so false here means the extra was sent set to
		// false.
		assertFalse(filter.getBooleanExtra("is_local", true));
	}

	@Test
	public void chooseTaskPicksAFileToShareAndOpensTheQueueAndAccounts() throws Exception {
		ChooseTaskActivity activity = Robolectric.buildActivity(ChooseTaskActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.add_local_img_task).performClick();
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A cancelled pick starts nothing.
		shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());

		File photo = new File(activity.getCacheDir(), "pick.jpg");
		// The picked file must exist. It may be empty, since only the target screen and the upload
		// type are checked.
		photo.createNewFile();
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent share = shadow.getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, share.getSerializableExtra("share_upload_type"));

		activity.findViewById(R.id.goto_task).performClick();
		assertEquals(TaskActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.goto_setting).performClick();
		assertEquals(AccountActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooseTaskIsRecreatedOnRotationWithTheQueueRunning() {
		ActivityController<ChooseTaskActivity> controller = Robolectric.buildActivity(ChooseTaskActivity.class).setup();
		// The queue is set running before recreate(), so the assert below shows that rotation does
		// not stop it.
		TaskManager.setStopTask(false); // the upload queue runs
		controller.recreate();
		assertFalse(TaskManager.stopAllMaintainTask);
		// Buttons on the recreated activity still open their screens.
		controller.get().findViewById(R.id.goto_task).performClick();
		assertEquals(TaskActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
