/*
 * Drives the gallery activity through each pick mode under Robolectric, after MediaProviderStandIn
 * has been given images, GIFs or videos. Each test builds the activity from an intent with open
 * and then acts as a user would. tap works out a cell's position from the grid's size and scrolls
 * to it, next presses the next-step button, and clickDialog answers the latest alert. Results are
 * read from the next started intent, the activity's result, the indicator text or toasts. The main
 * looper is idled after every action so that posted work lands before the assertions run. The
 * thumbnail-clearing tests add ShadowScanner, which holds the scan callback until endScan fires it
 * from another thread.
 */
package com.sohu.t.dante.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareTestUtil;
import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.dante.xj.DanteGifActivity;
import com.sohu.t.dante.xj.DanteGifPlayActivity;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;
import com.sohu.t.stubs.media.MediaProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The gallery screen: its modes, each driven by taps on the grid, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * One mebibyte, 1,048,576 bytes; the media sizes in the tests are multiples of it.
	 */
	private static final long MIB = 1024 * 1024;
	/**
	 * Set by open and read by tearDown; sortOrderFollowsThePreference opens twice, so only the
	 * latest controller is kept here.
	 */
	private ActivityController<ImageGalleryActivity> mController;
	private ImageGalleryActivity mActivity;

	@Before
	public void setUp() {
		// Runs before every test so each one starts with its own media content; tests then add
		// media before opening the screen.
		MediaProviderStandIn.install();
	}

	@After
	public void tearDown() {
		// Null when a test fails before calling open; skipping then keeps that first failure from
		// being hidden by a second one.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	/**
	 * Registers a photo with date taken set to taken; the tests rely on a larger value putting it
	 * nearer the top of the grid under the default order.
	 */
	private static Uri photo(String name, long taken) {
		return MediaProviderStandIn.putImage(name, 64, 48, 0x3366cc, taken, 0);
	}

	private ImageGalleryActivity open(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class);
		// setup() runs create, start and resume with the intent; visible() attaches the window, so
		// the grid has a size that tap and showGrid can measure.
		mController = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().visible();
		mActivity = mController.get();
		// Runs posted work such as the first query, so the grid holds its cells before the test
		// taps.
		shadowOf(Looper.getMainLooper()).idle();
		return mActivity;
	}

	private ImageGalleryActivity open(int mode) {
		return open(new Intent().putExtra(ImageGalleryActivity.MODE, mode));
	}

	/** Draws the grid until the thumbnails are loaded and their banners show the given texts. */
	private void showGrid(String... texts) {
		View grid = mActivity.findViewById(R.id.grid);
		final ArrayList<String> shown = new ArrayList<String>();
		// The canvas subclass records every string drawn on it, which is how the test sees the
		// size banners over video thumbnails.
		Canvas screen = new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(),
				Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		// Up to 1500 rounds of 20 ms, about 30 seconds. Each round sleeps so background loaders
		// can finish, idles the main looper to deliver their results and redraws; the loop stops
		// once every wanted text has been drawn.
		for (int i = 0; i < 1500 && !shown.containsAll(Arrays.asList(texts)); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			grid.draw(screen);
		}
		// The message lists everything that was drawn, so a timeout shows what did appear.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
	}

	/** Taps the index-th cell of the grid: cells of 100dp + 4dp spacing, as many as fit a row. */
	private void tap(int index) {
		View grid = mActivity.findViewById(R.id.grid);
		float d = grid.getResources().getDisplayMetrics().density;
		// Worked example at density 1 on a 320-pixel-wide grid: sp = 4, cols = (320 - 4) / (100 +
		// 4) = 3, cell = 316 / 3 - 4 = 101. The cell width follows the width left over after
		// spacing, not exactly 100dp.
		int sp = (int) (4 * d + 0.5f);
		int cols = Math.max(1, (grid.getWidth() - sp) / ((int) (100 * d) + sp));
		int cell = (grid.getWidth() - sp) / cols - sp;
		// Row index times row pitch; in the example, index 4 is in row 1, so top = 4 + 105 = 109.
		int top = sp + (index / cols) * (cell + sp);
		// Scrolls until the whole cell is inside the visible window; each drag moves at most half
		// the grid's height.
		while (top < grid.getScrollY() || top + cell > grid.getScrollY() + grid.getHeight()) {
			int before = grid.getScrollY();
			drag(grid, Math.max(-grid.getHeight() / 2, Math.min(grid.getHeight() / 2, top - before)));
			// An unchanged scroll means the list can move no further, so the loop stops instead of
			// spinning; the tap then lands where the cell would be, for example on empty space
			// past the last cell.
			if (grid.getScrollY() == before) {
				break;
			}
		}
		// Cell centre; index 4 in the example gives x = 4 + 1 * 105 + 50.5 = 159.5.
		float x = sp + (index % cols) * (cell + sp) + cell / 2f;
		// Turns the content coordinate into a view coordinate by subtracting the current scroll.
		float y = top - grid.getScrollY() + cell / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later at the same point make a tap, not a long press or a
		// scroll.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the grid's content up by dy pixels (down for a negative dy), slowly: no fling. */
	private static void drag(View grid, int dy) {
		float x = grid.getWidth() / 2f;
		// Starts 2 pixels from the edge the finger moves away from, so a drag of up to the grid's
		// height stays inside the view.
		float y0 = dy > 0 ? grid.getHeight() - 2 : 2;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// The move takes 5 seconds, which keeps the release velocity low so the list stops where
		// the finger stops.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, y0 - dy, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x, y0 - dy, 0));
	}

	private void next() {
		// Idles afterwards so the click's started activity or dialog is in place.
		mActivity.findViewById(R.id.local_images_review_next_step).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		// Pops the intent, so a second call returns the next one or null; tests use null to show
		// that a tap started nothing.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private static void clickDialog(int which) {
		// The latest alert; the asserts make a missing or closed dialog fail here rather than at
		// getButton.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String indicator() {
		// The picked-count over limit text, for example "1/6".
		return ((TextView) mActivity.findViewById(R.id.local_image_review_indicator)).getText().toString();
	}

	@Test
	public void mode0OnePhotoGoesToTheFilterScreen() {
		// Photo b is newer, so it is cell 0 under the default newest-first order and is the one
		// handed to the filter screen.
		photo("a.jpg", 1000);
		Uri b = photo("b.jpg", 2000);
		open(ImageGalleryActivity.NORMAL_MODE);
		tap(0);
		assertEquals("1/6", indicator());
		next();
		Intent i = started();
		assertEquals(DanteFilterImageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b, i.getData());
		// A single pick hands off and closes the gallery.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void mode0SeveralPhotosGoToThePuzzleAndASeventhIsRefused() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < 7; i++) {
			// Inserting at the front keeps uris newest first, matching the grid order, so
			// uris.get(i) is cell i.
			uris.add(0, photo("p" + i + ".jpg", 1000 + i));
		}
		open(ImageGalleryActivity.NORMAL_MODE);
		for (int i = 0; i < 7; i++) {
			tap(i);
		}
		// The seventh tap is refused: the count stays at the limit and the limit toast shows.
		assertEquals("6/6", indicator());
		assertEquals("最多只可选择6张哦", ShadowToast.getTextOfLatestToast());
		LinearLayout picked = (LinearLayout) mActivity.findViewById(R.id.local_images_picked_container);
		assertEquals(6, picked.getChildCount());
		// side by side at the layout's size
		assertEquals(64 * mActivity.getResources().getDisplayMetrics().density, picked.getChildAt(5).getWidth(), 1);
		// tapping a picked thumbnail takes it out again
		ShareTestUtil.tapOnScreen(picked.getChildAt(0));
		// Cell 0's photo was taken out, so cells 1 to 5 remain in pick order, which is
		// uris.subList(1, 6).
		assertEquals("5/6", indicator());
		next();
		Intent i = started();
		assertEquals(DantePuzzleImageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(uris.subList(1, 6), i.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void mode2BuildsAGifFromTwoToTwentyPhotos() {
		Uri a = photo("a.jpg", 1000);
		Uri b = photo("b.jpg", 2000);
		open(ImageGalleryActivity.GIF_PIC_MODE);
		tap(0);
		// GIF mode's limit is twenty.
		assertEquals("1/20", indicator());
		next();
		// one picture makes no GIF
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the dialog the screen stays open and starts nothing.
		assertNull(started());
		tap(1);
		next();
		Intent i = started();
		assertEquals(DanteGifActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, DanteGifActivity.MODE);
		ArrayList<Uri> frames = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, frames.size());
		// Frames follow pick order: b was tapped first (cell 0, the newer photo) and a second.
		assertEquals(b, frames.get(0));
		assertEquals(a, frames.get(1));
	}

	@Test
	public void mode3ListsOnlyGifsAndPlaysTheTappedOne() {
		photo("still.jpg", 3000);
		Uri small = MediaProviderStandIn.putGif("small.gif", 32, 32, 0xcc3333, 1000, 0);
		Uri big = MediaProviderStandIn.putGif("big.gif", 32, 32, 0x33cc33, 2000, 2 * MIB);
		open(ImageGalleryActivity.GIF_GIF_MODE);
		// Only the two GIFs are cells (big, the newer, at 0 and small at 1), so index 2 lands on
		// empty grid.
		tap(2);
		assertNull(started()); // only two cells: the photo is not listed
		tap(1);
		Intent i = started();
		assertEquals(DanteGifPlayActivity.class.getName(), i.getComponent().getClassName());
		// small plays at once, without the question that big gets below.
		assertEquals(small, i.getData());
		// 2 MiB or more asks first
		tap(0);
		// The dialog stands between the tap and the start; its positive button starts playback.
		assertNull(started());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(big, started().getData());
	}

	@Test
	public void mode4HandsTheTappedVideoToTheReview() {
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		Uri small = MediaProviderStandIn.putVideo("small.mp4", 3 * MIB + 5, frame, 1000);
		Uri big = MediaProviderStandIn.putVideo("big.mp4", 24 * MIB, frame, 2000);
		open(ImageGalleryActivity.VIDEO_MODE);
		// Video mode has no pick counter.
		assertEquals(View.GONE, mActivity.findViewById(R.id.local_image_indicator_panel).getVisibility());
		// Sizes are shown in MiB to one decimal: 3 MiB plus 5 bytes reads "3.0M" and 24 MiB reads
		// "24.0M".
		showGrid("3.0M", "24.0M");
		// big is newer, so it is cell 0; cell 1 is small.
		tap(1);
		Intent i = started();
		assertEquals(ReviewMovieActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(small, i.getData());
		assertTrue(i.getBooleanExtra("local_video", false));
		// video_size is in whole MiB; the 5 extra bytes are dropped.
		assertEquals(3, i.getIntExtra("video_size", -1));
		// 20 MiB or more: the user is told it takes longer, then goes on
		tap(0);
		// 24 MiB is over the 20 MiB line, so a dialog comes first.
		assertNull(started());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		i = started();
		assertEquals(big, i.getData());
		assertEquals(24, i.getIntExtra("video_size", -1));
	}

	@Test
	public void mode5TapOpensTheFilterScreen() {
		Uri a = photo("a.jpg", 1000);
		open(ImageGalleryActivity.IMAGE_SINGLE_MODE);
		tap(0);
		Intent i = started();
		assertEquals(DanteFilterImageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a, i.getData());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void pickImageReturnsTheUriAndThumbnail() {
		Uri a = photo("a.jpg", 1000);
		// The pick action, not a mode extra, selects the return-a-result behaviour.
		open(new Intent(ImageGalleryActivity.DANTEN_PICK_IMAGE));
		tap(0);
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		Intent data = shadowOf(mActivity).getResultIntent();
		assertEquals(a, data.getParcelableExtra("data_uri"));
		// Besides the Uri, the result carries a bitmap under data_bitmap.
		assertNotNull(data.getParcelableExtra("data_bitmap"));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void emptyStoreShowsTheNoImagesView() {
		open(ImageGalleryActivity.VIDEO_MODE);
		// No videos are registered, so the empty view shows with the video wording.
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_images).getVisibility());
		assertEquals(mActivity.getString(R.string.image_gallery_NoVideoView_text),
				((TextView) mActivity.findViewById(R.id.no_pictures_image_text)).getText().toString());
	}

	@Test
	public void withoutTheCardTheListIsEmpty() {
		photo("a.jpg", 1000);
		// With external storage removed the list is empty even though a photo is registered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open(ImageGalleryActivity.NORMAL_MODE);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_images).getVisibility());
	}

	@Test
	public void aPhotoWhoseFileIsGoneIsRefused() {
		photo("a.jpg", 1000);
		// The record stays while its file is deleted; the delete must succeed or the test proves
		// nothing.
		assertTrue(new File(MediaProviderStandIn.cameraDir(), "a.jpg").delete());
		open(ImageGalleryActivity.IMAGE_SINGLE_MODE);
		tap(0);
		// Nothing starts, and an error toast explains why.
		assertNull(started());
		assertEquals(mActivity.getString(R.string.error_image_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortOrderFollowsThePreference() {
		Uri older = photo("old.jpg", 1000);
		Uri newer = photo("new.jpg", 2000);
		open(ImageGalleryActivity.IMAGE_SINGLE_MODE);
		tap(0);
		assertEquals(newer, started().getData());
		// The first activity is ended here because open replaces mController and tearDown ends
		// only the latest one.
		mController.pause().stop().destroy();
		// commit writes the value synchronously, before the next open reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_gallery_sort_key", "ascending").commit();
		open(ImageGalleryActivity.IMAGE_SINGLE_MODE);
		tap(0);
		assertEquals(older, started().getData());
	}

	/** The media scanner: keeps the listener of the scan asked for, so that the run ends the scan. */
	@Implements(MediaScannerConnection.class)
	public static class ShadowScanner {
		/**
		 * volatile because it is written by whichever thread calls scanFile and read both by the
		 * test thread and by endScan's thread.
		 */
		static volatile MediaScannerConnection.OnScanCompletedListener sListener;

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// The scan never completes on its own; it ends only when a test calls endScan.
			sListener = callback;
		}
	}

	/** Picks the clear-thumbnail item and waits for its scan; returns a cached thumbnail. */
	private File clearThumbnails() throws Exception {
		// A file placed in the thumbnail cache; clearing must remove it, and the tests wait for
		// that.
		File thumb = new File(ImageManager.THUMBNIAL_DIR_NAME, "1.jpg");
		thumb.getParentFile().mkdirs();
		// Fails if the file already existed, so its later absence proves that the clear removed
		// it.
		assertTrue(thumb.createNewFile());
		// Reset first so the wait below sees this click's scan request and not a stale one.
		ShadowScanner.sListener = null;
		shadowOf(mActivity).clickMenuItem(R.id.menu_clear_thumbnail_buff);
		// Polls until scanFile has been called, meaning the clear has reached its scan step.
		ShareTestUtil.waitUntil(() -> ShadowScanner.sListener != null);
		return thumb;
	}

	/** The scanner reports the scan done, on its own thread. */
	private static void endScan() {
		// Reports ImageManager.DIR_NAME as the scanned path with a null Uri.
		new Thread(() -> ShadowScanner.sListener.onScanCompleted(ImageManager.DIR_NAME, null)).start();
	}

	private static boolean noDialogShowing() {
		// Checks every dialog shown so far, so any dialog still showing fails the wait.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return false;
			}
		}
		return true;
	}

	@Test
	@Config(shadows = ShadowScanner.class)
	public void clearingTheThumbnailsLeavesNoDialogOpen() throws Exception {
		photo("a.jpg", 1000);
		open(ImageGalleryActivity.NORMAL_MODE);
		File thumb = clearThumbnails();
		endScan();
		ShareTestUtil.waitUntil(() -> !thumb.exists() && noDialogShowing());
		// Clearing the cache leaves the listed photo in place.
		assertEquals(View.GONE, mActivity.findViewById(R.id.no_images).getVisibility());
	}

	@Test
	@Config(shadows = ShadowScanner.class)
	public void leavingWhileTheThumbnailsAreScannedAndComingBack() throws Exception {
		photo("a.jpg", 1000);
		open(ImageGalleryActivity.IMAGE_SINGLE_MODE);
		File thumb = clearThumbnails();
		// Pausing before the scan ends makes the completion arrive while the screen is not in
		// front.
		mController.pause();
		endScan();
		ShareTestUtil.waitUntil(() -> !thumb.exists());
		// After resuming, a tap must still start the filter screen, which shows the screen came
		// back usable.
		mController.resume();
		shadowOf(Looper.getMainLooper()).idle();
		tap(0);
		assertEquals(DanteFilterImageActivity.class.getName(), started().getComponent().getClassName());
	}
}
