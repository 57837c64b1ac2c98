/*
 * Maps JPEG quality names to encoder quality numbers: normal 60, fine 80, superfine 90. Any other
 * name, null included, logs a warning and returns 85, so getQualityNumber("high") gives 85.
 */
package com.sohu.t.dante.camera;

import android.util.Log;

import java.util.HashMap;

class JpegEncodingQualityMappings {
    private static final String TAG = "JpegEncodingQualityMappings";
    private static final int DEFAULT_QUALITY = 85;
    private static HashMap<String, Integer> mHashMap = 
        new HashMap<String, Integer>();
    static {
        mHashMap.put("normal", 60);
        mHashMap.put("fine", 80);
        mHashMap.put("superfine", 90);
    }
    public static int getQualityNumber(String jpegQuality) {
        Integer ret = mHashMap.get(jpegQuality);
        if (ret == null) {
            Log.w(TAG, "Unknown Jpeg quality: " + jpegQuality);
            ret = DEFAULT_QUALITY;
        }
        return ret;
    }
}
