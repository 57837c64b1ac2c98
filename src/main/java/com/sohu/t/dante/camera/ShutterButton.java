/*
 * Turns the button's pressed state and its clicks into two listener calls: a focus call on each
 * change of pressed state, and a click call after the normal click handling.
 */
package com.sohu.t.dante.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shutter. Pressing it asks for focus, releasing it lets focus go, a click takes the picture.
 */
public class ShutterButton extends RotateImageView {

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton button, boolean pressed);

        void onShutterButtonClick(ShutterButton button);
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        // drawableStateChanged runs for many kinds of state change, so the last pressed value is
        // kept in order to report only real press and release transitions.
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
            if (mListener != null) {
                mListener.onShutterButtonFocus(this, pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        // The normal click handling runs first, and its result is returned unchanged.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
