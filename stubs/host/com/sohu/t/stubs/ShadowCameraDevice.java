/*
 * Stand-in for the camera device (a Robolectric shadow of android.hardware.Camera, registered by
 * the runs with @Config(shadows = ShadowCameraDevice.class)). Robolectric's ShadowCamera opens,
 * previews and focuses; this one adds what a device sends back: the 4-argument takePicture
 * answers with the JPEG bytes of the picture file the run names (setPicture, or the system
 * property camera.picture), and while a preview callback is set and the preview runs, that
 * picture is sent as NV21 frames of the preview size at the preview frame rate. Callbacks arrive
 * on the main looper, as a device sends them to a thread without a looper of its own.
 * setInUse(true) makes open() fail as when another app holds the camera.
 */
package com.sohu.t.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    private static File sPicture;
    private static boolean sInUse;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback frameCallback;
    private byte[] frame;
    private String frameSize;
    private boolean closed;

    public static void setPicture(File picture) {
        sPicture = picture;
    }

    public static void setInUse(boolean inUse) {
        sInUse = inUse;
    }

    @Implementation
    protected static Camera open() {
        if (sInUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open();
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        final byte[] data = jpegBytes();
        // The preview stops when a picture is taken, until startPreview.
        camera.stopPreview();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, camera);
                if (postview != null) postview.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(data, camera);
            }
        });
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        boolean start = frameCallback == null && cb != null;
        frameCallback = cb;
        if (start) {
            handler.postDelayed(nextFrame, frameInterval());
        } else if (cb == null) {
            handler.removeCallbacks(nextFrame);
        }
    }

    @Implementation
    protected void release() {
        super.release();
        closed = true;
        frameCallback = null;
        handler.removeCallbacks(nextFrame);
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (frameCallback == null) return;
            if (isPreviewing()) {
                invokePreviewCallback(previewFrame());
            }
            if (frameCallback != null) {
                handler.postDelayed(this, frameInterval());
            }
        }
    };

    private long frameInterval() {
        int fps = camera.getParameters().getPreviewFrameRate();
        return fps > 0 ? 1000 / fps : 100;
    }

    private static File picture() {
        if (sPicture != null) return sPicture;
        String path = System.getProperty("camera.picture");
        if (path == null) {
            throw new IllegalStateException("no picture for the camera: set camera.picture");
        }
        return new File(path);
    }

    private static byte[] jpegBytes() {
        try {
            byte[] bytes = Files.readAllBytes(picture().toPath());
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
                return bytes;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the camera picture", e);
        }
    }

    /** The picture scaled to the preview size, as NV21: a Y plane, then interleaved V and U at half size. */
    private byte[] previewFrame() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        String key = picture() + " " + w + "x" + h;
        if (key.equals(frameSize)) return frame;
        Bitmap bm = BitmapFactory.decodeFile(picture().getPath());
        bm = Bitmap.createScaledBitmap(bm, w, h, true);
        int[] argb = new int[w * h];
        bm.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * 2 * ((w + 1) / 2) + (x / 2) * 2;
                    nv21[i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        frame = nv21;
        frameSize = key;
        return nv21;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
