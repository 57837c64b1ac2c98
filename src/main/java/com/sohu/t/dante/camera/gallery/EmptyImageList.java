/*
 * An image list with no items: every lookup returns null or -1, and close() has nothing to
 * release.
 */
package com.sohu.t.dante.camera.gallery;

import android.net.Uri;

/**
 * 空列表 (无存储卡或扫描中)
 */
public class EmptyImageList implements IImageList {
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public IImage getImageAt(int i) {
		return null;
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		return null;
	}

	@Override
	public int getImageIndex(IImage image) {
		return -1;
	}

	@Override
	public void close() {
	}
}
