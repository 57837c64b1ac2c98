/*
 * A media-store video whose list thumbnail is a frame taken from the file and shrunk so its longer
 * side is at most 96 pixels.
 */
package com.sohu.t.dante.camera.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sohu.t.dante.camera.Util;

/**
 * 一段视频
 */
public class VideoObject extends BaseImage {
	public VideoObject(ContentResolver cr, Uri uri, long id, String dataPath,
			String mimeType, long size) {
		super(cr, uri, id, dataPath, mimeType, size);
	}

	@Override
	public Bitmap miniThumbBitmap() {
		return Util.getVideoThumbnail(mContentResolver, mUri);
	}
}
