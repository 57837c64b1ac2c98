/*
 * Builds a photo collage by punching each photo slot out of a template image and drawing the
 * fitted photo underneath it. For each slot, the current bitmap's pixels are copied into a
 * row-major grid. The black region around that slot's seed point is cleared to transparent, the
 * photo is scaled to the slot's target size, and the holed template is drawn over it. Per-template
 * attribute tables, picked by the photo count in machiningImageCount and the template index in
 * choiceFormworkId, supply each slot's origin, fit size, drag limits and fill seed.
 * getNavigationIcon must set the count before any build. getPuzzleBitmap(String[]) rebuilds only
 * when the template changes and caches the result in the static puzzleBitmap. The attribute rows
 * are edited in place, so drag moves, fitted limits and font scaling carry over to later builds.
 */
package com.sohu.t.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.sohu.t.dante.R;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;
import com.sohu.t.utils.DanteUtils;

import java.lang.reflect.Array;

/**
 * Shared through getInstance. Some state is static (puzzleBitmap, the template size, the drag
 * totals and steps, oldWhichOne), so it is shared across instances, while the attribute tables and
 * the pixel grids belong to each instance.
 */
public class PuzzleImageTools {

	/**
	 * Photo counts matched by every switch on machiningImageCount; any other count makes the
	 * selectors return null, or -1 for getFormworkAtXML.
	 */
	private static final int TWO_DIMENSION = 2;

	private static final int THREE_DIMENSION = 3;

	private static final int FOUR_DIMENSION = 4;

	private static final int FIVE_DIMENSION = 5;

	private static final int SIX_DIMENSION = 6;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PuzzleImageTools mInstance = null;

	/**
	 * Used for resources and as the context when loading photos; set once by the constructor.
	 */
	private DantePuzzleImageActivity danteActivity = null;

	/**
	 * Set to the first slot's grid of a build, and only while it is null; cleared when a new
	 * template is chosen and in clearMemory.
	 */
	private int[][] imageTwoDimensionPixels = null;

	/**
	 * Working pixel grid, indexed [row][column], that recurrence clears; rebuilt from the current
	 * bitmap before each slot is punched.
	 */
	private int[][] imageTwoDimensionPixelsForChanager = null;

	/**
	 * After each slot this holds the composite so far, so once the build loop ends it holds the
	 * template with every photo drawn in.
	 */
	private static Bitmap puzzleBitmap = null;

	/**
	 * Flat row-major copy of the last bitmap read by getOneDimesion.
	 */
	private int[] oneDimensionPixels = null;

	/**
	 * Size of the last bitmap read by getOneDimesion; getBitmap(int[]), twoToOneDimension and
	 * getComposeBitmap all assume every grid and output bitmap share this size.
	 */
	private static int formworkWidth, formworkHeight;

	/**
	 * Photo count, 2 to 6, set by getNavigationIcon; it also sets how many attribute rows a build
	 * walks.
	 */
	private int machiningImageCount = 0;

	/**
	 * Template index into each six-entry set, so it must stay within 0 to 5.
	 */
	private int choiceFormworkId = 0;

	/**
	 * Template index of the cached puzzleBitmap; -1 makes the next getPuzzleBitmap(String[])
	 * rebuild.
	 */
	private int oldChoiceFormworkId = -1;

	/**
	 * Slot index of the previous drag; while it is unchanged, the running drag totals carry over
	 * instead of being reseeded from the row.
	 */
	private static int oldWhichOne = -1;

	/**
	 * Template resource ids for the current count, fetched in getPuzzleBitmap(String[]) and read
	 * again by getAgainPuzzleBitmap.
	 */
	private int[] formworkResIdArray = null;

	/**
	 * Running x position of the dragged photo, stepped by one unit per call in getDirection and
	 * checked against the row's limit in [12].
	 */
	private static int totalOffsetX = 0;

	/**
	 * Running y position of the dragged photo, checked against the limit in [14].
	 */
	private static int totalOffsetY = 0;

	/**
	 * Last drag step after getDirection reduces it to a unit: one of the two is 1 or -1 and the
	 * other is 0.
	 */
	private static int offsetX, offsetY = 0;

	/**
	 * Each attribute row is read by index: [0],[1] are where the photo's top-left is drawn;
	 * [2],[3] extend the hit box in getWhichOneImage; [4],[5] are the size shrinkBitmap fits to;
	 * [6],[7] seed the drag totals; [12],[14] are the drag limits; [16] marks whether the row was
	 * font-scaled; [17],[18] seed the fill.
	 */
	private int[][] curSelectedTwoDimesionImageAttrData = null;

	// one row of attributes per image of each formwork

	private int[][] twoSquareImage1AttrData = { { 2, 2, 2, 2, 250, 152, 211, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 250, 152, 212, -1, 211, -1, -1, -1, -1, 211, -1, -1, -1, 35, 236 } };

	/**
	 * Row order is slot order: the row index is the photo index in getPuzzleBitmap and the result
	 * of getWhichOneImage. These arrays are live, so drags, fitting and font scaling rewrite their
	 * entries for the lifetime of the instance.
	 */
	private int[][] twoSquareImage2AttrData = { { 2, 2, 2, 2, 165, 306, 221, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 83, 306, 222, -1, -1, -1, 221, 221, -1, -1, -1, -1, -1, 202, 82 } };

	private int[][] twoSquareImage3AttrData = { { 2, 2, 2, 2, 124, 306, 231, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 124, 306, 232, -1, -1, -1, 231, 231, -1, -1, -1, -1, -1, 161, 82 } };

	private int[][] twoSquareImage4AttrData = { { 2, 2, 2, 2, 83, 306, 241, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 165, 306, 242, -1, -1, -1, 241, 241, -1, -1, -1, -1, -1, 120, 82 } };

	private int[][] twoSquareImage5AttrData = { { 2, 2, 2, 2, 250, 122, 251, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 250, 182, 252, -1, 251, -1, -1, -1, -1, 251, -1, -1, -1, 35, 206 } };

	private int[][] twoSquareImage6AttrData = { { 2, 2, 2, 2, 250, 182, 261, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 35, 82 },
			{ 2, 2, 2, 2, 250, 122, 262, -1, 261, -1, -1, -1, -1, 261, -1, -1, -1, 35, 266 } };

	/**
	 * Here the third row has [3] set to 6, so its hit box is taller than the others'.
	 */
	private int[][] threeSquareImage1AttrData = { { 2, 2, 2, 2, 250, 180, 311, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 124, 312, -1, 311, -1, -1, -1, -1, 311, -1, -1, -1, 33, 264 },
			{ 2, 2, 2, 6, 124, 124, 313, -1, -1, -1, 312, 312, -1, -1, -1, -1, -1, 159, 264 } };

	private int[][] threeSquareImage2AttrData = { { 2, 2, 2, 2, 250, 101, 321, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 250, 101, 322, -1, 321, -1, -1, -1, -1, 321, -1, -1, -1, 33, 183 },
			{ 2, 2, 2, 2, 250, 100, 323, -1, 322, -1, -1, -1, -1, 322, -1, -1, -1, 33, 283 } };

