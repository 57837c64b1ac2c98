package com.sohu.t.stubs;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's media recorder (a Robolectric shadow of android.media.MediaRecorder,
 * registered by the runs with @Config(shadows = ShadowVideoRecorder.class)). Robolectric's
 * recorder keeps its state but writes nothing; this one writes the bytes of the video file the
 * run names (setVideo) to the output file on stop(). setFailStart(true) makes start() fail as a
 * busy device does.
 */
@Implements(MediaRecorder.class)
public class ShadowVideoRecorder extends ShadowMediaRecorder {
    private static File sVideo;
    private static boolean sFailStart;

    public static void setVideo(File video) {
        sVideo = video;
    }

    public static void setFailStart(boolean fail) {
        sFailStart = fail;
    }

    @Implementation
    @Override
    protected void start() {
        if (sFailStart) {
            throw new IllegalStateException("recorder start failed");
        }
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (sVideo != null && getOutputPath() != null) {
            try {
                Files.copy(sVideo.toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
