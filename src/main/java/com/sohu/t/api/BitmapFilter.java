/*
 * Turns a source bitmap into a filtered ARGB_8888 bitmap using effect ids 0 to 15, and scales and
 * saves source images for the filter screen. One shared instance keeps the working size in
 * mImageWidth and mImageHeight. getScaledSize sets that size from MAX_SIDE_LENGTH and resizeBitmap
 * scales to it. Transform resets it to its input's size before effect masks are decoded at that
 * size, so each mask lines up pixel for pixel with the image. isSmall decides whether resizeBitmap
 * cuts a centred square, and defaultSmallImage caches the small version until it is cleared.
 */
package com.sohu.t.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.sohu.t.dante.App;
import com.sohu.t.dante.R;
import com.sohu.t.dante.xj.DanteFilterImageActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapFilter {
	/**
	 * The single shared instance; clean() sets it back to null so the next getInstance builds a
	 * fresh one.
	 */
	private static BitmapFilter mInstance = null;
	/**
	 * Scratch bitmap used only inside getArrayFromResource, which recycles it and sets it back to
	 * null before returning.
	 */
	private Bitmap mArrayBitmap = null;
	/**
	 * Resolved from the external storage root when the instance is built; saved images are named
	 * <this dir><small_big>.stm.
	 */
	private String PATH_FILTER_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dante/filter/";
	private final String FILE_EXTENSION = ".stm";	
	/**
	 * Starts at 0 and is set by modifyMaxSizeLength; getScaledSize bounds the longer side by it,
	 * and getBitpMap derives its sample size from it.
	 */
	public int MAX_SIDE_LENGTH = 0;
	/**
	 * Working size shared by scaling, mask decoding and the filters; getScaledSize and
	 * getArrayFromPath overwrite it.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	public final int SMALL_IMAGE = 0;
	public final int BIG_IMAGE = 1;
	/**
	 * Resized small source, built once by getDefaultSmallImage and reused for every small preview
	 * until it is recycled or modifyEffect switches to BIG.
	 */
	private Bitmap defaultSmallImage = null;
	private  boolean isSmall = true;//标记小图是否切成正方形

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

	/**
	 * Frees the scratch bitmap and the cached thumbnail and drops the singleton, so later
	 * getInstance calls return a new object with default fields.
	 */
	public void clean() {
		if (mArrayBitmap != null) {
			mArrayBitmap.recycle();
			mArrayBitmap = null;
		}

		mInstance = null;
		
		cleanDefalutSmallImage();
	}
	
	/**
	 * Recycles the cached thumbnail so the next getDefaultSmallImage call rebuilds it from its
	 * argument.
	 */
	public void cleanDefalutSmallImage(){
		if(defaultSmallImage!=null){
			defaultSmallImage.recycle();
			defaultSmallImage = null;
		}
		
		System.gc();
	}
	
	/**
	 * Only the first call reads its arguments. It sets the side limit, computes the scaled size
	 * and resizes. With SMALL_IMAGE and a scaled density of 2 the limit is 116, so a 400x300
	 * source becomes 116x87, then an 87x87 square cut from x offset 14 when isSmall is set. Later
	 * calls return the cached bitmap.
	 */
	public Bitmap getDefaultSmallImage(int small_Big,Bitmap defaultBimap){
		if(defaultSmallImage==null){
			modifyMaxSizeLength(small_Big);
			getScaledSize(defaultBimap);
			defaultSmallImage = resizeBitmap(defaultBimap);
		}
		
		return defaultSmallImage;
	}
	

	public static synchronized BitmapFilter getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new BitmapFilter();

		}
		return mInstance;
	}

	/**
	 * Filters the given bitmap at its own size, passing 0 for degreeTime and resId.
	 */
	public Bitmap Transform(int methodID,int small_big, Bitmap bitmap){
		return Transform(methodID,0,small_big, 0, bitmap);
	}
	
	/**
	 * Decodes the drawable with getBitmap and filters it at its decoded size.
	 */
	public Bitmap Transform(int methodID, int small_big,int resId) {
		return Transform(methodID,0,small_big, resId, getBitmap(resId));
	}

	/**
	 * Copies the bitmap's pixels, applies the chosen effect into a width*height int array, and
	 * wraps that array in a new bitmap of the same size; the input bitmap is not recycled here.
	 */
	public Bitmap Transform(int methodID,int degreeTime,int small_big, int resId, Bitmap bitmap) {

		int[] result = null;

		// Has to come first: it sets mImageWidth and mImageHeight, which every mask decoded below
		// is scaled to.
		int[] pixels = getArrayFromPath(resId,degreeTime,small_big, bitmap);

		int[] mask1, mask2;

		switch (methodID) {
		case 0:
			result = pixels;
			pixels = null;
			break;
		case 1:

			result = new int[pixels.length];

			Filter.filter_knolllight(pixels, result, mImageWidth, mImageHeight);

			pixels = null;

			mask1 = null;

			break;

		case 2:
			result = new int[pixels.length];

			mask1 = getArrayFromResource(R.drawable.dark_corner);

			Filter.filter_ajfc(pixels, result, mask1, mImageWidth, mImageHeight);

			pixels = null;

			mask1 = null;

			break;

		case 3:

			mask1 = getArrayFromResource(R.drawable.lomo_mask_1);

			mask2 = getArrayFromResource(R.drawable.lomo_mask_2);

			result = new int[pixels.length];

			Filter.filter_lomo(pixels, result, mask1, mask2, mImageWidth,
					mImageHeight);

			pixels = null;

			mask1 = null;

			break;
		case 4:
			result = new int[pixels.length];
			Filter.filter_fresh(pixels, result, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;
		case 5:
			result = new int[pixels.length];
			Filter.filter_sharpen(pixels, result, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;
		case 6:
			result = new int[pixels.length];
			Filter.filter_elegant(pixels, result, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;
		case 7:
			result = new int[pixels.length];
			Filter.filter_black(pixels, result, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;
		case 8:
			result = new int[pixels.length];
			Filter.filter_tiltshift(pixels, result, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;
		case 9:
			result = new int[pixels.length];
			// The sunshine mask is a square on the shorter side, for example 200x200 for a 300x200
			// image, and its side is passed as the mask width and height.
			int temp = Math.min(mImageWidth, mImageHeight);
			int[] pixels2 = getArrayFromResource(R.drawable.sunshine_mask);
			Filter.filter_sunshine(pixels, result, pixels2, mImageWidth, mImageHeight,temp,temp);
			pixels = null;
			mask1 = null;
			break;

		case 10:
			result = new int[pixels.length];
			mask1 = getArrayFromResource(R.drawable.noise);
			Filter.filter_70_80(pixels, result, mask1, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;

		case 11:

			mask1 = getArrayFromResource(R.drawable.m3);

			// The native call allocates and returns its own array, so no result array is made
			// beforehand.
			result = FiltersNative.jniFilterOldPoster(pixels, mask1, mImageWidth, mImageHeight);

			pixels = null;

			mask1 = null;

			break;
			
		case 12:
			result = new int[pixels.length];
			mask1 = getArrayFromResource(R.drawable.sketch);
			Filter.filter_sketch_new(pixels, result, mask1, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;			
			
		case 13:
			result = new int[pixels.length];
			// The source pixels serve as both the first and the third filter argument.
			Filter.filter_comic(pixels, result, pixels, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;

		case 14:
			result = new int[pixels.length];
			mask1 = getArrayFromResource(R.drawable.kraft);
			Filter.filter_kraft(pixels, result, mask1, mImageWidth, mImageHeight);
			pixels = null;
			mask1 = null;
			break;	
		case 15:
			result = new int[pixels.length];
			// Colour keeping in its first mode, as the filter screen applies effect 15.
			Filter.filter_decoloration(pixels, result, mImageWidth, mImageHeight, 1);
			pixels = null;
			break;
		// Unknown ids only log here; result is left null for the setPixels call below.
		default:
			Log.e("Filter", "Filter error! Not exist method!");
			break;
		}

		// The output always has the working size, which equals the input bitmap's size.
		Bitmap bitmapResult = Bitmap.createBitmap(mImageWidth, mImageHeight,
				Bitmap.Config.ARGB_8888);

		bitmapResult.setPixels(result, 0, mImageWidth, 0, 0, mImageWidth,
				mImageHeight);

		if (small_big != SMALL_IMAGE)
			result = null;

		return bitmapResult;
	}

	/**
	 * Decodes a drawable at its stored pixel size (inScaled off) and scales it to the working
	 * size, returning its pixels as ARGB ints.
	 */
	private int[] getArrayFromResource(int ResourceId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inScaled=false;
        Bitmap bitmapRes = BitmapFactory.decodeResource(
                App.getInstance().getResources(), ResourceId,opt);
        
        int[] array = null;
        // This mask is scaled to a square on the shorter side rather than to the full working
        // size; case 9 of Transform relies on that.
        if(R.drawable.sunshine_mask == ResourceId){
            int temp = Math.min(mImageWidth, mImageHeight);
            mArrayBitmap = Bitmap.createScaledBitmap(bitmapRes, temp, temp, true);
            bitmapRes.recycle();
            array = new int[temp * temp];  
            mArrayBitmap.getPixels(array, 0, temp, 0, 0, temp, temp);
		} else {
			// Goes through resizeBitmap, so when isSmall is set the mask is also cut to a centred
			// square.
			mArrayBitmap = resizeBitmap(bitmapRes);
			bitmapRes.recycle();
            array = new int[mImageWidth * mImageHeight];  
            mArrayBitmap.getPixels(array, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);
		}

		// Only the int array outlives this call; the scaled bitmap is freed at once.
		mArrayBitmap.recycle();
		mArrayBitmap = null;

		return array;
	}

	/**
	 * Sets the working size to the bitmap's own size and copies its pixels row by row, using the
	 * width as the stride.
	 */
	private int[] getArrayFromPath(int resId,int degreeTime,int small_big, Bitmap bitmapN) {

		mImageWidth = bitmapN.getWidth();

		mImageHeight = bitmapN.getHeight();

		int[] pixels = new int[mImageWidth * mImageHeight];
		bitmapN.getPixels(pixels, 0, mImageWidth, 0, 0, mImageWidth,
				mImageHeight);

		return pixels;

	}

	/**
	 * For example, small_big 0 gives "<dir>0.stm".
	 */
	public String getImagePath(int small_big) {
		return new String(PATH_FILTER_DIRECTORY + small_big + FILE_EXTENSION);
	}

	public String getImagePathDir() {
		return PATH_FILTER_DIRECTORY;
	}

	public boolean isExist(int small_big) {
		File fileSrc = new File(getImagePath(small_big));

		if (fileSrc.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false for a null or empty path, unmounted external storage, or a missing or
	 * undecodable file.
	 * Otherwise it saves the resized image as the SMALL_IMAGE file, using the current
	 * MAX_SIDE_LENGTH.
	 */
	public boolean loadSourceImage(String url) {

		if (url == null) // 失败
			return false;

		if (url.equals(""))
			return false;

		// The output goes under external storage, so nothing is done unless it is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;

		File fileSrc = new File(url);

		if (fileSrc.exists()) {
			File file = new File(PATH_FILTER_DIRECTORY);
			if (!file.isDirectory())
				file.mkdirs();

			// Decoded with a sample size from MAX_SIDE_LENGTH, so a large file is shrunk while it
			// is read.
			Bitmap bitmapSrc = getBitpMap(fileSrc);
			if (bitmapSrc == null)
				return false;
			Log.d("ybtest", "CJZ Scaled Size："+bitmapSrc.getWidth()+", "+bitmapSrc.getHeight());
			getScaledSize(bitmapSrc);

			
			// resizeBitmap
			Bitmap bitmapConvert = resizeBitmap(bitmapSrc);
			bitmapSrc.recycle();
			
			// Written as JPEG despite the .stm name; the working size stays set for later calls.
			saveBitmap(bitmapConvert, SMALL_IMAGE);
			
			bitmapConvert.recycle();
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns true. The resized bitmap is recycled without being saved or returned, so what
	 * remains afterwards is the new MAX_SIDE_LENGTH and working size.
	 */
	public boolean loadSourceImage(int resId, int small_big) {
		BitmapDrawable bd = (BitmapDrawable) App.getInstance().getResources()
				.getDrawable(resId);
		
		// A copy, as disposeBitmap recycles it and the drawable's bitmap is shared through the
		// resource cache.
		Bitmap bitmapCopy = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		
		disposeBitmap(bitmapCopy, small_big);
		
		return true;
	}

	
	/**
	 * Updates the side limit and the working size for the given size class, then frees both the
	 * input and the resized bitmap.
	 */
	private void disposeBitmap(Bitmap bitmap, int small_big) {
		modifyMaxSizeLength(small_big);
		
		getScaledSize(bitmap);

		// resizeBitmap
		Bitmap bitmapConvert = resizeBitmap(bitmap);
		
		bitmap.recycle();
		bitmapConvert.recycle();
	}

	/**
	 * With a limit of 500, a 1000x600 source gives 500x300 and a 600x1000 source gives 300x500.
	 * Integer division truncates, so 500*333/1000 gives 166. Sources within the limit keep their
	 * size.
	 */
	private void getScaledSize(Bitmap bitmapSrc) {

		int iWidth = bitmapSrc.getWidth();

		int iHeight = bitmapSrc.getHeight();

		if(Math.max(iWidth, iHeight)>MAX_SIDE_LENGTH){
			if (iWidth >= iHeight) {
				mImageWidth = MAX_SIDE_LENGTH;
				mImageHeight = MAX_SIDE_LENGTH * iHeight / iWidth;
			} else {
				mImageHeight = MAX_SIDE_LENGTH;
				mImageWidth = MAX_SIDE_LENGTH * iWidth / iHeight;
			}
		}else{
			mImageWidth = iWidth;
			mImageHeight = iHeight;
		}
	}

	/**
	 * Unlike getArrayFromResource, density scaling stays on here, so the result may differ from
	 * the stored pixel size.
	 */
	public Bitmap getBitmap(int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeResource(App.getInstance()
				.getResources(), id, opt);

	}

	/**
	 * Builds a 60-pixel-high thumbnail that keeps the aspect ratio, for example 200x100 becomes
	 * 120x60; the drawable's own bitmap is left untouched.
	 */
	public Bitmap getScaledBitmap(int resId) {
		BitmapDrawable bd = (BitmapDrawable) App.getInstance().getResources()
				.getDrawable(resId);
		Bitmap b = bd.getBitmap();

		int height = 60;

		int width = b.getWidth() * height / b.getHeight();

		return Bitmap.createScaledBitmap(b, width, height, true);
	}

	/**
	 * Same 60-pixel-high scaling, applied to a file decoded at full size.
	 */
	public Bitmap getScaleBitmap(String pathName) {
		Bitmap b = BitmapFactory.decodeFile(pathName);

		int height = 60;

		int width = b.getWidth() * height / b.getHeight();

		return Bitmap.createScaledBitmap(b, width, height, true);

	}

	/**
	 * Scales to the working size, then, when isSmall is set, cuts a centred square on the shorter
	 * side and recycles the intermediate bitmap.
	 */
	private Bitmap resizeBitmap(Bitmap bitmapSrc) {
		Bitmap resBitmap = Bitmap.createScaledBitmap(bitmapSrc, mImageWidth, mImageHeight,true);
		// At an unchanged size that is bitmapSrc itself, which the caller frees.
		if (resBitmap == bitmapSrc)
			resBitmap = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true);
		
		// 切成正方形
		int temp = 0;
		Bitmap scaleBitmap = resBitmap;
		
		if(isSmall){
			if (mImageHeight > mImageWidth) {
				// For example a 100x160 image gives an offset of 30, so the square keeps rows 30
				// to 129.
				temp = (mImageHeight - mImageWidth) >> 1;
				scaleBitmap = Bitmap.createBitmap(resBitmap, 0, temp,
						mImageWidth, mImageWidth);
			} else {
				temp = (mImageWidth - mImageHeight) >> 1;
				scaleBitmap = Bitmap.createBitmap(resBitmap, temp, 0, mImageHeight, mImageHeight);
			}
			resBitmap.recycle();			
		}

		return scaleBitmap;
	}

	/**
	 * Decodes in two passes: first only the bounds, to choose a sample size, then the pixels.
	 * Returns null if the file can't be opened or decoded.
	 */
	Bitmap getBitpMap(File file) {
		Bitmap bp = null;
		ParcelFileDescriptor pfd = null;
		try {
			pfd = App.getInstance().getContentResolver()
					.openFileDescriptor(Uri.fromFile(file), "r");
		} catch (IOException e) {
			return bp;
		}

		FileDescriptor fd = pfd.getFileDescriptor();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, opt);

		opt.inSampleSize = computeSampleSize(opt, MAX_SIDE_LENGTH);
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		bp = BitmapFactory.decodeFileDescriptor(fd, null, opt);

		try {
			pfd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bp;
	}

	/**
	 * The divisor is the longer side over the target, and at least 1. For example 3000 against 500
	 * gives 6 and 1200 gives 2, while 400 gives 0, which becomes 1 so the full size is decoded.
	 */
	int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		int h = options.outHeight;

		int length = Math.max(w, h);
		int candidate = length / target;

		if (candidate == 0) {
			return 1;
		}

		if (candidate > 1 && length > target && length / candidate < target) {
			candidate -= 1;
		}

		return candidate;
	}

	/**
	 * Creates the directory and file when they are missing, then writes a quality-100 JPEG. If the
	 * stream can't be opened it returns without writing.
	 */
	public void saveBitmap(Bitmap bitmap, int small_big) {
		String szDir = getImagePathDir();

		File file = new File(szDir);

		if (!file.exists()) {
			file.mkdirs();
		}

		String szPath = getImagePath(small_big);

		File file1 = new File(szPath);

		if (!file1.exists()) {
			try {
				file1.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		OutputStream ostream = null;

		try {
			ostream = new FileOutputStream(file1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);

		try {
			ostream.flush();
			ostream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Small previews get 58 times the scaled density, cast down, so a density of 1.5 gives 87. All
	 * other values give 500.
	 */
	private void modifyMaxSizeLength(int small_big){
		MAX_SIDE_LENGTH = (small_big==SMALL_IMAGE ?(int)(58 * DanteFilterImageActivity
				.getScaledDensity()):500);
	}
	
	/**
	 * Frees only the cached thumbnail and keeps the singleton, unlike clean().
	 */
	public void clear(){
		cleanDefalutSmallImage();
	}
	
	/**
	 * SMALL uses the cached square thumbnail and BIG uses the given bitmap uncropped. Any other
	 * size leaves curBitmap null. Ids 0 to 15 map one to one onto Transform, and any other id
	 * returns null.
	 */
	public Bitmap modifyEffect(int effectID,int small_Big,Bitmap defaultBimap){
		Bitmap bitmap = null;
		Bitmap curBitmap = null;
		
		if (small_Big == DanteFilterImageActivity.SMALL) {
			isSmall = true;
			curBitmap = getDefaultSmallImage(small_Big,defaultBimap);
		} else if(small_Big == DanteFilterImageActivity.BIG){
			curBitmap = defaultBimap;
			isSmall = false;
			// Drops the cache reference without recycling it, so the next small request rebuilds
			// the thumbnail.
			defaultSmallImage = null;
		}
		
		switch (effectID) {
		case 0:

			bitmap = Transform(0,small_Big, curBitmap);
			break;
		case 1:
			
			bitmap = Transform(1, small_Big,curBitmap);
			break;
		case 2:
			
			bitmap = Transform(2, small_Big,curBitmap);
			break;
		case 3:

			bitmap = Transform(3,small_Big, curBitmap);
			break;
		case 4:
			
			bitmap = Transform(4,small_Big, curBitmap);
			break;
		case 5:

			bitmap = Transform(5, small_Big,curBitmap);
			break;
		case 6:

			bitmap = Transform(6, small_Big,curBitmap);
			break;
		case 7:

			bitmap = Transform(7,small_Big, curBitmap);
			break;
		case 8:
			
			bitmap = Transform(8, small_Big,curBitmap);
			break;
		case 9:

			bitmap = Transform(9,small_Big, curBitmap);
			break;
		case 10:
			
			bitmap = Transform(10,small_Big, curBitmap);
			break;
		case 11:

			bitmap = Transform(11,small_Big, curBitmap);
			break;
		case 12:
			bitmap = Transform(12,small_Big, curBitmap);
			break;
		case 13:

			bitmap = Transform(13,small_Big, curBitmap);
			break;
		case 14:

			bitmap = Transform(14,small_Big, curBitmap);
			break;
		case 15:
			
			bitmap = Transform(15,small_Big, curBitmap);
			break;
		}
		
		return bitmap;
	}
}