	private int[][] threeSquareImage3AttrData = { { 2, 2, 2, 2, 124, 186, 331, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 186, 332, -1, -1, -1, 331, 331, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 250, 118, 333, -1, 331, -1, -1, -1, -1, 331, -1, -1, -1, 33, 270 } };

	private int[][] threeSquareImage4AttrData = { { 2, 2, 2, 2, 124, 306, 341, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 152, 342, -1, -1, -1, 341, 341, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 152, 343, -1, 342, -1, -1, -1, -1, 342, -1, -1, -1, 159, 236 } };

	private int[][] threeSquareImage5AttrData = { { 2, 2, 2, 2, 82, 306, 351, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 82, 306, 352, -1, -1, -1, 351, 351, -1, -1, -1, -1, -1, 117, 82 },
			{ 2, 2, 2, 2, 82, 306, 353, -1, -1, -1, 352, 352, -1, -1, -1, -1, -1, 201, 82 } };

	private int[][] threeSquareImage6AttrData = { { 2, 2, 2, 2, 124, 152, 361, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 152, 362, -1, 361, -1, -1, -1, -1, 361, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 124, 306, 363, -1, -1, -1, 361, 361, -1, -1, -1, -1, -1, 159, 82 } };

	private int[][] fourSquareImage1AttrData = { { 2, 2, 2, 2, 124, 152, 411, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 152, 412, -1, -1, -1, 411, 411, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 152, 413, -1, 411, -1, -1, -1, -1, 411, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 124, 152, 414, -1, -1, -1, 413, 413, -1, -1, -1, -1, -1, 159, 236 } };

	private int[][] fourSquareImage2AttrData = { { 2, 2, 2, 2, 114, 176, 421, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 134, 176, 422, -1, -1, -1, 421, 421, -1, -1, -1, -1, -1, 149, 82 },
			{ 2, 2, 2, 2, 134, 128, 423, -1, 421, -1, -1, -1, -1, 421, -1, -1, -1, 33, 260 },
			{ 2, 2, 2, 2, 114, 128, 424, -1, -1, -1, 423, 423, -1, -1, -1, -1, -1, 169, 260 } };

	private int[][] fourSquareImage3AttrData = { { 2, 2, 2, 2, 124, 180, 431, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 180, 432, -1, -1, -1, 431, 431, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 124, 433, -1, 431, -1, -1, -1, -1, 431, -1, -1, -1, 33, 264 },
			{ 2, 2, 2, 2, 124, 124, 434, -1, -1, -1, 433, 433, -1, -1, -1, -1, -1, 159, 264 } };

	private int[][] fourSquareImage4AttrData = { { 2, 2, 2, 2, 250, 176, 441, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 82, 128, 442, -1, 441, -1, -1, -1, -1, 441, -1, -1, -1, 33, 260 },
			{ 2, 2, 2, 2, 82, 128, 443, -1, -1, -1, 442, 442, -1, -1, -1, -1, -1, 117, 260 },
			{ 2, 2, 2, 2, 82, 128, 444, -1, -1, -1, 443, 443, -1, -1, -1, -1, -1, 201, 260 } };

	private int[][] fourSquareImage5AttrData = { { 2, 2, 2, 2, 124, 306, 451, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 101, 452, -1, -1, -1, 451, 451, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 101, 453, -1, 452, -1, -1, -1, -1, 452, -1, -1, -1, 159, 185 },
			{ 2, 2, 2, 2, 124, 100, 454, -1, 453, -1, -1, -1, -1, 453, -1, -1, -1, 159, 288 } };

	private int[][] fourSquareImage6AttrData = { { 2, 2, 2, 2, 250, 68, 461, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 250, 110, 462, -1, 461, -1, -1, -1, -1, 461, -1, -1, -1, 33, 152 },
			{ 2, 2, 2, 2, 124, 124, 463, -1, 462, -1, -1, -1, -1, 462, -1, -1, -1, 33, 264 },
			{ 2, 2, 2, 2, 124, 124, 464, -1, -1, -1, 463, 463, -1, -1, -1, -1, -1, 159, 264 } };

	private int[][] fiveSquareImage1AttrData = { { 2, 2, 2, 2, 82, 168, 511, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 166, 168, 512, -1, -1, -1, 511, 511, -1, -1, -1, -1, -1, 117, 82 },
			{ 2, 2, 2, 2, 82, 136, 513, -1, 511, -1, -1, -1, -1, 511, -1, -1, -1, 33, 252 },
			{ 2, 2, 2, 2, 82, 136, 514, -1, -1, -1, 513, 513, -1, -1, -1, -1, -1, 117, 252 },
			{ 2, 2, 2, 2, 82, 136, 515, -1, -1, -1, 514, 514, -1, -1, -1, -1, -1, 201, 252 } };

	private int[][] fiveSquareImage2AttrData = { { 2, 2, 2, 2, 124, 152, 521, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 152, 522, -1, -1, -1, 521, 521, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 82, 152, 523, -1, 521, -1, -1, -1, -1, 521, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 82, 152, 524, -1, -1, -1, 523, 523, -1, -1, -1, -1, -1, 117, 236 },
			{ 2, 2, 2, 2, 82, 152, 525, -1, -1, -1, 524, 524, -1, -1, -1, -1, -1, 201, 236 } };

	private int[][] fiveSquareImage3AttrData = { { 2, 2, 2, 2, 124, 222, 531, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 222, 532, -1, -1, -1, 531, 531, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 82, 82, 533, -1, 531, -1, -1, -1, -1, 531, -1, -1, -1, 33, 306 },
			{ 2, 2, 2, 2, 82, 82, 534, -1, -1, -1, 533, 533, -1, -1, -1, -1, -1, 117, 306 },
			{ 2, 2, 2, 2, 82, 82, 535, -1, -1, -1, 534, 534, -1, -1, -1, -1, -1, 201, 306 } };

	private int[][] fiveSquareImage4AttrData = { { 2, 2, 2, 2, 124, 152, 541, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 101, 542, -1, -1, -1, 541, 541, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 152, 543, -1, 541, -1, -1, -1, -1, 541, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 124, 101, 544, -1, 542, -1, -1, -1, -1, 542, -1, -1, -1, 159, 185 },
			{ 2, 2, 2, 2, 124, 100, 545, -1, 544, -1, -1, -1, -1, 544, -1, -1, -1, 159, 288 } };

	private int[][] fiveSquareImage5AttrData = { { 2, 2, 2, 2, 124, 204, 551, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 100, 552, -1, 551, -1, -1, -1, -1, 551, -1, -1, -1, 33, 288 },
			{ 2, 2, 2, 2, 124, 101, 553, -1, -1, -1, 551, 551, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 101, 554, -1, 553, -1, -1, -1, -1, 553, -1, -1, -1, 159, 185 },
			{ 2, 2, 2, 2, 124, 100, 555, -1, 554, -1, -1, -1, -1, 554, -1, -1, -1, 159, 288 } };

