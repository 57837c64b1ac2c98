/*
 * Helpers for camera media on external storage: folder paths, a storage check, writing a JPEG and
 * inserting its images media store row, rounding sensor orientation, and building gallery lists.
 * makeImageList turns an ImageListParam from getImageListParam or getEmptyImageListParam into an
 * EmptyImageList, VideoList or ImageList. isGif, isVideo and isImage classify items by class and
 * MIME type.
 */
package com.sohu.t.dante.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.sohu.t.dante.camera.gallery.EmptyImageList;
import com.sohu.t.dante.camera.gallery.IImage;
import com.sohu.t.dante.camera.gallery.IImageList;
import com.sohu.t.dante.camera.gallery.ImageList;
import com.sohu.t.dante.camera.gallery.VideoList;
import com.sohu.t.dante.camera.gallery.VideoObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 存储卡上的图片/视频: 拍照存储 与 相册列表
 */
public class ImageManager {
	private static final String TAG = "ImageManager";

	/** 相册根目录 (DCIM) */
	public static final String DIR_NAME =
			Environment.getExternalStorageDirectory().toString() + "/DCIM";
	/** 拍照存放目录 */
	public static final String CAMERA_IMAGE_BUCKET_NAME = DIR_NAME + "/Camera";
	/** 缩略图缓存目录 */
	public static final String THUMBNIAL_DIR_NAME = DIR_NAME + "/.thumbnails";
	/** 电脑(OSX)识别相机存储所需的目录 */
	private static final String OSX_COMPATIBLE_DIR_NAME = DIR_NAME + "/100ANDROID";

	/** 列表包含图片 */
	public static final int INCLUDE_IMAGES = 1;
	/** 列表包含视频 */
	public static final int INCLUDE_VIDEOS = 4;
	/** 按拍摄时间升序 */
	public static final int SORT_ASCENDING = 1;
	/** 按拍摄时间降序 */
	public static final int SORT_DESCENDING = 2;

	/**
	 * makeImageList returns an empty list for NONE and INTERNAL, and for EXTERNAL and ALL it
	 * queries only external storage.
	 */
	public enum DataLocation {
		NONE, INTERNAL, EXTERNAL, ALL
	}

	/**
	 * 列表参数: 位置, 包含的类型, 排序, 文件夹
	 */
	public static class ImageListParam {
		public DataLocation mLocation;
		public int mInclusion;
		public int mSort;
		public String mBucketId;
		/**
		 * When set, makeImageList ignores the other fields and returns an empty list.
		 */
		public boolean mIsEmptyImageList;
	}

	private ImageManager() {
	}

	/**
	 * 把方向传感器的角度归到 0/90/180/270, 未知方向(-1)按 0
	 */
	public static int roundOrientation(int orientationInput) {
		int orientation = orientationInput < 0 ? 0 : orientationInput;
		// Rounds to the nearest quarter turn: 100 gives 145 / 90 * 90 = 90, 330 gives 360, which
		// wraps to 0, and -1 gives 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	public static void ensureOSXCompatibleFolder() {
		File nnnAAAAA = new File(OSX_COMPATIBLE_DIR_NAME);
		// The folder is created only when absent. A failed mkdirs is logged, not reported to the
		// caller.
		if (!nnnAAAAA.exists() && !nnnAAAAA.mkdirs()) {
			Log.e(TAG, "create NNNAAAAA file: " + nnnAAAAA.getPath() + " failed");
		}
	}

	/**
	 * 写入 directory/filename (jpegData, 没有时压缩 source) 并加入 MediaStore.
	 * degree[1] 为拍摄方向, degree[0] 返回记录的方向. 失败返回 null
	 */
	public static Uri addImage(ContentResolver cr, String title, long dateTaken,
			String directory, String filename, Bitmap source, byte[] jpegData,
			int[] degree) {
		OutputStream outputStream = null;
		String filePath = directory + "/" + filename;
		try {
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(directory, filename);
			outputStream = new FileOutputStream(file);
			// Ready JPEG bytes are written as they are and take precedence; otherwise the bitmap
			// is compressed at quality 75. With neither, an empty file is created and still
			// inserted.
			if (jpegData != null) {
				outputStream.write(jpegData);
			} else if (source != null) {
				source.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
			}
		} catch (IOException ex) {
			Log.w(TAG, ex);
			// A write failure returns null before any media store row is made.
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// The orientation comes from degree[1] when the array has at least two entries, else 0,
		// and is copied into degree[0] for the caller.
		int orientation = degree != null && degree.length > 1 ? degree[1] : 0;
		if (degree != null) {
			degree[0] = orientation;
		}

		ContentValues values = new ContentValues(8);
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, orientation);
		values.put(Images.Media.DATA, filePath);
		// SIZE is read from the file just written and closed.
		values.put(Images.Media.SIZE, new File(filePath).length());
		// The row points at the file through DATA, and the insert result is the new item's Uri.
		return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 存储卡已挂载且可写
	 */
	public static boolean hasStorage() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}
		File dir = new File(DIR_NAME);
		// The DCIM folder is created when missing. A mount where it cannot be created or written
		// counts as no storage.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		return dir.canWrite();
	}

	/**
	 * 媒体扫描是否在扫描外部存储
	 */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.getMediaScannerUri(),
					new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
			if (cursor != null) {
				// Only a single row naming the external volume counts as scanning. A query error
				// is logged and treated as not scanning.
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					result = "external".equals(cursor.getString(0));
				}
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static ImageListParam getImageListParam(DataLocation location,
			int inclusion, int sort, String bucketId) {
		ImageListParam param = new ImageListParam();
		param.mLocation = location;
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		return param;
	}

	public static ImageListParam getEmptyImageListParam() {
		ImageListParam param = new ImageListParam();
		param.mIsEmptyImageList = true;
		return param;
	}

	/**
	 * 视频 (INCLUDE_VIDEOS) 或图片 列表; 空参数, 无位置或无存储卡时为空列表
	 */
	public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
		// && binds tighter than ||, so the storage test means neither mounted nor mounted
		// read-only. A flagged param, NONE or INTERNAL also give an empty list.
		if (param.mIsEmptyImageList || param.mLocation == DataLocation.NONE
				|| param.mLocation == DataLocation.INTERNAL
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			return new EmptyImageList();
		}
		// Videos win whenever the INCLUDE_VIDEOS bit is set, so inclusion 5 (images and videos)
		// yields only a VideoList.
		if ((param.mInclusion & INCLUDE_VIDEOS) != 0) {
			return new VideoList(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					param.mSort, param.mBucketId);
		}
		return new ImageList(cr, Images.Media.EXTERNAL_CONTENT_URI, param.mSort, param.mBucketId);
	}

	public static boolean isGif(IImage image) {
		return image != null && "image/gif".equalsIgnoreCase(image.getMimeType());
	}

	public static boolean isVideo(IImage image) {
		// VideoObject instances count as video whatever their MIME type; otherwise a video/ prefix
		// decides.
		return image instanceof VideoObject
				|| image != null && image.getMimeType() != null
						&& image.getMimeType().startsWith("video/");
	}

	public static boolean isImage(IImage image) {
		// An item with no MIME type counts as an image unless it is a VideoObject.
		return image != null && !isVideo(image) && (image.getMimeType() == null
				|| image.getMimeType().startsWith("image/"));
	}
}
