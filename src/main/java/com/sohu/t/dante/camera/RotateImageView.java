package com.sohu.t.dante.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn turned by the device orientation, so icons stay upright while
 * the screen itself stays in landscape.
 */
public class RotateImageView extends ImageView {
    private int mDegree = 0;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree) {
        degree = (degree % 360 + 360) % 360;
        if (degree == mDegree) return;
        mDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        // The device turned clockwise by mDegree, so the content turns back by the same amount.
        canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
