package com.sohu.t.dante.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A knob with a fixed number of positions. Lifting a finger on the switch, or on a view added with
 * addTouchView, picks the position under it: the view is cut into equal bands along its longer
 * side, the first band at the top (or left). The listener hears of every real change; if it
 * answers false the knob goes back.
 */
public class Switcher extends ImageView implements View.OnTouchListener {

    public interface OnSwitchListener {
        // Returns false when the change cannot be made.
        boolean onSwitchChanged(Switcher source, int position);
    }

    private OnSwitchListener mListener;
    // The camera's mode switch has four positions; a smaller switch sets its own count.
    private int mMaxSwitchState = 4;
    private int mSwitch = 0;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mListener = listener;
    }

    public void setMaxSwitchState(int max) {
        mMaxSwitchState = max;
    }

    public void addTouchView(View v) {
        v.setOnTouchListener(this);
    }

    public void setSwitch(int position) {
        if (position < 0 || position >= mMaxSwitchState || position == mSwitch) return;
        int old = mSwitch;
        mSwitch = position;
        if (mListener != null && !mListener.onSwitchChanged(this, position)) {
            mSwitch = old;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean vertical = v.getHeight() >= v.getWidth();
            float pos = vertical ? event.getY() : event.getX();
            int length = vertical ? v.getHeight() : v.getWidth();
            if (length > 0) {
                int state = (int) (pos * mMaxSwitchState / length);
                setSwitch(Math.max(0, Math.min(mMaxSwitchState - 1, state)));
            }
        }
        return true;
    }
}
