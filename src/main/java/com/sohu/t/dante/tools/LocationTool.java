/*
 * Runs at most one location request at a time, through static state shared by all callers.
 * startLocation cancels any earlier request, registers the enabled providers and posts a timeout.
 * The first fix, the timeout, a disabled service or a request error each end in complete, which
 * tears everything down and calls the callback at most once.
 */
package com.sohu.t.dante.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sohu.t.dante.App;
import com.sohu.t.dante.Config;

/**
 * 定位工具：向系统的LocationManager请求一次定位，结果通过LocationCallback返回
 */
public class LocationTool {
	/** 定位成功，Config中的经纬度已更新 */
	public static final int LOC_SUCCESS = 0;
	/** 没有打开位置服务 */
	public static final int LOC_DISABLE = 1;
	/** 超时未定位到 */
	public static final int LOC_TIMEOUT = 2;
	/** 请求定位出错 */
	public static final int LOC_ERROR = 3;

	private static final long TIMEOUT = 30 * 1000;

	public interface LocationCallback {
		public void locationComplete(int errorCode);
	}

	private static LocationCallback callback;
	private static LocationManager locationManager;
	private static Handler handler;

	private static LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Config.latitudeString = String.valueOf(location.getLatitude());
			Config.longitudeString = String.valueOf(location.getLongitude());
			// The fix is stored in Config before the callback hears of success.
			complete(LOC_SUCCESS);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private static Runnable timeout = new Runnable() {
		@Override
		public void run() {
			complete(LOC_TIMEOUT);
		}
	};

	/**
	 * 开始定位，须在主线程调用；再次调用会取消上一次定位
	 */
	public static void startLocation(LocationCallback cb) {
		// Runs before handler is replaced, so the earlier timeout is removed from the handler it
		// was posted on.
		stopLocation();
		callback = cb;
		handler = new Handler(Looper.getMainLooper());
		locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With neither provider enabled, the callback runs at once, inside this call.
		if (!gps && !network) {
			complete(LOC_DISABLE);
			return;
		}
		try {
			// Zero time and zero distance take the first fix from whichever provider answers
			// first.
			if (network)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
			if (gps)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		} catch (Exception e) {
			e.printStackTrace();
			complete(LOC_ERROR);
			return;
		}
		handler.postDelayed(timeout, TIMEOUT);
	}

	/**
	 * 停止定位，不再回调
	 */
	public static void stopLocation() {
		if (handler != null)
			handler.removeCallbacks(timeout);
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
		}
		callback = null;
	}

	private static void complete(int code) {
		// The callback is read before stopLocation clears it; removing the updates and the timeout
		// first means no second result can follow.
		LocationCallback cb = callback;
		stopLocation();
		if (cb != null)
			cb.locationComplete(code);
	}
}
