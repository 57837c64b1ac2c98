/*
 * Draws the TextView content turned back by the stored angle around the view's centre, so the text
 * stays upright when the device turns.
 */
package com.sohu.t.dante.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn turned by the device orientation, like RotateImageView.
 */
public class RotateTextView extends TextView {
    private int mDegree = 0;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree) {
        // Maps any angle into 0..359 so that equal orientations compare equal: -90 becomes (-90 +
        // 360) % 360 = 270.
        degree = (degree % 360 + 360) % 360;
        if (degree == mDegree) return;
        mDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