	private int[][] fiveSquareImage6AttrData = { { 2, 2, 2, 2, 250, 152, 561, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 61, 152, 562, -1, 561, -1, -1, -1, -1, 561, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 61, 152, 563, -1, -1, -1, 562, 562, -1, -1, -1, -1, -1, 96, 236 },
			{ 2, 2, 2, 2, 61, 152, 564, -1, -1, -1, 563, 563, -1, -1, -1, -1, -1, 159, 236 },
			{ 2, 2, 2, 2, 61, 152, 565, -1, -1, -1, 564, 564, -1, -1, -1, -1, -1, 222, 236 } };

	private int[][] sixSquareImage1AttrData = { { 2, 2, 2, 2, 82, 222, 611, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 166, 110, 612, -1, -1, -1, 611, 611, -1, -1, -1, -1, -1, 117, 82 },
			{ 2, 2, 2, 2, 166, 110, 613, -1, 612, -1, -1, -1, -1, 612, -1, -1, -1, 117, 194 },
			{ 2, 2, 2, 2, 82, 82, 614, -1, 611, -1, -1, -1, -1, 611, -1, -1, -1, 33, 306 },
			{ 2, 2, 2, 2, 82, 82, 615, -1, -1, -1, 614, 614, -1, -1, -1, -1, -1, 117, 306 },
			{ 2, 2, 2, 2, 82, 82, 616, -1, -1, -1, 615, 615, -1, -1, -1, -1, -1, 201, 306 } };

	private int[][] sixSquareImage2AttrData = { { 2, 2, 2, 2, 124, 101, 621, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 101, 622, -1, -1, -1, 621, 621, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 124, 101, 623, -1, 621, -1, -1, -1, -1, 621, -1, -1, -1, 33, 185 },
			{ 2, 2, 2, 2, 124, 101, 624, -1, -1, -1, 623, 623, -1, -1, -1, -1, -1, 159, 185 },
			{ 2, 2, 2, 2, 124, 101, 625, -1, 623, -1, -1, -1, -1, 623, -1, -1, -1, 33, 288 },
			{ 2, 2, 2, 2, 124, 101, 626, -1, -1, -1, 625, 625, -1, -1, -1, -1, -1, 159, 288 } };

	private int[][] sixSquareImage3AttrData = { { 2, 2, 2, 2, 82, 152, 631, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 82, 152, 632, -1, -1, -1, 631, 631, -1, -1, -1, -1, -1, 117, 82 },
			{ 2, 2, 2, 2, 82, 152, 633, -1, -1, -1, 632, 632, -1, -1, -1, -1, -1, 201, 82 },
			{ 2, 2, 2, 2, 82, 152, 634, -1, 631, -1, -1, -1, -1, 631, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 82, 152, 635, -1, -1, -1, 634, 634, -1, -1, -1, -1, -1, 117, 236 },
			{ 2, 2, 2, 2, 82, 152, 636, -1, -1, -1, 635, 635, -1, -1, -1, -1, -1, 201, 236 } };

	private int[][] sixSquareImage4AttrData = { { 2, 2, 2, 2, 124, 62, 641, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 124, 62, 642, -1, -1, -1, 641, 641, -1, -1, -1, -1, -1, 159, 82 },
			{ 2, 2, 2, 2, 82, 170, 643, -1, 641, -1, -1, -1, -1, 641, -1, -1, -1, 33, 146 },
			{ 2, 2, 2, 2, 166, 170, 644, -1, -1, -1, 643, 643, -1, -1, -1, -1, -1, 117, 146 },
			{ 2, 2, 2, 2, 124, 70, 645, -1, 643, -1, -1, -1, -1, 643, -1, -1, -1, 33, 318 },
			{ 2, 2, 2, 2, 124, 70, 646, -1, -1, -1, 645, 645, -1, -1, -1, -1, -1, 159, 318 } };

	private int[][] sixSquareImage5AttrData = { { 2, 2, 2, 2, 82, 101, 651, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 82, 101, 652, -1, 651, -1, -1, -1, -1, 651, -1, -1, -1, 33, 185 },
			{ 2, 2, 2, 2, 166, 204, 653, -1, -1, -1, 651, 651, -1, -1, -1, -1, -1, 117, 82 },
			{ 2, 2, 2, 2, 82, 100, 654, -1, 652, -1, -1, -1, -1, 652, -1, -1, -1, 33, 288 },
			{ 2, 2, 2, 2, 82, 100, 655, -1, -1, -1, 654, 654, -1, -1, -1, -1, -1, 117, 288 },
			{ 2, 2, 2, 2, 82, 100, 656, -1, -1, -1, 655, 655, -1, -1, -1, -1, -1, 201, 288 } };

	private int[][] sixSquareImage6AttrData = { { 2, 2, 2, 2, 83, 75, 661, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 33, 82 },
			{ 2, 2, 2, 2, 83, 75, 662, -1, 661, -1, -1, -1, -1, 661, -1, -1, -1, 33, 159 },
			{ 2, 2, 2, 2, 165, 152, 663, -1, -1, -1, 661, 661, -1, -1, -1, -1, -1, 118, 82 },
			{ 2, 2, 2, 2, 83, 75, 664, -1, 662, -1, -1, -1, -1, 662, -1, -1, -1, 33, 236 },
			{ 2, 2, 2, 2, 83, 75, 665, -1, 664, -1, -1, -1, -1, 664, -1, -1, -1, 33, 313 },
			{ 2, 2, 2, 2, 165, 152, 666, -1, 663, -1, -1, -1, -1, 663, -1, -1, -1, 118, 236 } };

	/**
	 * Grouped by template index; each position must match the same position in the icon, resource
	 * and XML sets, since one choiceFormworkId indexes them all.
	 */
	private int[][][] allTwoDimensionPuzzleFormworkAttrDataSet = { twoSquareImage1AttrData, twoSquareImage2AttrData,
			twoSquareImage3AttrData, twoSquareImage4AttrData, twoSquareImage5AttrData, twoSquareImage6AttrData };

	private int[][][] allThreeDimensionPuzzleFormworkAttrDataSet = { threeSquareImage1AttrData, threeSquareImage2AttrData,
			threeSquareImage3AttrData, threeSquareImage4AttrData, threeSquareImage5AttrData, threeSquareImage6AttrData };

	private int[][][] allFourDimensionPuzzleFormworkAttrDataSet = { fourSquareImage1AttrData, fourSquareImage2AttrData,
			fourSquareImage3AttrData, fourSquareImage4AttrData, fourSquareImage5AttrData, fourSquareImage6AttrData };

	private int[][][] allFiveDimensionPuzzleFormworkAttrDataSet = { fiveSquareImage1AttrData, fiveSquareImage2AttrData,
			fiveSquareImage3AttrData, fiveSquareImage4AttrData, fiveSquareImage5AttrData, fiveSquareImage6AttrData };

