/*
 * Decodes thumbnails one at a time on a single worker thread that starts on first use. getBitmap
 * appends to a FIFO queue guarded by this object's monitor and wakes the worker. The worker calls
 * miniThumbBitmap outside the lock and posts each callback to the Handler given at construction.
 * stop() ends the thread and empties the queue, and a later getBitmap starts a new thread.
 */
package com.sohu.t.dante.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

import com.sohu.t.dante.camera.gallery.IImage;

import java.util.ArrayList;

/**
 * 在后台线程加载缩略图, 结果通过 Handler 回到主线程
 */
public class ImageLoader {
	/** 加载完成回调 (主线程) */
	public interface LoadedCallback {
		void run(Bitmap result);
	}

	private final ContentResolver mCr;
	private final Handler mHandler;
	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
	private Thread mDecodeThread;
	private boolean mDone;

	private static class WorkItem {
		IImage mImage;
		LoadedCallback mOnLoadedRunnable;
		/**
		 * Caller's tag, returned by clearQueue for requests that never ran.
		 */
		int mTag;

		WorkItem(IImage image, LoadedCallback callback, int tag) {
			mImage = image;
			mOnLoadedRunnable = callback;
			mTag = tag;
		}
	}

	public ImageLoader(ContentResolver cr, Handler handler) {
		mCr = cr;
		mHandler = handler;
	}

	/**
	 * 排队加载 image 的缩略图
	 */
	public synchronized void getBitmap(IImage image, LoadedCallback callback, int tag) {
		if (mDecodeThread == null) {
			start();
		}
		mQueue.add(new WorkItem(image, callback, tag));
		notifyAll();
	}

	/**
	 * 取消还未开始的请求, 返回是否取消了
	 */
	public synchronized boolean cancel(IImage image) {
		for (int i = 0; i < mQueue.size(); i++) {
			// Matches by identity and removes only the first queued request for that image. A
			// request already decoding is not affected.
			if (mQueue.get(i).mImage == image) {
				mQueue.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * 清空队列, 返回没有加载的 tag
	 */
	public synchronized int[] clearQueue() {
		int[] tags = new int[mQueue.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = mQueue.get(i).mTag;
		}
		mQueue.clear();
		return tags;
	}

	private class WorkerThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				WorkItem workItem = null;
				// The queue and the done flag are read under the lock, and the decode runs after
				// the lock is released so callers are not blocked.
				synchronized (ImageLoader.this) {
					if (mDone) {
						break;
					}
					if (!mQueue.isEmpty()) {
						workItem = mQueue.remove(0);
					} else {
						try {
							ImageLoader.this.wait();
						} catch (InterruptedException ex) {
							// 被 stop 唤醒
						}
						// After a wake-up or an interrupt, the loop checks mDone and the queue
						// again.
						continue;
					}
				}
				Bitmap b = null;
				try {
					b = workItem.mImage.miniThumbBitmap();
				} catch (RuntimeException ex) {
					// A failed decode is delivered to the callback as a null bitmap.
					b = null;
				}
				final Bitmap result = b;
				final LoadedCallback callback = workItem.mOnLoadedRunnable;
				if (callback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.run(result);
						}
					});
				}
			}
		}
	}

	private void start() {
		if (mDecodeThread != null) {
			return;
		}
		mDone = false;
		Thread t = new Thread(new WorkerThread());
		t.setName("image-loader");
		mDecodeThread = t;
		t.start();
	}

	/**
	 * 停止后台线程并清空队列; 之后的 getBitmap 会重新启动线程
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			mDone = true;
			mQueue.clear();
			notifyAll();
			t = mDecodeThread;
			mDecodeThread = null;
		}
		// The join happens outside the lock, because the worker needs the monitor to see mDone and
		// leave.
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}
}
