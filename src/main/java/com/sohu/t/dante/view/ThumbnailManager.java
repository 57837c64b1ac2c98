/*
 * Keeps thumbnail bitmaps in a static LRUCache of size 50 keyed by file path. init must run before
 * addIcon or getIcon, and null icons are never stored.
 */
package com.sohu.t.dante.view;

import android.graphics.Bitmap;

import com.sohu.t.dante.tools.LRUCache;

public class ThumbnailManager {
	public static final int ICON_W = 70;
	public static final int ICON_H = 70;
	private static LRUCache<String, Bitmap> allIcons;
	
	public static void init() {
		allIcons = new LRUCache<String, Bitmap>(50);
	}
	
	public static void addIcon(String name, Bitmap icon) {
		if (icon != null)
			allIcons.put(name, icon);
	}
	
	public static Bitmap getIcon(String name) {
		return allIcons.get(name);
	}
}
