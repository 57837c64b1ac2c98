/*
 * Runs DanteFilterImageActivity on a four-quadrant checked photo written to the cache folder and
 * checks effects, frames, colour keeping, saving, sharing and leaving as a user sees them. Native
 * graphics mode makes bitmaps hold real pixels, so the tests can compare colours. The screen works
 * on its own threads, so tests poll with waitUntil for the shown bitmap to be replaced and call
 * settle to let fades run out. Views are found by walking the filter_father tree: shown picks the
 * MATRIX-scaled image and framed the wrap-content one. DanteDecolorationActivity is built by hand
 * from the launched intent, and its result is fed back with returnResult.
 */
package com.sohu.t.dante.xj;

import static com.sohu.t.dante.ShareTestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.ShareTestUtil;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.utils.FileIOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The filter screen (DanteFilterImageActivity) and its colour keeping, driven on a photo written here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterScreenTest {
	/** Quadrants of the test photo: red, yellow / green, blue. */
	private static final int[] HUES = { 0xffd02020, 0xffe0c818, 0xff20a020, 0xff2040d0 };

	/**
	 * Set by start or by the no-image test; tearDown reads both.
	 */
	private ActivityController<DanteFilterImageActivity> controller;
	private DanteFilterImageActivity activity;

	@After
	public void tearDown() {
		// A null controller means no screen was built; clearMemory is called only on a screen that
		// has not already finished.
		if (controller != null && !activity.isFinishing())
			activity.clearMemory();
	}

	@Test
	public void eachEffectShowsThePhotoChanged() throws Exception {
		start(240, 180);
		// A copy, because the shown bitmap object is replaced as effects apply, and the first look
		// is needed for comparison.
		Bitmap original = copy(shown());
		GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// Positions 1 to 14 are effects; position 0 is the plain photo and 15 opens colour
		// keeping.
		for (int id = 1; id <= 14; id++) {
			Bitmap before = shown();
			click(grid, id);
			final int n = id;
			// A new bitmap object together with effect n's label shows the effect has finished,
			// not just started.
			waitUntil(() -> shown() != before && ((TextView) activity.findViewById(R.id.textView_Choice)).getText()
					.equals(com.sohu.t.api.FiltersNative.effectName[n]));
			assertFalse("effect " + id, same(original, shown()));
		}
		// Position 0 brings back pixels equal to the original at every sampled point.
		click(grid, 0);
		waitUntil(() -> same(original, shown()));
	}

	@Test
	public void framesDrawAroundThePhotoAndATooSmallOneIsTold() throws Exception {
		start(240, 180);
		Bitmap photo = shown();
		// button02 switches to the frames panel.
		activity.findViewById(R.id.button02).performClick();
		GridView grid = (GridView) activity.findViewById(R.id.gridView_kuang);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hsv_kuang).getVisibility());
		for (int k = 1; k <= 8; k++) {
			click(grid, k);
			int[] arg = FRAMES[k - 1];
			// Each frame grows the photo by twice its paddings: frame 1 on 240x180 pads 8, giving
			// 256 wide and 196 high.
			waitUntil(() -> framed() != null && framed().getWidth() == photo.getWidth() + 2 * arg[1]);
			Bitmap framed = framed();
			assertEquals("frame " + k, photo.getHeight() + 2 * arg[2], framed.getHeight());
			// A pixel one column in from the left edge is opaque, so a frame was drawn around the
			// photo.
			assertEquals("frame " + k, 0xff, Color.alpha(framed.getPixel(1, framed.getHeight() / 2)));
			// Sampled at the photo's top-left quarter point shifted by the padding, inside the red
			// quadrant: frame 1 gives (68, 53), where red must exceed twice blue.
			int c = framed.getPixel(arg[1] + photo.getWidth() / 4, arg[2] + photo.getHeight() / 4);
			assertTrue("frame " + k + " photo inside", Color.red(c) > 2 * Color.blue(c));
		}
		// Ends this screen before start builds a second one on the 400x8 photo.
		activity.clearMemory();

		// Cleared so the wait below sees only a toast raised for the too-small photo.
		ShadowToast.reset();
		// At only 8 pixels high, frame 1 is refused with kuang_message.
		start(400, 8);
		activity.findViewById(R.id.button02).performClick();
		click((GridView) activity.findViewById(R.id.gridView_kuang), 1);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.kuang_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colourKeepingKeepsEachHueAndOverAppliesItBackLeavesThePhoto() throws Exception {
		start(240, 180);
		Bitmap before = shown();
		DanteDecolorationActivity back = openColourKeeping();
		click((GridView) back.findViewById(R.id.gridView001), 1);
		// The progress dialog gone and a new bitmap in imageView01 mean processing has ended.
		waitUntil(() -> DanteDecolorationActivity.mProgressDialog == null && bitmap((ImageView) back.findViewById(R.id.imageView01)) != before);
		back.findViewById(R.id.btn_back).performClick();
		assertTrue(back.isFinishing());
		returnResult(back);
		settle();
		// Back discards the keeping: the filter screen still shows the very same bitmap object.
		assertTrue(shown() == before);

		DanteDecolorationActivity keep = openColourKeeping();
		GridView grid = (GridView) keep.findViewById(R.id.gridView001);
		ImageView view = (ImageView) keep.findViewById(R.id.imageView01);
		// Modes 1 to 4 keep quadrants 0 to 3 in HUES order (red, yellow, green, blue) and grey out
		// the rest.
		for (int mode = 1; mode <= 4; mode++) {
			Bitmap last = bitmap(view);
			click(grid, mode);
			waitUntil(() -> bitmap(view) != last && DanteDecolorationActivity.mProgressDialog == null);
			Bitmap b = bitmap(view);
			for (int q = 0; q < 4; q++) {
				int c = quadrant(b, q);
				if (q == mode - 1)
					assertFalse("mode " + mode + " keeps " + q, grey(c));
				else
					assertTrue("mode " + mode + " greys " + q, grey(c));
			}
		}
		// After mode 4 the view holds the blue-only image, which btn_over hands back.
		Bitmap blue = bitmap(view);
		keep.findViewById(R.id.btn_over).performClick();
		assertTrue(keep.isFinishing());
		returnResult(keep);
		// Over applies it: the filter screen then shows that same bitmap object.
		waitUntil(() -> shown() == blue);
	}

	@Test
	public void saveWritesTheShownImageAsPngAndToastsItsPath() throws Exception {
		start(240, 180);
		activity.findViewById(R.id.button02).performClick();
		click((GridView) activity.findViewById(R.id.gridView_kuang), 3);
		waitUntil(() -> framed() != null);
		activity.findViewById(R.id.button01).performClick();
		settle();
		// the colour kept (yellow) is what the saved image keeps
		DanteDecolorationActivity keep = openColourKeeping();
		// Mode 2 keeps quadrant 1, the yellow one.
		click((GridView) keep.findViewById(R.id.gridView001), 2);
		// Waits until processing has ended and the image shown differs from the screen's default
		// image.
		waitUntil(() -> DanteDecolorationActivity.mProgressDialog == null && bitmap((ImageView) keep.findViewById(R.id.imageView01)) != DanteFilterImageActivity.defaultImage);
		keep.findViewById(R.id.btn_over).performClick();
		returnResult(keep);
		settle();
		activity.findViewById(R.id.button02).performClick();
		// Frame 3 is put on again before saving, so the saved file carries both the frame and the
		// kept colour.
		click((GridView) activity.findViewById(R.id.gridView_kuang), 3);
		waitUntil(() -> framed() != null);

		// Cleared so the next toast read is the save's.
		ShadowToast.reset();
		activity.findViewById(R.id.button_Save).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		String prefix = activity.getString(R.string.save_message);
		assertTrue(text, text.startsWith(prefix));
		// The toast is save_message followed by the saved path.
		File file = new File(text.substring(prefix.length()));
		// The PNG lands in the same folder as FileIOHelper's cached inserted-image files.
		assertEquals(FileIOHelper.getCachedInsertedImageFile(activity, "x").getParent(), file.getParent());
		assertTrue(file.getName().endsWith(".png"));
		BitmapFactory.Options op = new BitmapFactory.Options();
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(file), null, op);
		// outMimeType comes from decoding, so this checks the bytes and not just the file name.
		assertEquals("image/png", op.outMimeType);
		// FRAMES[2] is frame 3, with 14 pixels on each side; inside that border, yellow is sampled
		// three quarters across and a quarter down, and red a quarter across.
		int pad = FRAMES[2][1];
		int w = saved.getWidth() - 2 * pad, h = saved.getHeight() - 2 * FRAMES[2][2];
		int yellow = saved.getPixel(pad + w * 3 / 4, FRAMES[2][2] + h / 4);
		int red = saved.getPixel(pad + w / 4, FRAMES[2][2] + h / 4);
		// Yellow survives (red well above blue), while red was greyed out by mode 2.
		assertTrue(Integer.toHexString(yellow), Color.red(yellow) > 2 * Color.blue(yellow));
		assertTrue(Integer.toHexString(red), grey(red));
		assertEquals(0xff, Color.alpha(saved.getPixel(1, saved.getHeight() / 2)));
	}

	@Test
	public void shareSavesThenOpensShareWithTheImage() throws Exception {
		start(240, 180);
		activity.findViewById(R.id.button_Send).performClick();
		// peek leaves the intent in place for getNextStartedActivity below.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(next.getData().getPath()).length() > 0);
		assertTrue(next.getBooleanExtra("isdelete", false));
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, next.getSerializableExtra("share_upload_type"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aSaveOrShareThatCannotWriteTellsNoPathAndTheScreenGoesOn() throws Exception {
		// neither 320 wide nor 480 high: the shown image is written at once; its folder can't be
		// written (a file stands in its place)
		start(240, 180);
		// The folder the screen writes saved images to.
		File dir = FileIOHelper.getCachedInsertedImageFile(activity, "x").getParentFile();
		for (File f : dir.listFiles())
			f.delete();
		// Replacing the folder with a plain file makes every write into it fail.
		assertTrue(dir.delete() && dir.createNewFile());
		ShadowToast.reset();
		activity.findViewById(R.id.button_Save).performClick();
		activity.findViewById(R.id.button_Send).performClick();
		idle();
		// Neither a save toast nor a share screen follows the failed writes.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		Bitmap before = shown();
		// The screen still applies an effect afterwards, so the failures left it working.
		click((GridView) activity.findViewById(R.id.gridView), 3);
		waitUntil(() -> shown() != before);
	}

	@Test
	public void aFileThatIsNoImageClosesTheScreen() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions that escape any thread, including the screen's workers, so the
		// assertion below can see them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
			FileOutputStream out = new FileOutputStream(f);
			out.write("not an image".getBytes());
			out.close();
			// Worker threads alive before this screen, so that only its own are waited for below.
			List<Thread> before = workers();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanteFilterImageActivity.class);
			controller = Robolectric.buildActivity(DanteFilterImageActivity.class, intent.setData(Uri.fromFile(f))).setup();
			activity = controller.get();
			// An undecodable file makes the screen finish.
			waitUntil(() -> activity.isFinishing());
			controller.pause().stop().destroy();
			// Waits until every worker thread this screen started has ended.
			waitUntil(() -> before.containsAll(workers()));
			// An empty list shows that no thread crashed.
			assertEquals("[]", crashes.toString());
		} finally {
			// Restores the previous handler for later tests.
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void backAsksThenLeaves() throws Exception {
		start(240, 180);
		// A full back press: down, then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.ignore_image), shadowOf(dialog).getMessage().toString());
		// The screen waits for the answer before finishing.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	// ---- helpers ----

	/** Paddings of frames 1..8 (api.Util.arg_bk00..arg_bk6): left, top. */
	private static final int[][] FRAMES = { { 0, 8, 8 }, { 0, 14, 14 }, { 0, 14, 14 }, { 0, 10, 10 },
			{ 0, 14, 14 }, { 0, 17, 17 }, { 0, 15, 14 }, { 0, 17, 16 } };

	private void start(int w, int h) throws Exception {
		// CUR_STATE is static, so it is reset here to give each screen the initial state whatever
		// an earlier screen left.
		DanteMachiningImageBaseActivity.CUR_STATE = DanteMachiningImageBaseActivity.INIT_STATE;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanteFilterImageActivity.class);
		intent.setData(Uri.fromFile(photo(w, h)));
		intent.putExtra("is_local", true);
		controller = Robolectric.buildActivity(DanteFilterImageActivity.class, intent).setup();
		activity = controller.get();
		// The screen is ready once filter_father is visible and the photo is shown; settle then
		// lets the fade run out.
		waitUntil(() -> activity.findViewById(R.id.filter_father).getVisibility() == View.VISIBLE && shown() != null);
		settle();
	}

	private DanteDecolorationActivity openColourKeeping() {
		// Position 15 of the effects grid opens colour keeping for a result.
		click((GridView) activity.findViewById(R.id.gridView), 15);
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DanteDecolorationActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records the start, so the activity is built here from the captured
		// intent.
		DanteDecolorationActivity keep = Robolectric.buildActivity(DanteDecolorationActivity.class, next).setup().get();
		settle();
		return keep;
	}

	private void returnResult(Activity keep) {
		// receiveResult finds the matching request by this intent's component; the code and data
		// are whatever keep set.
		shadowOf(activity).receiveResult(new Intent(activity, DanteDecolorationActivity.class),
				shadowOf(keep).getResultCode(), shadowOf(keep).getResultIntent());
	}

	private static File photo(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// HUES index: 0 or 1 for the top half, 2 or 3 for the bottom half, plus 1 on the
				// right half.
				int c = HUES[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)];
				// 8x8 checks alternate between 70% and 100% brightness, giving the photo texture:
				// pixel (0, 0) gets k = 70 and pixel (8, 0) gets k = 100.
				int k = 70 + 30 * ((x / 8 + y / 8) % 2);
				// Red 0xd0 (208) at 70% gives 145 after integer division.
				b.setPixel(x, y, Color.rgb(Color.red(c) * k / 100, Color.green(c) * k / 100, Color.blue(c) * k / 100));
			}
		File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the screen decodes exactly these pixels.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** The photo as the screen shows it (the movable image view). */
	private Bitmap shown() {
		// The first image view with MATRIX scaling is taken as the shown photo.
		for (ImageView v : imageViews(activity.findViewById(R.id.filter_father), new ArrayList<ImageView>()))
			if (v.getScaleType() == ImageView.ScaleType.MATRIX)
				return bitmap(v);
		return null;
	}

	/** The framed image, when the frame view shows one. */
	private Bitmap framed() {
		for (ImageView v : imageViews(activity.findViewById(R.id.filter_father), new ArrayList<ImageView>()))
			if (v.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
					&& ((View) v.getParent()).getVisibility() == View.VISIBLE && bitmap(v) != null)
				return bitmap(v);
		return null;
	}

	private static List<ImageView> imageViews(View v, List<ImageView> out) {
		if (v instanceof ImageView)
			out.add((ImageView) v);
		// Grid children are thumbnails, not the photo, so grids are not walked.
		if (v instanceof ViewGroup && !(v instanceof GridView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imageViews(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static Bitmap bitmap(ImageView v) {
		Drawable d = v.getDrawable();
		// Null for any other drawable, or for none.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static int quadrant(Bitmap b, int q) {
		// Reads the centre of each quadrant: q = 3 on 240x180 reads (180, 135).
		return b.getPixel((q % 2 == 0 ? 1 : 3) * b.getWidth() / 4, (q < 2 ? 1 : 3) * b.getHeight() / 4);
	}

	private static boolean grey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	private static Bitmap copy(Bitmap b) {
		return b.copy(Bitmap.Config.ARGB_8888, false);
	}

	private static boolean same(Bitmap a, Bitmap b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		// Compares every third pixel in each direction, a ninth of the pixels.
		for (int y = 0; y < a.getHeight(); y += 3)
			for (int x = 0; x < a.getWidth(); x += 3)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					return false;
		return true;
	}

	private static void click(GridView grid, int position) {
		// Settles first so the grid is laid out and no fade is running.
		settle();
		// getChildAt counts from the first visible item, so the position is made relative to it.
		ShareTestUtil.tapOnScreen(grid.getChildAt(position - grid.getFirstVisiblePosition()));
	}

	/** The screens' own threads (the base class's run loop) alive now. */
	private static List<Thread> workers() {
		List<Thread> out = new ArrayList<Thread>();
		// A thread counts if any frame of its stack is the base activity's run method.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals(DanteMachiningImageBaseActivity.class.getName()) && e.getMethodName().equals("run"))
					out.add(t.getKey());
		return out;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's fades (300 ms) run out. */
	private static void settle() {
		// 800 ms of looper time, well past the 300 ms fades.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}
}
