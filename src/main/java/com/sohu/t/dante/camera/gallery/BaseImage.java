/*
 * Holds the values of one media-store row for IImage: the content Uri, id, file path, MIME type
 * and the size recorded in the database. Subclasses supply the thumbnail. Identity is the Uri
 * alone, so two objects built from the same row are equal and hash alike. The file-size field
 * starts at 0 and holds whatever setFileSize last stored.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

/**
 * 媒体库中一条记录
 */
public abstract class BaseImage implements IImage {
	protected final ContentResolver mContentResolver;
	protected final Uri mUri;
	protected final long mId;
	protected final String mDataPath;
	protected final String mMimeType;
	protected final long mSizeFromDB;
	private long mFileSize;

	protected BaseImage(ContentResolver cr, Uri uri, long id, String dataPath,
			String mimeType, long size) {
		mContentResolver = cr;
		mUri = uri;
		mId = id;
		mDataPath = dataPath;
		mMimeType = mimeType;
		mSizeFromDB = size;
	}

	@Override
	public Uri fullSizeImageUri() {
		return mUri;
	}

	@Override
	public boolean isCanClickable() {
		return mDataPath != null;
	}

	@Override
	public boolean isBadImage() {
		if (mDataPath == null) {
			return true;
		}
		File f = new File(mDataPath);
		// A path that is missing, is not a regular file or points to an empty file marks the item
		// as bad.
		return !f.isFile() || f.length() <= 0;
	}

	@Override
	public long getFileSize() {
		return mFileSize;
	}

	@Override
	public void setFileSize(long size) {
		mFileSize = size;
	}

	@Override
	public long getFileByteSizeFromDBS() {
		return mSizeFromDB;
	}

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public String getDataPath() {
		return mDataPath;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BaseImage && mUri.equals(((BaseImage) other).mUri);
	}

	@Override
	public int hashCode() {
		return mUri.hashCode();
	}
}
