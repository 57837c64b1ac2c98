/*
 * Records a video through CamcorderActivity and reviews it in ReviewMovieActivity, with the
 * camera, preview surface and recorder replaced by Robolectric shadows. setUp gives
 * ShadowVideoRecorder a 3 MiB + 10 byte file to produce and resets the shadows' static flags.
 * tearDown releases the CameraHolder singleton so the next test can take the camera again. The
 * recording test advances the main looper's clock to drive the on-screen timer. The review tests
 * build the review screen from an intent over a registered video.
 */
package com.sohu.t.dante.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.stubs.ShadowCameraDevice;
import com.sohu.t.stubs.ShadowPreviewSurfaceView;
import com.sohu.t.stubs.ShadowVideoRecorder;
import com.sohu.t.stubs.media.MediaProviderStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Record a video on the camera and recorder stand-ins, then review it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowCameraDevice.class, ShadowPreviewSurfaceView.class, ShadowVideoRecorder.class})
public class VideoTest {
    // A fresh folder for each test, deleted afterwards, holding the recorder's file.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        MediaProviderStandIn.install();
        File video = tmp.newFile("in.3gp");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            // setLength gives the file its size without writing any data; 3 MiB + 10 bytes comes
            // to 3 in whole MiB.
            f.setLength(3 * 1024 * 1024 + 10);
        }
        ShadowVideoRecorder.setVideo(video);
        // The static flags on the shadows are set every time, so a test that sets failStart or
        // marks the camera busy does not affect the next one.
        ShadowVideoRecorder.setFailStart(false);
        ShadowCameraDevice.setInUse(false);
        // Empty credentials mean not signed in; reviewPlaysAndGoesOnToLoginOrShare sets them
        // partway through to take the share branch.
        Config.passportWeibo = "";
        Config.passwordWeibo = "";
    }

    @After
    public void tearDown() {
        // Releases the camera opened by the activity, which the test never finishes.
        CameraHolder.instance().release();
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs whatever falls due, such as the recording
        // timer's updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void recordThenReview() {
        CamcorderActivity activity = Robolectric.buildActivity(CamcorderActivity.class).setup().get();
        // Opening the camcorder also sets the app's first-page mode.
        assertEquals(Config.MODE_CAMCORDER, Config.mFirstPageMode);
        ShutterButton shutter = (ShutterButton) activity.findViewById(R.id.shutter_button);
        shutter.performClick();
        // 2.1 seconds of looper time passes the timer's two-second tick, so it reads "00:02".
        idle(2100);
        TextView time = (TextView) activity.findViewById(R.id.recording_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("00:02", time.getText().toString());
        shutter.performClick();

        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewMovieActivity.class.getName(), review.getComponent().getClassName());
        // The default is true, so a missing extra would fail.
        assertFalse(review.getBooleanExtra(ReviewMovieActivity.LOCAL_VIDEO, true));
        // 3 MiB + 10 bytes, in whole MiB, is 3.
        assertEquals(3, review.getIntExtra(ReviewMovieActivity.VIDEO_SIZE, -1));
        // The review Uri resolves to a row whose DATA path matches the file-name extra and whose
        // file has the recorded length.
        try (Cursor c = activity.getContentResolver().query(review.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            String path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
            assertEquals(review.getStringExtra("video_file_name"), path);
            assertEquals(3 * 1024 * 1024 + 10, new File(path).length());
        }
    }

    @Test
    public void aRecorderThatFailsToStartLeavesNoFile() {
        ShadowVideoRecorder.setFailStart(true);
        CamcorderActivity activity = Robolectric.buildActivity(CamcorderActivity.class).setup().get();
        activity.findViewById(R.id.shutter_button).performClick();
        // A failed start shows the video error toast and never shows the timer.
        assertEquals(activity.getString(R.string.error_video_info), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.recording_time).getVisibility());
        // The failed start leaves no .3gp in the camera folder.
        assertEquals(0, MediaProviderStandIn.cameraDir().list((d, n) -> n.endsWith(".3gp")).length);
    }

    private ReviewMovieActivity review() {
        Uri uri = MediaProviderStandIn.putVideo("v.3gp", 1000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 1L);
        Intent intent = new Intent().setData(uri).putExtra(ReviewMovieActivity.LOCAL_VIDEO, false);
        ReviewMovieActivity activity = Robolectric.buildActivity(ReviewMovieActivity.class, intent).setup().get();
        // Lets the review screen's posted setup work run for 100 ms of looper time.
        idle(100);
        return activity;
    }

    @Test
    public void reviewPlaysAndGoesOnToLoginOrShare() {
        ReviewMovieActivity activity = review();
        View play = activity.findViewById(R.id.image_view_controller);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());

        // Without credentials, next step goes to login, tagged as a share of a video.
        activity.findViewById(R.id.btn_next_step).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LoginActivity.LoginAction.LOGIN_ACTION_SHARE, login.getSerializableExtra(LoginActivity.LOGIN_ACTION));
        assertEquals(MaintainStatusData.FileType.TYPE_VIDEO, login.getSerializableExtra(LoginActivity.LOGIN_CONTENT_TYPE));

        Config.passportWeibo = "alice";
        Config.passwordWeibo = "secret";
        // With credentials set, the same button goes straight to sharing and closes the review.
        activity.findViewById(R.id.btn_next_step).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(MaintainStatusData.FileType.TYPE_VIDEO, share.getSerializableExtra("share_upload_type"));
        assertNotNull(share.getData());
        assertTrue(activity.isFinishing());
    }
}
