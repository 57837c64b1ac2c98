/*
 * Calls Config.netStateChanged whenever the preferred APN entry, or anything under it, changes.
 * The observer's Handler binds to the Looper of the constructing thread, so the object must be
 * built on a thread that has one.
 */
package com.sohu.t.dante.http;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.tools.ApnUtil;

/**
 * 监听接入点的变化，变化后重新检查网络和代理
 */
public class APNManager {

	private ContentObserver apnObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			Config.netStateChanged();
		}
	};

	public APNManager(Context context) {
		context.getContentResolver().registerContentObserver(ApnUtil.PREFERRED_APN_URI, true, apnObserver);
	}
}
