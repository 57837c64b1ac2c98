/*
 * Button whose label is drawn turned 90 degrees counter-clockwise in opaque red, centred in the
 * padded area. onDraw does not call the superclass, so the normal horizontal label is not drawn.
 */
package com.sohu.t.dante.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class RotateButton270 extends Button {
    private Paint mTextPaint;
    private int mTextSize = 0;
    private float mDensity = 0.0f;
    public RotateButton270(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = this.getResources().getDisplayMetrics().density;
        mTextSize = 18;
        // The 18 and the display density go to Util.dpToPx, and the result becomes the paint's
        // text size.
        mTextSize = Util.dpToPx(mTextSize, mDensity);
        mTextPaint = new Paint();
        mTextPaint.setARGB(0xFF, 0xFF, 0, 0);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight() - paddingTop - paddingBottom;
        
        int count = canvas.save();
        // Translating to the centre, rotating and translating back turns the canvas about the
        // centre point, and restoreToCount undoes it afterwards. Example: width 100, height 40,
        // text 60 wide and size 30 give x=(100-60)/2=20 and y=(30+40)/2-1=34.
        canvas.translate(width / 2, height / 2);
        canvas.rotate(-90.0F);
        canvas.translate(-width / 2, -height / 2);
        String text = this.getText().toString();
        int textWidth = (int) mTextPaint.measureText(text);
        canvas.drawText(this.getText().toString(), (width - textWidth) / 2, (mTextSize + height) / 2 - 1, mTextPaint);
        canvas.restoreToCount(count);
    }
}
