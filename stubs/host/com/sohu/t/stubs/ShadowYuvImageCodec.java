/*
 * Stand-in for the platform's YUV to JPEG codec behind YuvImage.compressToJpeg (a Robolectric
 * shadow, registered by the runs next to ShadowCameraDevice): Robolectric's YuvImage only calls a
 * native method that writes nothing. NV21 frames, as the camera stand-in sends them, are turned
 * into RGB and written as JPEG through Bitmap.compress.
 */
package com.sohu.t.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImageCodec {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = image.getYuvData();
        int w = image.getWidth(), h = image.getHeight();
        int uvRow = ((w + 1) / 2) * 2;
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = (yuv[y * w + x] & 0xff) - 16;
                int i = w * h + (y / 2) * uvRow + (x / 2) * 2;
                int v = (yuv[i] & 0xff) - 128, u = (yuv[i + 1] & 0xff) - 128;
                int r = clamp((298 * lum + 409 * v + 128) >> 8);
                int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * lum + 516 * u + 128) >> 8);
                argb[(y - rect.top) * rect.width() + (x - rect.left)] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bm = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
