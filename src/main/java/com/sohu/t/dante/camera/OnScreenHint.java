/*
 * Shows a text view as an overlay window through the WindowManager until cancel() is called.
 * makeText inflates the layout and sets its message; show() adds the view and cancel() removes it,
 * with mShown keeping the two calls paired so that repeated calls do nothing.
 */
package com.sohu.t.dante.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sohu.t.dante.R;

/**
 * A message over the screen like a toast, but it stays until cancel() is called.
 */
public class OnScreenHint {
    private final WindowManager mWM;
    private final View mView;
    private boolean mShown;

    private OnScreenHint(Context context) {
        mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent because the window manager, not a view group, hosts the view.
        mView = LayoutInflater.from(context).inflate(R.layout.on_screen_hint, null);
    }

    public static OnScreenHint makeText(Context context, CharSequence text) {
        OnScreenHint hint = new OnScreenHint(context);
        hint.setText(text);
        return hint;
    }

    public void setText(CharSequence s) {
        ((TextView) mView.findViewById(R.id.message)).setText(s);
    }

    public void show() {
        if (mShown) return;
        // Not focusable and not touchable, so key and touch events go to the window beneath while
        // the hint is up.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        mWM.addView(mView, params);
        mShown = true;
    }

    public void cancel() {
        if (!mShown) return;
        mWM.removeView(mView);
        mShown = false;
    }
}
