/*
 * Contract for the upload-queue status bar: message refresh, toast display, reset and task
 * feedback.
 */
package com.sohu.t.dante.view;

import com.sohu.t.dante.async.SimpleTaskCallback;

public interface TaskMsgView extends SimpleTaskCallback {

	public void reset();
	
	public void refreshMsg();
	
	public void showToast(String txt);
	
	public boolean isShowToast();
}
