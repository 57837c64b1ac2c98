package com.sohu.t.dante.camera;

import android.hardware.Camera;

/**
 * Owns the one camera device of the app: screens open it through here and hand it back with
 * release(), so it is never opened twice.
 */
public class CameraHolder {
    private static CameraHolder sHolder;
    private Camera mCameraDevice;

    private CameraHolder() {
    }

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    public synchronized Camera open() throws CameraHardwareException {
        if (mCameraDevice == null) {
            try {
                mCameraDevice = Camera.open();
            } catch (RuntimeException e) {
                throw new CameraHardwareException(e);
            }
            // Camera.open() answers null on a device without a back camera.
            if (mCameraDevice == null) {
                throw new CameraHardwareException(new RuntimeException("no camera"));
            }
        }
        return mCameraDevice;
    }

    public synchronized void release() {
        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }
}
