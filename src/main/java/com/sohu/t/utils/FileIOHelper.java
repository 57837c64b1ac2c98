package com.sohu.t.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the pictures the app makes are written: a folder on the external storage that the user
 * sees in the gallery.
 */
public class FileIOHelper {

	private static final String IMAGE_DIR = "DCIM/Dante";

	private static File getImageDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}

	/** A file for a picture made in the app (filter, puzzle, gif), name with its extension. */
	public static File getCachedInsertedImageFile(Context context, String name) {
		return new File(getImageDir(), name);
	}

	/** A file the camera writes a photo into, name without extension. */
	public static File getCachedCameraImageFile(Context context, String name) {
		return new File(getImageDir(), name + ".jpg");
	}

	/** Deletes the file at path if there is one; an empty path or a missing file is ignored. */
	public static boolean deleteFile(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
