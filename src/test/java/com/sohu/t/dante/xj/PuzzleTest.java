/*
 * Drives the puzzle activity through Robolectric on solid-colour photos written to external
 * storage at run time, and checks its cells, templates, drag, tap-swap, long-press insert, stitch,
 * save, share and back. Each test calls start first: it writes the photos, launches with their
 * Uris, and waits for the activity's worker thread to lay out every cell. Input goes in as touch
 * events or clicks. Each step then idles the main looper, and settle also plays out animations, so
 * cell contents are read only once the work is done. Colours are compared with a per-channel
 * tolerance, and sizes are read from bitmaps and laid-out bounds.
 */
package com.sohu.t.dante.xj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;

import com.sohu.t.api.PuzzleImageTools;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.ShareTestUtil;
import com.sohu.t.stubs.media.MediaProviderStandIn;
import com.sohu.t.utils.DanteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The puzzle screen (DantePuzzleImageActivity) driven as a user drives it, on photos written here.
 * What a cell shows is read from the photo it holds and from the laid-out views, so the checks
 * hold in either graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
	/**
	 * Photo i is filled with COLORS[i], so a cell's middle colour tells which photo it holds; six
	 * entries cover the largest count of six photos.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN };
	/**
	 * Indexed by photo count minus two, so COUNT[0] is "two" for two photos.
	 */
	private static final String[] COUNT = { "two", "three", "four", "five", "six" };
	private static final String[] NTH = { "one", "two", "three", "four", "five", "six" };

	/**
	 * Set by start; tearDown destroys it unless a test already did so and set it to null.
	 */
	private ActivityController<DantePuzzleImageActivity> controller;
	private DantePuzzleImageActivity activity;
	/**
	 * The Uris passed in Intent.EXTRA_STREAM, kept so the share test can expect the same list
	 * back.
	 */
	private ArrayList<Uri> sources;
	/**
	 * Increases across one test so every written photo gets its own file name (p0.png, p1.png,
	 * ...).
	 */
	private int photoSeq;

	@After
	public void tearDown() {
		// The first test destroys each controller itself and leaves null here, so the activity is
		// never torn down twice.
		if (controller != null)
			controller.pause().stop().destroy();
		// The share test signs in through these fields; clearing them keeps a signed-in state from
		// leaking into later tests.
		Config.passportWeibo = "";
		Config.passwordWeibo = "";
	}

	@Test
	public void eachCountOffersItsTemplatesAndEveryTemplateLaysThePhotosIntoTheirCells() throws Exception {
		// Every count from 2 to 6 gets a fresh activity, destroyed at the end of each pass.
		for (int n = 2; n <= 6; n++) {
			start(n, 300, 200);
			GridView bar = (GridView) activity.findViewById(R.id.gridView);
			assertEquals(6, bar.getAdapter().getCount());
			for (int k = 0; k < 6; k++) {
				// The icon name joins the count word and the template word, plus "s" for the first
				// template only. For n=3: k=0 gives "threeones" and k=2 gives "threethree".
				String name = COUNT[n - 2] + NTH[k] + (k == 0 ? "s" : "");
				ImageView icon = (ImageView) bar.getChildAt(k).findViewById(R.id.imagallery);
				// A name with no such drawable gives id 0 from getIdentifier, so this check fails
				// rather than passing silently.
				assertEquals(name, drawableId(name), shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
			for (int k = 0; k < 6; k++) {
				if (k > 0) {
					// The old first cell is kept so the wait below can see when the new template
					// has rebuilt the cells.
					View old = cell(0);
					ShareTestUtil.tapOnScreen(bar.getChildAt(k));
					// The cell views are replaced on the worker thread, so the wait also needs
					// that thread back at rest.
					waitFor(() -> activity.relativeLayout.getChildAt(0) != old);
					settle();
				}
				String t = n + " photos, template " + k;
				assertEquals(t, n, activity.relativeLayout.getChildCount());
				Rect area = new Rect(0, 0, activity.relativeLayout.getWidth(), activity.relativeLayout.getHeight());
				int covered = 0;
				for (int i = 0; i < n; i++) {
					Rect r = bounds(cell(i));
					assertTrue(t + " cell " + i + " " + r, area.contains(r));
					for (int j = 0; j < i; j++)
						assertFalse(t + " cells overlap", Rect.intersects(r, bounds(cell(j))));
					covered += r.width() * r.height();
					assertColor(t + " cell " + i, COLORS[i], shown(image(i)));
					Bitmap photo = ((BitmapDrawable) image(i).getDrawable()).getBitmap();
					// The one-pixel slack allows for rounding when the photo is scaled to the
					// cell.
					assertTrue(t + " photo fills cell " + i, photo.getWidth() >= r.width() - 1 && photo.getHeight() >= r.height() - 1);
				}
				// Cells may leave thin gaps. For a 400x300 area the cells must cover more than
				// 112800 of its 120000 pixels.
				assertTrue(t + " covers " + covered, covered > 0.94 * area.width() * area.height());
			}
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	@Test
	public void dragPansThePhotoWithinItsCellAndTapThenTapSwapsTwoCells() throws Exception {
		start(3, 400, 200);
		ImageView first = image(0);
		float x0 = translateX(first);
		// A 10 px horizontal drag should move the image matrix's x translation by exactly 10.
		drag(first, 10);
		assertEquals(x0 + 10, translateX(first), 0.01);
		// A 500 px drag would push the photo past its cell edge, so the translation must stay
		// where the first drag left it.
		drag(first, 500);
		assertEquals("held inside the cell", x0 + 10, translateX(first), 0.01);
		assertNull("a drag selects nothing", first.getColorFilter());

		tap(image(0));
		// A tap without movement selects the cell, and a colour filter shows the mark.
		assertNotNull("the first tap marks the cell", image(0).getColorFilter());
		// A second tap on another cell swaps the two photos, so cells 0 and 2 trade colours, cell
		// 1 keeps its own and every mark is cleared.
		tap(image(2));
		settle();
		int[] expect = { COLORS[2], COLORS[1], COLORS[0] };
		for (int i = 0; i < 3; i++) {
			assertColor("cell " + i, expect[i], shown(image(i)));
			assertNull(image(i).getColorFilter());
		}
	}

	@Test
	public void aTemplateImageAndTwoPhotoResourcesMakeAPuzzle() throws Exception {
		start(2, 300, 200);
		Bitmap formwork = BitmapFactory.decodeResource(activity.getResources(), R.drawable.theme_about);
		// The result takes the template image's size, whatever the sizes of the photos placed in
		// it.
		Bitmap puzzle = PuzzleImageTools.getInstance(activity).getPuzzleBitmap(R.drawable.theme_about,
				new int[] { R.drawable.a1, R.drawable.a2 });
		assertEquals(formwork.getWidth(), puzzle.getWidth());
		assertEquals(formwork.getHeight(), puzzle.getHeight());
	}

	@Test
	public void aPuzzleOfPhotoResourcesLeavesTheirDrawablesUsable() throws Exception {
		start(2, 300, 200);
		BitmapDrawable photo = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.a1);
		// a tool of this screen's own (the shared one keeps the first screen's resources)
		new PuzzleImageTools(activity).getPuzzleBitmap(R.drawable.theme_about, new int[] { R.drawable.a1, R.drawable.a2 });
		// The drawable was loaded before the puzzle was built from the same resource; its bitmap
		// must still be usable afterwards.
		assertFalse(photo.getBitmap().isRecycled());
	}

	@Test
	public void longPressThenGalleryReplacesThatCellsPhoto() throws Exception {
		start(2, 300, 200);
		// Without a registered answering app, the activity would have nothing to start for the
		// pick.
		device(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		longPress(image(1));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.insert_picture), shadowOf(options).getTitle().toString());
		// The option dialog has two items: item 0 opens the camera (next test) and item 1 opens
		// the gallery.
		assertEquals(2, shadowOf(options).getItems().length);
		shadowOf(options).clickOnItem(1);
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The started intent is a chooser, and the actual pick request is wrapped in its
		// EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri picked = photo(Color.DKGRAY, 300, 200, true);
		// Delivers the picked file as the result of that same request, the way onActivityResult
		// receives it.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		assertColor("replaced", Color.DKGRAY, shown(image(1)));
		assertColor("the other cell stays", COLORS[0], shown(image(0)));
	}

	@Test
	public void longPressThenCameraReplacesThatCellsPhotoTurnedAsTheStoreSays() throws Exception {
		// Installed before start so the activity's content resolver uses it for the capture row
		// below.
		MediaProviderStandIn.install();
		start(2, 300, 200);
		device(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		longPress(image(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the platform hands the camera a row for the file
		// The capture Uri points at a media-store row; its DATA column names the file the camera
		// should write.
		Cursor c = activity.getContentResolver().query(out, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(c.moveToFirst());
		File file = new File(c.getString(0));
		c.close();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Dante"), file.getParentFile());

		write(file, Color.BLACK, 300, 200, false); // what the camera writes
		ContentValues turned = new ContentValues();
		// The row says the picture must be turned 90 degrees. The written photo is 300x200, so it
		// should show taller than wide.
		turned.put(MediaStore.Images.Media.ORIENTATION, 90);
		activity.getContentResolver().update(out, turned, null, null);
		// The capture result carries no data intent; the activity must read the picture back
		// through the Uri it handed out.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		assertColor("replaced", Color.BLACK, shown(image(0)));
		Bitmap shown = ((BitmapDrawable) image(0).getDrawable()).getBitmap();
		assertTrue("turned upright: " + shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
	}

	@Test
	public void stitchStacksThePhotosAtScreenWidthSwapsRowsAndShowsTheGuideOnce() throws Exception {
		start(3, 300, 200);
		// Forcing the first-use flag makes the guide appear on this stitch.
		Config.isFirstUsePuzzle = true;
		stitch();
		View guide = activity.findViewById(R.id.layout_puzzle_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertFalse(Config.isFirstUsePuzzle);
		View notice = activity.findViewById(R.id.puzzleNoticeImage);
		assertEquals("slid in", 1, shadowOf(notice).getAnimations().size());

		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollViewInside)).getChildAt(0);
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < 3; i++) {
			Bitmap b = ((BitmapDrawable) ((ImageView) rows.getChildAt(i)).getDrawable()).getBitmap();
			// Each row is as wide as the column's inner width, and its height keeps the 300x200
			// aspect. For example, 480 wide gives 320 high.
			assertEquals(rows.getWidth() - rows.getPaddingLeft() - rows.getPaddingRight(), b.getWidth());
			assertEquals(b.getWidth() * 2 / 3, b.getHeight());
			// Consecutive rows are 10 px apart.
			if (i > 0)
				assertEquals(rows.getChildAt(i - 1).getBottom() + 10, rows.getChildAt(i).getTop());
		}
		Bitmap[] before = new Bitmap[3];
		for (int i = 0; i < 3; i++)
			before[i] = ((BitmapDrawable) ((ImageView) rows.getChildAt(i)).getDrawable()).getBitmap();
		// Clicking row 0 and then row 2 swaps them; assertSame shows the same bitmap objects
		// moved, with nothing redrawn.
		rows.getChildAt(0).performClick();
		rows.getChildAt(2).performClick();
		settle();
		int[] from = { 2, 1, 0 };
		for (int i = 0; i < 3; i++)
			assertSame("row " + i, before[from[i]], ((BitmapDrawable) ((ImageView) rows.getChildAt(i)).getDrawable()).getBitmap());
		activity.findViewById(R.id.button_Save).performClick();
		idle();
		Bitmap saved = savedImage();
		// The saved stitched image is the whole column, padding included.
		assertEquals(rows.getWidth(), saved.getWidth());
		assertEquals(rows.getHeight(), saved.getHeight());

		// This button goes back from the stitched column to the template view; it loads on the
		// worker thread behind a progress dialog.
		activity.findViewById(R.id.button001).performClick();
		settle();
		waitFor(() -> !loading());
		settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.allChildFather).getVisibility());
		stitch();
		// The notice animation count stays at 1, so the second stitch did not slide the guide in
		// again.
		assertEquals("the guide shows once", 1, shadowOf(notice).getAnimations().size());
		// The cleared flag is also stored in the shared preferences under "help_puzzle".
		assertFalse(activity.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("help_puzzle", true));
	}

	@Test
	public void saveWritesThePuzzleAsJpegAndToastsThePath() throws Exception {
		start(2, 300, 200);
		activity.findViewById(R.id.button_Save).performClick();
		idle();
		String toast = ShadowToast.getTextOfLatestToast();
		String prefix = activity.getString(R.string.save_message);
		assertTrue(toast, toast.startsWith(prefix));
		// The toast text is the save message followed directly by the file path.
		File file = new File(toast.substring(prefix.length()));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Dante"), file.getParentFile());
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(3, in.read(head));
		}
		// The first three bytes are packed into one int. Bytes FF, D8, FF give 0xFFD8FF, the start
		// every JPEG file has.
		assertEquals("a JPEG", 0xFFD8FF, (head[0] & 0xFF) << 16 | (head[1] & 0xFF) << 8 | head[2] & 0xFF);
		Bitmap saved = savedImage();
		// The saved puzzle has the pixel size of the layout holding the cells.
		assertEquals(activity.relativeLayout.getWidth(), saved.getWidth());
		assertEquals(activity.relativeLayout.getHeight(), saved.getHeight());
	}

	@Test
	public void shareGoesToLoginWhenSignedOutElseToShareWithTheImageAndItsSources() throws Exception {
		start(2, 300, 200);
		activity.findViewById(R.id.button_Send).performClick();
		idle();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, LoginActivity.class), login.getComponent());
		// Signed out, the send button still writes the puzzle to a file and passes its path as the
		// intent data.
		assertTrue(new File(login.getData().getPath()).isFile());

		Config.passportWeibo = "user@example.com";
		Config.passwordWeibo = "secret";
		activity.findViewById(R.id.button_Send).performClick();
		idle();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, ShareActivity.class), share.getComponent());
		assertTrue(new File(share.getData().getPath()).isFile());
		// Signed in, the share intent also carries the original photo Uris and a true "isdelete"
		// extra.
		assertEquals(sources, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getBooleanExtra("isdelete", false));
	}

	@Test
	public void backAsksWhetherToDropTheImageThenLeaves() throws Exception {
		start(2, 300, 200);
		// Only the key-down is sent; that alone should bring up the confirmation.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ignore_image), shadowOf(ask).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Confirming finishes the activity; before the click it is still running.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anInsertedPhotoMoreThanFiveTimesLongerThanWideBlocksStitching() throws Exception {
		start(2, 300, 200);
		device(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		insertFromGallery(0, photo(Color.WHITE, 1000, 200, false)); // 760x152 in its cell: 5
		// The insert sets DanteUtils.isLoadConnect from the new photo's length-to-width ratio
		// within its cell; this shape leaves it true.
		assertTrue(DanteUtils.isLoadConnect);
		insertFromGallery(0, photo(Color.WHITE, 1200, 200, false)); // 912x152: 6
		assertFalse(DanteUtils.isLoadConnect);
		// With the flag false, the stitch button shows a toast and stays on the template view.
		activity.findViewById(R.id.button002).performClick();
		settle();
		assertEquals(activity.getString(R.string.kuang_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.allChildFather).getVisibility());
	}

	// ---- helpers ----

	private void start(int n, int w, int h) throws Exception {
		// Each photo is a PNG of w by h, so every cell's colour is exact before any JPEG loss.
		sources = new ArrayList<Uri>();
		for (int i = 0; i < n; i++)
			sources.add(photo(COLORS[i], w, h, true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DantePuzzleImageActivity.class);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sources);
		controller = Robolectric.buildActivity(DantePuzzleImageActivity.class, intent).setup();
		activity = controller.get();
		// Waits until every cell exists and the first has a width, so tests never read an empty
		// layout.
		waitFor(() -> activity.relativeLayout != null && activity.relativeLayout.getChildCount() == n
				&& cell(0).getWidth() > 0);
		settle();
	}

	private void stitch() {
		activity.findViewById(R.id.button002).performClick();
		settle();
		waitFor(() -> !loading());
		settle();
	}

	/**
	 * Same path as the gallery test: long press, item 1, then the pick result. Needs device() to
	 * have registered an answering app first.
	 */
	private void insertFromGallery(int index, Uri picked) {
		longPress(image(index));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	/** The device has an app that answers the intent. */
	private void device(Intent intent) {
		// A bare ResolveInfo naming some activity is enough for the package manager to resolve the
		// intent.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.device";
		info.activityInfo.name = "com.example.device.Picker";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The device's media store also answers MediaStore.scanFile, which the platform calls for an old app's capture Intent. */
	private Uri photo(int color, int w, int h, boolean png) throws Exception {
		// Photos go under DCIM/Camera, apart from DCIM/Dante, where the activity writes, so the
		// save tests read only its own files.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File f = new File(dir, "p" + (photoSeq++) + (png ? ".png" : ".jpg"));
		write(f, color, w, h, png);
		return Uri.fromFile(f);
	}

	private static void write(File f, int color, int w, int h, boolean png) throws Exception {
		// A single solid colour means any pixel, including the middle one, gives the photo's
		// colour back.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 100 keeps JPEG colours close enough for the tolerance in assertColor.
			b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private Bitmap savedImage() {
		String toast = ShadowToast.getTextOfLatestToast();
		// Reads the path back out of the latest toast, so it must follow a successful save.
		Bitmap b = BitmapFactory.decodeFile(toast.substring(activity.getString(R.string.save_message).length()));
		assertNotNull(toast, b);
		return b;
	}

	private int drawableId(String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	private View cell(int i) {
		return activity.relativeLayout.getChildAt(i);
	}

	private ImageView image(int i) {
		// The photo's ImageView is the first child of each cell's view group.
		return (ImageView) ((ViewGroup) cell(i)).getChildAt(0);
	}

	private static Rect bounds(View v) {
		return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	/** The colour in the middle of the photo a view shows. */
	private static int shown(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// The middle pixel lies inside the photo in any layout, and away from the edges that
		// scaling or JPEG can blur.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static float translateX(ImageView v) {
		float[] m = new float[9];
		// The image matrix's x translation shows how far a drag has panned the photo.
		v.getImageMatrix().getValues(m);
		return m[Matrix.MTRANS_X];
	}

	private static void assertColor(String what, int expected, int actual) {
		// Up to 23 of slack per channel absorbs JPEG and scaling error. For red, FFF00505 differs
		// by 15, 5 and 5 and passes.
		boolean near = Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
		assertTrue(what + String.format(": expected %08x, got %08x", expected, actual), near);
	}

	private static MotionEvent event(long down, int action, float x, float y) {
		// All events of one gesture share the same down time, so the view treats them as one
		// sequence.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	private void drag(View v, float dx) {
		long down = SystemClock.uptimeMillis();
		// Touches start at the view's centre, so every event falls inside it.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x + dx, y));
		v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x + dx, y));
		idle();
	}

	private void tap(View v) {
		// A drag of zero is a plain down and up on one spot, which the cell reads as a tap.
		drag(v, 0);
	}

	private void longPress(View v) {
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
		// Advancing the main looper past the long-press timeout lets the pending long-press check
		// fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
		idle();
	}

	private static boolean workerWaiting() {
		boolean any = false;
		// Scans every live thread's stack; a thread running DanteMachiningImageBaseActivity's run
		// method counts as a worker.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			boolean worker = false, waiting = false;
			for (StackTraceElement e : t.getValue()) {
				worker |= e.getClassName().equals(DanteMachiningImageBaseActivity.class.getName()) && e.getMethodName().equals("run");
				waiting |= e.getMethodName().equals("waitLogicRunnable");
			}
			// Any worker not parked in WAITING inside waitLogicRunnable is still busy, so the
			// answer is false straight away.
			if (worker && !(waiting && t.getKey().getState() == Thread.State.WAITING))
				return false;
			any |= worker;
		}
		// False when no worker thread exists at all, so waiting cannot end before the worker has
		// started.
		return any;
	}

	private static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The loading spinner is a ProgressDialog; the check is false once it is dismissed or
		// another dialog is newer.
		return d instanceof ProgressDialog && d.isShowing();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the screen's animations (500 ms at most) run out. Robolectric steps no animation that
	 * is started (startNow) after it is set on its view, so those are played out here as the next
	 * drawn frame would.
	 */
	private void settle() {
		// 1500 ms is three times the longest animation, so posted steps and delayed callbacks have
		// all run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		playOut(activity.getWindow().getDecorView());
		// Runs whatever the ended animations posted to the main looper.
		idle();
	}

	private static void playOut(View v) {
		Animation a = v.getAnimation();
		if (a != null && !a.hasEnded()) {
			if (!a.isInitialized())
				a.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
			// The looper clock has passed the animation's end, so this one step finishes it and
			// fires its end callbacks.
			a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				playOut(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * The loading runs on the screen's own thread: wait for it, idling the main looper, until it
	 * is done and that thread waits for its next wake-up again.
	 */
	private static void waitFor(BooleanSupplier done) {
		// Both the test's own condition and an idle worker are needed; either alone could be true
		// mid-load.
		ShareTestUtil.waitUntil(() -> done.getAsBoolean() && workerWaiting());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws as a device does
	public void saveLeavesOutTheMarkOfASelectedCell() throws Exception {
		start(2, 300, 200);
		// Marks cell 0, giving it a colour filter, before the save.
		tap(image(0));
		assertNotNull(image(0).getColorFilter());
		activity.findViewById(R.id.button_Save).performClick();
		idle();
		Rect r = bounds(cell(0));
		// The saved image is the cell layout's size, so cell bounds map straight onto its pixels;
		// the centre must show the plain photo colour, not the mark.
		assertColor("saved cell", COLORS[0], savedImage().getPixel(r.centerX(), r.centerY()));
	}

	@Test
	public void aSaveThatCannotBeWrittenSaysSo() throws Exception {
		start(2, 300, 200);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Dante");
		// delete removes only a file or an empty directory; createNewFile then fails if anything
		// is still there.
		dir.delete();
		assertTrue("a file stands where the folder goes", dir.createNewFile());
		activity.findViewById(R.id.button_Save).performClick();
		idle();
		String toast = ShadowToast.getTextOfLatestToast();
		// The save cannot create its folder, so the toast must be something other than the success
		// message.
		assertFalse(toast, toast.startsWith(activity.getString(R.string.save_message)));
	}

	@Test
	public void aPlainFilePickedAfterATurnedPhotoIsNotTurned() throws Exception {
		MediaProviderStandIn.install();
		start(2, 300, 200);
		device(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		insertFromGallery(0, MediaProviderStandIn.putImage("turned.jpg", 300, 200, 0, 0, 90));
		Bitmap turned = ((BitmapDrawable) image(0).getDrawable()).getBitmap();
		// The image inserted through MediaProviderStandIn shows turned, taller than wide.
		assertTrue("turned: " + turned.getWidth() + "x" + turned.getHeight(), turned.getHeight() > turned.getWidth());
		// A plain file Uri inserted next must keep its own 300x200 shape and not inherit the
		// earlier turn.
		insertFromGallery(1, photo(Color.DKGRAY, 300, 200, true));
		Bitmap upright = ((BitmapDrawable) image(1).getDrawable()).getBitmap();
		assertTrue("upright: " + upright.getWidth() + "x" + upright.getHeight(), upright.getWidth() > upright.getHeight());
	}
}
