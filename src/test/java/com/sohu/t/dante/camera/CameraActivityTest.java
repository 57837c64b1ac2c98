/*
 * Tests CameraActivity under Robolectric in landscape, with shadows for the camera device, preview
 * surface and YUV codec and with MediaProviderStandIn installed for MediaStore queries. setUp
 * writes a red 640x480 JPEG that ShadowCameraDevice hands back as each picture. It also clears the
 * static multi-shot lists held by CameraActivity and NoSearchActivity and logs the app out.
 * tearDown releases the CameraHolder singleton. Helpers tap bands of the mode switch, press the
 * shutter, advance the main looper or the wall clock, and read results from the next started
 * intent, the thumbnail grid or the on-screen hint.
 */
package com.sohu.t.dante.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sohu.t.dante.AccountActivity;
import com.sohu.t.dante.FeedbackActivity;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.SettingActivity;
import com.sohu.t.dante.TaskActivity;
import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.dante.xj.DanteGifActivity;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;
import com.sohu.t.stubs.ShadowCameraDevice;
import com.sohu.t.stubs.ShadowPreviewSurfaceView;
import com.sohu.t.stubs.ShadowYuvImageCodec;
import com.sohu.t.stubs.media.MediaProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The camera screen on the camera stand-in, fed with a red 640x480 JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDevice.class, ShadowPreviewSurfaceView.class,
        ShadowYuvImageCodec.class}, qualifiers = "land")
