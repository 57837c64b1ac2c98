/*
 * Checks BitmapFilter's effects and its source loading. Each effect runs on a small bitmap of six
 * ten-pixel colour stripes, and the test samples the middle of each stripe. The native graphics
 * mode is needed so that setPixel and getPixel hold real pixel values. Effects 7, 11 and 15 are
 * judged by what they do to the colours: grey by brightness, brown-toned, and one hue kept. The
 * remaining tests load a drawable resource and a PNG file and check the bitmaps that come out.
 */
package com.sohu.t.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.sohu.t.dante.App;
import com.sohu.t.dante.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The filter rules the screen rests on, through BitmapFilter as the screen calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterRulesTest {
	/**
	 * Six opaque colours, one per stripe. The first four are the hues that decoloration modes 1 to
	 * 4 keep, and the fifth is already grey.
	 */
	private static final int[] COLOURS = { 0xffd02020, 0xffe0c818, 0xff20a020, 0xff2040d0, 0xff808080, 0xffd080f0 };

	/**
	 * The bitmap is 60 x 10. Column x takes COLOURS[x / 10], so stripe i covers columns 10i to
	 * 10i+9, and column 10i+5 is its middle.
	 */
	private static Bitmap stripes() {
		Bitmap b = Bitmap.createBitmap(COLOURS.length * 10, 10, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < 10; y++)
				b.setPixel(x, y, COLOURS[x / 10]);
		return b;
	}

	private static boolean grey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	@Test
	public void blackAndWhiteTurnsEveryPixelGreyByItsBrightness() {
		Bitmap out = BitmapFilter.getInstance(null).modifyEffect(7, 1, stripes());
		for (int i = 0; i < COLOURS.length; i++) {
			int c = out.getPixel(i * 10 + 5, 5);
			assertTrue(Integer.toHexString(c), grey(c));
			int src = COLOURS[i];
			// The expected grey is the weighted brightness 0.299 R + 0.587 G + 0.114 B, with a
			// tolerance of 1. For 0xffd02020 that is (208*299 + 32*587 + 32*114) / 1000 = 84.
			assertEquals((Color.red(src) * 299 + Color.green(src) * 587 + Color.blue(src) * 114) / 1000, Color.red(c), 1);
		}
	}

	@Test
	public void decolorationKeepsOnlyItsHue() {
		Bitmap src = stripes();
		int n = src.getWidth() * src.getHeight();
		int[] pixels = new int[n];
		// filter_decoloration works on raw ARGB arrays in row order, so out[i * 10 + 5] is row 0
		// at the middle of stripe i.
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		for (int mode = 1; mode <= 4; mode++) {
			int[] out = new int[n];
			Filter.filter_decoloration(pixels, out, src.getWidth(), src.getHeight(), mode);
			for (int i = 0; i < COLOURS.length; i++) {
				int c = out[i * 10 + 5];
				// Only the stripe at index mode - 1 must keep its exact colour; every other stripe
				// must come out grey.
				if (i == mode - 1)
					assertEquals(COLOURS[i], c);
				else
					assertTrue(mode + "/" + i, grey(c));
			}
		}
	}

	@Test
	public void effectFifteenKeepsTheFirstHue() {
		Bitmap out = BitmapFilter.getInstance(null).modifyEffect(15, 1, stripes());
		// Effect 15 must keep the first stripe's red exactly and turn every other stripe grey.
		assertEquals(COLOURS[0], out.getPixel(5, 5));
		for (int i = 1; i < COLOURS.length; i++)
			assertTrue(i + "", grey(out.getPixel(i * 10 + 5, 5)));
	}

	@Test
	public void aResourceIsFilteredByItsId() {
		Bitmap src = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.a1);
		// Transform takes a drawable id in place of a bitmap; the filtered result must keep the
		// resource's size and come out grey at the middle.
		Bitmap out = BitmapFilter.getInstance(null).Transform(7, 1, R.drawable.a1);
		assertEquals(src.getWidth(), out.getWidth());
		assertEquals(src.getHeight(), out.getHeight());
		assertTrue(grey(out.getPixel(src.getWidth() / 2, src.getHeight() / 2)));
	}

	@Test
	public void aSourceFileWithinTheLimitIsSavedAsTheSmallImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = new File(Environment.getExternalStorageDirectory(), "source.png");
		Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		square.eraseColor(COLOURS[2]);
		try (FileOutputStream out = new FileOutputStream(f)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFilter bf = BitmapFilter.getInstance(null);
		// The limit is set well above the 20-pixel side, so the saved small image must keep 20 x
		// 20.
		bf.MAX_SIDE_LENGTH = 500;
		assertTrue(bf.loadSourceImage(f.getPath()));
		Bitmap saved = BitmapFactory.decodeFile(bf.getImagePath(bf.SMALL_IMAGE));
		assertEquals(20, saved.getWidth());
		assertEquals(20, saved.getHeight());
	}

	@Test
	public void loadingAResourceLeavesItsDrawableUsable() {
		BitmapDrawable d = (BitmapDrawable) App.getInstance().getResources().getDrawable(R.drawable.a1);
		// The drawable the resources hand out shares its bitmap, so loading the same id must not
		// recycle it under d.
		assertTrue(BitmapFilter.getInstance(null).loadSourceImage(R.drawable.a1, 1));
		assertFalse(d.getBitmap().isRecycled());
	}

	@Test
	public void oldPosterRunsInTheNativeLibraryAndTonesTheColoursBrown() {
		Bitmap out = BitmapFilter.getInstance(null).modifyEffect(11, 1, stripes());
		for (int i = 0; i < COLOURS.length; i++) {
			int c = out.getPixel(i * 10 + 5, 5);
			assertNotEquals(COLOURS[i], c);
			// Every stripe must change, and red >= green >= blue in each sample is the brown-tone
			// check.
			assertTrue(Integer.toHexString(c), Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c));
		}
	}
}
