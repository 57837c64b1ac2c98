/*
 * Builds VideoObject items from the videos table, with no filter beyond the optional bucket.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video;

import java.util.ArrayList;

/**
 * 视频列表
 */
public class VideoList extends BaseImageList {
	private static final String[] PROJECTION = {Video.Media._ID, Video.Media.DATA,
			Video.Media.MIME_TYPE, Video.Media.SIZE};

	public VideoList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
		super(cr, baseUri, sort, bucketId);
	}

	@Override
	protected String whereClause(ArrayList<String> args) {
		return null;
	}

	@Override
	protected String[] projection() {
		return PROJECTION;
	}

	@Override
	protected IImage loadImage(Cursor c, Uri uri, long id) {
		// Indexes 1 to 3 follow PROJECTION: data path, MIME type and size; videos have no
		// orientation column here.
		return new VideoObject(mContentResolver, uri, id, c.getString(1), c.getString(2),
				c.getLong(3));
	}
}
