package com.sohu.t.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Loading, turning and scaling of the photos the screens work on.
 */
public class DanteUtils {

	/** False once an inserted image is too long for the stitched (connect) mode. */
	public static boolean isLoadConnect = true;

	/** Only the bounds of the image behind uri (outWidth, outHeight); nothing is decoded. */
	public static BitmapFactory.Options getbfOptions(Context context, Uri uri) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		decode(context, uri, op);
		return op;
	}

	/** The image behind uri turned by degree, at its own size. */
	public static Bitmap getPuzzleBitmap(Context context, Uri uri, int degree) {
		return postRotate(loadSourceImage(context, uri, 0, 0), degree);
	}

	/**
	 * The image behind uri turned by degree and scaled, keeping its sides' ratio, to fit in
	 * width x height.
	 */
	public static Bitmap getPuzzleBitmap(Context context, Uri uri, int degree, int width, int height) {
		boolean turned = degree == 90 || degree == 270;
		Bitmap bitmap = postRotate(loadSourceImage(context, uri, turned ? height : width,
				turned ? width : height), degree);
		if (bitmap == null)
			return null;
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, (int) (bitmap.getWidth() * scale));
		int h = Math.max(1, (int) (bitmap.getHeight() * scale));
		if (w == bitmap.getWidth() && h == bitmap.getHeight())
			return bitmap;
		Bitmap result = scaleTo(bitmap, w, h, true);
		bitmap.recycle();
		return result;
	}

	/** The image behind uri turned by degree and scaled to width, for the stitched image. */
	public static Bitmap getPuzzleBitmapConnect(Context context, Uri uri, int degree, int width) {
		Bitmap bitmap = postRotate(loadSourceImage(context, uri, width, 0), degree);
		if (bitmap == null)
			return null;
		int h = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap result = scaleTo(bitmap, width, h, true);
		bitmap.recycle();
		return result;
	}

	/**
	 * Decodes the image behind uri, subsampled by a power of two as long as it stays at least
	 * width x height (0 leaves that side free). Null when it can't be read.
	 */
	public static Bitmap loadSourceImage(Context context, Uri uri, int width, int height) {
		BitmapFactory.Options op = getbfOptions(context, uri);
		if (op.outWidth <= 0 || op.outHeight <= 0)
			return null;
		int sample = 1;
		while ((width > 0 || height > 0) && (width <= 0 || op.outWidth / (sample * 2) >= width)
				&& (height <= 0 || op.outHeight / (sample * 2) >= height))
			sample *= 2;
		op = new BitmapFactory.Options();
		op.inSampleSize = sample;
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return decode(context, uri, op);
	}

	public static Bitmap loadSourceImage(Context context, String path, int width, int height) {
		if (path == null)
			return null;
		Uri uri = Uri.parse(path);
		return loadSourceImage(context, uri.getScheme() == null ? Uri.fromFile(new java.io.File(path)) : uri,
				width, height);
	}

	/** The bitmap turned clockwise by degree; the source is recycled when a new one is made. */
	public static Bitmap postRotate(Bitmap bitmap, int degree) {
		if (bitmap == null || degree % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (result != bitmap)
			bitmap.recycle();
		return result;
	}

	/**
	 * The source scaled, keeping its sides' ratio, to cover width x height (a side given as 0
	 * follows from the other); the source stays as it is.
	 */
	public static Bitmap shrinkBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scaleTo(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
	}

	private static Bitmap scaleTo(Bitmap bitmap, int width, int height, boolean filter) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
		return result;
	}

	public static Bitmap shrinkBitmap(Bitmap bitmap, int width, int height) {
		return shrinkBitmap(bitmap, width, height, true);
	}

	/** True when some activity answers the intent. */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** A byte count for the user: 512B, 12.5K, 3.2M. */
	public static String transFileByteSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "K";
		return df.format(size / (1024.0 * 1024.0)) + "M";
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options op) {
		if (uri == null)
			return null;
		InputStream in = null;
		try {
			if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
				in = new FileInputStream(uri.getPath());
			else
				in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, op);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
