/*
 * Drives the GIF-making screen under Robolectric through its static inputs: frames go into the
 * camera's shared bitmap list (AUTO mode) or arrive as file URIs in EXTRA_STREAM (HAND mode). The
 * screen is started and polled until its thumbnail strip is filled. Taps on thumbnails, the speed
 * bar, save, cancel and send are then checked against the written GIF, toasts, dialogs and started
 * activities. The screen keeps its frames, mode and states in static fields, so setUp resets them
 * and empties the GIF cache folder before each test, and tearDown destroys the screen and frees
 * the frames again. Saved files are decoded through GifEncoderTest to count frames, read delays
 * and sample pixels.
 */
package com.sohu.t.dante.xj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sohu.t.api.GifEncoderTest;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareTestUtil;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.async.GifTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.camera.NoSearchActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.utils.FileIOHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** The GIF screen: preview, frame choice, speed, save, cancel and share. */
@RunWith(RobolectricTestRunner.class)
public class GifActivityTest {
	/**
	 * Opaque ARGB colours; frame f of a solid run uses COLORS[f % 4], so neighbouring frames
	 * differ and a sampled pixel tells which frame was written.
	 */
	private static final int[] COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};
	private Application app;
	private ActivityController<DanteGifActivity> controller;
	private DanteGifActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the camera publishes its preview square before any GIF screen opens
		CameraActivity.mGifPreviewWidth = 220;
		// a fresh start of the app: signed out, no frames or screen state left by earlier tests
		Config.passportWeibo = "";
		Config.passwordWeibo = "";
		NoSearchActivity.mMultiBitmapList.clear();
		DanteGifActivity.deleteVector();
		DanteMachiningImageBaseActivity.CUR_STATE = DanteMachiningImageBaseActivity.INIT_STATE;
		DanteMachiningImageBaseActivity.OLD_STATE = DanteMachiningImageBaseActivity.INIT_STATE;
		// Empties the GIF cache folder so the save and cancel tests can count exactly what one run
		// writes.
		for (File f : gifDir().listFiles()) {
			f.delete();
		}
	}

	@After
	public void tearDown() {
		Config.passportWeibo = "";
		Config.passwordWeibo = "";
		if (controller != null) {
			// The screen passes through pause and stop before destroy, as on a device; tests that
			// destroy it themselves set controller to null so it is not torn down twice.
			controller.pause().stop().destroy();
		}
		// Frees the static frame store again so frames from this test cannot reach the next one.
		DanteGifActivity.deleteVector();
	}

	/**
	 * Takes the folder from the path the helper builds for a dummy name, so the tests look in the
	 * same folder the screen saves into.
	 */
	private static File gifDir() {
		return FileIOHelper.getCachedInsertedImageFile(RuntimeEnvironment.getApplication(), "x.gif").getParentFile();
	}

	/**
	 * Polls with a 20 s deadline: each round lets 20 ms of main-looper time pass so posted UI work
	 * and delayed runnables run, checks the condition, then sleeps 20 ms of real time so
	 * background threads can advance; fail throws and so ends the loop on timeout.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Camera frames (AUTO mode) as the camera leaves them, one solid colour each. */
	private void startWithCameraFrames(int count, int size, boolean noise) throws Exception {
		// Fixed seed, so the noise frames are the same on every run.
		Random random = new Random(3);
		for (int f = 0; f < count; f++) {
			int[] px = new int[size * size];
			for (int i = 0; i < px.length; i++) {
				// Noise pixels keep full alpha and take a random RGB value below 0x1000000;
				// otherwise the whole frame is one colour.
				px[i] = noise ? 0xff000000 | random.nextInt(0x1000000) : COLORS[f % COLORS.length];
			}
			NoSearchActivity.mMultiBitmapList.add(Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888));
		}
		// AUTO mode makes the screen take its frames from the shared list rather than from the
		// intent.
		DanteGifActivity.MODE = DanteGifActivity.AUTO_MODE;
		start(new Intent(app, DanteGifActivity.class));
	}

	private void start(Intent intent) throws Exception {
		// setup() runs the screen up to resume, but the frames load in the background, so the wait
		// lasts until the frame area is visible and the grid holds as many children as
		// resId_Length.
		controller = Robolectric.buildActivity(DanteGifActivity.class, intent).setup();
		activity = controller.get();
		waitFor("the frames", () -> activity.findViewById(R.id.father_gif).getVisibility() == View.VISIBLE
				&& grid().getChildCount() == activity.resId_Length);
	}

	private GridView grid() {
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.ll_gif);
		// The strip holds one wrapper whose first child is the grid; null means the strip has not
		// been filled yet.
		return strip.getChildCount() == 0 ? null : (GridView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
	}

	private void tapThumbnail(int position) {
		// Taps the image inside the grid cell at that position, which toggles whether that frame
		// is kept.
		ShareTestUtil.tapOnScreen(grid().getChildAt(position).findViewById(R.id.imagallery_gif));
	}

	/** Taps save and waits for the toast that names the file. */
	private File save() throws Exception {
		ShadowToast.reset();
		activity.findViewById(R.id.button_Save).performClick();
		String prefix = app.getString(R.string.save_message);
		// Polls because encoding runs in a background task and the toast comes only when it is
		// done; the reset above keeps an earlier toast from counting.
		waitFor("the saved toast", () -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(prefix));
		// The toast is the save_message text followed directly by the file path, so cutting off
		// the prefix yields the path.
		return new File(toast.substring(prefix.length()));
	}

	private static ImageReader readGif(File file) throws Exception {
		return GifEncoderTest.read(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void handModePreviewCyclesThroughPhotosAndSpeedBarSetsGifDelay() throws Exception {
		// Writes three 320x240 PNGs, each in one colour of COLORS, and hands their URIs to the
		// screen in HAND mode.
		File dir = Files.createTempDirectory("gifphotos").toFile();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int f = 0; f < 3; f++) {
			BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 320 * 240; i++) {
				photo.setRGB(i % 320, i / 320, COLORS[f]);
			}
			File file = new File(dir, "photo" + f + ".png");
			ImageIO.write(photo, "png", file);
			uris.add(Uri.fromFile(file));
		}
		DanteGifActivity.MODE = DanteGifActivity.HAND_MODE;
		start(new Intent(app, DanteGifActivity.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(3, DanteGifActivity.resVector.size());

		// Identity sets compare the very Bitmap objects the frame store holds with those the
		// preview shows.
		Set<Bitmap> frames = Collections.newSetFromMap(new IdentityHashMap<Bitmap, Boolean>());
		for (int f = 0; f < 3; f++) {
			frames.add(DanteGifActivity.resVector.elementAt(f).getBitmap());
		}
		final ImageView preview = (ImageView) activity.findViewById(R.id.midRelv_ImageView_gif);
		final Set<Bitmap> shown = Collections.newSetFromMap(new IdentityHashMap<Bitmap, Boolean>());
		// Samples the preview drawable on every poll round, so the wait ends only after the
		// animation has shown all three stored bitmaps.
		waitFor("all three frames in the preview", () -> {
			if (preview.getDrawable() instanceof BitmapDrawable) {
				shown.add(((BitmapDrawable) preview.getDrawable()).getBitmap());
			}
			return shown.size() == 3;
		});
		assertEquals(frames, shown);

		// fastest speed: (21 - 100 / 5) * 50 ms
		((SeekBar) activity.findViewById(R.id.seekbar_gif)).setProgress(100);
		ImageReader gif = readGif(save());
		// All three photos are written; none is dropped.
		assertEquals(3, gif.getNumImages(true));
		for (int f = 0; f < 3; f++) {
			assertEquals(50, GifEncoderTest.delayOf(gif, f));
		}
	}

	@Test
	public void saveWritesKeptFramesInOrderScansAndReportsProgress() throws Exception {
		startWithCameraFrames(4, 100, false);
		// Dropping frame 1 hides its mark icon in the strip.
		tapThumbnail(1);
		assertEquals(View.GONE, grid().getChildAt(1).findViewById(R.id.iconImageView_gif).getVisibility());
		// a kept thumbnail shows whole in the strip, its mark with it
		View first = grid().getChildAt(0);
		Rect shown = new Rect();
		// getGlobalVisibleRect returns true with a rectangle of the view's full size only if no
		// part of the first cell is clipped.
		assertTrue(first.getGlobalVisibleRect(shown) && shown.width() == first.getWidth() && shown.height() == first.getHeight());

		File file = save();
		assertEquals(gifDir(), file.getParentFile());
		assertTrue(file.getName().endsWith(".gif"));
		ImageReader gif = readGif(file);
		assertEquals(3, gif.getNumImages(true));
		// Frame 1 (green) is dropped, so frames 0, 2 and 3 remain in their order; (50, 50) is the
		// centre of each 100 px square.
		int[] kept = {COLORS[0], COLORS[2], COLORS[3]};
		for (int f = 0; f < 3; f++) {
			assertEquals(kept[f], gif.read(f).getRGB(50, 50));
			// The speed bar is not touched in this test, so 400 ms is the delay the screen writes
			// when left at its start.
			assertEquals(400, GifEncoderTest.delayOf(gif, f));
		}
		boolean scanned = false;
		// The save sends an ACTION_MEDIA_MOUNTED broadcast, taken here as the media scan request.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			scanned |= Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction());
		}
		assertTrue(scanned);
		// The latest dialog is the save progress dialog: closed at the end and filled to its
		// maximum.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertEquals(progress.getMax(), progress.getProgress());
	}

	@Test
	public void droppingBelowTwoFramesIsRefused() throws Exception {
		// Of three frames one may be dropped; a second drop would leave one, and the screen keeps
		// at least two.
		startWithCameraFrames(3, 60, false);
		tapThumbnail(0);
		assertFalse(DanteGifActivity.resVector.elementAt(0).isVisiable());
		ShadowToast.reset();
		tapThumbnail(2);
		// The refusal shows gif_message and leaves frame 2 kept, with its mark still visible.
		assertEquals(app.getString(R.string.gif_message), ShadowToast.getTextOfLatestToast());
		assertTrue(DanteGifActivity.resVector.elementAt(2).isVisiable());
		assertEquals(View.VISIBLE, grid().getChildAt(2).findViewById(R.id.iconImageView_gif).getVisibility());
		// a dropped frame can be taken back
		tapThumbnail(0);
		assertTrue(DanteGifActivity.resVector.elementAt(0).isVisiable());
	}

	@Test
	public void cancellingTheSaveDeletesThePartFile() throws Exception {
		// Six 300x300 noise frames give the encoder far more work than solid colours, so the task
		// is still running when the dialog is cancelled.
		startWithCameraFrames(6, 300, true);
		activity.findViewById(R.id.button_Save).performClick();
		// The save task is the newest task in TaskManager's TYPE_OTHER group.
		final GifTask task = (GifTask) TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_OTHER).lastElement();
		ShadowDialog.getLatestDialog().cancel();
		waitFor("the task to stop", () -> task.isFinished());
		// Drains what the task posted to the main thread before the folder is counted; zero files
		// means no partial GIF stayed behind.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, gifDir().listFiles().length);
	}

	@Test
	public void saveStartsWhileTenThumbnailsAreLoading() throws Exception {
		startWithCameraFrames(2, 60, false);
		// the gallery's thumbnail loads fill their own cap, not the one of the GIF task
		final CountDownLatch loading = new CountDownLatch(1);
		// The shared thumbnail task list; ten tasks added to it block on the latch until the
		// finally block.
		Vector<Task> thumbnails = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_THUMBNAIL);
		try {
			for (int i = 0; i < 10; i++) {
				Task t = new Task(TaskManager.TaskType.TYPE_THUMBNAIL, "thumb" + i) {
					@Override
					protected Object doInBackground(Object... params) {
						try {
							loading.await();
						} catch (InterruptedException e) {
						}
						return null;
					}
				};
				thumbnails.add(t);
				t.execute();
			}
			// The save still finishes with both frames while those ten tasks block.
			assertEquals(2, readGif(save()).getNumImages(true));
		} finally {
			// Releasing the latch and clearing the list keep the blocked tasks from lingering into
			// later tests.
			loading.countDown();
			thumbnails.clear();
		}
	}

	@Test
	public void aSaveWhoseFileCannotBeOpenedReportsNoFile() throws Exception {
		startWithCameraFrames(2, 60, false);
		File dir = gifDir();
		// Replaces the GIF folder with a plain file of the same name, so no output file can be
		// created in it.
		assertTrue(dir.delete() && dir.createNewFile());
		try {
			ShadowToast.reset();
			activity.findViewById(R.id.button_Save).performClick();
			final GifTask task = (GifTask) TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_OTHER).lastElement();
			waitFor("the task to end", () -> task.isFinished());
			shadowOf(Looper.getMainLooper()).idle();
			// No save toast is shown, and the progress dialog is closed.
			assertNull(ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Turns the plain file back into a folder for later tests.
			dir.delete();
			dir.mkdirs();
		}
	}

	/**
	 * Taps send and waits for the next activity; getNextStartedActivity takes it off the queue, so
	 * each call sees only its own start, and the handed-over file must be a GIF with both frames.
	 */
	private Intent share() throws Exception {
		activity.findViewById(R.id.button_Send).performClick();
		waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(new File(next.getData().getPath()).getName().endsWith(".gif"));
		assertEquals(2, readGif(new File(next.getData().getPath())).getNumImages(true));
		return next;
	}

	@Test
	public void shareGoesToLoginWhenSignedOutAndToShareWhenSignedIn() throws Exception {
		startWithCameraFrames(2, 60, false);
		Intent login = share();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.LoginAction.LOGIN_ACTION_SHARE, login.getSerializableExtra("login_action"));
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, login.getSerializableExtra("login_content_type"));

		// A non-empty passport and password count as signed in.
		Config.passportWeibo = "gifuser";
		Config.passwordWeibo = "pw";
		Intent next = share();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		// The made GIF goes to the share screen with isdelete true, whereas the play screen passes
		// false.
		assertTrue(next.getBooleanExtra("isdelete", false));
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, next.getSerializableExtra("share_upload_type"));
		// The send tap started only one activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does
	public void nothingToShowClosesTheScreenAndItsLoaderRests() throws Exception {
		// Text under a PNG name, so decoding fails.
		File broken = new File(Files.createTempDirectory("gifphotos").toFile(), "broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes("US-ASCII"));
		final ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread, the loader included, so a crash shows up in the
		// list instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// an empty list, and a list whose only image cannot be read
			for (ArrayList<Uri> uris : Arrays.asList(new ArrayList<Uri>(), new ArrayList<Uri>(Arrays.asList(Uri.fromFile(broken))))) {
				DanteGifActivity.MODE = DanteGifActivity.HAND_MODE;
				controller = Robolectric.buildActivity(DanteGifActivity.class,
						new Intent(app, DanteGifActivity.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();
				activity = controller.get();
				// Reads the base activity's private loader thread by reflection.
				Field f = DanteMachiningImageBaseActivity.class.getDeclaredField("thread");
				f.setAccessible(true);
				final Thread loader = (Thread) f.get(activity);
				// The pass is over when the loader has ended or its stack trace shows it inside
				// waitLogicRunnable.
				waitFor("the loader's pass", () -> !loader.isAlive() || Arrays.toString(loader.getStackTrace()).contains("waitLogicRunnable"));
				// With no readable frame the screen finishes itself, and the loader threw nothing.
				assertTrue(activity.isFinishing());
				assertEquals(new ArrayList<Throwable>(), crashes);
				// Destroys the screen here and nulls controller so tearDown does not destroy it
				// again; the join then gives the loader up to 20 s to end before the next case.
				controller.pause().stop().destroy();
				controller = null;
				loader.join(20000);
			}
		} finally {
			// Restores the previous default handler whatever the outcome.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does
	public void aSharedImageThatCannotBeReadIsLeftOut() throws Exception {
		File dir = Files.createTempDirectory("gifphotos").toFile();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int f = 0; f < 3; f++) {
			File file = new File(dir, "photo" + f + ".png");
			// Photo 1 is text under a PNG name; photos 0 and 2 are real black images.
			if (f == 1)
				Files.write(file.toPath(), "not a picture".getBytes("US-ASCII"));
			else
				ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);
			uris.add(Uri.fromFile(file));
		}
		DanteGifActivity.MODE = DanteGifActivity.HAND_MODE;
		start(new Intent(app, DanteGifActivity.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		// Only the two readable photos become frames, and the screen stays open.
		assertEquals(2, DanteGifActivity.resVector.size());
		assertFalse(activity.isFinishing());
	}
}
