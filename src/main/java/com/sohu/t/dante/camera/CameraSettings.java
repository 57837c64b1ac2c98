package com.sohu.t.dante.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.sohu.t.dante.R;

import java.util.List;

/**
 * The camera preferences: keeps the stored values readable across versions and picks the picture
 * size.
 */
public class CameraSettings {
    private static final String KEY_VERSION = "pref_version_key";
    private static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";
    private static final int CURRENT_VERSION = 1;

    /**
     * Brings preferences written by an older version to the current form. A picture size that is
     * not "WxH" is dropped, so the size is chosen again.
     */
    public static void upgradePreferences(SharedPreferences pref) {
        int version = pref.getInt(KEY_VERSION, 0);
        if (version == CURRENT_VERSION) return;
        SharedPreferences.Editor editor = pref.edit();
        Object size = pref.getAll().get(KEY_PICTURE_SIZE);
        if (size != null && !String.valueOf(size).matches("\\d+x\\d+")) {
            editor.remove(KEY_PICTURE_SIZE);
        }
        editor.putInt(KEY_VERSION, CURRENT_VERSION);
        editor.commit();
    }

    /**
     * Sets the first size of pref_camera_picturesize_entryvalues that the camera supports and
     * stores it. Without a match the camera keeps its own size.
     */
    public static void initialCameraPictureSize(Context context, Camera.Parameters parameters) {
        List<Camera.Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null) return;
        for (String candidate : context.getResources().getStringArray(
                R.array.pref_camera_picturesize_entryvalues)) {
            if (setCameraPictureSize(candidate, supported, parameters)) {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(context).edit();
                editor.putString(KEY_PICTURE_SIZE, candidate);
                editor.commit();
                return;
            }
        }
    }

    /**
     * candidate is "WxH", for example "1024x768". Returns false when the camera does not support
     * it; the parameters are then left as they are.
     */
    public static boolean setCameraPictureSize(String candidate, List<Camera.Size> supported,
            Camera.Parameters parameters) {
        int index = candidate.indexOf('x');
        if (index == -1) return false;
        int width = Integer.parseInt(candidate.substring(0, index));
        int height = Integer.parseInt(candidate.substring(index + 1));
        for (Camera.Size size : supported) {
            if (size.width == width && size.height == height) {
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }
}
