/*
 * Reads the proxy host and port of the preferred APN from the telephony provider and returns them
 * as an HttpHost, or null when there is no proxy or the query fails.
 */
package com.sohu.t.dante.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class ApnUtil {

	public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * 取当前APN的代理（wap接入点）
	 * @return 没有代理时返回null
	 */
	public static HttpHost getProxy(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PREFERRED_APN_URI, new String[] { "proxy", "port" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String proxy = cursor.getString(0);
				if (!TextUtils.isEmpty(proxy)) {
					String port = cursor.getString(1);
					// An empty port defaults to 80; a non-numeric port throws, ends in the catch,
					// and gives null.
					return new HttpHost(proxy, TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
