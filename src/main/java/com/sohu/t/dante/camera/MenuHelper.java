/*
 * Static helpers shared by the camera and gallery screens: estimate how many photos still fit on
 * external storage, start the video recording screen, and read an item's file size from disk.
 * Negative return values mark the failure cases instead of exceptions.
 */
package com.sohu.t.dante.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.sohu.t.dante.camera.gallery.IImage;

import java.io.File;

/**
 * 相机/相册菜单共用的操作
 */
public class MenuHelper {
	private static final String TAG = "MenuHelper";

	/** 没有存储卡 */
	public static final int NO_STORAGE_ERROR = -1;
	/** 无法读取存储卡容量 */
	public static final int CANNOT_STAT_ERROR = -2;
	/** 估算的每张照片大小 (字节) */
	private static final float AVERAGE_PICTURE_SIZE = 400000F;

	private MenuHelper() {
	}

	/**
	 * 存储卡剩余空间还能存几张照片; 没有存储卡为 NO_STORAGE_ERROR
	 */
	public static int calculatePicturesRemaining() {
		try {
			if (!ImageManager.hasStorage()) {
				return NO_STORAGE_ERROR;
			}
			String storageDirectory = Environment.getExternalStorageDirectory().toString();
			StatFs stat = new StatFs(storageDirectory);
			// Free bytes divided by the average photo size, then truncated: 100 free blocks of
			// 4096 bytes give 409600 / 400000 = 1.024, so 1.
			float remaining = ((float) stat.getAvailableBlocks() * (float) stat.getBlockSize())
					/ AVERAGE_PICTURE_SIZE;
			return (int) remaining;
		} catch (Exception ex) {
			Log.e(TAG, "Fail to access sdcard", ex);
			return CANNOT_STAT_ERROR;
		}
	}

	/**
	 * 切换到录像
	 */
	public static void gotoVideoMode(Activity activity) {
		Intent intent = new Intent(activity, CamcorderActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * 文件大小 (字节), 文件不存在为 -1
	 */
	public static long getImageFileSize(IImage image) {
		String path = image.getDataPath();
		if (path == null) {
			return -1;
		}
		File f = new File(path);
		// A missing path, a directory or a nonexistent file all give -1.
		return f.isFile() ? f.length() : -1;
	}
}
