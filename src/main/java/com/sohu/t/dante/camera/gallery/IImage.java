package com.sohu.t.dante.camera.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 相册里的一项 (图片或视频)
 */
public interface IImage {
	/** content:// 地址 */
	Uri fullSizeImageUri();

	/** 列表用的小缩略图, 失败为 null */
	Bitmap miniThumbBitmap();

	/** 可以点选 (有文件路径) */
	boolean isCanClickable();

	/** 文件不存在或无法读取 */
	boolean isBadImage();

	/** 已查得的文件大小, 未查为 0 */
	long getFileSize();

	void setFileSize(long size);

	/** 媒体库记录的文件大小 (_size) */
	long getFileByteSizeFromDBS();

	String getMimeType();

	/** 文件路径 (_data) */
	String getDataPath();
}
