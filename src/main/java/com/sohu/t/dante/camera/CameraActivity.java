/*
 * Runs the camera screen. It opens the camera through CameraHolder, shows its preview on a
 * SurfaceView, and offers single, multi and GIF capture modes through a switcher, plus a jump to
 * video. Single shots are stored and opened in the filter screen. Multi shots fill a six-cell
 * thumbnail grid and then go to the filter or puzzle screen. GIF mode either samples preview
 * frames every 250 ms (auto) or collects up to twenty stills (manual) before opening the GIF
 * screen. onCreate opens the preview on a helper thread and joins it, onResume restores the mode
 * and finishes setup through handler messages, and onPause tears the camera down; deferred work
 * runs as MainHandler messages, and static fields keep the mode and image lists across instances.
 */
package com.sohu.t.dante.camera;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.R;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.dante.xj.DanteGifActivity;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CameraActivity extends NoSearchActivity implements
        View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, Switcher.OnSwitchListener {

    /**
     * Set to true by ErrorCallback when the camera reports that its media server died; being
     * static and public, the flag outlives this activity instance.
     */
    public static boolean mMediaServerDied = false;
    private static final String STATE_SCROLL_POSITION = "thumb_list_scroll_position";
    private int mThumbGridScrollPosition;

    private static final String TAG = "camera";
    private static final int CROP_MSG = 1;
    private static final int FIRST_TIME_INIT = 2;
    /**
     * Positions of the main mode switcher as reported to onSwitchChanged. They differ from the
     * CAMERA_* mode values further down, so initMode maps each mode to its switcher position by
     * hand.
     */
    private static final byte SWITCH_GIF_CAMERA = 0;
    private static final byte SWITCH_MULTI_CAMERA = 1;
    private static final byte SWITCH_SINGLE_CAMERA = 2;
    private static final byte SWITCH_VIDEO = 3;

    private static final int CLEAR_SCREEN_DELAY = 4;
    /**
     * Bit flags for setCameraParameters, which tests each bit with a mask; UPDATE_PARAM_ALL is -1,
     * so every bit is set and every subset is applied.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    private static final int UPDATE_PARAM_ZOOM = 2;
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_ALL = -1;
    private static final int FOCUS_BEEP_VOLUME = 90;
    /**
     * The double-tap zoom toggle acts only in ZOOM_STOPPED, which startPreview restores each time
     * the preview starts.
     */
    private static final int ZOOM_STOPPED = 0;
    private static final int ZOOM_START = 1;
    private static final int ZOOM_STOPPING = 2;

    /**
     * onSnap sets SNAPSHOT_IN_PROGRESS and startPreview puts it back to IDLE, so a second capture
     * cannot begin until the preview has been restarted.
     */
    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;

    private View mTaskMsg;
    private SurfaceHolder mSurfaceHolder = null;
    private int mZoomState = ZOOM_STOPPED;
    private boolean mSmoothZoomSupported = false;
    private int mZoomMax;
    private int mTargetZoomValue;
    private int mZoomValue;
    /**
     * Parameter subsets (UPDATE_PARAM_* bits) that wait until the camera is idle;
     * setCameraParametersWhenIdle ORs new bits in and clears the field once they are applied.
     */
    private int mUpdateSet;

    /**
     * Name of the temporary file that onActivityResult deletes after forwarding a crop result.
     */
    private static final String sTempCropFilename = "crop-temp";

    private Camera mCameraDevice;
    private ContentProviderClient mMediaProviderClient;
    private SurfaceView mSurfaceView;
    private Camera.Parameters mParameters;
    private Camera.Parameters mInitialParams;
    /**
     * True from onPause until onResume; callbacks, handlers and click paths check it so they drop
     * work that would reach a closed camera.
     */
    private boolean mPausing;
    private boolean mFirstTimeInitialized;
    /**
     * Orientation after the +90 shift and ImageManager.roundOrientation; it rotates the UI icons
     * and is passed as the orientation of stored images.
     */
    private int mLastOrientation = 0;
    /**
     * Set to true in onCreate; with it set, the restart decision in JpegPictureCallback depends
     * only on the camera mode.
     */
    private boolean mQuickCapture;

    private int mStatus = IDLE;

    private ImageCapture mImageCapture = null;

    private boolean mPreviewing;
    /**
     * Written by the preview thread in onCreate and read after the join; when true, onResume skips
     * its own startPreview attempt.
     */
    private boolean mStartPreviewFail = false;

    /**
     * Focus states: autoFocus moves to FOCUSING, a shutter click during focusing moves to
     * FOCUSING_SNAP_ON_FINISH, the focus callback sets SUCCESS or FAIL, and clearFocusState
     * returns to FOCUS_NOT_STARTED, the only state isCameraIdle accepts.
     */
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;
    private int mFocusState = FOCUS_NOT_STARTED;
    private String mFocusMode;
    private ContentResolver mContentResolver;

    /**
     * True when the activity was launched with ACTION_IMAGE_CAPTURE; the control layout is then
     * not inflated and captured JPEG bytes are kept in memory instead of stored.
     */
    private boolean mIsImageCaptureIntent;

    private LinearLayout mGifPW;

    /**
     * Tracks whether mReceiver is registered, so onPause unregisters it only once even if
     * installIntentFilter ran more than once.
     */
    private boolean mDidRegister = false;

    private SharedPreferences mPreferences;

    private final ShutterCallback mShutterCallback = new ShutterCallback();

    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();

    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();

    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();

    private final CameraPreviewCallback mCameraPreviewCallback = new CameraPreviewCallback();

    private final ErrorCallback mErrorCallback = new ErrorCallback();

    private final ZoomSeekBarChangedListener mZoomSeekBarChangeListener = new ZoomSeekBarChangedListener();

    /**
     * Created while the activity is constructed, so its messages run on the UI thread; message
     * codes are the int constants declared in this class.
     */
    private final Handler mHandler = new MainHandler();

    /**
     * Timestamps from System.currentTimeMillis; the capture callbacks subtract them to fill the
     * latency fields below, which are written to the log.
     */
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    public  long mShutterToPictureDisplayedTime;
    public  long mPictureDisplayedToJpegCallbackTime;
    public  long mJpegCallbackFinishTime;
    public  long mAutoFocusTime;
    public  long mShutterLag;

    /**
     * Starts true and is cleared for the rest of the instance by updateCameraParametersPreference
     * when the camera lists fewer than two flash modes; mode switches then leave the flash button
     * hidden.
     */
    private boolean mSupportFlash = true;

    /**
     * Number of cells in the multi-shot grid; reaching it sends the user to the next step
     * automatically.
     */
    private static final byte MAX_MULTI_IMAGE = 6;

    /**
     * Number of frames in an auto GIF, and number of grid cells and stills in manual GIF mode.
     */
    private static final int MAX_GIF_IMAGE_COUNT = 20;

    /**
     * Preference values that setPictureQuality toggles between.
     */
    private String JPEG_QUALITY_NORMAL = "fine";
    private String JPEG_QUALITY_FINE = "superfine";

    private String mJpegQuality = JPEG_QUALITY_NORMAL;

    public static final byte CAMERA_SINGLE = 0;
    public static final byte CAMERA_MULTI = 1;
    public static final byte CAMERA_GIF = 2;

    /**
     * Static, so captured images survive the activity being left and recreated. addMultiImage
     * appends to this list and the bitmap list together, so in multi mode thumbnail i belongs to
     * URI i.
     */
    private static ArrayList<Uri> mMultiImageUriList = new ArrayList<Uri>();

    private static ArrayList<Bitmap> mMultiImageList = new ArrayList<Bitmap>();

    /**
     * Current capture mode, shared across instances; setCameraMode keeps the previous value in
     * mLastCameraMode, and initMode rebuilds the screen from it on every resume.
     */
    public static int mCameraMode = CAMERA_SINGLE;

    public static int mLastCameraMode = mCameraMode;

    private RotateImageView mFlashControl;

    private Switcher mSwitcher;

    private Switcher mGifModeSwitcher;

    private View mGifModeControlPanel;

    private RotateImageView mGifModeAuto;

    private RotateImageView mGifModeManual;

    private ToneGenerator mFocusToneGenerator;

    private DisplayMetrics mDisplayMetrics;

    private FocusRectangle mFocusRectangle;

    private RotateImageView mLocalFiles;

    private RotateImageView mModeIndicator;

    private int mPicturesRemaining;

    private OnScreenHint mStorageHint;

    /**
     * True while auto GIF capture runs. doSnap clears it to stop, and the next preview frame then
     * calls stopCaptureGif.
     */
    private boolean mCaptureGif;

    private static final int GIF_IMAGE_WIDTH = 220;
    private static final int GIF_IMAGE_HEIGHT = 220;

    /**
     * Blocks a new auto GIF from starting until the frames of the previous one have been processed
     * in gotoMakeGif.
     */
    private boolean mCanCaptureGif;

    /**
     * Minimum gap in ms between sampled preview frames, so twenty frames take at least 20 × 250 =
     * 5000 ms.
     */
    public static final int GIF_PER_FRAME_TIME = 250;

    /**
     * Set when the images have been handed to a following screen; onStop then clears the static
     * lists and resets the flag.
     */
    private boolean mClearMultiImage;

    private long mCaptureGifBeginTime;

    private long mLastGifFrameTime;

    /**
     * JPEG bytes of each sampled preview frame; gotoMakeGif sets each slot to null once the frame
     * is decoded.
     */
    private byte[][] mGifFrameData;

    /**
     * Value of mCurRotateDegree when each frame was sampled, indexed like mGifFrameData.
     */
    private int[] mGifFrameRotation;

    /**
     * Tells gotoMakeGif whether it is on its first pass (decode frames) or its second pass (open
     * the GIF screen).
     */
    private boolean mGifFramePerformed;

    /**
     * Side length in pixels of the square GIF border, written by updateGifPreviewBorder.
     */
    public static int mGifPreviewWidth;

    private ProgressDialog mProgressDialog;

    private int mGifCount = 0;

    private ToneGenerator mGifToneGenerator;

    private RotateTextView mPicCounter;

    private SeekBar mZoomController;

    private RotateImageView mBtnZoomMin;

    private RotateImageView mBtnZoomMax;

    private Bitmap mGifMask = null;

    /**
     * Surface view size captured the first time the GIF border is laid out and reused on later
     * calls.
     */
    private int mSurfaceViewWidth;

    private int mSurfaceViewHeight;

    /**
     * Stays false until the first surfaceChanged, so onPrepareOptionsMenu shows no menu before the
     * preview surface exists.
     */
    private boolean mEnableMenu = false;

    private GestureDetector mGestureDetector;

    /**
     * Last degree passed to setOrientationIndicator; each GIF frame stores it and thumbnail cells
     * are rotated by it.
     */
    private int mCurRotateDegree;

    /**
     * Either "auto" or "manual" after initGifMode or setGifMode; empty before that, so the string
     * comparisons on it are false.
     */
    private String mGifMode = "";

    private View mZoomControlPanel;

    private View mGifPreviewBorderView;

    private ImageView mGifPreviewMaskView;

    /**
     * Positions of the GIF mode switcher; setGifMode maps GIF_SWITCHER_AUTO to "auto" and any
     * other value to "manual".
     */
    private static final byte GIF_SWITCHER_MANUAL = 0;

    private static final byte GIF_SWITCHER_AUTO = 1;

    private ShutterButton mShutterButton;

    private Uri mSaveUri;

    private String mCropValue;

    private GridView mThumbGrid;

    private ThumbListAdapter mThumbListAdapter;

    private ViewGroup mThumbPanel;

    /**
     * Loaded on first use by showThumbPanel and reused after that.
     */
    Animation mThumbPanelInAnim;

    Animation mGifPWInAnim = null;

    /**
     * Both flags decide whether a mode switch on resume keeps or clears the captured images;
     * onSaveInstanceState and gotoLocalFilesActivity set them, and the switch methods reset them.
     */
    private boolean mIsActivityResultReturn = false;

    private boolean mIsImageGalleryReturn = false;

    /**
     * Screen stays on for 2 × 60 × 1000 = 120000 ms after the last user interaction.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;

    /**
     * MainHandler message codes; together with FIRST_TIME_INIT (2), RESTART_PREVIEW (3) and
     * CLEAR_SCREEN_DELAY (4) they take the distinct values 2 to 11, so removeMessages and
     * hasMessages affect one kind only.
     */
    private static final int HIDE_MODE_INDICATOR = 9;

    private static final int MAKE_GIF = 8;

    private static final int MANUAL_GIF_NEXT_STEP = 10;

    private static final int MULTI_IMAGES_NEXT_STEP = 7;

    private static final int REVIEW_SINGLE_IMAGE = 6;

    private static final int RESTART_PREVIEW = 3;

    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;

    private static final int UPDATE_GIF_PREVIEW_BORDER = 11;

    /**
     * Request code for the image picker; onActivityResult also handles CROP_MSG (1) as a request
     * code.
     */
    private static final int REQUEST_PICK_IMAGE = 0;

    int oldWidth;
    int oldHeight;

    private OrientationEventListener mOrientationListener;

    /**
     * Posts the work to mHandler instead of running it inside the callback, so parameters are
     * updated on the handler's thread after the code that committed the preference, such as
     * setFlashMode, has returned.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraActivity.this.onSharedPreferenceChanged();
                        }
                    });
                }
            };

    /**
     * Acquires the client once; onStop releases it and sets it back to null, so the next resume
     * acquires it again.
     */
    private void keepMediaProviderInstance() {
        // We want to keep a reference to MediaProvider in camera's lifecycle.
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver()
                    .acquireContentProviderClient(MediaStore.AUTHORITY);
        }
    }

    /**
     * Runs from the FIRST_TIME_INIT message; both onResume and surfaceChanged may send that
     * message, and the guard turns any later delivery into a no-op.
     */
    private void initializeFirstTime() {
        if (mFirstTimeInitialized) return;
        // The activity stays in landscape, so the last orientation is tracked
        // here and used to rotate the UI icons and the taken photos.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Shift the reported degrees by 90 for the landscape layout.
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Orientation reported as ORIENTATION_UNKNOWN is passed on unshifted.
                    orientation += 90;
                }
                int newOrientation = ImageManager.roundOrientation(orientation);

                // Icons are rotated only when the rounded value changes, not on every sensor
                // event.
                if (mLastOrientation != newOrientation) {
                    mLastOrientation = newOrientation;

                    // The rotated icons belong to the camera_control layout, which onCreate
                    // inflates only for normal launches.
                    if (!mIsImageCaptureIntent) {
                        setOrientationIndicator(mLastOrientation);
                    }
                }
            }
        };
        mOrientationListener.enable();

        keepMediaProviderInstance();
        checkStorage();

        mContentResolver = getContentResolver();

        if (!mIsImageCaptureIntent) {
            findViewById(R.id.camera_switch).setOnClickListener(this);

        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        // Shows the rectangle for the current focus state, which is FOCUS_NOT_STARTED unless focus
        // already began.
        updateFocusIndicator();

        initializeScreenBrightness();
        installIntentFilter();
        initializeFocusTone();
        initializeZoom();
        mFirstTimeInitialized = true;
        // Must come after mFirstTimeInitialized is set; the folder check then waits until the UI
        // thread has nothing else queued.
        addIdleHandler();
    }

    /**
     * Queues ImageManager.ensureOSXCompatibleFolder for the first time the UI thread's queue goes
     * idle; returning false removes the handler after that single run.
     */
    private void addIdleHandler() {
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                return false;
            }
        });
    }

    /**
     * Runs on later resumes and later surface changes; it re-registers the receiver and recreates
     * the tone generators that onPause released.
     */
    private void initializeSecondTime() {
        // Start orientation listener as soon as possible because it takes
        // some time to get first orientation.
        mOrientationListener.enable();
        installIntentFilter();
        initializeFocusTone();
        keepMediaProviderInstance();
        checkStorage();
    }

    private void initializeGifPW() {
        mGifPW = (LinearLayout) findViewById(R.id.gif_pw);
    }

    /**
     * Runs only if the popup is visible; it hides the view and plays the slide-out animation.
     */
    private void dismissGifPW() {
        if (mGifPW != null && mGifPW.getVisibility() == View.VISIBLE) {
            mGifPW.setVisibility(View.GONE);
            mGifPW.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_right));
        }
    }

    /**
     * Runs only if the popup is not already shown; the slide-in animation is loaded once and
     * reused.
     */
    private void showGifPW() {
        if (mGifPW != null && !mGifPW.isShown()) {
            mGifPW.setVisibility(View.VISIBLE);
            if (mGifPWInAnim == null) {
                mGifPWInAnim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right);
            }
            mGifPW.startAnimation(mGifPWInAnim);
            System.out.println("anim ");
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it dispatches on the id of the gif_image or
     * gif_gif button and ignores other ids.
     */
    public void howToMakeGif(View v) {
        if (v.getId() == R.id.gif_image) {
            gotoMakeGifUseImage();
        } else if (v.getId() == R.id.gif_gif) {
            gotoMakeGifUseGif();
        }
    }

    private void initializeZoom() {
        // Keeps the zoom panel hidden; the mode switch methods show it only when mZoomMax is above
        // zero.
        mZoomControlPanel.setVisibility(View.GONE);
    }

    /**
     * Toggles between the extremes: with mZoomMax 30 and mZoomValue 10 it jumps to 30, and a
     * second call drops it to 0.
     */
    private void setZoomMaxOrMin() {
        if (mZoomValue < mZoomMax) {
            mZoomValue = mZoomMax;

        } else {
            mZoomValue = 0;
        }
        mZoomController.setProgress(mZoomValue);
    }

    private void setZoomMax() {
        mZoomValue = mZoomMax;
        mZoomController.setProgress(mZoomValue);
    }

    private void setZoomMin() {
        mZoomValue = 0;
        mZoomController.setProgress(mZoomValue);
    }

    /**
     * Goes through the idle check, so a zoom change during focus or capture is applied later
     * instead of being lost.
     */
    private void onZoomValueChanged(int index) {
        mZoomValue = index;
        setCameraParametersWhenIdle(UPDATE_PARAM_ZOOM);
    }

    /**
     * A double tap toggles zoom only while previewing, idle and not paused; returning false
     * otherwise leaves the event unconsumed.
     */
    private class ZoomGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Switch between the original scene and zoomed occasionally.
            if (!mPausing && isCameraIdle() && mPreviewing
                    && mZoomState == ZOOM_STOPPED) {
                setZoomMaxOrMin();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        // Views get the touch first, and the gesture detector sees it only when no view handled
        // it.
        if (!super.dispatchTouchEvent(m) && mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(m);
        }
        return true;
    }

    /**
     * Routes a new thumbnail by mode: multi mode adds it unchanged, manual GIF mode adds a 60 × 60
     * scaled copy, and other modes add nothing.
     */
    private void setLastPictureThumb(Bitmap lastPictureThumb, Uri uri) {
        System.out.println("size " + lastPictureThumb.getWidth() + "**"
                + lastPictureThumb.getHeight());
        if (mCameraMode == CAMERA_MULTI) {
            addMultiImage(uri, lastPictureThumb);

        } else if (mCameraMode == CAMERA_GIF) {
            if (mGifMode.equals("manual")) {
                addMultiImage(uri, Bitmap.createScaledBitmap(lastPictureThumb,
                        60, 60, false));
            }
        }

    }

    /**
     * Formats the capture time with the pattern from the image_file_name_format string; storeImage
     * uses the result as the title and adds ".jpg" for the file name.
     */
    private String createName(long dateTaken) {

        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                getString(R.string.image_file_name_format));
        return dateFormat.format(date);
    }

    /**
     * Broadcasts the launcher install-shortcut action with an intent that launches StartActivity;
     * the duplicate extra is false, asking the launcher not to add a second copy.
     */
    private void createShotCut() {
        String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
        String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
        Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcutIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(getPackageName(),
                "com.sohu.t.dante.camera.StartActivity"));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        sendBroadcast(shortcutIntent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Order matters here: the preferences are upgraded before the change listener is
        // registered, and the preview thread starts before the rest of the views are looked up.
        super.onCreate(icicle);
        Log.v(TAG, "onCreate");

        setContentView(R.layout.camera_activity_layout);
        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        CameraSettings.upgradePreferences(mPreferences);
        mPreferences
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        mQuickCapture = true;
        mDisplayMetrics = getResources().getDisplayMetrics();
        mFlashControl = (RotateImageView) findViewById(R.id.flash_control);
        mFlashControl.setOnClickListener(this);

        mGifModeControlPanel = findViewById(R.id.gif_mode_control_panel);
        mGifModeAuto = (RotateImageView) findViewById(R.id.gif_mode_auto);
        mGifModeManual = (RotateImageView) findViewById(R.id.gif_mode_manual);
        mGifModeAuto.setOnClickListener(this);
        mGifModeManual.setOnClickListener(this);
        mGifModeSwitcher = (Switcher) findViewById(R.id.gif_mode_swither);
        mGifModeSwitcher.setMaxSwitchState(2);
        mGifModeSwitcher.setSwitch(GIF_SWITCHER_AUTO);
        mGifModeSwitcher.setOnSwitchListener(this);
        mGifPreviewBorderView = findViewById(R.id.camera_preview_gif_border);
        mGifPreviewMaskView = (ImageView) findViewById(R.id.camera_gif_preview_mask);
        mZoomControlPanel = findViewById(R.id.zoom_control_panel);
        mZoomController = (SeekBar) findViewById(R.id.zoom_seek_bar);
        mBtnZoomMax = (RotateImageView) findViewById(R.id.btn_zoom_max);
        mBtnZoomMax.setOnClickListener(this);
        mBtnZoomMin = (RotateImageView) findViewById(R.id.btn_zoom_min);
        mBtnZoomMin.setOnClickListener(this);

        // Opens the camera and starts the preview off the UI thread while the rest of onCreate
        // inflates views; the join at the end waits for it.
        Thread startPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mStartPreviewFail = false;
                    startPreview();
                } catch (CameraHardwareException e) {
                    // On engineering builds the hardware error is rethrown to fail loudly;
                    // otherwise the flag makes onCreate show the error dialog after the join.
                    if ("eng".equals(Build.TYPE)) {
                        throw new RuntimeException(e);
                    }
                    mStartPreviewFail = true;
                }
            }
        });
        startPreviewThread.start();

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // This surface type is required for camera preview on older platform versions and is
        // ignored on newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // For capture launches the output URI and "crop" value are read from the extras.
        mIsImageCaptureIntent = isImageCaptureIntent();
        if (mIsImageCaptureIntent) {
            setupCaptureParams();
        }

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup rootViewGroup = (ViewGroup) findViewById(R.id.camera);
        // mSwitcher is assigned only here, so it remains null for capture launches.
        if (!mIsImageCaptureIntent) {
            inflater.inflate(R.layout.camera_control, rootViewGroup);
            mSwitcher = (Switcher) findViewById(R.id.camera_switch);
            mSwitcher.setOnSwitchListener(this);
            mSwitcher.addTouchView(findViewById(R.id.camera_switch_set));
        }

        findViewById(R.id.btn_next_step).setOnClickListener(this);
        findViewById(R.id.review_local_files).setOnClickListener(this);
        mLocalFiles = (RotateImageView) findViewById(R.id.review_local_files);

        mTaskMsg = findViewById(R.id.task_msg);

        mThumbPanel = (ViewGroup) findViewById(R.id.thumbnail_panel);
        mThumbGrid = (GridView) findViewById(R.id.thumbnain_panel_list);
        // The adapter reads the static lists and mode directly; its cell count is 6 or 20
        // depending on the mode.
        mThumbListAdapter = new ThumbListAdapter(this, getLayoutInflater());
        mThumbGrid.setAdapter(mThumbListAdapter);
        // Scrolls toward the end of the grid, where ThumbListAdapter places the images.
        mThumbGrid.smoothScrollToPosition(20);
        mThumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping a cell deletes its image or, on an empty multi-mode cell, opens the
                // picker; removeThumbGridImage checks first that the camera can take a picture.
                removeThumbGridImage(position);
            }
        });
        initializeGifPW();
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);

        mPicCounter = (RotateTextView) findViewById(R.id.pic_counter);
        mModeIndicator = (RotateImageView) findViewById(R.id.mode_indicator);
        try {
            // Blocks until the preview thread finishes; if interrupted, onCreate goes on without
            // checking mStartPreviewFail.
            startPreviewThread.join();
            if (mStartPreviewFail) {
                showCameraErrorAndFinish();
                return;
            }
        } catch (InterruptedException ex) {

        }
    }

    /**
     * Rotates every control icon by the same degree; in multi mode it also rotates the thumbnail
     * cells already attached, while cells created later get the degree in getView.
     */
    private void setOrientationIndicator(int degree) {
        mCurRotateDegree = degree;
        ((RotateImageView) findViewById(R.id.single_camera_switch_icon))
                .setDegree(degree);
        ((RotateImageView) findViewById(R.id.video_switch_icon))
                .setDegree(degree);
        ((RotateImageView) findViewById(R.id.multi_camera_switch_icon))
                .setDegree(degree);
        ((RotateImageView) findViewById(R.id.gif_camera_switch_icon))
                .setDegree(degree);
        ((RotateImageView) findViewById(R.id.flash_control)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.review_local_files))
                .setDegree(degree);
        ((RotateImageView) findViewById(R.id.shutter_button)).setDegree(degree);
        ((RotateImageView) findViewById(R.id.mode_indicator)).setDegree(degree);

        mBtnZoomMax.setDegree(degree);
        mBtnZoomMin.setDegree(degree);
        mGifModeAuto.setDegree(degree);
        mGifModeManual.setDegree(degree);
        mPicCounter.setDegree(degree);

        if (mCameraMode == CAMERA_MULTI && mThumbGrid != null) {
            int count = mThumbGrid.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mThumbGrid.getChildAt(i);
                RotateImageView image = (RotateImageView) view
                        .findViewById(R.id.image_item);
                image.setDegree(degree);
            }
        }
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The media provider client is kept only while the activity is visible.
        if (mMediaProviderClient != null) {
            mMediaProviderClient.release();
            mMediaProviderClient = null;
        }
        // The shared images are dropped only after they were handed to a following screen, which
        // set mClearMultiImage.
        if (mMultiImageList != null && mMultiImageUriList != null
                && mClearMultiImage) {
            mMultiImageList.clear();
            mMultiImageUriList.clear();
            System.out.println("CameraA onStop");
            NoSearchActivity.removeAllMultiBitmapList();
            mThumbListAdapter.notifyDataSetChanged();
            mClearMultiImage = false;
            System.gc();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no view consumed closes the GIF popup.
        hideGifPW();
        return super.onTouchEvent(event);
    }

    /**
     * Called from onResume to rebuild the screen from the static mCameraMode, which other screens
     * may have changed through setCameraMode or clearMultiImages.
     */
    private void initMode() {
        if (mCameraMode == CAMERA_MULTI) {
            mSwitcher.setSwitch(SWITCH_MULTI_CAMERA);
            switchToMultiCameraMode();
        } else if (mCameraMode == CAMERA_SINGLE) {
            mSwitcher.setSwitch(SWITCH_SINGLE_CAMERA);
            switchToSingleCameraMode();
        } else if (mCameraMode == CAMERA_GIF) {
            mSwitcher.setSwitch(SWITCH_GIF_CAMERA);
            switchToGifCameraMode();
        }

        if (mMultiImageUriList != null && mMultiImageUriList.size() > 1) {
            mThumbListAdapter.notifyDataSetChanged();
        }

        // Re-enables switchers that doSnap or startCaptureGif disabled before the activity was
        // left.
        if (mSwitcher != null && !mSwitcher.isEnabled()) {
            mSwitcher.setEnabled(true);
        }
        if (mGifModeSwitcher != null && !mGifModeSwitcher.isEnabled()) {
            mGifModeSwitcher.setEnabled(true);
        }

        Config.mFirstPageMode = Config.MODE_CAMERA;

    }

    /**
     * Refreshes mPicturesRemaining and shows or hides the storage hint to match.
     */
    private void checkStorage() {
        calculatePicturesRemaining();
        updateStorageHint(mPicturesRemaining);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.flash_control:
            setFlashMode();
            break;
        case R.id.gif_mode_manual:
            mGifModeSwitcher.setSwitch(GIF_SWITCHER_MANUAL);
            break;
        case R.id.gif_mode_auto:
            mGifModeSwitcher.setSwitch(GIF_SWITCHER_AUTO);
            break;
        case R.id.btn_next_step:
            // The next-step button works only when canTakePicture holds, so it does nothing during
            // focus, capture or with no storage left.
            if (canTakePicture()) {
                if (mCameraMode == CAMERA_MULTI) {
                    gotoNextStepMultiMode();
                } else if (mCameraMode == CAMERA_GIF) {
                    if (mGifMode.equals("manual")) {
                        gotoNextStepManualGifMode();
                    }
                }
            }
            break;
        case R.id.btn_zoom_max:
            System.out.println("Max");
            setZoomMax();
            break;
        case R.id.btn_zoom_min:
            System.out.println("Min");
            setZoomMin();
            break;
        case R.id.review_local_files:
            gotoLocalFilesActivity();
            break;
        }
    }

    @Override
    public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
        // Shutter half-press and release map to starting and cancelling autofocus.
        if (mPausing) {
            return;
        }
        switch (button.getId()) {
        case R.id.shutter_button:
            doFocus(pressed);
            break;
        }
    }

    @Override
    public void onShutterButtonClick(ShutterButton button) {
        // takePicture sets mPreviewing to false, so clicks during a capture are ignored until the
        // preview restarts.
        if (mPausing || !mPreviewing) {
            return;
        }
        hideGifPW();
        switch (button.getId()) {
        case R.id.shutter_button:

            doSnap();
            break;
        }
    }

    /**
     * Chooses the hint text: NO_STORAGE_ERROR gives preparing_sd while media is being checked and
     * no_storage otherwise, any other value below 1 gives not_enough_space, and 1 or more removes
     * the hint.
     */
    private void updateStorageHint(int remaining) {
        String noStorageText = null;

        if (remaining == MenuHelper.NO_STORAGE_ERROR) {
            if (Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState())) {
                noStorageText = getString(R.string.preparing_sd);
            } else {
                noStorageText = getString(R.string.no_storage);
            }
        } else if (remaining < 1) {
            noStorageText = getString(R.string.not_enough_space);
        }

        if (noStorageText != null) {
            // An existing hint has its text replaced instead of a second one being created.
            if (mStorageHint == null)
                mStorageHint = OnScreenHint.makeText(this, noStorageText);
            else
                mStorageHint.setText(noStorageText);
            mStorageHint.show();
        } else if (mStorageHint != null) {
            // When storage comes back, the hint is removed and the switchers are re-enabled.
            mStorageHint.cancel();
            mStorageHint = null;
            mSwitcher.setEnabled(true);
            mGifModeSwitcher.setEnabled(true);
        }
    }

    /**
     * Every storage action in the filter leads to the same storage check.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                checkStorage();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_CHECKING)) {
                checkStorage();
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

                checkStorage();
            }
        }
    };

    private void installIntentFilter() {
        // install an intent filter to receive SD card related events.
        IntentFilter intentFilter =
                new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme would not
        // match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        mDidRegister = true;
    }

    private void initializeFocusTone() {
        // The generators of an earlier call are kept; onPause releases them.
        if (mFocusToneGenerator != null) {
            return;
        }
        // Initialize focus tone generator.
        try {
            // Focus beeps play on the system stream and GIF beeps on the alarm stream, both at
            // volume 90 on ToneGenerator's 0 to 100 scale.
            mFocusToneGenerator =
                    new ToneGenerator(AudioManager.STREAM_SYSTEM,
                            FOCUS_BEEP_VOLUME);
            mGifToneGenerator =
                    new ToneGenerator(AudioManager.STREAM_ALARM,
                            FOCUS_BEEP_VOLUME);
        } catch (Throwable ex) {
            // If either generator fails, both are left null; every user checks for null before
            // playing a tone.
            Log.w(TAG, "Exception caught while creating tone generator: ", ex);
            mFocusToneGenerator = null;
            mGifToneGenerator = null;
        }
    }

    private void initializeScreenBrightness() {

    }

    @Override
    protected void onResume() {
        // mImageCapture is rebuilt on each resume because onPause clears it and sets it to null.
        super.onResume();
        Log.d(TAG, "onResume");
        mPausing = false;
        mJpegPictureCallbackTime = 0;
        mZoomValue = 0;
        mImageCapture = new ImageCapture();
        initMode();
        // Start the preview if it is not started.
        if (!mPreviewing && !mStartPreviewFail) {
            try {
                startPreview();
            } catch (CameraHardwareException e) {
                showCameraErrorAndFinish();
                return;
            }
        }

        if (!mFirstTimeInitialized) {
            // The 200 ms delay lets the resume finish first; surfaceChanged may send the same
            // message, and the guard in initializeFirstTime ignores the later one.
            mHandler.sendEmptyMessageDelayed(FIRST_TIME_INIT, 200);
        } else {
            initializeSecondTime();
        }
        keepScreenOnAwhile();

        if (Config.isNeedUpdate()) {
            Config.showNeedUpdateDialog(this, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private static ImageManager.DataLocation dataLocation() {
        return ImageManager.DataLocation.EXTERNAL;
    }

    @Override
    protected void onPause() {
        // Set first, so callbacks arriving during teardown drop their work.
        mPausing = true;
        Log.d(TAG, "onPause");
        // An auto GIF still running is ended here, and its collected frames go on to gotoMakeGif.
        if (mCameraMode == CAMERA_GIF && mCaptureGif) {
            stopCaptureGif();
        }
        // The preview is stopped before the camera is released.
        stopPreview();
        closeCamera();
        resetScreenOn();

        // The orientation listener exists only after initializeFirstTime has run.
        if (mFirstTimeInitialized) {
            mOrientationListener.disable();
            hidePostCaptureAlert();
        }

        if (mDidRegister) {
            unregisterReceiver(mReceiver);
            mDidRegister = false;
        }

        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.release();
            mFocusToneGenerator = null;
        }
        if (mGifToneGenerator != null) {
            mGifToneGenerator.release();
            mGifToneGenerator = null;
        }

        if (mStorageHint != null) {
            mStorageHint.cancel();
            mStorageHint = null;
        }
        mImageCapture.clearLastData();
        mImageCapture = null;
        // Pending restarts and first-time setup are removed so they cannot run against the
        // released camera.
        mHandler.removeMessages(RESTART_PREVIEW);
        mHandler.removeMessages(FIRST_TIME_INIT);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        Log.v(TAG, "onActivityResult");
        switch (requestCode) {
        case REQUEST_PICK_IMAGE:
            // A picked image arrives as a URI plus bitmap in the extras; both must be present
            // before it is added to the shared and grid lists.
            if (resultCode == RESULT_OK) {
                mIsActivityResultReturn = true;
                Bundle extras = data.getExtras();
                Uri resultUri = (Uri) extras.getParcelable("data_uri");
                Bitmap bitmap = (Bitmap) extras
                        .getParcelable("data_bitmap");
                if (resultUri != null && bitmap != null) {
                    NoSearchActivity.addToMultiBitmapList(bitmap);
                    addMultiImage(resultUri, bitmap);
                }
            }
            break;
        // A crop result is passed to the caller unchanged, and the temporary crop file is deleted
        // after finish.
        case CROP_MSG: {
            Intent intent = new Intent();
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
            }
            setResult(resultCode, intent);
            finish();
            File path = getFileStreamPath(sTempCropFilename);
            path.delete();
            break;
        }
        }
    }

    private boolean canTakePicture() {
        // Requires idle status, no focus in progress, a running preview and at least one picture's
        // worth of storage; for example, a finished focus (FOCUS_SUCCESS) makes this false until
        // the state is cleared.
        return isCameraIdle() && mPreviewing && (mPicturesRemaining > 0);
    }

    // The back key is handled in onKeyDown.
    @Override
    public void onBackPressed() {
    }

    /**
     * Leaving for any screen other than the gallery marks the next return as a result return, so
     * the mode switch keeps the images; gotoLocalFilesActivity sets mIsImageGalleryReturn first,
     * so a gallery visit skips this and the images are cleared.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        if (!mIsImageGalleryReturn) {
            mIsActivityResultReturn = true;
        }
        mIsImageGalleryReturn = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            System.out.println("home");
            break;
        case KeyEvent.KEYCODE_MENU:
            // Menu and back are swallowed while an auto GIF is being captured.
            if (mCaptureGif && mCameraMode == CAMERA_GIF) {
                return ret;
            }

            break;
        case KeyEvent.KEYCODE_BACK:
            if (mCaptureGif && mCameraMode == CAMERA_GIF) {
                return ret;
            }
            // Back first closes the GIF popup; only a second press leaves through gotoExit.
            if (mGifPW.isShown()) {
                dismissGifPW();
                return ret;
            }
            gotoExit();
            return ret;
        }
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {

        case KeyEvent.KEYCODE_FOCUS:
            // The focus key release cancels autofocus, but only once first-time setup has run.
            if (mFirstTimeInitialized) {
                doFocus(false);
            }
            break;
        default:
            ret = super.onKeyUp(keyCode, event);
            break;
        }
        return ret;
    }

    private void doSnap() {
        Log.v(TAG, "doSnap: mFocusState=" + mFocusState);
        // In auto GIF mode the shutter toggles: the first click starts sampling, the second only
        // clears mCaptureGif, and the next preview frame then stops the capture.
        if (mCameraMode == CAMERA_GIF && mGifMode.equals("auto")) {
            if (mCaptureGif) {
                mCaptureGif = false;
            } else {
                startCaptureGif();
            }
        } else {
            // The switchers stay disabled until restartPreview or the JPEG callback turns them
            // back on.
            mSwitcher.setEnabled(false);
            mGifModeSwitcher.setEnabled(false);

            // Infinity focus never autofocuses, so the picture is taken at once.
            if (mFocusMode.equals("infinity") || mFocusState == FOCUS_SUCCESS
                    || mFocusState == FOCUS_FAIL) {
                mImageCapture.onSnap();
            } else if (mFocusState == FOCUSING) {
                // Half pressing the shutter (i.e. the focus button event) will
                // already have requested AF for us, so just request capture on
                // focus here.
                mFocusState = FOCUSING_SNAP_ON_FINISH;
            } else if (mFocusState == FOCUS_NOT_STARTED) {
                // Focus key down event is dropped for some reasons. Just ignore.
                mFocusState = FOCUS_FAIL; // make the capture continue
                mImageCapture.onSnap();
            }
        }
    }

    /**
     * Auto GIF sampling takes preview frames and never focuses; infinity focus has nothing to
     * start or cancel.
     */
    private void doFocus(boolean pressed) {
        // Auto GIF capture does not focus.
        if (mCameraMode == CAMERA_GIF && mGifMode.equals("auto")) {
        } else {
            if (!mFocusMode.equals("infinity")) {
                if (pressed) { // Focus key down.
                    autoFocus();
                } else { // Focus key up.
                    cancelAutoFocus();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "surfaceChanged");

        // Make sure we have a surface in the holder before proceeding.
        if (holder.getSurface() == null) {
            Log.d(TAG, "holder.getSurface() == null");
            return;
        }
        // The holder is saved even if the camera is not ready, so a later startPreview can bind to
        // it.
        mSurfaceHolder = holder;

        // Ignore the change while the activity is paused or finishing.
        if (mCameraDevice == null || mPausing || isFinishing())
            return;

        // With the preview already running on a newly created surface, rebinding the display is
        // enough, except on two named device models that get a full restart.
        if (mPreviewing && holder.isCreating()) {
            Log.v(TAG, "holder is Creating");
            // These models need a full preview restart.
            if (android.os.Build.MODEL.indexOf("GT-I9100G") == -1
                    && android.os.Build.MODEL.indexOf("ZTE-T U880") == -1) {
                setPreviewDisplay(holder);
            } else {
                restartPreview();
            }
        } else {
            restartPreview();
        }
        // On later surface changes this registers the receiver again; the tone generators are
        // kept.
        // mDidRegister ensures onPause unregisters only once.
        if (!mFirstTimeInitialized) {
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
        } else {
            initializeSecondTime();
        }

        // Enables the options menu once a preview surface exists.
        if (!mEnableMenu) {
            mEnableMenu = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // The preview is stopped before the surface goes away, and the holder is dropped so it is
        // not reused.
        stopPreview();
        mSurfaceHolder = null;
    }

    /**
     * Detaches the preview callback before release and marks the preview stopped, so the next
     * startPreview reopens the camera through ensureCameraDevice.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice.setZoomChangeListener(null);
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    /**
     * Opens the camera at most once per open/close cycle and records its starting parameters;
     * CameraHardwareException propagates to the caller.
     */
    private void ensureCameraDevice() throws CameraHardwareException {
        if (mCameraDevice == null) {
            mCameraDevice = CameraHolder.instance().open();
            mInitialParams = mCameraDevice.getParameters();
        }
    }

    private void showCameraErrorAndFinish() {
        Resources ress = getResources();
        // Shows the camera-error dialog; Util.showFatalErrorAndFinish then finishes the activity.
        Util.showFatalErrorAndFinish(CameraActivity.this,
                ress.getString(R.string.camera_error_title),
                ress.getString(R.string.cannot_connect_camera));
    }

    /**
     * Re-enables the switchers that a capture disabled, then starts the preview again; a hardware
     * failure shows the error and finishes.
     */
    private void restartPreview() {
        try {
            Log.v(TAG, "restarPreview");
            if (mSwitcher != null && !mSwitcher.isEnabled()) {
                mSwitcher.setEnabled(true);
            }
            if (mGifModeSwitcher != null && !mGifModeSwitcher.isEnabled()) {
                mGifModeSwitcher.setEnabled(true);
            }

            startPreview();
        } catch (CameraHardwareException e) {

            showCameraErrorAndFinish();
            return;
        }
    }

    /**
     * Any failure to bind the surface closes the camera, which startPreview detects through
     * mCameraDevice becoming null.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);

        } catch (Throwable ex) {
            closeCamera();
            showCameraErrorAndFinish();
        }
    }

    private void startPreview() throws CameraHardwareException {
        // Does nothing while paused or finishing, which also covers the onCreate thread racing
        // with an early pause.
        if (mPausing || isFinishing())
            return;

        ensureCameraDevice();

        // If we're previewing already, stop the preview first (this will blank
        // the screen).
        if (mPreviewing)
            stopPreview();
        setPreviewDisplay(mSurfaceHolder);
        // A display that cannot be bound has closed the camera and shown the error.
        if (mCameraDevice == null)
            return;
        // Applies every parameter subset, since the camera may have just been opened with its
        // defaults.
        setCameraParameters(UPDATE_PARAM_ALL);

        mCameraDevice.setErrorCallback(mErrorCallback);

        try {
            Log.v(TAG, "startPreview");
            mCameraDevice.startPreview();
        } catch (Throwable ex) {
            closeCamera();
            showCameraErrorAndFinish();
            return;
        }

        // Only a successful start resets zoom and capture status, and resetting to IDLE is what
        // allows the next snap.
        mPreviewing = true;
        mZoomState = ZOOM_STOPPED;
        mStatus = IDLE;
    }

    private void stopPreview() {

        // mPreviewing and the focus state are reset even with no camera, so isCameraIdle and the
        // shutter guards stay consistent.
        if (mCameraDevice != null && mPreviewing) {
            Log.v(TAG, "stopPreview");
            mCameraDevice.stopPreview();
        }
        mPreviewing = false;
        clearFocusState();
    }

    /**
     * Keeps the sizes within 0.05 of the target aspect ratio and picks the one whose height is
     * closest to the shorter display side. With a 480-pixel side and ratio 1.333, 640×480
     * (difference 0) beats 320×240 (difference 240), and 800×480 (ratio 1.667) is skipped. If no
     * size fits the ratio, the closest height wins regardless of shape. A null list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());

        // Falls back to the window manager's display height when the first reading is zero or
        // negative.
        if (targetHeight <= 0) {
            // We don't know the size of SurfaceView, use screen height
            WindowManager windowManager =
                    (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            targetHeight = windowManager.getDefaultDisplay().getHeight();
        }

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the
        // requirement
        if (optimalSize == null) {
            Log.v(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A null list of supported values counts as not supported.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    private void updateCameraParametersInitialize() {
        // Reset preview frame rate to the maximum.
        List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
        // Picks the highest frame rate the camera lists; with no list the camera keeps its own
        // rate.
        if (frameRates != null) {
            Integer max = Collections.max(frameRates);
            mParameters.setPreviewFrameRate(max);
        }
    }

    private void updateCameraParametersZoom() {
        // Zoom is written only if the camera supports it; mZoomValue must stay within 0 and the
        // camera's zoom maximum.
        if (mParameters.isZoomSupported())
            mParameters.setZoom(mZoomValue);
    }

    private void updateCameraParametersPreference() {

        Log.v(TAG, "updateCameraParametersPreference");

        // Set picture size.
        String pictureSize =
                mPreferences.getString("pref_camera_picturesize_key", null);
        // Without a saved size, CameraSettings picks the initial picture size.
        if (pictureSize == null) {
            CameraSettings.initialCameraPictureSize(this, mParameters);
        } else {
            List<Camera.Size> supported = mParameters.getSupportedPictureSizes();
            if (supported != null && mParameters != null) {
                CameraSettings.setCameraPictureSize(pictureSize, supported,
                        mParameters);
            }
        }
        Camera.Size size = mParameters.getPictureSize();

        // Set a preview size that is closest to the viewfinder height and has
        // the right aspect ratio.

        List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();

        // The preview follows the picture's shape; for example, 2048×1536 gives a target ratio of
        // 1.333.
        Camera.Size optimalSize =
                getOptimalPreviewSize(sizes, (double) size.width / size.height);
        if (optimalSize != null) {
            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
        }

        // Flash mode.
        String flashMode =
                mPreferences.getString("pref_camera_flashmode_key",
                        getString(R.string.pref_camera_flashmode_default));
        List<String> supportedFlash = mParameters.getSupportedFlashModes();
        // Flash control needs at least two modes to cycle through; with fewer, the button is
        // hidden and mSupportFlash is cleared.
        if (mSupportFlash
                && supportedFlash != null
                && supportedFlash.size() != 0 && supportedFlash.size() != 1) {
            if (isSupported(flashMode, supportedFlash)) {
                mParameters.setFlashMode(flashMode);
            } else {
                // An unsupported saved mode is not forced: the camera's current mode decides the
                // icon, and a null mode becomes the no-flash string, which leaves the icon
                // unchanged.
                flashMode = mParameters.getFlashMode();
                if (flashMode == null)
                    flashMode = getString(R.string.pref_camera_flashmode_no_flash);
            }

            if (mFlashControl != null) {
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    mFlashControl.setImageResource(R.drawable.ic_viewfinder_flash_on);
                } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    mFlashControl.setImageResource(R.drawable.ic_viewfinder_flash_off);

                } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mFlashControl
                            .setImageResource(R.drawable.ic_viewfinder_flash_auto);
                }
                Log.v(TAG, "update flash mode dd " + flashMode);

            }
        } else {
            mSupportFlash = false;
            if (mFlashControl != null) {
                mFlashControl.setVisibility(View.GONE);

            }
        }
        // Focus mode.
        mFocusMode =
                mPreferences.getString("pref_camera_focusmode_key",
                        getString(R.string.pref_camera_focusmode_default));
        // Same fallback as flash: the camera's own focus mode, or auto when it reports none.
        if (isSupported(mFocusMode, mParameters.getSupportedFocusModes())) {
            mParameters.setFocusMode(mFocusMode);
        } else {
            mFocusMode = mParameters.getFocusMode();
            if (mFocusMode == null) {
                mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
    }

    // The parameters are split into subsets so only the ones that need
    // updating are set. The preference subset is read under the preferences
    // lock.
    private void setCameraParameters(int updateSet) {
        // Fresh parameters are read each time, so subsets that are not selected keep the camera's
        // current values.
        mParameters = mCameraDevice.getParameters();

        if ((updateSet & UPDATE_PARAM_INITIALIZE) != 0) {
            updateCameraParametersInitialize();
        }

        if ((updateSet & UPDATE_PARAM_ZOOM) != 0) {
            updateCameraParametersZoom();
        }

        if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
            // The preference subset is read while holding the preferences object's lock.
            synchronized (mPreferences) {
                updateCameraParametersPreference();
            }
        }
        try {
            // A rejected parameter set is only logged, and the camera keeps its previous settings.
            mCameraDevice.setParameters(mParameters);
        } catch (Exception ex) {
            Log.v(TAG, "set parameters error");
        }

    }

    // If the Camera is idle, update the parameters immediately,
    // otherwise
    // accumulate them in mUpdateSet and update later.
    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        // For example, a zoom change during a capture adds bit 2, and a message 1000 ms later
        // retries with no new bits; the retry repeats until the camera is idle. With no camera the
        // bits are dropped, because startPreview applies all of them.
        mUpdateSet |= additionalUpdateSet;
        if (mCameraDevice == null) {
            // We will update all the parameters when we open the device, so
            // we don't need to do anything now.
            mUpdateSet = 0;
            return;
        } else if (isCameraIdle()) {
            setCameraParameters(mUpdateSet);
            mUpdateSet = 0;
        } else {
            if (!mHandler.hasMessages(SET_CAMERA_PARAMETERS_WHEN_IDLE)) {
                mHandler.sendEmptyMessageDelayed(SET_CAMERA_PARAMETERS_WHEN_IDLE, 1000);
            }
        }
    }

    /**
     * Cycles the saved flash mode on → off → auto → on, staying put when the next mode is not
     * supported. Only the preference is written; the preference listener then applies it to the
     * camera and updates the icon.
     */
    private void setFlashMode() {
        if (mPausing) {
            return;
        }

        if (mParameters == null || mCameraDevice == null) {
            return;
        }

        // Store the next flash mode to shared perferences
        String flashMode = mParameters.getFlashMode();
        List<String> supportedFlash = mParameters.getSupportedFlashModes();

        if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
            if (isSupported(Camera.Parameters.FLASH_MODE_OFF, supportedFlash))
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
            if (isSupported(Camera.Parameters.FLASH_MODE_AUTO, supportedFlash))
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
            if (isSupported(Camera.Parameters.FLASH_MODE_ON, supportedFlash))
                flashMode = Camera.Parameters.FLASH_MODE_ON;
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_camera_flashmode_key", flashMode);
        editor.commit();

    }

    /**
     * Switches the saved JPEG quality between "fine" and "superfine"; any other saved value leaves
     * mJpegQuality as it was and writes that back.
     */
    private void setPictureQuality() {
        if (mPausing) {
            return;
        }

        if (mParameters == null || mCameraDevice == null) {
            return;
        }

        // Store the toggled jpeg quality to shared preferences
        String jpegQuality =
                mPreferences.getString("pref_camera_jpegquality_key",
                        getString(R.string.pref_camera_jpegquality_default));

        if (jpegQuality.equals(JPEG_QUALITY_NORMAL)) {
            mJpegQuality = JPEG_QUALITY_FINE;
        } else if (jpegQuality.equals(JPEG_QUALITY_FINE)) {
            mJpegQuality = JPEG_QUALITY_NORMAL;
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_camera_jpegquality_key", mJpegQuality);

        editor.commit();

    }

    private void setGifMode(int value) {
        // The GIF mode cannot change while an auto GIF is being captured.
        if (mCaptureGif) {
            return;
        }
        String gifMode = value == GIF_SWITCHER_AUTO ? "auto" : "manual";

        // Manual mode looks like normal shooting, with thumbnails, the normal shutter and flash;
        // auto mode hides both and uses the GIF shutter.
        if (gifMode.equals("manual")) {
            showThumbPanel();
            if (mShutterButton != null) {
                mShutterButton
                        .setImageResource(R.drawable.btn_ic_camera_shutter);
            }
            if (mSupportFlash && mFlashControl != null) {
                mFlashControl.setVisibility(View.VISIBLE);
            }
        } else {
            if (mThumbPanel != null) {
                mThumbPanel.setVisibility(View.GONE);
            }
            if (mShutterButton != null) {
                mShutterButton
                        .setImageResource(R.drawable.btn_ic_gif_shutter);
            }
            if (mFlashControl != null) {
                mFlashControl.setVisibility(View.GONE);
            }
        }
        mGifMode = gifMode;
        SharedPreferences.Editor editor = mPreferences.edit();
        // Saved so that initGifMode restores the same GIF mode on the next entry.
        editor.putString("pref_gif_mode", gifMode);
        editor.commit();
    }

    private void initGifMode() {
        // Defaults to auto when nothing has been saved; only the thumbnail panel is adjusted here,
        // and switchToGifCameraMode sets the rest.
        String gifMode = mPreferences.getString("pref_gif_mode", "auto");
        if (gifMode.equals("auto")) {
            if (mThumbPanel != null) {
                mThumbPanel.setVisibility(View.GONE);
            }
        } else {
            showThumbPanel();
        }
        mGifMode = gifMode;
    }

    private void showThumbPanel() {
        if (mThumbPanel != null) {
            mThumbPanel.setVisibility(View.VISIBLE);
            if (mThumbPanelInAnim == null) {
                mThumbPanelInAnim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right);
            }
            // setAttachAnimation runs the slide-in the next time the panel is drawn, unlike the
            // startAnimation used for the GIF popup.
            mThumbPanel.setAnimation(mThumbPanelInAnim);

        }
    }

    private void reviewSingleImage() {
        Log.v(TAG, "reviewSingleImage");
        // A null URI means storing the JPEG failed: a toast is shown and the preview restarts
        // after 1 s. On success the preview is not restarted here; onResume restarts it when the
        // user comes back.
        if (mImageCapture.getLastCaptureUri() == null) {
            NewToast.makeText(getApplicationContext(), R.string.take_photo_failed, 3000).show();
            mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1000);
        } else {
            Intent intent = new Intent(this, DanteFilterImageActivity.class);
            intent.setData(mImageCapture.getLastCaptureUri());
            System.out.println("image uri  " + mImageCapture.getLastCaptureUri());
            intent.putExtra("is_local", false);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    private void gotoNextStepMultiMode() {

        // No image gives a toast, one image opens the filter screen, and two or more go to the
        // puzzle screen as an EXTRA_STREAM list.
        if (mMultiImageUriList.size() == 0) {
            NewToast.makeText(this, R.string.no_take_phone_info,
                    2000, false).show();

        } else {
            Intent intent = null;
            if (mMultiImageUriList.size() == 1) {
                Log.v(TAG, "GO TO FILTER");
                intent = new Intent(this, DanteFilterImageActivity.class);
                intent.setData(mMultiImageUriList.get(0));
                intent.putExtra("is_local", false);
            } else {
                Log.v(TAG, "GOT TO PUZZLE");
                intent = new Intent(this, DantePuzzleImageActivity.class);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        mMultiImageUriList);
            }

            if (intent != null) {
                startActivity(intent);
            }
            // The lists are cleared in onStop once the next screen is showing.
            mClearMultiImage = true;
        }

    }

    /**
     * Works in two passes. The first, with a progress dialog up, decodes the saved frames on a
     * worker thread into NoSearchActivity's bitmap list and posts MAKE_GIF. The second, from the
     * handler, dismisses the dialog and opens the GIF screen when at least two bitmaps exist.
     * Without frames it returns at once.
     */
    private void gotoMakeGif() {
        if (mGifFrameData == null) {
            return;
        }
        if (!mGifFramePerformed) {
            mProgressDialog =
                    ProgressDialog.show(
                            this,
                            null,
                            getResources()
                                    .getString(R.string.image_transfer_message));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // All frames are rotated by the orientation of the first frame.
                    int firstOrientation = mGifFrameRotation[0];
                    for (int i = 0; i < mGifFrameData.length; i++) {
                        byte[] jpegData = mGifFrameData[i];
                        int orientation = mGifFrameRotation[i];
                        // The first empty slot ends the loop; a capture stopped after 12 frames
                        // leaves slots 12 to 19 null, so 12 frames are processed.
                        if (jpegData == null) {
                            break;
                        }
                        Bitmap bm = Util.makeBitmap(jpegData, 480 * 480);
                        bm = (bm != null) ? getGifBorderInSideImage(bm) : null;
                        if (bm == null) {
                            // A frame that does not decode is left out of the GIF.
                            Log.e(TAG, "make gif bm " + i + " out of memory");
                            mGifFrameData[i] = null;
                            continue;
                        }
                        if (i == 0) {
                            firstOrientation = orientation;
                        }
                        // Every frame takes frame 0's recorded rotation, so the GIF keeps one
                        // orientation even if the device turned during capture.
                        orientation = firstOrientation;
                        if (orientation != 0) {
                            bm = Util.rotate(bm, firstOrientation);
                        }

                        Log.v(TAG, "pic size " + bm.getWidth() + "**"
                                + bm.getHeight() + "***" + orientation);
                        // Each JPEG is released as soon as it has become a bitmap, keeping peak
                        // memory lower.
                        mGifFrameData[i] = null;

                        NoSearchActivity.addToMultiBitmapList(bm);

                    }

                    System.gc();
                    mGifFramePerformed = true;
                    mHandler.sendEmptyMessage(MAKE_GIF);
                }
            }).start();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
            // With one bitmap or none, no GIF is made; capture is only re-armed.
            if (NoSearchActivity.mMultiBitmapList.size() <= 1) {
                mCanCaptureGif = true;
                mCaptureGif = false;
            } else {
                Log.v(TAG, "go to make gif "
                        + NoSearchActivity.mMultiBitmapList.size());
                mCaptureGif = false;
                mCanCaptureGif = true;
                Intent intent = new Intent(this, DanteGifActivity.class);
                // The GIF screen reads this static mode field, so it is set before the activity
                // starts.
                DanteGifActivity.MODE = DanteGifActivity.AUTO_MODE;
                mClearMultiImage = false;
                // Any failure to start the screen is reported as low memory and capture is
                // re-armed.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NewToast.makeText(CameraActivity.this,
                            R.string.memory_low_power,
                            Toast.LENGTH_SHORT, false).show();
                    mCanCaptureGif = true;
                    mCaptureGif = false;
                }

            }
        }
    }

    /**
     * Opens the GIF screen with the bitmaps already in the shared list and marks the lists for
     * clearing in onStop.
     */
    private void gotoManualMakeGif() {
        Intent intent = new Intent(this, DanteGifActivity.class);
        DanteGifActivity.MODE = DanteGifActivity.AUTO_MODE;
        startActivity(intent);
        mClearMultiImage = true;
    }

    private void gotoNextStepManualGifMode() {
        // No stills gives a toast, one still is too few for a GIF, and two or more open the GIF
        // screen.
        if (mMultiImageList.size() == 0) {
            NewToast.makeText(this, R.string.no_take_phone_info,
                    2000, false).show();
        } else if (mMultiImageList.size() == 1) {
            NewToast.makeText(this, R.string.can_not_make_gif,
                    2000, false).show();

        } else {
            gotoManualMakeGif();
        }
    }

    /**
     * Appends to both lists, refreshes the grid and shows the panel. At the mode's limit it posts
     * the next-step message; otherwise it scrolls to the newest cell. For example, the fourth
     * multi image gives deltaIndex 6 − 4 = 2, and cell 2 shows image 6 − 1 − 2 = 3, the newest.
     */
    private void addMultiImage(Uri uri, Bitmap lastPictureThumb) {
        if (mCameraMode != CAMERA_MULTI && mCameraMode != CAMERA_GIF) {
            return;
        }
        if (mMultiImageList == null) {
            mMultiImageList = new ArrayList<Bitmap>();
        }
        if (mMultiImageUriList == null) {
            mMultiImageUriList = new ArrayList<Uri>();
        }
        mMultiImageUriList.add(uri);
        mMultiImageList.add(lastPictureThumb);
        mThumbListAdapter.notifyDataSetChanged();

        if (!mThumbPanel.isShown()) {
            mThumbPanel.setVisibility(View.VISIBLE);
        }
        int deltaIndex = 0;
        if (mCameraMode == CAMERA_MULTI) {
            deltaIndex = MAX_MULTI_IMAGE - mMultiImageList.size();
            // The sixth image moves on to the filter or puzzle screen by itself.
            if (mMultiImageList.size() >= MAX_MULTI_IMAGE) {
                mHandler.sendEmptyMessage(MULTI_IMAGES_NEXT_STEP);
                return;
            }
        } else if (mCameraMode == CAMERA_GIF) {
            deltaIndex = MAX_GIF_IMAGE_COUNT - mMultiImageList.size();
            if (mMultiImageList.size() >= MAX_GIF_IMAGE_COUNT) {
                mHandler.sendEmptyMessage(MANUAL_GIF_NEXT_STEP);
                return;
            }
        }

        final int index = deltaIndex;
        // The scroll waits 500 ms so the grid has rebuilt its cells first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mThumbGrid.smoothScrollToPosition(index);
            }
        }, 500);
    }

    /**
     * Deletes by mapping a grid cell back to a list index. In multi mode, cell 5 maps to index 0,
     * the oldest image. A cell past the images opens the picker in multi mode, and negative
     * positions are ignored.
     */
    private void removeMultiImage(int position) {

        if (position < 0 || mPausing) {
            return;
        }
        if (mCameraMode == CAMERA_MULTI || mCameraMode == CAMERA_GIF) {

            int deletePosition = 0;
            int max = 0;
            if (mCameraMode == CAMERA_MULTI) {
                max = MAX_MULTI_IMAGE;
            } else {
                max = MAX_GIF_IMAGE_COUNT;
            }
            // The grid is filled from its end, so map the position back.
            deletePosition = max - 1 - position;

            if (deletePosition >= 0) {
                if (deletePosition < mMultiImageList.size()) {
                    if (mCameraMode == CAMERA_MULTI) {
                        mMultiImageUriList.remove(deletePosition);
                    }
                    mMultiImageList.remove(deletePosition);
                    NoSearchActivity.removeMultiBitmap(deletePosition);
                    mThumbListAdapter.notifyDataSetChanged();

                } else {
                    if (mCameraMode == CAMERA_MULTI) {
                        gotoPickSingleImage();
                    }
                }
            }
        }

    }

    private void removeThumbGridImage(int position) {
        // Deletion is allowed only when the camera could take a picture, and never in auto GIF
        // mode, where the grid is hidden.
        if (canTakePicture()) {
            if (mCameraMode == CAMERA_MULTI) {
                removeMultiImage(position);
            } else if (mCameraMode == CAMERA_GIF) {
                if (mGifMode.equals("manual")) {
                    removeMultiImage(position);
                }
            }
        }
    }

    /**
     * Static so other screens can pick the mode that the next onResume applies through initMode.
     */
    public static void setCameraMode(byte mode) {
        mLastCameraMode = mCameraMode;
        mCameraMode = mode;
    }

    /**
     * Empties both static lists and returns to single mode; NoSearchActivity's bitmap list is not
     * touched here.
     */
    public static void clearMultiImages() {
        if (mMultiImageUriList != null) {
            mMultiImageUriList.clear();
        }
        if (mMultiImageList != null) {
            mMultiImageList.clear();
        }
        setCameraMode(CAMERA_SINGLE);
    }

    /**
     * Locks the gallery, switchers and task view for the length of the capture, clears the
     * previous GIF bitmaps, allocates 20 frame slots, and attaches the preview callback that does
     * the sampling.
     */
    private void startCaptureGif() {
        Log.v(TAG, "startCaptureGif");

        if (canTakePicture() && mCanCaptureGif) {

            mCanCaptureGif = false;
            mPicCounter.setVisibility(View.VISIBLE);
            mPicCounter.setBackgroundResource(R.drawable.bg_recording_time_grey);
            // The counter shows frames still to take, counting down from 20.
            mPicCounter.setText("" + MAX_GIF_IMAGE_COUNT);
            mShutterButton
                    .setImageResource(R.drawable.btn_ic_gif_stop_shutter);
            mLocalFiles.setEnabled(false);
            mSwitcher.setEnabled(false);
            mGifModeSwitcher.setEnabled(false);
            if (mTaskMsg != null) {
                mTaskMsg.setEnabled(false);
            }

            mGifFramePerformed = false;
            mCaptureGif = true;
            NoSearchActivity.removeAllMultiBitmapList();
            mGifFrameData = new byte[MAX_GIF_IMAGE_COUNT][];
            mGifFrameRotation = new int[MAX_GIF_IMAGE_COUNT];

            mGifCount = 0;
            mCaptureGifBeginTime = System.currentTimeMillis();
            // Starting the frame clock at the begin time means the first frame is sampled at least
            // 250 ms after the start.
            mLastGifFrameTime = mCaptureGifBeginTime;
            mCameraDevice.setPreviewCallback(mCameraPreviewCallback);

            if (mGifToneGenerator != null) {
                Log.v(TAG, "start tone");
                mGifToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
            }
        }
    }

    /**
     * Undoes the locks set in startCaptureGif, detaches the preview callback so sampling stops,
     * then hands the frames to gotoMakeGif.
     */
    private void stopCaptureGif() {
        mPicCounter.setVisibility(View.GONE);

        if (mTaskMsg != null) {
            mTaskMsg.setEnabled(true);
        }
        mLocalFiles.setEnabled(true);
        mSwitcher.setEnabled(true);
        mGifModeSwitcher.setEnabled(true);
        mShutterButton
                .setImageResource(R.drawable.btn_ic_gif_shutter);
        mCameraDevice.setPreviewCallback(null);
        gotoMakeGif();
    }

    private void gotoPickSingleImage() {
        // The result arrives in onActivityResult under REQUEST_PICK_IMAGE.
        Intent intent = new Intent("com.sohu.t.dante.PICKIMAGE");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Opens the gallery to choose pictures for a GIF; any failure to start it is shown as a
     * low-memory toast.
     */
    public void gotoMakeGifUseImage() {
        mGifPW.setVisibility(View.GONE);
        Intent intent = new Intent(this, ImageGalleryActivity.class);
        intent.putExtra("mode", ImageGalleryActivity.GIF_PIC_MODE);
        try {
            startActivity(intent);
        } catch (Exception e) {
            NewToast.makeText(CameraActivity.this,
                    R.string.memory_low_power,
                    Toast.LENGTH_SHORT, false).show();
        }

    }

    /**
     * Opens the gallery in GIF-file mode, with the same failure handling as gotoMakeGifUseImage.
     */
    public void gotoMakeGifUseGif() {
        mGifPW.setVisibility(View.GONE);

        Intent intent = new Intent(this, ImageGalleryActivity.class);
        intent.putExtra("mode", ImageGalleryActivity.GIF_GIF_MODE);
        try {
            startActivity(intent);
        } catch (Exception e) {
            NewToast.makeText(CameraActivity.this,
                    R.string.memory_low_power,
                    Toast.LENGTH_SHORT, false).show();
        }
    }

    private void gotoLocalFilesActivity() {
        // Ignored during a capture so that leaving cannot cut it short.
        if (mStatus == SNAPSHOT_IN_PROGRESS) {
            return;
        }

        Intent intent = new Intent(this, ImageGalleryActivity.class);

        // In GIF mode this button toggles the GIF popup instead of opening the gallery.
        if (mCameraMode == CAMERA_GIF) {
            if (mGifPW.isShown()) {
                dismissGifPW();
            } else {
                showGifPW();
            }
        } else {
            try {
                // Set before startActivity so onSaveInstanceState sees the gallery visit; reset if
                // the start fails.
                mIsImageGalleryReturn = true;
                startActivity(intent);
            } catch (Exception e) {
                mIsImageGalleryReturn = false;
                NewToast.makeText(CameraActivity.this,
                        R.string.memory_low_power,
                        Toast.LENGTH_SHORT, false).show();
            }

        }
    }

    private boolean isCameraIdle() {
        // Idle means no capture in progress and no focus state left over; a finished focus counts
        // as busy until clearFocusState.
        return (mStatus == IDLE) && (mFocusState == FOCUS_NOT_STARTED);
    }

    private boolean isImageCaptureIntent() {
        String action = getIntent().getAction();
        return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
    }

    private void setupCaptureParams() {
        Bundle myExtras = getIntent().getExtras();
        if (myExtras != null) {
            mSaveUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
            mCropValue = myExtras.getString("crop");
        }
    }

    private void showPostCaptureAlert() {
    }

    private void hidePostCaptureAlert() {
    }

    private int calculatePicturesRemaining() {
        // Cached in mPicturesRemaining, which canTakePicture and onSnap check.
        mPicturesRemaining = MenuHelper.calculatePicturesRemaining();
        return mPicturesRemaining;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Before the first surface change no menu is shown; after it, the items are visible only
        // while the camera is idle.
        if (mEnableMenu) {
            for (int i = 0; i < menu.size(); ++i) {
                menu.getItem(i).setVisible(isCameraIdle());
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean switchToVideoMode() {
        // Switches only when idle; the pending first-time setup is removed because this instance
        // finishes right away.
        if (!isFinishing() && isCameraIdle()) {
            mEnableMenu = false;

            MenuHelper.gotoVideoMode(this);
            mHandler.removeMessages(FIRST_TIME_INIT);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Restores the full-size preview, hides the GIF overlays and shows thumbnails, flash and zoom
     * (zoom only when mZoomMax > 0). The images are cleared unless this is a return from another
     * screen, and both return flags are then reset.
     */
    private boolean switchToMultiCameraMode() {
        Log.v(TAG, "switchToMultiCameraMode");

        if (mSurfaceView != null) {
            mGifPreviewBorderView.setVisibility(View.GONE);
            mGifPreviewMaskView.setVisibility(View.GONE);
            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mThumbPanel != null) {
            showThumbPanel();
            mThumbPanel.setBackgroundColor(getResources().getColor(
                    R.color.bg_camera_thumb_panel_color));
        }

        setCameraMode(CAMERA_MULTI);
        if (mSupportFlash) {
            mFlashControl.setVisibility(View.VISIBLE);
        }

        if (mZoomMax > 0) {
            mZoomControlPanel.setVisibility(View.VISIBLE);
        }
        mGifModeControlPanel.setVisibility(View.GONE);
        if (mShutterButton != null) {
            mShutterButton
                    .setImageResource(R.drawable.btn_ic_multi_shutter);
        }
        findViewById(R.id.multi_camera_switch_icon_light).setEnabled(true);
        findViewById(R.id.gif_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.single_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.video_switch_icon_light).setEnabled(false);


        updateModeIndicator(CAMERA_MULTI);

        if (!mIsActivityResultReturn) {
            mMultiImageList.clear();
            mMultiImageUriList.clear();
            NoSearchActivity.removeAllMultiBitmapList();
        }

        mThumbListAdapter.notifyDataSetChanged();
        mIsActivityResultReturn = false;
        mIsImageGalleryReturn = false;
        return true;
    }

    /**
     * Restores the full preview with no thumbnail panel, shows flash and zoom where available, and
     * does not touch the captured images.
     */
    private boolean switchToSingleCameraMode() {

        if (mSurfaceView != null) {
            mGifPreviewBorderView.setVisibility(View.GONE);
            mGifPreviewMaskView.setVisibility(View.GONE);
            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mThumbPanel != null) {
            mThumbPanel.setVisibility(View.GONE);
        }

        setCameraMode(CAMERA_SINGLE);
        if (mSupportFlash) {
            mFlashControl.setVisibility(View.VISIBLE);
        }
        if (mZoomMax > 0) {
            mZoomControlPanel.setVisibility(View.VISIBLE);
        }
        if (mGifModeControlPanel != null) {
            mGifModeControlPanel.setVisibility(View.GONE);
        }

        if (mShutterButton != null) {
            mShutterButton
                    .setImageResource(R.drawable.btn_ic_camera_shutter);
        }
        findViewById(R.id.single_camera_switch_icon_light).setEnabled(true);
        findViewById(R.id.gif_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.multi_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.video_switch_icon_light).setEnabled(false);
        updateModeIndicator(CAMERA_SINGLE);
        return true;
    }

    private boolean switchToGifCameraMode() {
        Log.v(TAG, "switchToGifCameraMode");
        // initGifMode runs first, so mGifMode is known before the shutter icon and switcher
        // position are chosen.
        initGifMode();
        setCameraMode(CAMERA_GIF);

        mFlashControl.setVisibility(View.GONE);
        mZoomControlPanel.setVisibility(View.GONE);
        mGifModeControlPanel.setVisibility(View.VISIBLE);
        mThumbPanel.setBackgroundColor(Color.TRANSPARENT);

        if (mShutterButton != null) {
            if ("auto".equals(mGifMode)) {
                mShutterButton
                        .setImageResource(R.drawable.btn_ic_gif_shutter);
                mGifModeSwitcher.setSwitch(GIF_SWITCHER_AUTO);
            } else {
                mShutterButton
                        .setImageResource(R.drawable.btn_ic_camera_shutter);
                mGifModeSwitcher.setSwitch(GIF_SWITCHER_MANUAL);
                if (mSupportFlash) {
                    mFlashControl.setVisibility(View.VISIBLE);
                }
            }

        }
        findViewById(R.id.gif_camera_switch_icon_light).setEnabled(true);
        findViewById(R.id.single_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.multi_camera_switch_icon_light).setEnabled(false);
        findViewById(R.id.video_switch_icon_light).setEnabled(false);
        // Bitmaps are cleared except on a result return, and always after a gallery visit; the URI
        // list is left alone.
        if (!mIsActivityResultReturn || mIsImageGalleryReturn) {
            mMultiImageList.clear();
            NoSearchActivity.removeAllMultiBitmapList();
        }
        mThumbListAdapter.notifyDataSetChanged();

        mGifCount = 0;
        mCanCaptureGif = true;
        updateModeIndicator(CAMERA_GIF);

        mIsActivityResultReturn = false;
        mIsImageGalleryReturn = false;
        // The border is drawn 200 ms later, using the surface view's measured size.
        mHandler.sendEmptyMessageDelayed(UPDATE_GIF_PREVIEW_BORDER, 200);
        return true;
    }

    /**
     * Draws a centred square border whose side is the surface height minus two margins: with an
     * 18-pixel margin on an 800×480 surface, the side is 480 − 36 = 444 and each side margin is
     * (800 − 444) / 2 = 178. The mask bitmap is built only once; later calls only show the views.
     */
    private void updateGifPreviewBorder() {
        mGifPreviewBorderView.setVisibility(View.VISIBLE);
        mGifPreviewMaskView.setVisibility(View.VISIBLE);
        if (mSurfaceView != null && mGifMask == null) {
            if (mSurfaceViewWidth == 0) {
                mSurfaceViewWidth = mSurfaceView.getWidth();
                mSurfaceViewHeight = mSurfaceView.getHeight();
            }
            mGifPreviewBorderView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            int marginDp = 28;
            // Screens above 160 dpi use a 12 dp margin instead of 28 dp.
            if (mDisplayMetrics.densityDpi > 160) {
                marginDp = 12;
            }
            int margin = Util.dpToPx(marginDp, mDisplayMetrics.density);
            int borderSize = mSurfaceViewHeight - 2 * margin;
            int horMargin = (mSurfaceViewWidth - borderSize) / 2;
            lp.setMargins(horMargin, margin, horMargin, margin);
            lp.gravity = Gravity.CENTER;
            Log.v(TAG, "frame width " + mSurfaceViewWidth + " height "
                    + mSurfaceViewHeight);
            Log.v(TAG, "left " + horMargin + " up " + margin);
            mGifPreviewBorderView.setLayoutParams(lp);
            mGifPreviewWidth = borderSize;

            // Semi-opaque mask over the preview with a transparent square inside the border.
            mGifMask =
                    Bitmap.createBitmap(mSurfaceViewWidth, mSurfaceViewHeight,
                            Bitmap.Config.ARGB_8888);
            mGifMask.eraseColor(getResources().getColor(
                    R.color.bg_camera_thumb_panel_color));
            // One named device model gets a fixed mask color instead of the resource color.
            if (android.os.Build.MODEL.indexOf("ZTE-T U880") != -1) {
                mGifMask.eraseColor(0x771b1b1b);
            }
            // Pixels inside the border are set to transparent so the preview shows through only
            // there.
            int[] mask = new int[borderSize * borderSize];
            for (int i = 0; i < mask.length; i++) {
                mask[i] = Color.TRANSPARENT;
            }
            mGifMask.setPixels(mask, 0, borderSize, horMargin, margin,
                    borderSize, borderSize);

            mGifPreviewMaskView.setBackgroundDrawable(new BitmapDrawable(
                    mGifMask));
        }
    }

    private void updateModeIndicator(int mode) {
        if (mModeIndicator != null) {
            // Any pending hide is removed first, so each mode change keeps the indicator visible
            // for a full 2 s.
            mHandler.removeMessages(HIDE_MODE_INDICATOR);
            if (mode == CAMERA_GIF) {
                mModeIndicator.setVisibility(View.VISIBLE);
                mModeIndicator.setImageResource(R.drawable.ic_mode_gif);
            } else if (mode == CAMERA_MULTI) {
                mModeIndicator.setVisibility(View.VISIBLE);
                mModeIndicator.setImageResource(R.drawable.ic_mode_multi);
            } else if (mode == CAMERA_SINGLE) {
                mModeIndicator.setVisibility(View.VISIBLE);
                mModeIndicator.setImageResource(R.drawable.ic_mode_single);
            }
            mHandler.sendEmptyMessageDelayed(HIDE_MODE_INDICATOR, 2000);
        }
    }

    @Override
    public boolean onSwitchChanged(Switcher source, int position) {
        boolean ret = true;
        hideGifPW();
        // The GIF switcher changes only the GIF mode; the main switcher returns the result of the
        // mode switch, and any other source is refused.
        if (source.equals(mGifModeSwitcher)) {
            setGifMode(position);
        } else if (source.equals(mSwitcher)) {

            if (position == SWITCH_VIDEO) {
                ret = switchToVideoMode();
            } else if (position == SWITCH_MULTI_CAMERA) {
                ret = switchToMultiCameraMode();
            } else if (position == SWITCH_SINGLE_CAMERA) {
                ret = switchToSingleCameraMode();
            } else if (position == SWITCH_GIF_CAMERA) {
                ret = switchToGifCameraMode();
            }
        } else {
            return false;
        }
        return ret;
    }

    private void onSharedPreferenceChanged() {
        // Changes made while paused are skipped; startPreview applies every parameter on resume
        // anyway.
        if (mPausing) {
            return;
        }
        setCameraParametersWhenIdle(UPDATE_PARAM_PREFERENCE);
    }

    private void hideGifPW() {
        if (mGifPW != null && mGifPW.isShown()) {
            dismissGifPW();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        keepScreenOnAwhile();
    }

    /**
     * Cancels the pending timeout and lets the screen turn off at once.
     */
    private void resetScreenOn() {
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each user interaction restarts the two-minute keep-awake window.
     */
    private void keepScreenOnAwhile() {
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    private int dpToPx(int dp) {
        // Truncates toward zero; for example, density 1.5 and 28 dp give 42.
        return (int) (mDisplayMetrics.density * dp);
    }

    // Crops the part of the image inside the GIF border and scales it to the GIF size.
    private Bitmap getGifBorderInSideImage(Bitmap sourceImage) {

        // Reads the live geometry of the surface and border views, so the border must already be
        // laid out by updateGifPreviewBorder; the result is always 220 × 220.
        int surfaceWidth = mSurfaceView.getWidth();
        int surfaceHeight = mSurfaceView.getHeight();
        int left = mGifPreviewBorderView.getLeft();
        int top = mGifPreviewBorderView.getTop();
        int width = mGifPreviewBorderView.getWidth();
        int height = mGifPreviewBorderView.getHeight();
        return Bitmap.createScaledBitmap(
                Util.makeBitmap(sourceImage, surfaceWidth, surfaceHeight, left, top, width,
                        height), GIF_IMAGE_WIDTH, GIF_IMAGE_HEIGHT, true);
    }

    /**
     * Records the focus latency and then settles a pending snap or a half-press. In any other
     * state, such as after a cancel, it only redraws the indicator.
     */
    private final class AutoFocusCallback implements
            Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {

            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            Log.v(TAG, "mAutoFocusTime = " + mAutoFocusTime + "ms");
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                // Take the picture no matter focus succeeds or fails. No need
                // to play the AF sound if we're about to play the shutter
                // sound.
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
                // The picture is taken whether focus succeeded or failed.
                mImageCapture.onSnap();
            } else if (mFocusState == FOCUSING) {
                // User is half-pressing the focus key. Play the focus tone.
                // Do not take the picture now.
                ToneGenerator tg = mFocusToneGenerator;
                if (tg != null) {
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
            }
            updateFocusIndicator();
        }
    }

    private void autoFocus() {
        // canTakePicture requires FOCUS_NOT_STARTED, so a second press does not start another
        // focus.
        if (canTakePicture()) {
            Log.v(TAG, "Start autofocus.");
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = FOCUSING;
            updateFocusIndicator();
            if (mAutoFocusCallback != null) {
                mCameraDevice.autoFocus(mAutoFocusCallback);
            }
        }
    }

    private void cancelAutoFocus() {
        // Autofocus is cancelled on the camera only if it was started.
        if (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS
                || mFocusState == FOCUS_FAIL) {
            Log.v(TAG, "Cancel autofocus.");
            mCameraDevice.cancelAutoFocus();
        }

        // A pending snap keeps its state, so the focus callback still takes the picture after the
        // key is released.
        if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = FOCUS_NOT_STARTED;
        updateFocusIndicator();
    }

    /**
     * Both focusing states show the start frame, and FOCUS_NOT_STARTED clears the rectangle.
     */
    private void updateFocusIndicator() {
        if (mFocusRectangle != null) {
            if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) {
                mFocusRectangle.showStart();
            } else if (mFocusState == FOCUS_SUCCESS) {
                mFocusRectangle.showSuccess();
            } else if (mFocusState == FOCUS_FAIL) {
                mFocusRectangle.showFail();
            } else {
                mFocusRectangle.clear();
            }
        }
    }

    /**
     * Samples preview frames for the auto GIF: each frame at least 250 ms after the last sample is
     * encoded to JPEG at quality 80 and stored with the current rotation, until 20 frames are
     * taken or mCaptureGif is cleared.
     */
    private final class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Log.v(TAG, "preview callback");
            // A cleared flag is how doSnap's stop click reaches this callback.
            if (!mCaptureGif) {
                stopCaptureGif();
                return;
            }

            long tick = System.currentTimeMillis();

            // At 30 frames per second, frames arrive about 33 ms apart, so the first frame at or
            // after the 250 ms mark is kept and the others are skipped.
            if (tick - mLastGifFrameTime >= GIF_PER_FRAME_TIME
                    && mGifCount < MAX_GIF_IMAGE_COUNT) {

                // Preview frames are NV21; the size is read back from the camera's current
                // parameters for each sample.
                YuvImage yuvimage =
                        new YuvImage(data, ImageFormat.NV21, camera
                                .getParameters().getPreviewSize().width,
                                camera.getParameters().getPreviewSize().height,
                                null);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                yuvimage.compressToJpeg(
                        new Rect(0, 0, camera.getParameters()
                                .getPreviewSize().width, camera.getParameters()
                                .getPreviewSize().height), 80, baos);

                byte[] jdata = baos.toByteArray();

                mGifFrameData[mGifCount] = jdata;
                mGifFrameRotation[mGifCount] = mCurRotateDegree;
                mGifCount++;

                mPicCounter.setText("" + (MAX_GIF_IMAGE_COUNT - mGifCount));

                // The counter turns red with 5 frames left, after frame 15.
                if (mGifCount == MAX_GIF_IMAGE_COUNT - 5) {
                    mPicCounter.setBackgroundResource(R.drawable.bg_recording_time_red);
                }
                jdata = null;
                mLastGifFrameTime = System.currentTimeMillis();
            }

            // The twentieth frame ends capture without another click.
            if (mGifCount >= MAX_GIF_IMAGE_COUNT) {
                stopCaptureGif();
            }

        }
    }

    /**
     * Declared static, so it can touch only static state; it records a media server failure and
     * logs it.
     */
    private static final class ErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
                Log.v(TAG, "media server died");
            }
        }
    }

    /**
     * Created on each resume; it holds the URI of the last stored image and, for capture launches,
     * the last JPEG bytes.
     */
    private class ImageCapture {
        byte[] mCaptureOnlyData;

        private Uri mLastContentUri;

        /**
         * Passes the orientation to ImageManager.addImage in slot 1 and returns whatever addImage
         * leaves in slot 0. If addImage throws, the error is logged, 0 is returned and
         * mLastContentUri keeps its earlier value.
         */
        private int storeImage(byte[] data, int orientation) {
            int degree = 0;
            try {
                long dateTaken = System.currentTimeMillis();
                String title = createName(dateTaken);
                String filename = title + ".jpg";
                int[] degreeArray = new int[2];
                degreeArray[1] = orientation;
                mLastContentUri =
                        ImageManager.addImage(mContentResolver, title, dateTaken,
                                ImageManager.CAMERA_IMAGE_BUCKET_NAME, filename, null,
                                data, degreeArray);
                degree = degreeArray[0];
            } catch (Exception ex) {
                Log.e(TAG, "Exception while compressing image.", ex);
            }

            return degree;
        }

        public void storeImage(final byte[] data, Camera camera) {

            if (!mIsImageCaptureIntent) {

                // GIF stills are not stored in the gallery, only turned into thumbnails.
                if (mCameraMode != CAMERA_GIF) {
                    storeImage(data, mLastOrientation);
                }

                Bitmap bitMap = null;
                // Manual GIF stills are cropped to the border area, multi shots are decoded at a
                // different size limit, and single shots decode nothing here.
                if (mCameraMode == CAMERA_GIF) {
                    if (mGifMode.equals("manual")) {
                        bitMap =
                                Util.makeBitmap(data, 51200);
                        bitMap =
                                getGifBorderInSideImage(bitMap);
                    }

                } else if (mCameraMode == CAMERA_MULTI) {

                    bitMap =
                            Util.makeBitmap(data, 15360);
                }

                bitMap = Util.rotate(bitMap, mLastOrientation);

                // Single mode goes on to the filter screen; the other modes add the bitmap to the
                // shared list and to the grid.
                if (mCameraMode == CAMERA_SINGLE) {
                    mHandler.sendEmptyMessage(REVIEW_SINGLE_IMAGE);
                } else {
                    NoSearchActivity.addToMultiBitmapList(bitMap);
                    setLastPictureThumb(bitMap, mLastContentUri);
                }

            } else {
                // For capture launches the bytes are kept in memory and nothing is stored.
                mCaptureOnlyData = data;
                showPostCaptureAlert();
            }
        }

        public void initiate() {
            // Does nothing if the camera was closed between the click and this call.
            if (mCameraDevice != null) {
                capture();
            }
        }

        public Uri getLastCaptureUri() {
            return mLastContentUri;
        }

        public byte[] getLastCaptureData() {
            return mCaptureOnlyData;
        }

        private void capture() {
            mCaptureOnlyData = null;
            // A new JPEG callback is built for each capture. The camera stops its preview after
            // takePicture, which is why mPreviewing is cleared.
            mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback,
                    mPostViewPictureCallback, new JpegPictureCallback());
            mPreviewing = false;
        }

        public void onSnap() {
            // Ignores a second snap until the preview restarts and resets mStatus, and any snap
            // while the storage hint says no picture fits.
            if (mPausing || mStatus == SNAPSHOT_IN_PROGRESS || mPicturesRemaining < 1) {
                return;
            }

            // The capture start marks the beginning of the shutter-lag measurement, and the
            // postview time is reset so the JPEG callback can tell whether a postview arrived for
            // this capture.
            mCaptureStartTime = System.currentTimeMillis();
            mPostViewPictureCallbackTime = 0;
            mStatus = SNAPSHOT_IN_PROGRESS;
            mImageCapture.initiate();

        }

        private void clearLastData() {
            mCaptureOnlyData = null;
        }
    }

    /**
     * Runs after each capture. It works out the timing figures, schedules the preview restart,
     * stores the image, re-checks storage and finishes the timing if no restart is pending.
     */
    private final class JpegPictureCallback implements Camera.PictureCallback {

        public JpegPictureCallback() {
        }

        @Override
        public void onPictureTaken(final byte[] jpegData, final Camera camera) {
            // Data arriving after onPause is dropped.
            if (mPausing) {
                return;
            }
            Log.v(TAG, "jpegData size " + jpegData.length);
            mJpegPictureCallbackTime = System.currentTimeMillis();
            // If postview callback has arrived, the captured image is displayed
            // in postview callback. If not, the captured image is displayed in
            // raw picture callback.
            if (mPostViewPictureCallbackTime != 0) {
                mShutterToPictureDisplayedTime =
                        mPostViewPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime =
                        mJpegPictureCallbackTime - mPostViewPictureCallbackTime;

            } else {
                mShutterToPictureDisplayedTime =
                        mRawPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime =
                        mJpegPictureCallbackTime - mRawPictureCallbackTime;
            }
            Log.v(TAG, "mPictureDisplayedToJpegCallbackTime = "
                    + mPictureDisplayedToJpegCallbackTime + "ms");

            if (!mIsImageCaptureIntent) {

                // The restart waits until 1200 ms after the picture was displayed; a 300 ms
                // display-to-JPEG gap gives 900 ms, and a gap over 1200 gives a negative delay,
                // which runs the restart as soon as the queue reaches it.
                long delayRestartPreview =
                        1200 - mPictureDisplayedToJpegCallbackTime;

                // With mQuickCapture true, this condition reduces to "mode is not multi". Single
                // mode re-enables the switchers without a restart, because the filter screen opens
                // next. Manual GIF restarts after the delay, and multi mode restarts through the
                // else branch.
                if (delayRestartPreview >= 0 && !mQuickCapture
                        || mCameraMode != CAMERA_MULTI) {
                    if (mCameraMode == CAMERA_GIF) {
                        if (mGifMode.equals("manual")) {
                            mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW,
                                    delayRestartPreview);
                        }
                    } else if (mCameraMode == CAMERA_SINGLE) {
                        if (mSwitcher != null) {
                            mSwitcher.setEnabled(true);
                        }
                        if (mGifModeSwitcher != null) {
                            mGifModeSwitcher.setEnabled(true);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW,
                                delayRestartPreview);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW,
                            delayRestartPreview);
                }
            }

            // The restart is scheduled before the image is stored, so the delay counts from the
            // JPEG callback and not from after storing.
            mImageCapture.storeImage(jpegData, camera);

            calculatePicturesRemaining();
            if (mPicturesRemaining < 1) {
                updateStorageHint(mPicturesRemaining);
            }

            // With no restart pending (single mode), the callback total is measured here;
            // otherwise the RESTART_PREVIEW handler measures it.
            if (!mHandler.hasMessages(RESTART_PREVIEW)) {
                long now = System.currentTimeMillis();
                mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
                Log.v(TAG, "mJpegCallbackFinishTime = "
                        + mJpegCallbackFinishTime + "ms");
                mJpegPictureCallbackTime = 0;
            }
        }
    }

    /**
     * Runs every deferred step on the UI thread; each case calls the matching method of the
     * activity.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FIRST_TIME_INIT:
                initializeFirstTime();
                break;
            case RESTART_PREVIEW:
                restartPreview();
                // Measures the total from the JPEG callback to the restarted preview, then resets
                // the mark so it is counted only once.
                if (mJpegPictureCallbackTime != 0) {
                    long now = System.currentTimeMillis();
                    mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
                    Log.v(TAG, "mJpegCallbackFinishTime = "
                            + mJpegCallbackFinishTime + "ms");
                    mJpegPictureCallbackTime = 0;
                }
                break;
            case CLEAR_SCREEN_DELAY:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case SET_CAMERA_PARAMETERS_WHEN_IDLE:
                // Retries the deferred parameters without adding bits; this keeps re-posting until
                // the camera is idle.
                setCameraParametersWhenIdle(0);
                break;
            case REVIEW_SINGLE_IMAGE:
                reviewSingleImage();
                break;
            case MULTI_IMAGES_NEXT_STEP:
                gotoNextStepMultiMode();
                break;
            case MAKE_GIF:
                gotoMakeGif();
                break;
            case HIDE_MODE_INDICATOR:
                if (mModeIndicator != null) {
                    mModeIndicator.setVisibility(View.GONE);
                }
                break;
            case MANUAL_GIF_NEXT_STEP:
                gotoManualMakeGif();
                break;
            case UPDATE_GIF_PREVIEW_BORDER:
                updateGifPreviewBorder();
                break;
            }
        }
    }

    /**
     * Only timestamps the postview moment, which the JPEG callback prefers over the raw time when
     * it is set.
     */
    private final class PostViewPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mPostViewPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG,
                    "mShutterToPostViewCallbackTime = "
                            + (mPostViewPictureCallbackTime - mShutterCallbackTime)
                            + "ms");
        }
    }

    /**
     * Timestamps the raw callback, the fallback for the displayed-picture time when no postview
     * arrived.
     */
    private final class RawPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG,
                    "mShutterToRawCallbackTime = "
                            + (mRawPictureCallbackTime - mShutterCallbackTime)
                            + "ms");
        }
    }

    private final class ShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {

            mShutterCallbackTime = System.currentTimeMillis();
            // Shutter lag is the time from onSnap to the shutter callback.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            Log.v(TAG, "mShutterLag = " + mShutterLag + "ms");
            // Clears the focus state at the shutter, so the rectangle disappears and isCameraIdle
            // can become true again once capture ends.
            clearFocusState();
        }
    }

    /**
     * Backs the thumbnail grid with a fixed number of cells per mode, filled from the static
     * bitmap list starting at the last cell; positions double as items and ids.
     */
    private class ThumbListAdapter extends BaseAdapter {

        Context mContext;

        LayoutInflater mLayoutInflater;

        public ThumbListAdapter(Context context, LayoutInflater layoutInflater) {
            mContext = context;
            mLayoutInflater = layoutInflater;
        }

        @Override
        public int getCount() {

            // The count ignores how many images exist: six cells in multi mode, otherwise twenty,
            // even in auto GIF mode where the panel is hidden.
            return mCameraMode == CAMERA_MULTI ? MAX_MULTI_IMAGE
                    : MAX_GIF_IMAGE_COUNT;

        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            RotateImageView imageView = null;
            // New cells are inflated with the empty background; recycled cells have their old
            // bitmap cleared before reuse.
            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.thumblist_item, null);
                imageView = (RotateImageView) view.findViewById(R.id.image_item);
                imageView.setBackgroundResource(R.drawable.thumb_panel_grid_bg);
            } else {
                view = convertView;
                imageView = (RotateImageView) view.findViewById(R.id.image_item);
                imageView.setImageBitmap(null);
            }

            // Images fill the grid from its last cell backwards.
            int index = getCount() - 1 - position;
            // With two multi images, cell 5 shows index 0 and cell 4 shows index 1, while cells 0
            // to 3 stay empty with no delete marker.
            if (index < mMultiImageList.size()) {
                view.findViewById(R.id.delete_item).setVisibility(View.VISIBLE);
                imageView.setImageBitmap(mMultiImageList.get(index));
                imageView.setBackgroundResource(R.drawable.imageview_background2);
            } else {
                view.findViewById(R.id.delete_item).setVisibility(View.GONE);
                imageView.setBackgroundResource(R.drawable.thumb_panel_grid_bg);
            }

            // Cells are rotated only for a non-zero degree.
            if (mCurRotateDegree != 0) {
                imageView.setDegree(mCurRotateDegree);
            }

            return view;
        }
    }

    private final class ZoomSeekBarChangedListener implements
            SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // The bar is inverted: with mZoomMax 30, progress 10 gives zoom 20, and progress 0
            // gives the maximum zoom.
            onZoomValueChanged(mZoomMax - progress);
        }
    }

}
