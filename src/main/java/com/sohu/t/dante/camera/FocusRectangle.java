package com.sohu.t.dante.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sohu.t.dante.R;

/**
 * The focus frame in the middle of the viewfinder: one look while focusing, one for success, one
 * for failure, nothing when idle.
 */
public class FocusRectangle extends View {

    public FocusRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showStart() {
        setBackgroundResource(R.drawable.focus_focusing);
    }

    public void showSuccess() {
        setBackgroundResource(R.drawable.focus_focused);
    }

    public void showFail() {
        setBackgroundResource(R.drawable.focus_focus_failed);
    }

    public void clear() {
        setBackgroundDrawable(null);
    }
}
