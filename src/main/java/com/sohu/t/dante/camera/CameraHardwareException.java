/*
 * Checked exception that only wraps the cause passed to its constructor.
 */
package com.sohu.t.dante.camera;

public class CameraHardwareException extends Exception {
    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
