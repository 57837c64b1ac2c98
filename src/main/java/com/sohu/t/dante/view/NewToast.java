/*
 * Builds toasts that show the app's transient_notification layout in place of the platform look:
 * the message, plus a warning image when isWarn is true. The shorter overloads all end in the
 * CharSequence form, and isWarn is false unless it is given.
 */
package com.sohu.t.dante.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.t.dante.R;

/**
 * The app's toast: the message on the toast frame, with the warning icon when the message tells of a fault.
 */
public class NewToast {

	public static Toast makeText(Context context, CharSequence text, int duration, boolean isWarn) {
		// Toast.makeText only sets the duration here; its view is replaced just below.
		Toast toast = Toast.makeText(context, text, duration);
		View view = LayoutInflater.from(context).inflate(R.layout.transient_notification, null);
		((TextView) view.findViewById(R.id.toast_message)).setText(text);
		view.findViewById(R.id.toast_img).setVisibility(isWarn ? View.VISIBLE : View.GONE);
		toast.setView(view);
		return toast;
	}

	public static Toast makeText(Context context, int resId, int duration, boolean isWarn) {
		return makeText(context, context.getResources().getText(resId), duration, isWarn);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration, false);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, resId, duration, false);
	}
}
