package com.sohu.t.dante.tools;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sohu.t.dante.App;

public class Util {

	/**
	 * The file path behind a file: or content: Uri (a Uri without scheme is taken as a path).
	 * Returns "" when there is none.
	 */
	public static String pathFromUri(Uri uri) {
		if (uri == null)
			return "";
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath() == null ? "" : uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String path = null;
			Cursor cursor = null;
			try {
				cursor = App.getInstance().getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst())
					path = cursor.getString(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return path == null ? "" : path;
		}
		return "";
	}
}
