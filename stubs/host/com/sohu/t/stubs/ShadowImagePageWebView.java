/*
 * Stand-in for the device's WebView page renderer, as far as image pages go: after
 * loadDataWithBaseURL the page's img elements are loaded; an img whose src can't be read as a
 * picture runs its onerror script of the form window.NAME.METHOD() on the object added under NAME
 * (public methods for targetSdk below 17, else only @JavascriptInterface ones), then progress 100
 * is reported to the WebChromeClient. Scripts run on the main looper. Register with
 * @Config(shadows = ShadowImagePageWebView.class).
 */
package com.sohu.t.stubs;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@Implements(WebView.class)
public class ShadowImagePageWebView extends ShadowWebView {
	private static final Pattern IMG = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern CALL = Pattern.compile("window\\.(\\w+)\\.(\\w+)\\(\\)");

	@RealObject
	private WebView view;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final String page = data == null ? "" : data;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				render(page);
			}
		});
	}

	private void render(String page) {
		Matcher img = IMG.matcher(page);
		while (img.find()) {
			String src = attribute(img.group(1), "src");
			String onerror = attribute(img.group(1), "onerror");
			if (src == null || readable(src) || onerror == null) {
				continue;
			}
			Matcher call = CALL.matcher(onerror);
			if (call.find()) {
				invoke(getJavascriptInterface(call.group(1)), call.group(2));
			}
		}
		WebChromeClient client = getWebChromeClient();
		if (client != null) {
			client.onProgressChanged(view, 100);
		}
	}

	private static String attribute(String attributes, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(attributes);
		if (!m.find()) {
			return null;
		}
		return m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&amp;", "&");
	}

	private boolean readable(String src) {
		try {
			Uri uri = Uri.parse(src);
			InputStream in = "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
					: view.getContext().getContentResolver().openInputStream(uri);
			try {
				return ImageIO.read(in) != null;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	private void invoke(Object target, String name) {
		if (target == null) {
			return;
		}
		boolean annotatedOnly = view.getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 0
					&& (!annotatedOnly || m.isAnnotationPresent(JavascriptInterface.class))) {
				try {
					m.setAccessible(true);
					m.invoke(target);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}
}
