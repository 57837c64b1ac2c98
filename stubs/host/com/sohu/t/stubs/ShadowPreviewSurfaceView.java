/*
 * Stand-in for the display surface behind a SurfaceView (a Robolectric shadow, registered by the
 * runs with @Config(shadows = ...) next to ShadowCameraDevice). Robolectric's SurfaceView never
 * gets a surface; here, as on a device, the holder gets one once the view is laid out in a window
 * and tells its callbacks surfaceCreated and surfaceChanged (again on each new size), and
 * surfaceDestroyed when the view leaves the window.
 */
package com.sohu.t.stubs;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * One Holder per view acts as its SurfaceHolder and, once attached, as its layout and detach
 * listener; its surface and last size decide whether a layout pass creates a surface, only reports
 * a new size, or does nothing.
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(holder);
        view.addOnAttachStateChangeListener(holder);
    }

    private class Holder implements SurfaceHolder, ViewTreeObserver.OnGlobalLayoutListener,
            View.OnAttachStateChangeListener {
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private Surface surface;
        private boolean creating;
        private int width, height;

        @Override
        public void onGlobalLayout() {
            int w = view.getWidth(), h = view.getHeight();
            if (w == 0 || h == 0 || (surface != null && w == width && h == height)) return;
            width = w;
            height = h;
            if (surface == null) {
                surface = new Surface();
                creating = true;
                for (Callback cb : new ArrayList<Callback>(callbacks)) cb.surfaceCreated(this);
            }
            for (Callback cb : new ArrayList<Callback>(callbacks)) {
                cb.surfaceChanged(this, PixelFormat.RGB_565, w, h);
            }
            creating = false;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            view.removeOnAttachStateChangeListener(this);
            if (surface == null) return;
            for (Callback cb : new ArrayList<Callback>(callbacks)) cb.surfaceDestroyed(this);
            surface = null;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Ignored here, so the surface keeps the view's size; a device's holder resizes the
         * surface to these values.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Always null here, even with a surface; a device's holder returns a Canvas once the
         * surface exists.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
