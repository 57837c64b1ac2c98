/*
 * Loads a thumbnail for an image or video URI in the background, can cache it in ThumbnailManager,
 * hands it to the callbacks and then removes itself from TaskManager's thumbnail queue so the next
 * queued thumbnail can start.
 */
package com.sohu.t.dante.async;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sohu.t.dante.App;
import com.sohu.t.dante.async.TaskManager.TaskType;
import com.sohu.t.dante.camera.Util;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.view.ThumbnailManager;

/**
 * 用于获取缩略图的任务
 * */
public class ThumbnailTask extends Task {
	
	/**需要的缩略图的长度*/
	private int imgW;
	/**需要的缩略图的宽度*/
	private int imgH;
	/**文件的路径,uri的路径**/
	public String fileUriPath;
	/**文件类型,可能为空**/
	private FileType fileType;
	
	/** 获得icon后是否做本地缓存 */
	private boolean isCache;
	
	public ThumbnailTask(String taskName, String filePath,FileType fileType, int w, int h, boolean cache) {
		super(TaskType.TYPE_THUMBNAIL, taskName);
		this.imgW = w;
		this.imgH = h;
		this.fileUriPath = filePath;
		this.fileType = fileType;
		isCache = cache;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		Bitmap bitmapSrc = null;
		try {
			// Only image thumbnails use imgW, and video thumbnails ignore the size; any other or
			// null fileType, or an exception, leaves the result null.
			if (fileType == FileType.TYPE_IMAGE) 
				bitmapSrc = Util.getImageThumbnail(App.getInstance().getContentResolver(), Uri.parse(fileUriPath) , imgW );
			else if(fileType == FileType.TYPE_VIDEO) {
				bitmapSrc = Util.getVideoThumbnail(App.getInstance().getContentResolver(), Uri.parse(fileUriPath)   );
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return bitmapSrc;
	}
	
	// 缓存并回调获取到的缩略图
	protected void onPostExecute(Object result) {
		// A null result is not cached but is still passed to feedback.
		if(result != null && isCache) {
		    ThumbnailManager.addIcon(fileUriPath, (Bitmap)result);
		}
	    feedback(result);
	    // Runs after feedback; with startNextTask true, this task's slot goes to the next idle
	    // thumbnail task.
	    TaskManager.removeTask(getTaskType(), this, true);
	}
	
}
