package com.sohu.t.dante.camera.gallery;

import android.net.Uri;

/**
 * 相册列表
 */
public interface IImageList {
	int getCount();

	IImage getImageAt(int i);

	/** 列表中对应 uri 的一项, 没有为 null */
	IImage getImageForUri(Uri uri);

	/** 在列表中的位置, 没有为 -1 */
	int getImageIndex(IImage image);

	void close();
}
