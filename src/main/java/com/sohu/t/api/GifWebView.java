/*
 * A WebView with a transparent background, no scroll bars and JavaScript on, that never handles
 * touches itself. It loads cached content when present before going to the network.
 */
package com.sohu.t.api;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GifWebView extends WebView
{
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false means the view consumes no touch events, so they go back to its parent
		// and the page never scrolls or reacts to them.
		return false;
	}

	public GifWebView(Context context)
	{
		super(context);
		InitView();
	}

	public GifWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		InitView();
	}

	public GifWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitView();
	}
	
	/**
	 * 初始化
	 */
	private void InitView()
	{
		enablePlatformNotifications();
		
		setBackgroundColor(Color.TRANSPARENT);  //设置webview为透明背景
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// Uses a cached copy whenever one exists, even an expired one, and goes to the network
		// only when none is cached.
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		getSettings().setJavaScriptEnabled(true);
	}
	
	/**
	 * Clears the cache, disk files included, and then destroys the view, so it can't be used after
	 * this call.
	 */
	public void clear(){
		clearCache(true);
		destroy();
	}
	
}
