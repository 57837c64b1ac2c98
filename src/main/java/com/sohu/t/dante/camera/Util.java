/*
 * Bitmap helpers for camera and gallery code. JPEG bytes and image files are decoded in two
 * passes: a bounds-only pass reads the size, then a power-of-two sample size keeps the full decode
 * within a pixel or side limit. Other helpers crop a bitmap to a preview-surface rectangle, rotate
 * it, and grab and shrink a frame from a video file. Decode failures and out-of-memory errors give
 * null.
 */
package com.sohu.t.dante.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.sohu.t.dante.R;

/**
 * 相机/相册共用的图片工具
 */
public class Util {
	private static final String TAG = "Util";

	/** 视频小缩略图边长 */
	private static final int VIDEO_MICRO_SIZE = 96;
	/** 视频缩略图长边 */
	private static final int VIDEO_MINI_SIZE = 512;

	private Util() {
	}

	public static int dpToPx(int dp, float density) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 不可恢复的错误: 提示后关闭界面
	 */
	public static void showFatalErrorAndFinish(final Activity activity,
			String title, String message) {
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
		new AlertDialog.Builder(activity).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.details_ok, buttonListener)
				.show();
	}

	/**
	 * 解码JPEG, 像素数不超过 maxNumOfPixels (按2的幂缩小). 失败返回 null
	 */
	public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
		if (jpegData == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			// If the bounds pass finds no size, the bytes are not a decodable image.
			if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options.outWidth,
					options.outHeight, maxNumOfPixels);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "Got oom exception ", ex);
			return null;
		}
	}

	/**
	 * 取出预览面 (surfaceWidth x surfaceHeight) 上 left,top,width,height 区域对应的那部分图片
	 */
	public static Bitmap makeBitmap(Bitmap source, int surfaceWidth,
			int surfaceHeight, int left, int top, int width, int height) {
		if (source == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
			return source;
		}
		// Scale factors from surface to bitmap coordinates: with a 1600x1200 source on an 800x600
		// surface, left 100, top 50, width 200 and height 100 map to the rectangle from 200,100 to
		// 600,300.
		float sx = (float) source.getWidth() / surfaceWidth;
		float sy = (float) source.getHeight() / surfaceHeight;
		Rect r = new Rect((int) (left * sx), (int) (top * sy),
				(int) ((left + width) * sx), (int) ((top + height) * sy));
		// The rectangle is clipped to the bitmap; if nothing is left, the source comes back
		// uncropped.
		if (!r.intersect(0, 0, source.getWidth(), source.getHeight())
				|| r.width() <= 0 || r.height() <= 0) {
			return source;
		}
		return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
	}

	/**
	 * 按角度旋转, null 或 0 度原样返回
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees % 360 != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				// The input bitmap is recycled only when a new one was made, so after a real
				// rotation the caller must use only the returned bitmap.
				if (b != b2) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				// 内存不足时返回原图
			}
		}
		return b;
	}

	/**
	 * 图片缩略图, 短边不小于 size
	 */
	public static Bitmap getThumbnail(Uri uri, ContentResolver cr, int size) {
		return decodeUri(uri, size, false);
	}

	/**
	 * 图片缩略图, 宽为 w
	 */
	public static Bitmap getImageThumbnail(ContentResolver cr, Uri uri, int w) {
		Bitmap b = decodeUri(uri, w, true);
		if (b == null || b.getWidth() == w || b.getWidth() <= 0) {
			return b;
		}
		// Keeps the aspect ratio at the exact width: a 400x300 decode with w = 200 becomes
		// 200x150, and the height is never less than 1 pixel.
		int h = Math.max(1, b.getHeight() * w / b.getWidth());
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	/**
	 * 视频小缩略图 (列表图标用)
	 */
	public static Bitmap getVideoThumbnail(ContentResolver cr, Uri uri) {
		return videoFrame(uri, VIDEO_MICRO_SIZE);
	}

	/**
	 * 视频缩略图 (预览用)
	 */
	public static Bitmap getVideoMiniThumbnail(ContentResolver cr, Uri uri) {
		return videoFrame(uri, VIDEO_MINI_SIZE);
	}

	private static Bitmap videoFrame(Uri uri, int maxSide) {
		String path = com.sohu.t.dante.tools.Util.pathFromUri(uri);
		if (path.length() == 0) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap b = null;
		try {
			retriever.setDataSource(path);
			b = retriever.getFrameAtTime(-1);
		} catch (RuntimeException ex) {
			// 不是可读的视频文件
		} finally {
			try {
				// The retriever is released even when reading fails; errors from release itself
				// are ignored.
				retriever.release();
			} catch (Exception ex) {
			}
		}
		if (b == null) {
			return null;
		}
		int max = Math.max(b.getWidth(), b.getHeight());
		if (max > maxSide) {
			// Shrinks the frame so its longer side equals maxSide: a 1280x720 frame with maxSide
			// 96 scales by 0.075 to 96x54.
			float scale = (float) maxSide / max;
			b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(scale * b.getWidth())),
					Math.max(1, Math.round(scale * b.getHeight())), true);
		}
		return b;
	}

	private static Bitmap decodeUri(Uri uri, int minSide, boolean byWidth) {
		String path = com.sohu.t.dante.tools.Util.pathFromUri(uri);
		if (path.length() == 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int side = byWidth ? options.outWidth
					: Math.min(options.outWidth, options.outHeight);
			int sample = 1;
			// Doubles the sample while the next one still keeps the chosen side at least minSide:
			// side 3000 with minSide 96 stops at 16, which gives about 187 pixels. A minSide of
			// zero or less keeps the full size.
			while (minSide > 0 && side / (sample * 2) >= minSide) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "decode " + uri, ex);
		}
		return null;
	}

	/**
	 * 缩小倍数(2的幂), 使 w*h/倍数^2 不超过 maxNumOfPixels
	 */
	private static int computeSampleSize(int w, int h, int maxNumOfPixels) {
		int sample = 1;
		// A limit of zero or less means no downscaling.
		if (maxNumOfPixels <= 0) {
			return sample;
		}
		// Doubles until the sampled pixel count fits; the long cast keeps the product from
		// overflowing int. For 2048x1536 with a limit of 800000, sample 2 gives 1024x768 = 786432.
		while ((long) (w / sample) * (h / sample) > maxNumOfPixels) {
			sample *= 2;
		}
		return sample;
	}
}
