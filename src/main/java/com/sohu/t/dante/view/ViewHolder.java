/*
 * Base for list-row holders: it keeps the row's shared widgets and a name, and subclasses
 * implement setData to bind one item to them.
 */
package com.sohu.t.dante.view;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class ViewHolder {
	public String name;
	protected ImageView img;
	protected ImageView imgVideoSign;
	protected ImageView imgGifSign;
	protected TextView uploadTime;
	public TextView uploadText;
	protected TextView uploadSize;
	protected TextView moreMsg;
	protected ProgressBar imgWaiting;
	
	public abstract void setData(Object d);
}