public class CameraActivityTest {
    // Band indexes on the mode switch, counted from the top. Band 2 has no constant here.
    private static final int GIF = 0, MULTI = 1, VIDEO = 3;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // The JPEG handed back for every capture. Saved files are compared to its bytes.
    private File picture;
    // Kept so a test can pause, stop and destroy the activity and then start a new one.
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        MediaProviderStandIn.install();
        picture = tmp.newFile("shot.jpg");
        Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowCameraDevice.setPicture(picture);
        // The camera opens normally unless a test flips this to true before start().
        ShadowCameraDevice.setInUse(false);
        // These lists are static, so shots from an earlier test would otherwise stay in the grid
        // and in mMultiBitmapList.
        CameraActivity.clearMultiImages();
        NoSearchActivity.removeAllMultiBitmapList();
        // Clearing passportWeibo and passwordWeibo gives a logged-out state. The options-menu test
        // relies on this to see menu_login rather than menu_setup.
        com.sohu.t.dante.Config.passportWeibo = "";
        com.sohu.t.dante.Config.passwordWeibo = "";
    }

    @After
    public void tearDown() {
        CameraHolder.instance().release();
    }

    private CameraActivity start() {
        // setup() takes the activity through create, start, resume and visible. Then 300 ms of
        // looper time lets its delayed start-up work run.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        idle(300);
        return controller.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets time pass on the wall clock (which the app reads) and the main looper together. */
    private static void runFor(long ms) throws InterruptedException {
        // Sleeps in 10 ms steps and advances the looper by the same step each time. Example:
        // runFor(1100) makes about 110 rounds.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle(10);
        }
    }

    /** Lifts a finger on the mode switch over the band of the state. */
    private static void slideSwitchTo(Activity a, int state) {
        View set = a.findViewById(R.id.camera_switch_set);
        // The switch is split into four equal bands and the touch aims at the band's centre.
        // Example: MULTI on a 400-pixel-tall switch gives y = 400 * 1.5 / 4 = 150.
        float y = set.getHeight() * (state + 0.5f) / 4;
        long t = SystemClock.uptimeMillis();
        // Down and up share one time and position, so the switch gets a tap with no movement. x =
        // 5 stays near its left edge.
        set.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        set.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        idle(300);
    }

    /** Presses the shutter and waits out the capture and the preview restart. */
    private static void shoot(Activity a) {
        a.findViewById(R.id.shutter_button).performClick();
        idle(1300);
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String dataOf(Activity a, Uri uri) {
        // Resolves a content Uri to its file path through the DATA column, failing if the query
        // finds no row.
        Cursor c = a.getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        return c.getString(0);
    }

    private static boolean cellHoldsShot(GridView grid, int position) {
        // A fresh view is built from the adapter for the position. A cell holds a shot when its
        // delete_item badge is visible.
        View cell = grid.getAdapter().getView(position, null, grid);
        return cell.findViewById(R.id.delete_item).getVisibility() == View.VISIBLE;
    }

    private static String hint(Activity a) {
        // The hint is a view added through the window manager, not part of the layout. Every view
        // the shadow window manager holds is searched for a message TextView, and null means no
        // hint is shown.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View v : wm.getViews()) {
            TextView message = v.findViewById(R.id.message);
            if (message != null) return message.getText().toString();
        }
        return null;
    }

    @Test
    public void singlePhotoIsSavedAndOpensTheFilterScreen() throws Exception {
        CameraActivity a = start();
        // In the starting single mode one press opens DanteFilterImageActivity after 100 ms. Its
        // data Uri must resolve to a file in CAMERA_IMAGE_BUCKET_NAME holding exactly the camera's
        // JPEG bytes.
        a.findViewById(R.id.shutter_button).performClick();
        idle(100);
        Intent filter = next(a, DanteFilterImageActivity.class);
        File saved = new File(dataOf(a, filter.getData()));
        assertEquals(new File(ImageManager.CAMERA_IMAGE_BUCKET_NAME), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void multiShotFillsTheGridATapRemovesAndOneShotGoesToTheFilter() {
        CameraActivity a = start();
        slideSwitchTo(a, MULTI);
        shoot(a);
        shoot(a);
        GridView grid = a.findViewById(R.id.thumbnain_panel_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.thumbnail_panel).getVisibility());
        // The multi-shot grid has six cells and fills from the last: after two shots positions 5
        // and 4 hold them, 3 is still empty, and no screen has started.
        assertEquals(6, grid.getAdapter().getCount());
        assertTrue(cellHoldsShot(grid, 5));
        assertTrue(cellHoldsShot(grid, 4));
        assertFalse(cellHoldsShot(grid, 3));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Tapping a filled cell removes its shot, leaving only position 5. Next step with one shot
        // then goes to the filter screen.
        shadowOf(grid).performItemClick(4);
        assertTrue(cellHoldsShot(grid, 5));
        assertFalse(cellHoldsShot(grid, 4));
        a.findViewById(R.id.btn_next_step).performClick();
        Intent filter = next(a, DanteFilterImageActivity.class);
        assertTrue(new File(dataOf(a, filter.getData())).exists());
    }

    @Test
    public void sixthShotOpensThePuzzleWithAllSix() {
        CameraActivity a = start();
        slideSwitchTo(a, MULTI);
        // The sixth shot fills the grid and opens DantePuzzleImageActivity with no next-step tap.
        // The six Uris in EXTRA_STREAM must be distinct and each backed by an existing file.
        for (int i = 0; i < 6; i++) {
            shoot(a);
        }
        Intent puzzle = next(a, DantePuzzleImageActivity.class);
        ArrayList<Uri> uris = puzzle.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(6, new HashSet<Uri>(uris).size());
        for (Uri uri : uris) {
            assertTrue(new File(dataOf(a, uri)).exists());
        }
    }

    @Test
    public void manualGifShotsGoToTheGifScreen() {
        CameraActivity a = start();
        slideSwitchTo(a, GIF);
        // Manual GIF mode uses a longer grid: after two shots position 19 holds one, so it has at
        // least twenty cells.
        a.findViewById(R.id.gif_mode_manual).performClick();
        idle(100);
        shoot(a);
        shoot(a);
        assertTrue(cellHoldsShot((GridView) a.findViewById(R.id.thumbnain_panel_list), 19));
        a.findViewById(R.id.btn_next_step).performClick();
        next(a, DanteGifActivity.class);
        // Next step hands both frames over through the static NoSearchActivity.mMultiBitmapList,
        // each 220 pixels wide.
        assertEquals(2, NoSearchActivity.mMultiBitmapList.size());
        assertEquals(220, NoSearchActivity.mMultiBitmapList.get(0).getWidth());
    }

    @Test
    public void autoGifTakesTwentyPreviewFramesAndCountsDown() throws Exception {
        CameraActivity a = start();
        slideSwitchTo(a, GIF);
        // In GIF mode without the manual option, one shutter press starts timed capture. runFor
        // moves the wall clock along with the looper while it runs.
        a.findViewById(R.id.shutter_button).performClick();
        runFor(1100);
        TextView counter = a.findViewById(R.id.pic_counter);
        assertEquals(View.VISIBLE, counter.getVisibility());
        int left = Integer.parseInt(counter.getText().toString());
        // At one frame per 250 ms, 1100 ms covers about 4.4 frames, so the counter reads 20 - 4 =
        // 16 or a little more. Below 20 shows capture has begun.
        assertTrue("one frame per 250 ms: " + left, left >= 16 && left < 20);
        Intent gif = null;
        // Waits up to 2000 rounds of runFor(10), at least 20 seconds, for the GIF screen to start.
        for (int i = 0; i < 2000 && gif == null; i++) {
            runFor(10);
            gif = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(gif);
        assertEquals(DanteGifActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(20, NoSearchActivity.mMultiBitmapList.size());
        Bitmap frame = NoSearchActivity.mMultiBitmapList.get(19);
        assertEquals(220, frame.getWidth());
        // The centre pixel of the last frame must still be strongly red, showing it was built from
        // the red picture fed to the preview.
        int pixel = frame.getPixel(110, 110);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void flashCyclesAutoOnOffAndIsKept() {
        CameraActivity a = start();
        ImageView flash = a.findViewById(R.id.flash_control);
        String[] modes = {"auto", "on", "off"};
        int[] icons = {R.drawable.ic_viewfinder_flash_auto, R.drawable.ic_viewfinder_flash_on,
                R.drawable.ic_viewfinder_flash_off};
        // From the starting state the clicks give auto, then on, then off. Each mode is written to
        // pref_camera_flashmode_key and shown by its matching icon.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            idle(100);
            assertEquals(modes[i], PreferenceManager.getDefaultSharedPreferences(a)
                    .getString("pref_camera_flashmode_key", null));
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }
        // A fourth click, after off, leads to a restarted activity that shows the auto icon read
        // back from the default preferences.
        flash.performClick();
        idle(100);
        controller.pause().stop().destroy();
        a = start();
        flash = a.findViewById(R.id.flash_control);
        assertEquals(R.drawable.ic_viewfinder_flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modeSwitchIsKeptAcrossResume() {
        CameraActivity a = start();
        // The single-mode light is enabled at start. After choosing GIF, a pause and resume must
        // keep the GIF light on, the single light off and the GIF control panel visible.
        assertTrue(a.findViewById(R.id.single_camera_switch_icon_light).isEnabled());
        slideSwitchTo(a, GIF);
        controller.pause().resume();
        idle(300);
        assertTrue(a.findViewById(R.id.gif_camera_switch_icon_light).isEnabled());
        assertFalse(a.findViewById(R.id.single_camera_switch_icon_light).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gif_mode_control_panel).getVisibility());

        slideSwitchTo(a, MULTI);
        // A full destroy and a new start must still restore MULTI with its thumbnail panel, so the
        // mode outlives the activity instance.
        controller.pause().stop().destroy();
        a = start();
        assertTrue(a.findViewById(R.id.multi_camera_switch_icon_light).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.thumbnail_panel).getVisibility());
    }

    @Test
    public void videoSwitchOpensTheCamcorder() {
        CameraActivity a = start();
        // Choosing the video band starts CamcorderActivity and finishes the camera screen.
        slideSwitchTo(a, VIDEO);
        next(a, CamcorderActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void galleryButtonOpensTheGalleryAndInGifModeOffersGifSources() {
        CameraActivity a = start();
        a.findViewById(R.id.review_local_files).performClick();
        // Outside GIF mode the gallery opens with no mode extra. In GIF mode the button first
        // shows the gif_pw popup, whose gif_gif and gif_image choices open the gallery with mode 3
        // and mode 2.
        assertFalse(next(a, ImageGalleryActivity.class).hasExtra("mode"));

        slideSwitchTo(a, GIF);
        a.findViewById(R.id.review_local_files).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gif_pw).getVisibility());
        a.findViewById(R.id.gif_gif).performClick();
        assertEquals(3, next(a, ImageGalleryActivity.class).getIntExtra("mode", -1));
        a.findViewById(R.id.review_local_files).performClick();
        a.findViewById(R.id.gif_image).performClick();
        assertEquals(2, next(a, ImageGalleryActivity.class).getIntExtra("mode", -1));
    }

    @Test
    public void withoutStorageTheHintShowsAndNoShotIsTaken() {
        // With storage removed the no_storage hint shows at start. A shutter press then saves
        // nothing: no screen opens and the MediaStore image table stays empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CameraActivity a = start();
        assertEquals(a.getString(R.string.no_storage), hint(a));
        a.findViewById(R.id.shutter_button).performClick();
        idle(1300);
        assertNull(shadowOf(a).getNextStartedActivity());
        Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertEquals(0, c.getCount());
    }

    @Test
    public void fullStorageShowsTheHintAfterTheLastShot() {
        CameraActivity a = start();
        assertNull(hint(a));
        // The storage directory now reports 262144 blocks with none free or available. The
        // not_enough_space hint appears after the first shot, and only that shot reaches the grid:
        // cell 5 but not cell 4.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 0, 0);
        slideSwitchTo(a, MULTI);
        shoot(a);
        assertEquals(a.getString(R.string.not_enough_space), hint(a));
        shoot(a);
        GridView grid = a.findViewById(R.id.thumbnain_panel_list);
        assertTrue(cellHoldsShot(grid, 5));
        assertFalse(cellHoldsShot(grid, 4));
    }

    @Test
    public void optionsMenuOpensEachScreenAndExitAsksFirst() {
        CameraActivity a = start();
        // A PopupMenu supplies a real Menu for onPrepareOptionsMenu to fill. Each listed item must
        // then start its own screen.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.camera)).getMenu();
        assertTrue(a.onPrepareOptionsMenu(menu));
        int[] items = {R.id.menu_upload_manage, R.id.menu_advice, R.id.menu_about,
                R.id.menu_setting, R.id.menu_login};
        Class<?>[] screens = {TaskActivity.class, FeedbackActivity.class, AboutActivity.class,
                SettingActivity.class, LoginActivity.class};
        for (int i = 0; i < items.length; i++) {
            a.onOptionsItemSelected(menu.findItem(items[i]));
            next(a, screens[i]);
        }
        assertNull(menu.findItem(R.id.menu_setup));

        // With both credentials set, the same menu is prepared again: login is gone and setup
        // opens AccountActivity.
        com.sohu.t.dante.Config.passportWeibo = "user";
        com.sohu.t.dante.Config.passwordWeibo = "secret";
        assertTrue(a.onPrepareOptionsMenu(menu));
        assertNull(menu.findItem(R.id.menu_login));
        a.onOptionsItemSelected(menu.findItem(R.id.menu_setup));
        next(a, AccountActivity.class);

        // Back asks the exit question, and the negative button keeps the camera screen open.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog back = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.ask_for_exit_app), shadowOf(back).getMessage().toString());
        back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());

        // The exit item asks the same question. Only the positive answer starts a home-category
        // intent, finishes the activity and sets App's isExit.
        a.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.ask_for_exit_app), shadowOf(ask).getMessage().toString());
        assertFalse(a.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        assertTrue(com.sohu.t.dante.App.getInstance().isExit);
    }

    @Test
    public void cameraThatCannotOpenEndsInTheFatalErrorDialog() {
        // setInUse(true) makes the camera device refuse to open, so start ends in the
        // cannot_connect_camera dialog. Its neutral button finishes the activity.
        ShadowCameraDevice.setInUse(true);
        CameraActivity a = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(a.getString(R.string.cannot_connect_camera),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertTrue(a.isFinishing());
    }
}