	private int[][][] allSixDimensionPuzzleFormworkAttrDataSet = { sixSquareImage1AttrData, sixSquareImage2AttrData,
			sixSquareImage3AttrData, sixSquareImage4AttrData, sixSquareImage5AttrData, sixSquareImage6AttrData };

	// all Dimension puzzle formwork resources set
	private final int[] allTwoDimensionPuzzleFormworkSet = {};
	/**
	 * Template resource ids for three to six photos; getPuzzleFormworkSet picks one set by count,
	 * and the result is then indexed by choiceFormworkId.
	 */
	private final int[] allThreeDimensionPuzzleFormworkSet = {};
	private final int[] allFourDimensionPuzzleFormworkSet = {};
	private final int[] allFiveDimensionPuzzleFormworkSet = {};
	private final int[] allSixDimensionPuzzleFormworkSet = {};

	// for xml file
	private final int[] allTwoDimenstionPuzzleFormworkAtXMLSet = {};

	/**
	 * XML ids for three photos; getFormworkAtXML reads the entry at choiceFormworkId.
	 */
	private final int[] allThreeDimenstionPuzzleFormworkAtXMLSet = {};

	private final int[] allFourDimenstionPuzzleFormworkAtXMLSet = {};

	private final int[] allFiveDimenstionPuzzleFormworkAtXMLSet = {};

	private final int[] allSixDimenstionPuzzleFormworkAtXMLSet = {};

	// all Dimension puzzle formwork icon resources set
	private final int[] allTwoDimensionShrinkPuzzleFormworkSet = { R.drawable.twoone, R.drawable.twotwo, R.drawable.twothree,
			R.drawable.twofour, R.drawable.twofive, R.drawable.twosix };

	/**
	 * Highlighted icons, position for position with the plain two-photo icons above, so a picker
	 * can swap the entry at the same index.
	 */
	private final int[] allTwoDimensionShrinkPuzzleFormworkSelected = { R.drawable.twoones, R.drawable.twotwos, R.drawable.twothrees,
			R.drawable.twofours, R.drawable.twofives, R.drawable.twosixs };

	private final int[] allThreeDimensionShrinkPuzzleFormworkSet = { R.drawable.threeone, R.drawable.threetwo, R.drawable.threethree,
			R.drawable.threefour, R.drawable.threefive, R.drawable.threesix };

	private final int[] allThreeDimensionShrinkPuzzleFormworkSetSelected = { R.drawable.threeones, R.drawable.threetwos, R.drawable.threethrees,
			R.drawable.threefours, R.drawable.threefives, R.drawable.threesixs };

	private final int[] allFourDimensionShrinkPuzzleFormworkSet = { R.drawable.fourone, R.drawable.fourtwo, R.drawable.fourthree,
			R.drawable.fourfour, R.drawable.fourfive, R.drawable.foursix };

	private final int[] allFourDimensionShrinkPuzzleFormworkSetSelected = { R.drawable.fourones, R.drawable.fourtwos, R.drawable.fourthrees,
			R.drawable.fourfours, R.drawable.fourfives, R.drawable.foursixs };

	private final int[] allFiveDimensionShrinkPuzzleFormworkSet = { R.drawable.fiveone, R.drawable.fivetwo, R.drawable.fivethree, R.drawable.fivefour,
			R.drawable.fivefive, R.drawable.fivesix };

	private final int[] allFiveDimensionShrinkPuzzleFormworkSetSelected = { R.drawable.fiveones, R.drawable.fivetwos, R.drawable.fivethrees,
			R.drawable.fivefours, R.drawable.fivefives, R.drawable.fivesixs };

	private final int[] allSixDimensionShrinkPuzzleFormworkSet = { R.drawable.sixone, R.drawable.sixtwo, R.drawable.sixthree, R.drawable.sixfour,
			R.drawable.sixfive, R.drawable.sixsix };

	private final int[] allSixDimensionShrinkPuzzleFormworkSetSelected = { R.drawable.sixones, R.drawable.sixtwos, R.drawable.sixthrees,
			R.drawable.sixfours, R.drawable.sixfives, R.drawable.sixsixs };

	/**
	 * The cast throws ClassCastException when the activity is not a DantePuzzleImageActivity.
	 */
	public PuzzleImageTools(Activity activity) {
		danteActivity = (DantePuzzleImageActivity) activity;
	}

