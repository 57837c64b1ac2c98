/*
 * Callback that takes a bitmap and returns a modified one.
 */
package com.sohu.t.api;

import android.graphics.Bitmap;

public interface OnModifyListener { 
	public Bitmap modifyBitmap(Bitmap bitmap); 
}
