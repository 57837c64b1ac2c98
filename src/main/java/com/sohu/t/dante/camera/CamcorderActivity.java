/*
 * Records video with the camera that CameraHolder shares. onResume opens the device, and onResume
 * and surfaceChanged both call startPreview, so the preview starts at whichever call finds both
 * the camera and the surface present. The first shutter press unlocks the camera for a
 * MediaRecorder that writes a timestamped .3gp file, and a Handler message redraws the elapsed
 * time every second. The second press stops the recorder, relocks the camera, inserts the file
 * into the video media store and opens ReviewMovieActivity with the new Uri. onPause stops any
 * recording and hands the camera back.
 */
package com.sohu.t.dante.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore.Video;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.R;
import com.sohu.t.dante.view.NewToast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 摄像：预览，快门开始录制并显示已录时间，再按快门停止，视频加入媒体库后进入预览页
 */
public class CamcorderActivity extends NoSearchActivity implements SurfaceHolder.Callback,
        ShutterButton.OnShutterButtonListener {
    /**
     * This is the only message code the Handler acts on. stopVideoRecording removes pending copies
     * so the clock stops with the recording.
     */
    private static final int UPDATE_RECORD_TIME = 1;

    private Camera mCameraDevice;
    private SurfaceHolder mSurfaceHolder;
    private MediaRecorder mMediaRecorder;
    /**
     * True from a successful MediaRecorder.start until stopVideoRecording. It decides what the
     * shutter does, blocks the switch to CameraActivity and ends the clock loop.
     */
    private boolean mMediaRecorderRecording = false;
    /**
     * uptimeMillis at the moment recording starts, used as the base for the elapsed time shown.
     */
    private long mRecordingStartTime;
    private String mVideoFilename;
    /**
     * Wall-clock time when recording starts. It names the file and becomes DATE_TAKEN in the media
     * store.
     */
    private long mDateTaken;
    private TextView mRecordingTimeView;
    private ShutterButton mShutterButton;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_RECORD_TIME) {
                updateRecordingTime();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.mFirstPageMode = Config.MODE_CAMCORDER;
        setContentView(R.layout.camcorder_activity_layout);
        SurfaceView preview = (SurfaceView) findViewById(R.id.surface_view);
        preview.getHolder().addCallback(this);
        mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);
        findViewById(R.id.video_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch to the photo screen is ignored while recording, so this path never
                // finishes the activity while the recorder runs.
                if (!mMediaRecorderRecording) {
                    startActivity(new Intent(CamcorderActivity.this, CameraActivity.class));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Config.mFirstPageMode = Config.MODE_CAMCORDER;
        try {
            // On CameraHardwareException the error goes through Util.showFatalErrorAndFinish and
            // startPreview is skipped.
            mCameraDevice = CameraHolder.instance().open();
        } catch (CameraHardwareException e) {
            Util.showFatalErrorAndFinish(this, getString(R.string.camera_error_title),
                    getString(R.string.cannot_connect_camera));
            return;
        }
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cut short here is stopped and its file kept, but it is not added to the
        // media store and no review opens; only the shutter path does that.
        if (mMediaRecorderRecording) {
            stopVideoRecording();
        }
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
            // The device goes back to CameraHolder, which releases it so the next resume or screen
            // can open it again.
            CameraHolder.instance().release();
            mCameraDevice = null;
        }
    }

    private void startPreview() {
        // Called from both onResume and surfaceChanged. It does nothing until both the camera and
        // the surface holder are set.
        if (mCameraDevice == null || mSurfaceHolder == null) {
            return;
        }
        try {
            mCameraDevice.setPreviewDisplay(mSurfaceHolder);
            mCameraDevice.startPreview();
        } catch (IOException e) {
            Util.showFatalErrorAndFinish(this, getString(R.string.camera_error_title),
                    getString(R.string.cannot_connect_camera));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The holder is kept for startPreview and for the recorder's preview surface;
        // surfaceDestroyed clears it.
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    @Override
    public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
    }

    @Override
    public void onShutterButtonClick(ShutterButton button) {
        // The first press starts recording. The second stops it, registers the file and opens the
        // review, and a null Uri from the insert shows an error instead.
        if (mMediaRecorderRecording) {
            stopVideoRecording();
            gotoReview(addVideoToMediaStore());
        } else {
            startVideoRecording();
        }
    }

    private void startVideoRecording() {
        if (mCameraDevice == null) {
            return;
        }
        if (!ImageManager.hasStorage()) {
            NewToast.makeText(this, R.string.no_storage, LONG_TOAST_TIME, true).show();
            return;
        }
        // The camera folder is created if missing. The file name is the video_file_name_format
        // pattern applied to mDateTaken, plus .3gp.
        new File(ImageManager.CAMERA_IMAGE_BUCKET_NAME).mkdirs();
        mDateTaken = System.currentTimeMillis();
        mVideoFilename = ImageManager.CAMERA_IMAGE_BUCKET_NAME + "/"
                + new SimpleDateFormat(getString(R.string.video_file_name_format)).format(new Date(mDateTaken)) + ".3gp";

        // The camera must be unlocked before MediaRecorder.setCamera can use it. Both the failure
        // path and stopVideoRecording call lock() again to take it back.
        mCameraDevice.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCameraDevice);
        // MediaRecorder requires this order: sources before the output format, then encoders and
        // the output file after it.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
        mMediaRecorder.setOutputFile(mVideoFilename);
        // Without a surface holder the recorder is given a null preview surface.
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder == null ? null : mSurfaceHolder.getSurface());
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCameraDevice.lock();
            new File(mVideoFilename).delete();
            NewToast.makeText(this, R.string.error_video_info, LONG_TOAST_TIME, true).show();
            return;
        }
        mMediaRecorderRecording = true;
        // updateRecordingTime draws 00:00 now and then reschedules itself every second.
        mRecordingStartTime = SystemClock.uptimeMillis();
        mShutterButton.setImageResource(R.drawable.btn_ic_video_record_stop);
        mRecordingTimeView.setTextColor(getResources().getColor(R.color.recording_time_elapsed_text));
        mRecordingTimeView.setVisibility(View.VISIBLE);
        updateRecordingTime();
    }

    private void stopVideoRecording() {
        // Removing pending ticks ends the one-second clock loop.
        mHandler.removeMessages(UPDATE_RECORD_TIME);
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // 录制时间过短时没有数据
        }
        // Release and relock run whether or not stop threw, which returns the camera to preview
        // use.
        mMediaRecorder.release();
        mMediaRecorder = null;
        mCameraDevice.lock();
        mMediaRecorderRecording = false;
        mShutterButton.setImageResource(R.drawable.btn_ic_video_record);
        mRecordingTimeView.setVisibility(View.GONE);
    }

    private Uri addVideoToMediaStore() {
        File file = new File(mVideoFilename);
        // The file name serves as both title and display name. insert can return null, and
        // gotoReview handles that case.
        ContentValues values = new ContentValues(7);
        values.put(Video.Media.TITLE, file.getName());
        values.put(Video.Media.DISPLAY_NAME, file.getName());
        values.put(Video.Media.DATE_TAKEN, mDateTaken);
        values.put(Video.Media.MIME_TYPE, "video/3gpp");
        values.put(Video.Media.DATA, mVideoFilename);
        values.put(Video.Media.SIZE, file.length());
        return getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void gotoReview(Uri uri) {
        if (uri == null) {
            NewToast.makeText(this, R.string.error_video_info, LONG_TOAST_TIME, true).show();
            return;
        }
        Intent intent = new Intent(this, ReviewMovieActivity.class);
        intent.setData(uri);
        intent.putExtra("video_file_name", mVideoFilename);
        intent.putExtra(ReviewMovieActivity.LOCAL_VIDEO, false);
        // VIDEO_SIZE is in whole megabytes, truncated: a 3,500,000-byte file gives 3,500,000 /
        // 1,048,576 = 3.
        intent.putExtra(ReviewMovieActivity.VIDEO_SIZE, (int) (new File(mVideoFilename).length() / (1024 * 1024)));
        startActivity(intent);
    }

    private void updateRecordingTime() {
        if (!mMediaRecorderRecording) {
            return;
        }
        // Elapsed whole seconds are shown as minutes and seconds, e.g. 125 s gives 02:05. Minutes
        // are not wrapped at 60.
        long seconds = (SystemClock.uptimeMillis() - mRecordingStartTime) / 1000;
        mRecordingTimeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        // Each call queues the next one a second later. The loop ends when the flag is false or
        // the message is removed.
        mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
    }
}
