/*
 * Queries the media store once at construction and serves the rows as IImage objects, which
 * subclasses build lazily and which are cached by position. Subclasses give the columns, an
 * optional filter and the row-to-item mapping. The cursor stays open until close(); after that the
 * list reports no items.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.sohu.t.dante.camera.ImageManager;

import java.util.ArrayList;

/**
 * 媒体库查询出的列表, 按拍摄时间排序
 */
public abstract class BaseImageList implements IImageList {
	protected final ContentResolver mContentResolver;
	protected final Uri mBaseUri;
	private Cursor mCursor;
	private final ArrayList<IImage> mCache = new ArrayList<IImage>();

	protected BaseImageList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
		mContentResolver = cr;
		mBaseUri = baseUri;
		String order = sort == ImageManager.SORT_ASCENDING ? " ASC" : " DESC";
		ArrayList<String> args = new ArrayList<String>();
		String where = whereClause(args);
		// The bucket argument goes after the subclass's arguments to match the placeholder order:
		// a filter plus a bucket gives (filter) AND bucket_id = ? with the bucket id last.
		if (bucketId != null) {
			where = (where == null ? "" : "(" + where + ") AND ") + "bucket_id = ?";
			args.add(bucketId);
		}
		// Rows with the same date taken are ordered by _id in the same direction, so equal dates
		// still have a fixed order.
		mCursor = cr.query(baseUri, projection(), where, args.toArray(new String[args.size()]),
				"datetaken" + order + ", _id" + order);
	}

	/** 查询条件, 参数放入 args; 无条件为 null */
	protected abstract String whereClause(ArrayList<String> args);

	protected abstract String[] projection();

	protected abstract IImage loadImage(Cursor cursor, Uri uri, long id);

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public IImage getImageAt(int i) {
		if (mCursor == null || i < 0 || i >= mCursor.getCount()) {
			return null;
		}
		// The cache grows with null slots up to i, so each row is built on its first request and
		// then reused.
		while (mCache.size() <= i) {
			mCache.add(null);
		}
		IImage image = mCache.get(i);
		if (image == null && mCursor.moveToPosition(i)) {
			long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			image = loadImage(mCursor, ContentUris.withAppendedId(mBaseUri, id), id);
			mCache.set(i, image);
		}
		return image;
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			IImage image = getImageAt(i);
			if (image.fullSizeImageUri().equals(uri)) {
				return image;
			}
		}
		return null;
	}

	@Override
	public int getImageIndex(IImage image) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (getImageAt(i).equals(image)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void close() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mCache.clear();
	}
}
