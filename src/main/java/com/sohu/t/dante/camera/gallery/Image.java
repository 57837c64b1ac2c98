/*
 * A media-store image together with its orientation. Its list thumbnail is decoded with the short
 * side no smaller than 96 pixels and then rotated by the stored angle. It counts as bad when the
 * file check fails or when a bounds-only decode finds no size.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sohu.t.dante.camera.Util;

/**
 * 一张图片
 */
public class Image extends BaseImage {
	/** 缩略图短边 */
	private static final int MINI_THUMB_SIZE = 96;
	private final int mRotation;

	public Image(ContentResolver cr, Uri uri, long id, String dataPath,
			String mimeType, long size, int rotation) {
		super(cr, uri, id, dataPath, mimeType, size);
		mRotation = rotation;
	}

	@Override
	public Bitmap miniThumbBitmap() {
		Bitmap b = Util.getThumbnail(mUri, mContentResolver, MINI_THUMB_SIZE);
		return Util.rotate(b, mRotation);
	}

	/**
	 * 文件不存在或不能解码
	 */
	@Override
	public boolean isBadImage() {
		if (super.isBadImage()) {
			return true;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mDataPath, options);
		return options.outWidth <= 0 || options.outHeight <= 0;
	}
}