	/**
	 * Only the first call's activity is kept; later calls ignore their argument and return the
	 * existing instance.
	 */
	public static synchronized PuzzleImageTools getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new PuzzleImageTools(activity);
		}
		return mInstance;
	}

	/**
	 * Recycles the cached result, drops the grids and resource ids, and resets oldChoiceFormworkId
	 * so the next getPuzzleBitmap(String[]) rebuilds. The attribute rows are not reset, so moved
	 * origins, fitted limits and scaled values remain.
	 */
	public void clearMemory() {
		if (puzzleBitmap != null) {
			puzzleBitmap.recycle();
			puzzleBitmap = null;
		}
		imageTwoDimensionPixels = null;
		imageTwoDimensionPixelsForChanager = null;
		oneDimensionPixels = null;
		formworkResIdArray = null;
		oldChoiceFormworkId = -1;
		System.gc();
	}

	/**
	 * get the puzzle formwork set
	 * 
	 * @return
	 */
	private int[] getPuzzleFormworkSet() {
		// Stays null when machiningImageCount is outside 2 to 6.
		int[] formworkSet = null;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			formworkSet = allTwoDimensionPuzzleFormworkSet;
			break;
		case THREE_DIMENSION:
			formworkSet = allThreeDimensionPuzzleFormworkSet;
			break;
		case FOUR_DIMENSION:
			formworkSet = allFourDimensionPuzzleFormworkSet;
			break;
		case FIVE_DIMENSION:
			formworkSet = allFiveDimensionPuzzleFormworkSet;
			break;
		case SIX_DIMENSION:
			formworkSet = allSixDimensionPuzzleFormworkSet;
			break;
		}
		return formworkSet;
	}

	/**
	 * Plain icon set for the current count; null when the count is outside 2 to 6.
	 */
	private int[] getShrinkPuzzleFormworkSet() {
		int[] formworkSet = null;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			formworkSet = allTwoDimensionShrinkPuzzleFormworkSet;
			break;
		case THREE_DIMENSION:
			formworkSet = allThreeDimensionShrinkPuzzleFormworkSet;
			break;
		case FOUR_DIMENSION:
			formworkSet = allFourDimensionShrinkPuzzleFormworkSet;
			break;
		case FIVE_DIMENSION:
			formworkSet = allFiveDimensionShrinkPuzzleFormworkSet;
			break;
		case SIX_DIMENSION:
			formworkSet = allSixDimensionShrinkPuzzleFormworkSet;
			break;
		}
		return formworkSet;
	}

	/**
	 * Highlighted icon set for the current count; null when the count is outside 2 to 6.
	 */
	public int[] getShrinkPuzzleFormworkSetSelected() {
		int[] formworkSet = null;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			formworkSet = allTwoDimensionShrinkPuzzleFormworkSelected;
			break;
		case THREE_DIMENSION:
			formworkSet = allThreeDimensionShrinkPuzzleFormworkSetSelected;
			break;
		case FOUR_DIMENSION:
			formworkSet = allFourDimensionShrinkPuzzleFormworkSetSelected;
			break;
		case FIVE_DIMENSION:
			formworkSet = allFiveDimensionShrinkPuzzleFormworkSetSelected;
			break;
		case SIX_DIMENSION:
			formworkSet = allSixDimensionShrinkPuzzleFormworkSetSelected;
			break;
		}
		return formworkSet;
	}

	/**
	 * 获取每张图片的属性，包括在画布中的位置，缩放范围
	 * 
	 * @return
	 */
	private int[][][] getAutoDimensionImageAttrData() {
		// Returns all six templates' tables for the count; callers then index the result by
		// choiceFormworkId.
		int[][][] imageAttrData = null;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			imageAttrData = allTwoDimensionPuzzleFormworkAttrDataSet;
			break;
		case THREE_DIMENSION:
			imageAttrData = allThreeDimensionPuzzleFormworkAttrDataSet;
			break;
		case FOUR_DIMENSION:
			imageAttrData = allFourDimensionPuzzleFormworkAttrDataSet;
			break;
		case FIVE_DIMENSION:
			imageAttrData = allFiveDimensionPuzzleFormworkAttrDataSet;
			break;
		case SIX_DIMENSION:
			imageAttrData = allSixDimensionPuzzleFormworkAttrDataSet;
			break;
		}
		return imageAttrData;
	}

	/**
	 * Scales entries 0 to 5 (origin, hit-box extent and fit size) of every row of the current
	 * template in place by fontScale times artFontScale, truncating to int. [16] of row 0 starts
	 * at -1 and every row's [16] is then set to 0, so scaling happens at most once per row set.
	 * For example, a fit width of 250 with a product of 1.5 becomes 375. A fontScale of exactly
	 * 1.0 skips scaling whatever artFontScale is, and because the rows are the live tables, later
	 * builds use the scaled values.
	 */
	public int[][] getTwoDimensionImageAttrData(float fontScale, float artFontScale) {
		int[][] imageAttrData = getTwoDimensionImageAttrData();
		if (fontScale != 1.0f) {
			if (imageAttrData[0][16] == -1) {
				float scapeFontScale = fontScale * artFontScale;
				System.out.println("======== " + scapeFontScale);
				int cacheTemLength = imageAttrData.length;
				for (int i = 0; i < cacheTemLength; i++) {
					int[] dateElement = imageAttrData[i];
					int length = 6;
					for (int j = 0; j < length; j++) {
						dateElement[j] = (int) (dateElement[j] * scapeFontScale);
					}
					imageAttrData[i][16] = 0;
					int length2 = 4;
					for (int j = 17; j < length2; j++) {
						dateElement[j] = (int) (dateElement[j] * scapeFontScale);
					}
				}
				return imageAttrData;
			} else {
				return imageAttrData;
			}

		} else {
			return imageAttrData;
		}
	}

	/**
	 * 获取每张图片的属性，包括在画布中的位置，缩放范围
	 * 
	 * @return
	 */
	public int[][] getTwoDimensionImageAttrData() {
		// Returns the live table for the current template, not a copy, so a caller's edits change
		// what later builds use; null when the count is outside 2 to 6.
		int[][] imageAttrData = null;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			imageAttrData = allTwoDimensionPuzzleFormworkAttrDataSet[choiceFormworkId];
			break;
		case THREE_DIMENSION:
			imageAttrData = allThreeDimensionPuzzleFormworkAttrDataSet[choiceFormworkId];
			break;
		case FOUR_DIMENSION:
			imageAttrData = allFourDimensionPuzzleFormworkAttrDataSet[choiceFormworkId];
			break;
		case FIVE_DIMENSION:
			imageAttrData = allFiveDimensionPuzzleFormworkAttrDataSet[choiceFormworkId];
			break;
		case SIX_DIMENSION:
			imageAttrData = allSixDimensionPuzzleFormworkAttrDataSet[choiceFormworkId];
			break;
		}
		return imageAttrData;
	}

	/**
	 * -1 when the count is outside 2 to 6; otherwise the entry of the count's XML set at
	 * choiceFormworkId.
	 */
	public int getFormworkAtXML() {
		int formworkResIdResult = -1;
		switch (machiningImageCount) {
		case TWO_DIMENSION:
			formworkResIdResult = allTwoDimenstionPuzzleFormworkAtXMLSet[choiceFormworkId];
			break;
		case THREE_DIMENSION:
			formworkResIdResult = allThreeDimenstionPuzzleFormworkAtXMLSet[choiceFormworkId];
			break;
		case FOUR_DIMENSION:
			formworkResIdResult = allFourDimenstionPuzzleFormworkAtXMLSet[choiceFormworkId];
			break;
		case FIVE_DIMENSION:
			formworkResIdResult = allFiveDimenstionPuzzleFormworkAtXMLSet[choiceFormworkId];
			break;
		case SIX_DIMENSION:
			formworkResIdResult = allSixDimenstionPuzzleFormworkAtXMLSet[choiceFormworkId];
			break;
		}
		return formworkResIdResult;
	}

	/**
	 * Returns the row itself, so writes through the result edit the template table.
	 */
	private int[] getOneDimensionImageAttrData(int[][] thisOneAttrData, int whichOne) {
		return thisOneAttrData[whichOne];
	}

	/**
	 * 将一维数据转化为二维的
	 * 
	 * @param bitmap_OneDimensionArray
	 *            原始数组
	 * @param desW
	 *            图片宽度
	 * @param desH
	 *            图片高度
	 * @return 二维数组
	 */
	private int[][] oneToTwoDimension(int[] bitmap_OneDimensionArray, int desW, int desH) {
		// Array.newInstance with {desH, desW} makes int[desH][desW], so grid[y][x] is the pixel at
		// column x, row y. For example, with desW 3, grid[1][2] reads flat index 1*3+2 = 5.
		int[] dimensions = { desH, desW };
		int[][] bitmap_Two_Dimension_Array = (int[][]) Array.newInstance(int.class, dimensions);
		for (int i = 0; i < desH; i++) {
			for (int j = 0; j < desW; j++) {
				bitmap_Two_Dimension_Array[i][j] = bitmap_OneDimensionArray[i * desW + j];
			}
		}
		return bitmap_Two_Dimension_Array;
	}

	/**
	 * 将二维数据转化为一维的
	 * 
	 * @return 一维数组
	 */
	private int[] twoToOneDimension() {
		// Inverse of oneToTwoDimension, using the static template size, so the working grid must
		// have been built from a bitmap of that size.
		int[] bitmap_Array = new int[formworkWidth * formworkHeight];
		for (int i = 0; i < formworkHeight; i++) {
			for (int j = 0; j < formworkWidth; j++) {
				bitmap_Array[formworkWidth * i + j] = imageTwoDimensionPixelsForChanager[i][j];
			}
		}
		return bitmap_Array;
	}

	/**
	 * 为了可以得到原图的像素信息，封装成一维数组，
	 * 
	 * @param bitmap
	 * @return
	 */
	private int[] getOneDimesion(Bitmap bitmap) {
		// Records the size in statics that the later rebuild and composite steps depend on.
		formworkWidth = bitmap.getWidth();
		formworkHeight = bitmap.getHeight();
		int[] bitmap_Array = new int[formworkWidth * formworkHeight];
		bitmap.getPixels(bitmap_Array, 0, formworkWidth, 0, 0, formworkWidth, formworkHeight);
		// The input is recycled, so callers must not draw or read it afterwards; the build loops
		// rely on this by passing the previous composite in and replacing it.
		bitmap.recycle();
		return bitmap_Array;
	}

	/**
	 * 将原图的像素一维信息转化为二维数据返回
	 * 
	 * @param bitmap
	 * @return
	 */
	private int[][] getImageTwoDimensionPixels(Bitmap bitmap) {
		// Side effects: it updates oneDimensionPixels and the static template size before the grid
		// is made.
		oneDimensionPixels = getOneDimesion(bitmap);
		return oneToTwoDimension(oneDimensionPixels, formworkWidth, formworkHeight);
	}

	/**
	 * 生成不规则
	 * 
	 * @param thisOneAttrData
	 */
	private void getTransImage(int[] thisOneAttrData) {
		// Entries [17] and [18] are the fill seed, as column then row; it must lie inside the black
		// area of this image's slot.
		int centerX = thisOneAttrData[17];
		int centerY = thisOneAttrData[18];
		// Clears only the black region reached from this slot's seed, so each slot's hole is
		// punched on its own pass.
		recurrence(centerX, centerY);
	}

	// clears the black area around the start point row by row: first upwards,
	// then downwards, then the start row itself
	private void recurrence(int x, int y) {
		// Clears every black pixel reachable along horizontal runs that cross the seed column,
		// setting each to 0, which is fully transparent in ARGB, so the photo drawn underneath
		// shows through. A hole should be a shape whose black run in every row crosses the seed
		// column, such as a rectangle. Only exact opaque black, Color.BLACK, is cleared, and each
		// vertical walk stops at the first non-black pixel in the seed column.
		int desX = x;
		int desY = y;
		int midX = x;
		int midY = y;
		// The pre-decrement tests the row above first; the seed row itself is left for the last
		// block, because both vertical walks start one row away from it.
		while (imageTwoDimensionPixelsForChanager[--y][x] == Color.BLACK) {
			imageTwoDimensionPixelsForChanager[y][x] = 0;
			int left = x;
			int right = x;
			// The pixel at x itself was cleared just above, so both side scans start one step out
			// and stop at the first non-black pixel.
			while (imageTwoDimensionPixelsForChanager[y][--left] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[y][left] = 0;
			}
			while (imageTwoDimensionPixelsForChanager[y][++right] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[y][right] = 0;
			}
		}
		// desY is a separate counter because y has already moved upward; this walk covers the rows
		// below the seed.
		while (imageTwoDimensionPixelsForChanager[++desY][desX] == Color.BLACK) {
			imageTwoDimensionPixelsForChanager[desY][desX] = 0;
			int left = desX;
			int right = desX;
			while (imageTwoDimensionPixelsForChanager[desY][--left] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[desY][left] = 0;
			}
			while (imageTwoDimensionPixelsForChanager[desY][++right] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[desY][right] = 0;
			}
		}
		// The seed row is cleared only if the seed pixel is still black, so a seed placed off the
		// black area leaves that row untouched.
		if (imageTwoDimensionPixelsForChanager[midY][midX] == Color.BLACK) {
			imageTwoDimensionPixelsForChanager[midY][midX] = 0;
			int left = midX;
			int right = midX;
			while (imageTwoDimensionPixelsForChanager[midY][--left] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[midY][left] = 0;
			}
			while (imageTwoDimensionPixelsForChanager[midY][++right] == Color.BLACK) {
				imageTwoDimensionPixelsForChanager[midY][right] = 0;
			}
		}
	}

	// *************************** public methods ****************************

	public int[] getNavigationIcon(int formworkSetSize) {
		// Side effect: it sets the photo count that every later selector and build uses, so it
		// must run before getPuzzleBitmap.
		machiningImageCount = formworkSetSize;
		return getShrinkPuzzleFormworkSet();
	}

	/**
	 * Takes effect on the next getPuzzleBitmap(String[]), which rebuilds only because this differs
	 * from the cached id.
	 */
	public void setChoiceFormwork(int choiceId) {
		choiceFormworkId = choiceId;
	}

	/**
	 * Hit-tests the touch point, then applies one unit step of the drag to that slot. When the
	 * step stays in range, the slot's origin [0] or [1] moves by the step and the total is saved
	 * in [6] or [7]; otherwise the total step is undone. It then reloads the raw template and
	 * punches every slot's hole in turn, returning the holed template without photos drawn in; the
	 * new origin lives in the row. For example, with a limit of -248 and a total of 0, a rightward
	 * drag makes the total 1, which fails the range test, so the total is reset to 0 and the
	 * origin is unchanged.
	 */
	public Bitmap getAgainPuzzleBitmap(int startX, int startY, int ioffsetX, int ioffsetY) {
		int whichOne = getWhichOneImage(startX, startY);
		int formworkResId = formworkResIdArray[choiceFormworkId];
		Bitmap oldPuzzleBitmap = getBitmap(formworkResId);
		int[][][] formworkAttrDataSet = getAutoDimensionImageAttrData();
		int[][] twoDimesionImageAttrData = formworkAttrDataSet[choiceFormworkId];
		// oldWhichOne starts at -1, so the first drag after a build always reseeds the totals from
		// the row.
		if (oldWhichOne != whichOne) {
			totalOffsetX = (getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[6];
			totalOffsetY = (getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[7];
		}

		// Must run before the range checks because it updates the totals they test.
		int direct = getDirection(ioffsetX, ioffsetY);

		switch (direct) {
		case 0:
			if (isXDirMove((getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[12])) {
				(getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[0] = (getOneDimensionImageAttrData(twoDimesionImageAttrData,
						whichOne))[0]
						+ offsetX;
				(getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[6] = totalOffsetX;
			} else {
				// Reverts the step getDirection already added, keeping the total inside the
				// allowed range.
				totalOffsetX -= offsetX;
			}
			break;
		case 1:
			if (isYDirMove((getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[14])) {
				(getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[1] = (getOneDimensionImageAttrData(twoDimesionImageAttrData,
						whichOne))[1]
						+ offsetY;
				(getOneDimensionImageAttrData(twoDimesionImageAttrData, whichOne))[7] = totalOffsetY;
			} else {
				totalOffsetY -= offsetY;
			}
			break;
		}
		// Each pass reads the previous pass's bitmap, and getOneDimesion recycles it, so holes
		// accumulate until all slots are cleared.
		for (int index = 0; index < machiningImageCount; index++) {
			int[] oneDimenstionImageAttrData = getOneDimensionImageAttrData(twoDimesionImageAttrData, index);
			imageTwoDimensionPixelsForChanager = getImageTwoDimensionPixels(oldPuzzleBitmap);
			getTransImage(oneDimenstionImageAttrData);
			oldPuzzleBitmap = getBitmap(twoToOneDimension());
		}
		// Recorded so the next drag on the same slot keeps the running totals.
		oldWhichOne = whichOne;
		return oldPuzzleBitmap;
	}

	/**
	 * Allowed range is min to 0, with min being the negative slack stored in [12] by
	 * getPuzzleBitmap(String[]); a total of 0 keeps the photo's left edge at its slot origin.
	 */
	private boolean isXDirMove(int min) {
		if (totalOffsetX >= min && totalOffsetX <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same range test as isXDirMove, applied to totalOffsetY with the limit from [14].
	 */
	private boolean isYDirMove(int min) {
		if (totalOffsetY >= min && totalOffsetY <= 0) {
			return true;
		}
		return false;
	}

	// 0:x dir
	// 1:y dir
	private int getDirection(int iOffsetX, int iOffsetY) {
		// The axis with the larger magnitude wins, and ties go to y, so (0, 0) becomes a downward
		// step of 1. For example, (5, -2) picks x, with offsetX 1 and offsetY 0.
		int dircet = -1;
		offsetX = iOffsetX;
		offsetY = iOffsetY;
		if (Math.abs(offsetX) > Math.abs(offsetY)) {
			dircet = 0;
			if (offsetX < 0) {
				offsetX = -1;
				offsetY = 0;
			} else {
				offsetX = 1;
				offsetY = 0;
			}
		} else {
			dircet = 1;
			if (offsetY < 0) {
				offsetY = -1;
				offsetX = 0;
			} else {
				offsetY = 1;
				offsetX = 0;
			}
		}
		// Totals move even if the caller later rejects the step; getAgainPuzzleBitmap subtracts it
		// back in that case.
		totalOffsetX = totalOffsetX + offsetX;
		totalOffsetY = totalOffsetY + offsetY;
		return dircet;
	}

	/**
	 * Tests slots in row order with strict inequalities, using a box from origin [0],[1] extended
	 * by [2],[3]; the first match wins, and no match gives 0. For example, with origin 2 and
	 * extent 2, only x = 3 is inside the box. It needs curSelectedTwoDimesionImageAttrData, which
	 * getPuzzleBitmap(String[]) sets.
	 */
	public int getWhichOneImage(int downX, int downY) {
		int startX = 0;
		int startY = 0;
		int distanceX = 0;
		int distanceY = 0;
		int index = 0;
		for (int i = 0; i < machiningImageCount; i++) {
			startX = curSelectedTwoDimesionImageAttrData[i][0];
			startY = curSelectedTwoDimesionImageAttrData[i][1];
			distanceX = startX + curSelectedTwoDimesionImageAttrData[i][2];
			distanceY = startY + curSelectedTwoDimesionImageAttrData[i][3];
			if ((downX > startX && downX < distanceX) && (downY > startY && downY < distanceY)) {
				index = i;
				break;
			} else {
				index = 0;
			}
		}
		return index;
	}

	/**
	 * get the puzzle result bitmap
	 * 
	 * @param imgPath
	 *            the paths of the images to put into the formwork
	 * @return the puzzle result bitmap
	 */
	public Bitmap getPuzzleBitmap(String[] imgPath) {
		// Rebuilds only when the template changed; otherwise it returns the same cached bitmap
		// object and ignores imgPath.
		if (oldChoiceFormworkId != choiceFormworkId) {
			curSelectedTwoDimesionImageAttrData = null;
			imageTwoDimensionPixels = null;
			System.gc();
			oldWhichOne = -1;
			// Kept in a field so getAgainPuzzleBitmap can reload the same template later.
			formworkResIdArray = getPuzzleFormworkSet();
			int formworkResId = formworkResIdArray[choiceFormworkId];
			puzzleBitmap = getBitmap(formworkResId);
			int[][][] formworkAttrDataSet = getAutoDimensionImageAttrData();
			// Recorded for getWhichOneImage's hit test.
			curSelectedTwoDimesionImageAttrData = formworkAttrDataSet[choiceFormworkId];
			for (int index = 0; index < machiningImageCount; index++) {
				int[] oneDimenstionImageAttrData = getOneDimensionImageAttrData(curSelectedTwoDimesionImageAttrData, index);
				// puzzleBitmap holds the template on the first pass and the previous composite
				// afterwards, and getOneDimesion recycles it before it is replaced below.
				imageTwoDimensionPixelsForChanager = getImageTwoDimensionPixels(puzzleBitmap);
				if (imageTwoDimensionPixels == null) {
					imageTwoDimensionPixels = imageTwoDimensionPixelsForChanager;
				}
				getTransImage(oneDimenstionImageAttrData);
				Bitmap formworkBitmap = getBitmap(twoToOneDimension());
				// imgPath must have at least machiningImageCount entries; 640 and 480 are passed
				// through to the loader as given.
				Bitmap sourceBitmap = DanteUtils.loadSourceImage(danteActivity, imgPath[index], 640, 480);
				Bitmap machiningBitmap = getShrinkBitmap(sourceBitmap, oneDimenstionImageAttrData);
				// After fitting, [12] and [14] hold the slot size minus the photo size, the negative
				// drag limit used by isXDirMove and isYDirMove; [4] and [5] stay the target size for
				// the next build. For example, [2] = 2 with a 250-wide photo stores -248.
				oneDimenstionImageAttrData[12] = oneDimenstionImageAttrData[2] - machiningBitmap.getWidth();
				oneDimenstionImageAttrData[14] = oneDimenstionImageAttrData[3] - machiningBitmap.getHeight();
				// The photo is drawn first at the row's origin and the holed template on top, so
				// the photo shows only through the cleared pixels.
				puzzleBitmap = getComposeBitmap(formworkBitmap, machiningBitmap, oneDimenstionImageAttrData);
				formworkBitmap.recycle();
				sourceBitmap.recycle();
			}
			// Marks the cache as current, so repeat calls with the same template skip the rebuild.
			oldChoiceFormworkId = choiceFormworkId;
			return puzzleBitmap;
		}
		return puzzleBitmap;
	}

	/**
	 * Returns one photo fitted to slot index's target size, not composited; null when loading
	 * fails.
	 */
	public Bitmap getPuzzleBitmap(Uri imgPath, int index, int degree) {
		int[][][] formworkAttrDataSet = getAutoDimensionImageAttrData();
		int[][] twoDimesionImageAttrData = formworkAttrDataSet[choiceFormworkId];
		int[] oneDimenstionImageAttrData = getOneDimensionImageAttrData(twoDimesionImageAttrData, index);
		Bitmap sourceBitmap = DanteUtils.loadSourceImage(danteActivity, imgPath, 960, 720);
		if (sourceBitmap == null) {
			sourceBitmap = null;
		} else {
			// Rotation is applied before fitting, so the fit uses the rotated width and height.
			if (degree != 0) {
				sourceBitmap = DanteUtils.postRotate(sourceBitmap, degree);
			}
			return getShrinkBitmap(sourceBitmap, oneDimenstionImageAttrData);
		}
		return sourceBitmap;
	}

	/**
	 * Fits a caller's bitmap to the slot's target size; shrinkBitmap recycles the bitmap passed
	 * in.
	 */
	public Bitmap getPuzzleBitmap(Bitmap defaultBitmap, int index) {
		int[][][] formworkAttrDataSet = getAutoDimensionImageAttrData();
		int[][] twoDimesionImageAttrData = formworkAttrDataSet[choiceFormworkId];
		int[] oneDimenstionImageAttrData = getOneDimensionImageAttrData(twoDimesionImageAttrData, index);
		return getShrinkBitmap(defaultBitmap, oneDimenstionImageAttrData);
	}

	/**
	 * Builds a two-photo collage from the given template and photo resources, always using the
	 * first two-photo table whatever the count or choice. It leaves oldChoiceFormworkId and the
	 * hit-test rows unchanged, and machiningResid needs at least two entries.
	 */
	public Bitmap getPuzzleBitmap(int formworkResId, int[] machiningResid) {
		puzzleBitmap = getBitmap(formworkResId);
		int[][] twoDimesionImageAttrData = twoSquareImage1AttrData;
		for (int index = 0; index < TWO_DIMENSION; index++) {
			int[] oneDimenstionImageAttrData = getOneDimensionImageAttrData(twoDimesionImageAttrData, index);
			imageTwoDimensionPixelsForChanager = getImageTwoDimensionPixels(puzzleBitmap);

			if (imageTwoDimensionPixels == null) {
				imageTwoDimensionPixels = imageTwoDimensionPixelsForChanager;
			}
			getTransImage(oneDimenstionImageAttrData);
			Bitmap formworkBitmap = getBitmap(twoToOneDimension());
			Bitmap machiningBitmap = getShrinkBitmap(machiningResid[index], oneDimenstionImageAttrData);
			puzzleBitmap = getComposeBitmap(formworkBitmap, machiningBitmap, oneDimenstionImageAttrData);
			formworkBitmap.recycle();
			machiningBitmap.recycle();
		}
		return puzzleBitmap;
	}

	/**
	 * get bitmap by one dimension
	 * 
	 * @param pixels
	 *            the one dimesion
	 * @return the bitmap object
	 */
	private Bitmap getBitmap(int[] pixels) {
		// pixels must hold exactly formworkWidth times formworkHeight entries in row-major order.
		return Bitmap.createBitmap(pixels, formworkWidth, formworkHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * get bitmap by resource id
	 * 
	 * @param resId
	 *            the puzzle formwork resource id
	 * @return the bitmap of specified resource id
	 */
	private Bitmap getBitmap(int resId) {
		// decodeResource scales by screen density, so the template size recorded later follows the
		// decoded bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(danteActivity.getResources(), resId, options);
	}

	/**
	 * fit the specified image
	 * 
	 * @param resId
	 *            the specified image resource id
	 * @param thisOneAttrData
	 *            the attribute specified image
	 */
	private Bitmap getShrinkBitmap(int resId, int[] thisOneAttrData) {
		// The drawable for resId is cast to BitmapDrawable, which throws ClassCastException when
		// it is some other drawable type.
		BitmapDrawable drawable = (BitmapDrawable) danteActivity.getResources().getDrawable(resId);
		// A copy, as shrinkBitmap recycles it and the drawable's bitmap is shared through the
		// resource cache.
		Bitmap bitmap = drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		return shrinkBitmap(bitmap, thisOneAttrData);
	}

	/**
	 * fit the specified image
	 * 
	 * @param bitmap
	 *            the specified image
	 * @param thisOneAttrData
	 *            the attribute specified image
	 */
	private Bitmap getShrinkBitmap(Bitmap bitmap, int[] thisOneAttrData) {
		// Same fit as shrinkBitmap; the bitmap passed in is recycled.
		return shrinkBitmap(bitmap, thisOneAttrData);
	}

	/**
	 * fit the bitmap
	 * 
	 * @param bitmap
	 *            the specified image
	 * @param thisOneAttrData
	 *            the attribute specified image
	 */
	private Bitmap shrinkBitmap(Bitmap bitmap, int[] thisOneAttrData) {
		// Keeps the aspect ratio and divides by the smaller of the two size ratios, so the result
		// covers the target box in both dimensions and the template covers any overflow. For
		// example, a 640x480 photo with a target of 250x152 has ratios 2.56 and about 3.16; 2.56
		// is chosen, giving 250x187.
		int w = thisOneAttrData[4];
		int h = thisOneAttrData[5];

		float w1 = bitmap.getWidth();
		float h1 = bitmap.getHeight();

		float multipleW = w1 / w;
		float multipleH = h1 / h;
		float multipleCur = multipleH;
		// Keeping the smaller ratio is what makes the result cover the box rather than fit inside
		// it.
		if (multipleW > multipleH) {
			multipleCur = multipleH;
		} else {
			multipleCur = multipleW;
		}
		float height = h1 / multipleCur;
		float width = w1 / multipleCur;

		// Only when enlarging, each axis is capped on its own at 800 wide and 1280 tall.
		if (multipleCur < 1) {

			if (width >= 800)
				width = 800;
			if (height >= 1280)
				height = 1280;
		}

		// The casts truncate, so 187.5 becomes 187.
		Bitmap shrink_Bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
		// Callers must not use the input bitmap after this call.
		bitmap.recycle();
		return shrink_Bitmap;
	}

	/**
	 * Paints an opaque rounded rectangle with a 12-pixel corner radius over the whole size, then
	 * draws the source with SRC_IN so source pixels survive only where the rectangle was painted,
	 * making the corners transparent. The input is not recycled.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN, the result takes the source's pixels but keeps only the alpha already
		// painted, so the grey fill color never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * compose the formwork and specified image to together,and return the
	 * result bitmap
	 * 
	 * @param formworkBitmap
	 *            the puzzle formwork image
	 * @param machiningBitmap
	 *            the specified image which need compose to formwork image
	 * @param thisOneAttrData
	 *            the attribute specified image
	 */
	private Bitmap getComposeBitmap(Bitmap formworkBitmap, Bitmap machiningBitmap, int[] thisOneAttrData) {
		// A new bitmap the size of the template; neither input is recycled here, so callers
		// release them.
		Bitmap bitmap = Bitmap.createBitmap(formworkWidth, formworkHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int left = thisOneAttrData[0];
		int top = thisOneAttrData[1];
		// The photo is drawn first at [0],[1] so the template, drawn next at the origin, covers
		// everything except its cleared holes.
		canvas.drawBitmap(machiningBitmap, left, top, paint);
		canvas.drawBitmap(formworkBitmap, 0f, 0f, paint);
		return bitmap;
	}
}
