/*
 * Stand-in for the device's media provider (MediaStore, authority "media"): Robolectric has none
 * that keeps the columns the app reads. An SQLite table each for images and video under
 * content://media/external/{images,video}/media[/#]; insert fills the columns the real provider
 * derives from _data (bucket, display name, size, dates, mime type); openFile opens _data;
 * delete deletes a row's file with it.
 * Runs register it with install(); putImage/putGif/putVideo put files under the (shadow) external
 * storage dir and their rows in the store, as a camera or a copy to the card would.
 */
package com.sohu.t.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import javax.imageio.ImageIO;

public class MediaProviderStandIn extends ContentProvider {
	private static final int IMAGES = 1, IMAGE_ID = 2, VIDEO = 3, VIDEO_ID = 4;
	private static final String COMMON = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
			+ " _display_name TEXT, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
			+ " datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER,"
			+ " latitude DOUBLE, longitude DOUBLE, description TEXT, isprivate INTEGER, mini_thumb_magic INTEGER";

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper mHelper;

	/**
	 * Registers the provider for "media" and mounts the external storage with 1 GiB free
	 * (ShadowStatFs.registerStats again to change that).
	 */
	public static MediaProviderStandIn install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		return Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
	}

	@Override
	public boolean onCreate() {
		mMatcher.addURI("media", "external/images/media", IMAGES);
		mMatcher.addURI("media", "external/images/media/#", IMAGE_ID);
		mMatcher.addURI("media", "external/video/media", VIDEO);
		mMatcher.addURI("media", "external/video/media/#", VIDEO_ID);
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (" + COMMON + ", orientation INTEGER, picasa_id TEXT)");
				db.execSQL("CREATE TABLE video (" + COMMON + ", duration INTEGER, resolution TEXT,"
						+ " artist TEXT, album TEXT, category TEXT, language TEXT, tags TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(int match) {
		return match == IMAGES || match == IMAGE_ID ? "images" : "video";
	}

	private int match(Uri uri) {
		int m = mMatcher.match(uri);
		if (m == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return m;
	}

	/** The media scanner's Uri (content://media/none/media_scanner) answers null: no scan running. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (mMatcher.match(uri) == UriMatcher.NO_MATCH) {
			return null;
		}
		int m = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(m));
		if (m == IMAGE_ID || m == VIDEO_ID) {
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
		}
		Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		int m = match(uri);
		if (m == IMAGES || m == VIDEO) {
			return "vnd.android.cursor.dir/" + (m == IMAGES ? "image" : "video");
		}
		Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		if (m != IMAGES && m != VIDEO) {
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		ContentValues v = new ContentValues(values);
		long now = System.currentTimeMillis();
		String path = v.getAsString("_data");
		if (path != null) {
			File f = new File(path);
			File dir = f.getParentFile();
			putIfAbsent(v, "bucket_id", String.valueOf(dir.toString().toLowerCase(Locale.ROOT).hashCode()));
			putIfAbsent(v, "bucket_display_name", dir.getName());
			putIfAbsent(v, "_display_name", f.getName());
			if (!v.containsKey("_size") && f.exists()) {
				v.put("_size", f.length());
			}
			if (!v.containsKey("mime_type")) {
				String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
				v.put("mime_type", ext.equals("gif") ? "image/gif" : ext.equals("png") ? "image/png"
						: ext.equals("3gp") ? "video/3gpp" : ext.equals("mp4") ? "video/mp4" : "image/jpeg");
			}
		}
		if (!v.containsKey("date_added")) {
			v.put("date_added", now / 1000);
		}
		if (!v.containsKey("date_modified")) {
			v.put("date_modified", now / 1000);
		}
		long id = mHelper.getWritableDatabase().insertOrThrow(table(m), null, v);
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	private static void putIfAbsent(ContentValues v, String key, String value) {
		if (!v.containsKey(key)) {
			v.put(key, value);
		}
	}

	/** MediaStore.scanFile (the platform's file: Uri for a camera target): a row for the file. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
		return out;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int m = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// as on a device, a row's file goes with it
		Cursor c = db.query(table(m), new String[]{"_data"}, where(uri, m, selection), selectionArgs, null, null, null);
		while (c.moveToNext()) {
			if (c.getString(0) != null) {
				new File(c.getString(0)).delete();
			}
		}
		c.close();
		int n = db.delete(table(m), where(uri, m, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int m = match(uri);
		int n = mHelper.getWritableDatabase().update(table(m), values, where(uri, m, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	private static String where(Uri uri, int m, String selection) {
		if (m != IMAGE_ID && m != VIDEO_ID) {
			return selection;
		}
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[]{"_data"}, null, null, null);
		String path = null;
		try {
			if (c != null && c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	// ---- test side: files on the card and their rows ----

	/** The folder the helpers write to: DCIM/Camera of the external storage. */
	public static File cameraDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		return dir;
	}

	/** A w x h JPEG of one colour (0xRRGGBB), taken at dateTaken, with the given orientation. */
	public static Uri putImage(String name, int w, int h, int rgb, long dateTaken, int orientation) {
		File f = write(name, w, h, rgb, "jpg");
		ContentValues v = row(f, dateTaken);
		v.put("orientation", orientation);
		return insertRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** A one-frame w x h GIF of one colour, padded to padTo bytes (for size rules). */
	public static Uri putGif(String name, int w, int h, int rgb, long dateTaken, long padTo) {
		File f = write(name, w, h, rgb, "gif");
		pad(f, padTo);
		return insertRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(f, dateTaken));
	}

	/**
	 * A video file of size bytes; its first frame (for thumbnails through MediaMetadataRetriever)
	 * is frame.
	 */
	public static Uri putVideo(String name, long size, Bitmap frame, long dateTaken) {
		File f = new File(cameraDir(), name);
		pad(f, size);
		if (frame != null) {
			ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), -1, frame);
		}
		ContentValues v = row(f, dateTaken);
		v.put("duration", 1000);
		return insertRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
	}

	private static ContentValues row(File f, long dateTaken) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getAbsolutePath());
		v.put("title", f.getName().substring(0, f.getName().lastIndexOf('.')));
		v.put("datetaken", dateTaken);
		return v;
	}

	private static Uri insertRow(Uri table, ContentValues v) {
		return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
	}

	private static File write(String name, int w, int h, int rgb, String format) {
		File f = new File(cameraDir(), name);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		try {
			if (!ImageIO.write(img, format, f)) {
				throw new IOException("no writer for " + format);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return f;
	}

	private static void pad(File f, long size) {
		if (f.length() >= size) {
			return;
		}
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			out.setLength(size);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
