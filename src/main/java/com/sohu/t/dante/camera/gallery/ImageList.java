/*
 * Builds Image items from the images table, optionally limited to GIF files.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.util.ArrayList;

/**
 * 图片列表
 */
public class ImageList extends BaseImageList {
	/** 0 全部图片, 1 只有GIF */
	private static int sImageType = 0;

	private static final String[] PROJECTION = {Images.Media._ID, Images.Media.DATA,
			Images.Media.MIME_TYPE, Images.Media.SIZE, Images.Media.ORIENTATION};

	public ImageList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
		super(cr, baseUri, sort, bucketId);
	}

	public static void setImageType(int type) {
		sImageType = type;
	}

	@Override
	protected String whereClause(ArrayList<String> args) {
		// The type is static and is read only while a list is being constructed, so setImageType
		// affects every list created after it, for all callers.
		if (sImageType == 1) {
			args.add("image/gif");
			return Images.Media.MIME_TYPE + " = ?";
		}
		return null;
	}

	@Override
	protected String[] projection() {
		return PROJECTION;
	}

	@Override
	protected IImage loadImage(Cursor c, Uri uri, long id) {
		// Indexes 1 to 4 follow PROJECTION: data path, MIME type, size and orientation.
		return new Image(mContentResolver, uri, id, c.getString(1), c.getString(2),
				c.getLong(3), c.getInt(4));
	}
}
