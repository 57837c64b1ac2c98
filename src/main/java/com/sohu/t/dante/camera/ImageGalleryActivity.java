/*
 * Shows a grid of local media and turns each tap into an action. The "mode" extra decides whether
 * the grid lists images, GIFs or videos, and whether a tap returns a pick result, opens a video or
 * GIF preview, opens the filter screen, or adds the image to a capped multi-selection strip.
 * rebake rebuilds the grid list on every resume and on storage or scanner broadcasts, and onPause
 * closes it. A menu action rescans storage and deletes cached thumbnails on worker threads, then
 * returns to the main thread through mHandler to rebuild the list. Selected items in
 * mMultiSelected stay in the same order as the child views of mPickedContainer, and gotoNextStep
 * hands their URIs to the filter, GIF or puzzle screen.
 */
package com.sohu.t.dante.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.t.dante.R;
import com.sohu.t.dante.camera.gallery.IImage;
import com.sohu.t.dante.camera.gallery.IImageList;
import com.sohu.t.dante.camera.gallery.ImageList;
import com.sohu.t.dante.camera.gallery.VideoObject;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.dante.xj.DanteGifActivity;
import com.sohu.t.dante.xj.DanteGifPlayActivity;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;
import com.sohu.t.utils.DanteUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地图片选择界面, 支持动态GIF
 */
@SuppressWarnings("deprecation")
public class ImageGalleryActivity extends NoSearchActivity
		implements
			GridViewSpecial.Listener,
			GridViewSpecial.DrawAdapter {

	/** log tag */
	private static final String TAG = "imagegallery";

	/** 选图 action */
	public static final String DANTEN_PICK_IMAGE = "com.sohu.t.dante.PICKIMAGE";
	/** 普通模式 */
	public static final int NORMAL_MODE = 0;
	/** GIF图片模式 */
	public static final int GIF_PIC_MODE = 2;
	/** GIF 动画模式 */
	public static final int GIF_GIF_MODE = 3;
	/** 视频 模式 */
	public static final int VIDEO_MODE = 4;
	/** 单张图片模式 */
	public static final int IMAGE_SINGLE_MODE = 5;

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes. A GIF whose database size is at or above this gets a
	 * confirmation dialog before it is previewed.
	 */
	public static final long MAX_GIF_FILE_SIZE = 1024 * 1024 * 2;
	/** mode intent extra */
	public static final String MODE = "mode";

	/** 清除缩略图缓存完成 */
	private static final int CLEAR_THUMBNAIL_BUFF_FINISHED = 101;
	/** 超过此大小(M)的视频提示上传较久 */
	public static final int MAX_VIDEO_FILE_SIZE = 20;
	/**
	 * Selection cap in every mode except GIF_PIC_MODE, which getMaxImageNumber raises to 20.
	 */
	private static final int MAX_IMAGE = 6;
	/**
	 * Duration passed to NewToast when the selection cap is reached.
	 */
	private static final int TOAST_TIME = 400;

	/** 裁剪请求码 */
	public static final int CROP_MSG = 2;

	/** 图片加载器 */
	private ImageLoader mLoader;
	/** 图片源 */
	private IImageList mAllImages;
	/**  展现布局 */
	private LayoutInflater mLayoutInflater;
	/** 图片展现 */
	private GridViewSpecial mGvs;
	/** 视频文件大小上限 */
	private long mVideoSizeLimit = Long.MAX_VALUE;
	/** sd卡插拔监听 */
	private BroadcastReceiver mReceiver = null;
	/** 是否暂停 */
	private boolean mPausing = true;
	/** 图片数量显示 */
	private TextView mImageIndicator;
	/** 已经指定的图片 */
	private ArrayList<ImageItem> mMultiSelected = new ArrayList<ImageItem>();
	/** 已经选择的图片的容器 */
	private LinearLayout mPickedContainer;

	/** 视频 图标 */
	private Bitmap mVideoIcon;
	/** 黑色背景画笔 */
	private Paint mBlackPaint;

	/**
	 * Shared by scanPictureStorage, clearThumbnailsBuff and mHandler; each replaces or cancels it
	 * and nulls it when done.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Decoded on first use by getErrorBitmap and reused for every later cell.
	 */
	private Bitmap mMissingImageThumbnailBitmap;
	private Bitmap mMissingVideoThumbnailBitmap;
	private MenuItem mSlideShowItem;

	/**
	 * Its background and text colour show whether enough items are selected; updateImageIndicator
	 * keeps them current.
	 */
	private Button mNextStepButton;

	/** 当前使用模式 */
	private int mMode;

	/** 和本地 相册选择相关  */
	private Dialog mMediaScanningDialog;
	/**
	 * The list parameters from the latest rebake; the CLEAR_THUMBNAIL_BUFF_FINISHED handler
	 * rebuilds the list from them.
	 */
	private ImageManager.ImageListParam mParam;
	/**
	 * Made visible by rebake when the new list is empty.
	 */
	private View mNoImagesView;
	/**
	 * ImageManager include flag, chosen once from the mode by setupInclusion and read by
	 * allImages.
	 */
	private int mInclusion;
	/**
	 * Refreshed from preferences in onResume. It sets the list sort order and decides the initial
	 * scroll in onLayoutComplete.
	 */
	boolean mSortAscending = false;

	// called when the activity is first created.
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must be set before onResume, which reads the sort preference from it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.image_gallery);

		// 获得使用模式
		mMode = getIntent().getIntExtra(MODE, NORMAL_MODE);

		// 未加载视图
		mNoImagesView = findViewById(R.id.no_images);

		// 图片展示视图
		mGvs = (GridViewSpecial) findViewById(R.id.grid);
		// Click, tap, layout-complete and scroll callbacks from the grid all come back to this
		// activity.
		mGvs.setListener(this);
		// 图片数量提示指示器
		mImageIndicator = (TextView) findViewById(R.id.local_image_review_indicator);
		mLayoutInflater = getLayoutInflater();

		// 获取屏幕尺寸
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Enabled-state text colour for the next button, applied by updateImageIndicator.
		mNextBtnTextColor = getResources().getColorStateList(
				R.color.btn_text_color_selector);

		// 下一步按钮
		mNextStepButton = (Button) findViewById(R.id.local_images_review_next_step);
		mNextStepButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextStep();
			}
		});

		mPickedContainer = (LinearLayout) findViewById(R.id.local_images_picked_container);
		// 横向滚动布局, 用户滚动展现多图片
		mHorizontalScroller = (HorizontalScrollView) findViewById(R.id.local_images_horizontal_scroller);

		// In these modes one tap finishes the choice, so the selected-count panel and the
		// picked-image strip are hidden.
		if (isPickIntent() || mMode == VIDEO_MODE
				|| mMode == IMAGE_SINGLE_MODE || mMode == GIF_GIF_MODE) {
			findViewById(R.id.local_image_indicator_panel).setVisibility(
					View.GONE);
			findViewById(R.id.local_images_horizontal_scroller).setVisibility(
					View.GONE);
		}

		// Video and GIF modes get their own title and empty-list text; other modes keep the
		// layout's defaults.
		if (mMode == VIDEO_MODE) {
			((TextView) findViewById(R.id.gallery_title))
					.setText(R.string.title_select_video);
			((TextView) findViewById(R.id.no_pictures_image_text))
					.setText(R.string.image_gallery_NoVideoView_text);
		} else if (mMode == GIF_GIF_MODE) {
			((TextView) findViewById(R.id.gallery_title))
					.setText(R.string.title_select_gif);
			((TextView) findViewById(R.id.no_pictures_image_text))
					.setText(R.string.image_gallery_NoGifView_text);
		}

		// Must run before the first rebake, because allImages reads mInclusion. It also sets the
		// image type through a static method on ImageList.
		setupInclusion();
		// The loader gets the same mHandler used for thumbnail-clearing messages; onPause stops
		// it.
		mLoader = new ImageLoader(getContentResolver(), mHandler);
	}

	/**
	 * Created during construction on the main thread, so messages sent from worker threads are
	 * handled there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// Sent by the thumbnail-deleting thread in clearThumbnailsBuff once the files are
				// gone.
				case CLEAR_THUMBNAIL_BUFF_FINISHED :
					if (mProgressDialog != null) {
						// 清除成功,重新填充图片缓存
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
					// Rebuilds the list with the mParam last set by rebake, closing any list a
					// rebake built while the thumbnails were being deleted.
					if (mAllImages != null) {
						mGvs.stop();
						mAllImages.close();
					}
					mAllImages = ImageManager.makeImageList(
							getContentResolver(), mParam);
					// Same wiring order as rebake, but mNoImagesView is not updated here.
					mGvs.setImageList(mAllImages);
					mGvs.setDrawAdapter(ImageGalleryActivity.this);
					mGvs.setLoader(mLoader);
					mGvs.start();

					break;
			}

		}
	};

	/**
	 * Shows a non-cancelable dialog, then on a worker thread broadcasts scanner-started, scans
	 * DIR_NAME and broadcasts scanner-finished when the scan completes. Both broadcasts carry a
	 * file: URI, so while resumed this activity's own receiver also picks them up and calls
	 * rebake. When the scan completes, clearThumbnailsBuff runs on the main thread.
	 */
	protected void scanPictureStorage() {
		if (ImageManager.hasStorage()) {
			// 将要清除的时候开始
			mProgressDialog = new ProgressDialog(ImageGalleryActivity.this);
			// Left non-cancelable so it stays up until clearThumbnailsBuff cancels it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(R.string.Cleanthumbnailbuff));
			mProgressDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_STARTED,
							Uri.parse("file://" + ImageManager.DIR_NAME)));
					MediaScannerConnection.scanFile(
							ImageGalleryActivity.this,
							new String[]{ImageManager.DIR_NAME}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path,
										Uri uri) {
									sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_FINISHED,
											Uri.parse("file://"
													+ ImageManager.DIR_NAME)));
									// 扫描回调不在主线程, 切回主线程清除缓存
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											clearThumbnailsBuff();
										}
									});
								}
							});
				}
			}).start();
		} else {
			// With no storage, the positive button opens the app-management settings and closes
			// this screen; the negative button only dismisses the dialog.
			new AlertDialog.Builder(ImageGalleryActivity.this)
					.setMessage(R.string.no_external_storage)
					.setPositiveButton(R.string.manage_applications_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
									startActivity(intent);
									finishActivity();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							}).show();
		}

	}

	/**
	 * Must run on the main thread. The grid is stopped before the list is closed so it never draws
	 * from a closed list. mAllImages stays null until a rebake or CLEAR_THUMBNAIL_BUFF_FINISHED
	 * rebuilds it.
	 */
	private void clearThumbnailsBuff() {
		// 清空DB缓存
		mGvs.stop();
		// onPause may already have closed and nulled the list.
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}
		// The scan's dialog gives way to the clearing one.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		mProgressDialog = ProgressDialog.show(ImageGalleryActivity.this,
				null,
				getResources().getString(R.string.image_transfer_message));

		// 清空 thumbnail 文件夹
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Deletes each entry directly inside the thumbnail folder, without going into
				// subfolders, then signals the main thread to rebuild the list.
				File dir = new File(ImageManager.THUMBNIAL_DIR_NAME);
				File[] thumbNails = dir.listFiles();
				for (File f : thumbNails) {
					f.delete();
				}
				mHandler.sendEmptyMessage(CLEAR_THUMBNAIL_BUFF_FINISHED);
			}
		}).start();
	}

	/**
	 * Returns null when nothing is selected or the selection lies outside the current list.
	 */
	private Uri getCurrentImageUri() {
		IImage image = getCurrentImage();
		if (image != null) {
			return image.fullSizeImageUri();
		}
		return null;
	}

	/**
	 * Checks bounds against the current list, so mAllImages must be non-null when this is called.
	 */
	private IImage getCurrentImage() {
		int index = mGvs.getCurrentSelection();
		if ((index >= 0) && (index < mAllImages.getCount())) {
			return mAllImages.getImageAt(index);
		}
		return null;
	}

	/**
	 * Saved and restored across instance state; -1 means no selection. onLayoutComplete may
	 * replace it with a crop result's index.
	 */
	private int mSelectedIndex = -1;
	/**
	 * INVALID_POSITION means no stored scroll offset, so onLayoutComplete scrolls to the start or
	 * end depending on sort order.
	 */
	private float mScrollPosition = INVALID_POSITION;
	private boolean mLayoutComplete;
	/**
	 * Set by onConfigurationChanged and consumed once by onLayoutComplete, which then also scrolls
	 * the selection into view.
	 */
	private boolean mConfigurationChanged = false;
	private static final float INVALID_POSITION = -1.0f;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		mConfigurationChanged = true;
	}

	private static final String STATE_SELECTED_INDEX = "first_index";
	private static final String STATE_SCROLL_POSITION = "scroll_position";

	/**
	 * GIF_GIF_MODE never counts as a pick, even when launched with the pick action. Otherwise only
	 * the DANTEN_PICK_IMAGE action counts.
	 */
	private boolean isPickIntent() {
		// 拉黑GIF module
		if (mMode == GIF_GIF_MODE) {
			return false;
		}
		String action = getIntent().getAction();
		return (DANTEN_PICK_IMAGE.equals(action));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
			// A successful crop passes its result straight back to this screen's caller and closes
			// it.
			case CROP_MSG :
				if (resultCode == RESULT_OK) {
					setResult(resultCode, intent);
					finishActivity();
				}
				break;
			// For request code 490, the returned intent's action string is parsed as a URI.
			// onLayoutComplete later matches that URI to a grid index.
			case 490 :
				if (resultCode == RESULT_OK) {
					mCropResultUri = Uri.parse(intent.getAction());
				}
				break;
		}
	}

	private Uri mCropResultUri;

	/**
	 * Stops the loader and grid before closing the list so neither reads a closed list.
	 * Unregistering keeps broadcasts from calling rebake while paused; onResume registers again
	 * and rebuilds.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mPausing = true;
		mLoader.stop();
		mGvs.stop();

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}

	}

	/**
	 * Closes the current list and replaces any scanning dialog. When storage is unmounted or the
	 * scanner is running, allImages(false) gives an empty list, so the grid is blank and
	 * mNoImagesView shows. Example: SCANNER_STARTED gives rebake(false, true), which shows the
	 * wait dialog and an empty grid; SCANNER_FINISHED gives rebake(false, false), which dismisses
	 * it and lists the media.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		mGvs.stop();

		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}

		if (mMediaScanningDialog != null) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}

		if (scanning) {
			// Cancelable by the user. It is also cancelled by the next rebake or by
			// finishActivity.
			mMediaScanningDialog = ProgressDialog.show(ImageGalleryActivity.this,
					null, getResources().getString(R.string.wait), true, true);
		}

		mParam = allImages(!unmounted && !scanning);
		mAllImages = ImageManager.makeImageList(getContentResolver(), mParam);
		mGvs.setImageList(mAllImages);
		mGvs.setDrawAdapter(this);
		mGvs.setLoader(mLoader);
		mGvs.start();
		mNoImagesView.setVisibility((mAllImages.getCount() > 0) ? View.GONE : View.VISIBLE);

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the grid can return to the same offset and selection after recreation.
		outState.putFloat(STATE_SCROLL_POSITION, mScrollPosition);
		outState.putInt(STATE_SELECTED_INDEX, mSelectedIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mScrollPosition = state.getFloat(STATE_SCROLL_POSITION,
				INVALID_POSITION);
		// A missing index becomes 0 here, not -1.
		mSelectedIndex = state.getInt(STATE_SELECTED_INDEX, 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		mGvs.requestFocus();
		// 更新已经选择的图片数量
		updateImageIndicator();

		// "ascending" sorts ascending, any other stored value sorts descending, and a missing key
		// keeps the current order.
		String sortOrder = mPrefs.getString("pref_gallery_sort_key", null);
		if (sortOrder != null) {
			mSortAscending = sortOrder.equals("ascending");
		}

		// Monitor sd card and media scanner state while resumed.
		mPausing = false;
		// Media broadcasts carry file: URIs, so the filter needs the file scheme or nothing would
		// match.
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_EJECT);
		f.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// ACTION_MEDIA_MOUNTED is ignored
				if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					rebake(true, false);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					rebake(false, true);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					rebake(false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					rebake(true, false);
				}
			}
		};
		registerReceiver(mReceiver, f);
		// Builds the list at once; if the scanner is already running, the wait dialog and an empty
		// grid show until SCANNER_FINISHED arrives.
		rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()));
	}

	/**
	 * Exact string comparison; type must be non-null.
	 */
	private boolean isImageType(String type) {
		return type.equals("vnd.android.cursor.dir/image")
				|| type.equals("image/*");
	}

	private boolean isVideoType(String type) {
		return type.equals("vnd.android.cursor.dir/video")
				|| type.equals("video/*");
	}

	/**
	 * Includes videos only in VIDEO_MODE and images in every other mode. The ImageList type is 1
	 * in GIF_GIF_MODE and 0 otherwise.
	 */
	private void setupInclusion() {
		mInclusion = ImageManager.INCLUDE_IMAGES;
		if (mMode == VIDEO_MODE) {
			mInclusion = ImageManager.INCLUDE_VIDEOS;
		}
		if (mMode == GIF_GIF_MODE) {
			ImageList.setImageType(1);
		} else {
			ImageList.setImageType(0);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Runs only when the thumbnail path exists, is writable and is a directory. The menu
			// event counts as handled either way.
			case R.id.menu_clear_thumbnail_buff :
				File dir = new File(ImageManager.THUMBNIAL_DIR_NAME);
				if (dir.exists() && dir.canWrite() && dir.isDirectory()) {
					scanPictureStorage();
				}
				return true;
			default :
				return false;
		}
	}

	/**
	 * With checkAvailability false, returns the empty parameter set. Otherwise it asks for
	 * external storage with the current inclusion and sort order, narrowed to the "bucketId" query
	 * parameter of the intent's data URI when there is one.
	 */
	private ImageManager.ImageListParam allImages(boolean checkAvailability) {
		if (!checkAvailability) {
			return ImageManager.getEmptyImageListParam();
		}

		// Prepare uri
		Uri mediaUri = getIntent().getData();
		return ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, mInclusion,
				mSortAscending ? ImageManager.SORT_ASCENDING : ImageManager.SORT_DESCENDING,
				mediaUri != null ? mediaUri.getQueryParameter("bucketId") : null);
	}

	/**
	 * Dismisses the scanning dialog before finishing so it is not left attached to a finished
	 * window.
	 */
	private void finishActivity() {
		if (mMediaScanningDialog != null) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.gc();
	}

	@Override
	protected void onStop() {
		// mClearGallery is set only by gotoNextStep, so the selection is cleared after a hand-off
		// but kept across an ordinary stop.
		if (mMultiSelected != null && mClearGallery) {
			mMultiSelected.clear();
			mClearGallery = false;
		}
		super.onStop();
	}

	/**
	 * Checks run in this order: bounds, clickable, bad image, pick, video, GIF, single-image mode,
	 * then multi-select. The selection index is updated even when the image turns out not to be
	 * clickable.
	 */
	@Override
	public void onImageClicked(int index) {
		if (index < 0 || index >= mAllImages.getCount()) {
			return;
		}
		mSelectedIndex = index;
		mGvs.setSelectedIndex(index);

		final IImage image = mAllImages.getImageAt(index);
		if (!image.isCanClickable()) {
			return;
		}
		// 图片不可用
		if (image.isBadImage()) {
			if (image instanceof VideoObject) {
				NewToast.makeText(this, R.string.error_video_info,
						Toast.LENGTH_SHORT, false).show();
			} else {
				NewToast.makeText(this, R.string.error_image_info,
						Toast.LENGTH_SHORT, false).show();
			}
		}

		else if (isPickIntent()) { // 挑选
			Uri uri = image.fullSizeImageUri();
			// The result carries both the full-size URI and the mini thumbnail under "data_uri"
			// and "data_bitmap".
			Bitmap bm = image.miniThumbBitmap();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable("data_uri", uri);
			bundle.putParcelable("data_bitmap", bm);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finishActivity();
		} else if (image instanceof VideoObject) {
			// 视频
			double size = byteSizeToM(image.getFileSize());
			if (size >= MAX_VIDEO_FILE_SIZE) {
				// 大文件
				new AlertDialog.Builder(ImageGalleryActivity.this)
						.setMessage(
								"由于此视频太大("
										+ skipDot(byteSizeToM(image.getFileSize()))
										+ "M)，上传稍久，请耐心等待")
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										gotoReviewMovie(image);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

									}
								}).show();
			} else {
				gotoReviewMovie(image);
			}
		} else if (ImageManager.isGif(image)) {
			// Uses the size stored in the media database; a 3 MiB GIF is over the 2 MiB limit and
			// gets the confirmation dialog.
			if (image.getFileByteSizeFromDBS() >= MAX_GIF_FILE_SIZE) {
				new AlertDialog.Builder(ImageGalleryActivity.this)
						.setMessage("您选择的文件过大，可能会导致程序故障。确定使用此文件？")
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										gotoReviewGif(image);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

									}
								}).show();
			} else {
				gotoReviewGif(image);
			}
		} else if (mMode == IMAGE_SINGLE_MODE) {
			// Opens the filter screen directly and closes this one; if starting it throws, the
			// exception is swallowed and this screen stays open.
			Intent i = new Intent(this, DanteFilterImageActivity.class);
			i.setData(image.fullSizeImageUri());
			try {
				startActivity(i);
				finishActivity();
			} catch (Exception e) {
			}

		} else {
			// 加载图片
			final int maxImageNum = getMaxImageNumber();
			if (mMultiSelected.size() >= maxImageNum) {
				NewToast.makeText(this, "最多只可选择" + maxImageNum + "张哦",
						TOAST_TIME, true).show();
				return;
			}

			Log.v(TAG, "add image to gallery");
			mGvs.invalidate();
			// The item is added to mMultiSelected and its view to mPickedContainer at the same
			// position, which galleryItemClicked relies on for removal.
			ImageItem imageItem = new ImageItem();
			imageItem.uri = image.fullSizeImageUri();
			imageItem.bitmap = image.miniThumbBitmap();
			mMultiSelected.add(imageItem);
			updateImageIndicator();

			View galleryItem = mLayoutInflater.inflate(R.layout.picked_image_item, null);
			ImageView imageView = (ImageView) galleryItem.findViewById(R.id.image_item);
			imageView.setImageBitmap(imageItem.bitmap);
			galleryItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryItemClicked(v);
				}
			});
			mPickedContainer.addView(galleryItem);
			// Delayed so the new child is laid out before the strip scrolls to its right end.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHorizontalScroller.fullScroll(View.FOCUS_RIGHT); // 向右滚动
				}
			}, 100);
		}
	}

	/**
	 * A tap is handled exactly like a click.
	 */
	@Override
	public void onImageTapped(int index) {
		onImageClicked(index);
	}

	/**
	 * First turns any pending crop-result URI into a selection index, then sets the scroll. With
	 * no saved offset, ascending order scrolls to the bottom and descending order to the first
	 * image. After a configuration change it restores the offset and brings a selected cell into
	 * view. Otherwise it only restores the offset.
	 */
	@Override
	public void onLayoutComplete(boolean changed) {
		mLayoutComplete = true;
		if (mCropResultUri != null) {
			IImage img = mAllImages.getImageForUri(mCropResultUri);
			mCropResultUri = null;
			if (img != null) {
				mSelectedIndex = mAllImages.getImageIndex(img);
			}
		}

		mGvs.setSelectedIndex(mSelectedIndex);

		if (mScrollPosition == INVALID_POSITION) {
			if (mSortAscending) {
				mGvs.scrollTo(0, mGvs.getHeight());
			} else {
				mGvs.scrollToImage(0);
			}
		} else if (mConfigurationChanged) {
			mConfigurationChanged = false;
			mGvs.scrollTo(mScrollPosition);
			if (mGvs.getCurrentSelection() != GridViewSpecial.INDEX_NONE) {
				mGvs.scrollToVisible(mSelectedIndex);
			}

		} else {
			mGvs.scrollTo(mScrollPosition);
		}
	}

	@Override
	public void onScroll(float scrollPosition) {
		// Stored so onSaveInstanceState and the next onLayoutComplete can return to this offset.
		mScrollPosition = scrollPosition;
	}

	// Implements the GridViewSpecial's DrawAdapter interface:
	@Override
	public void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos, int yPos, int w, int h) {
		// Opaque black paint, made once, that fills each cell before its bitmap is drawn.
		if (mBlackPaint == null) {
			mBlackPaint = new Paint();
			mBlackPaint.setARGB(0xff, 0, 0, 0);
		}

		if (b != null) {

			try {
				// Centre-crops and scales the thumbnail to the cell size. On OutOfMemoryError the
				// original bitmap is kept and drawn stretched below.
				b = ThumbnailUtils.extractThumbnail(b, w, h);
			} catch (OutOfMemoryError e) {
				Log.v(TAG, "OutOfMemoryError");
			}

			int bw = b.getWidth();
			int bh = b.getHeight();
			int deltaW = bw - w;
			int deltaH = bh - h;
			// When the bitmap is 0 to 9 px larger than the cell on each axis, half the excess is
			// trimmed from each side and it is drawn without filtering. Example: 105x103 into
			// 100x100 gives dw2=2 and dh2=1, so the source is (2,1)-(103,102). Any other size is
			// stretched whole with the filtering mPaint.
			if (deltaW >= 0 && deltaW < 10 && deltaH >= 0 && deltaH < 10) {
				int dw2 = deltaW / 2;
				int dh2 = deltaH / 2;
				mSrcRect.set(0 + dw2, 0 + dh2, bw - dw2, bh - dh2);
				mDstRect.set(xPos, yPos, xPos + w, yPos + h);
				canvas.drawRect(mDstRect, mBlackPaint);
				canvas.drawBitmap(b, mSrcRect, mDstRect, null);
			} else {
				mSrcRect.set(0, 0, bw, bh);
				mDstRect.set(xPos, yPos, xPos + w, yPos + h);
				canvas.drawRect(mDstRect, mBlackPaint);
				canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
			}
		} else {
			// Without a bitmap, a placeholder is drawn at its own size on top of the black cell.
			Bitmap error = getErrorBitmap(image);
			int dwidth = error.getWidth();
			int dheight = error.getHeight();
			mSrcRect.set(0, 0, dwidth, dheight);
			int dleft = xPos + (w - dwidth) / 2;
			int dtop = yPos + (w - dheight) / 2;
			mDstRect.set(xPos, yPos, xPos + w, yPos + h);
			canvas.drawRect(mDstRect, mBlackPaint);
			mDstRect.set(dleft, dtop, dleft + dwidth, dtop + dheight);
			canvas.drawBitmap(error, mSrcRect, mDstRect, null);
		}

		boolean gif = ImageManager.isGif(image);
		if (gif || ImageManager.isVideo(image)) {
			long fsize = 0;
			Drawable drawable;
			// A size of zero or less means it is unknown, so it is read through MenuHelper once
			// and stored on the image for later draws.
			if (image.getFileSize() <= 0) {
				fsize = MenuHelper.getImageFileSize(image);
				image.setFileSize(fsize);
			}
			fsize = image.getFileSize();
			// mVideoSizeLimit is Long.MAX_VALUE here, so any non-negative size takes the normal
			// branch. A negative size takes the error overlay and dims the cell.
			if ((fsize >= 0) && (fsize <= mVideoSizeLimit)) {
				if (mVideoOverlay == null) {
					mVideoOverlay =
							getResources().getDrawable(R.drawable.ic_gallery_video_overlay);
				}
				drawable = mVideoOverlay;
			} else {
				if (mVideoMmsErrorOverlay == null) {
					mVideoMmsErrorOverlay =
							getResources().getDrawable(R.drawable.ic_error_mms_video_overlay);
				}
				drawable = mVideoMmsErrorOverlay;

				// draw a translucent black rectangle across the thumbnail
				Paint p = new Paint();
				p.setARGB(128, 0, 0, 0);
				canvas.drawRect(xPos,
						yPos,
						xPos + w,
						yPos + h,
						p);
			}

			if (mVideoIcon == null) {
				mVideoIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_gallery_video_icon);
			}
			// GIF cells get no video icon; they are labelled with "GIF" text instead.
			Bitmap videoIcon = gif ? null : mVideoIcon;
			// draw the video icon and the file size text
			// in a small black banner at the bottom of the thumbnail
			if (mMetrics == null) {
				mMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			}
			// A banner 22dp tall and 94dp wide at the cell's bottom-left. At density 2.0 that is
			// 44 by 188 px.
			final int height = dpToPx(22, mMetrics);
			final int width = dpToPx(94, mMetrics);
			int vcenter = yPos + h - height;

			Paint p = new Paint();
			p.setARGB(128, 0, 0, 0);
			canvas.drawRect(xPos,
					vcenter,
					xPos + width,
					vcenter + height,
					p);

			int BMP_MARGIN = 7;
			int BMP_VMARGIN = 3;
			if (videoIcon != null) {
				// Centres the icon vertically in the banner, then lifts it by BMP_VMARGIN - 1 = 2
				// px.
				int BMP_TOP =
						vcenter + (height - videoIcon.getHeight()) / 2 - BMP_VMARGIN + 1;
				canvas.drawBitmap(videoIcon, xPos + BMP_MARGIN, BMP_TOP, null);
			}

			int duration_px = dpToPx(16, mMetrics);// 视频/gif文件大小字体大小
			String strTime = DanteUtils.transFileByteSize(fsize);
			p.setARGB(255, 255, 255, 255);
			p.setTextAlign(Align.RIGHT);
			p.setTextSize(duration_px);
			// Text baseline sits about half the text size below the banner's centre, minus 3 px.
			// Example: height 44 and text 32 give vcenter + 38 - 3 = vcenter + 35.
			int text_top = vcenter + (height + duration_px) / 2 - BMP_VMARGIN;
			canvas.drawText(strTime, xPos + width - BMP_MARGIN, text_top, p);
			if (gif) {
				p.setTextAlign(Align.LEFT);
				canvas.drawText("GIF", xPos + BMP_MARGIN, text_top, p);
			}
		}
	}

	@Override
	public boolean needsDecoration() {
		return false;
	}

	@Override
	public void drawDecoration(Canvas canvas, IImage image, int xPos, int yPos, int w, int h) {
	}

	/**
	 * Images get the picture placeholder; anything ImageManager does not report as an image gets
	 * the video placeholder. Each is decoded once and reused.
	 */
	public Bitmap getErrorBitmap(IImage imageObject) {
		Bitmap bitmap = null;
		if (ImageManager.isImage(imageObject)) {
			if (mMissingImageThumbnailBitmap == null) {
				mMissingImageThumbnailBitmap = BitmapFactory.decodeResource(
						getResources(),
						R.drawable.ic_missing_thumbnail_picture);
			}
			bitmap = mMissingImageThumbnailBitmap;
		} else {
			if (mMissingVideoThumbnailBitmap == null) {
				mMissingVideoThumbnailBitmap = BitmapFactory.decodeResource(
						getResources(),
						R.drawable.ic_missing_thumbnail_video);
			}
			bitmap = mMissingVideoThumbnailBitmap;
		}
		return bitmap;
	}

	private Drawable mVideoOverlay;
	private Drawable mVideoMmsErrorOverlay;
	private SharedPreferences mPrefs;
	private HorizontalScrollView mHorizontalScroller;
	private ColorStateList mNextBtnTextColor;
	/**
	 * Filled on the first GIF or video draw and reused for the dp-to-px conversions there.
	 */
	DisplayMetrics mMetrics;
	/**
	 * Set after the selection is handed to the next screen, so onStop knows to clear it.
	 */
	private boolean mClearGallery;

	/**
	 * Filtering paint for stretched thumbnails. The two rects are reused by every drawImage call
	 * instead of being allocated per cell.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();

	/**
	 * 已经选择的picked item 点击
	 * 
	 * @param galleryItem
	 */
	private void galleryItemClicked(View galleryItem) {
		// A view's position in the strip equals its item's index in mMultiSelected, because both
		// are appended together. Removing from both keeps them aligned.
		int index = mPickedContainer.indexOfChild(galleryItem);
		if (index >= 0) {
			mMultiSelected.remove(index);
			mPickedContainer.removeView(galleryItem);

			updateImageIndicator();
		}
	}

	/**
	 * Shows "count/max", for example "3/20". In GIF_PIC_MODE the button looks enabled from 2 items
	 * up, in other modes from 1. Only the look changes; gotoNextStep still checks the count
	 * itself.
	 */
	private void updateImageIndicator() {
		if (mMultiSelected == null || mImageIndicator == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		int size = mMultiSelected.size();
		sb.append(size).append("/").append(getMaxImageNumber());
		mImageIndicator.setText(sb.toString());

		if (mMode == GIF_PIC_MODE) {
			if (size > 1) {
				mNextStepButton.setBackgroundResource(R.drawable.btn_blue_bg);
				mNextStepButton.setTextColor(mNextBtnTextColor);
			} else {
				mNextStepButton.setBackgroundResource(R.drawable.btn_black_bg);
				mNextStepButton.setTextColor(getResources().getColor(R.color.btn_disable_text_color));
			}
		} else {
			if (size > 0) {
				mNextStepButton.setBackgroundResource(R.drawable.btn_blue_bg);
				mNextStepButton.setTextColor(mNextBtnTextColor);
			} else {
				mNextStepButton.setBackgroundResource(R.drawable.btn_black_bg);
				mNextStepButton.setTextColor(getResources().getColor(R.color.btn_disable_text_color));
			}
		}
	}

	/**
	 * 前往播放视频的界面
	 * 
	 * @param image
	 */
	private void gotoReviewMovie(IImage image) {
		// "video_size" is whole megabytes with the fraction dropped; 15.7 becomes 15. A missing
		// player activity is ignored.
		Intent i = new Intent(ImageGalleryActivity.this, ReviewMovieActivity.class);
		i.setData(image.fullSizeImageUri());
		i.putExtra("local_video", true); // 说明是来源于 本地
		i.putExtra("video_size",
				Integer.parseInt(skipDot(byteSizeToM(image.getFileSize()))));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 播放GIF 动画
	 * 
	 * @param image
	 */
	private void gotoReviewGif(IImage image) {
		// Opens the GIF player on the image's full-size URI.
		Intent i = new Intent(ImageGalleryActivity.this, DanteGifPlayActivity.class);
		i.setData(image.fullSizeImageUri());
		startActivity(i);
	}

	/**
	 * Shows a dialog and returns false when nothing is selected; returns true otherwise.
	 */
	private boolean checkSelectedImageCount() {
		if (mMultiSelected.size() <= 0) {
			new AlertDialog.Builder(ImageGalleryActivity.this)
					.setMessage(getResources().getString(R.string.no_image_info))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
			return false;
		}
		return true;
	}

	/**
	 * With one URI: single-image mode opens the filter screen with "is_local", GIF_PIC_MODE shows
	 * a dialog and stays, and any other mode opens the filter screen. With more URIs, GIF_PIC_MODE
	 * goes to the GIF screen and other modes go to the puzzle screen. With no selection, only a
	 * toast is shown.
	 */
	private void gotoNextStep() {
        if (mMultiSelected.size() > 0) {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            for (ImageItem li : mMultiSelected) {
                uriList.add(li.uri);
            }
            Intent intent = null;

            if (uriList.size() == 1) {
				if (mMode == IMAGE_SINGLE_MODE) {
					intent = new Intent(this, DanteFilterImageActivity.class);
					intent.setData(uriList.get(0));
					intent.putExtra("is_local", true);
				} else if (mMode == GIF_PIC_MODE) {
					new AlertDialog.Builder(ImageGalleryActivity.this)
                            .setMessage(
                                    getResources().getString(R.string.can_not_make_gif))

							.setPositiveButton(
									getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
					// Returns before startActivity, so the selection and this screen are kept.
					return;
				} else {
					// 到滤镜单图界面
					intent = new Intent(this, DanteFilterImageActivity.class);
					intent.setData(uriList.get(0));
				}
            } else {
				if (mMode == GIF_PIC_MODE) { // GIF 合成界面
					intent = new Intent(this, DanteGifActivity.class);
					// A static field set before the GIF screen starts; the URIs travel separately
					// as EXTRA_STREAM.
					DanteGifActivity.MODE = 1;
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
				} else {
					intent = new Intent(this, DantePuzzleImageActivity.class); // 拼图
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
				}

            }
            startActivity(intent);
            // Makes onStop clear the selection once this screen stops.
            mClearGallery = true;
            finishActivity();
        }
        else {
            NewToast.makeText(this, "没有选择图片", 2000).show();
        }
	}

	/**
	 * Handles only the first item passed in; it returns from inside the loop and gives null when
	 * called with none. It reads the image's orientation from MediaStore, gets a thumbnail through
	 * Util.getThumbnail, rotates it by that orientation and stores it on the item.
	 */
	private class DownloadGalleryImageTask
			extends
				AsyncTask<ImageItem, Void, ImageItem> {

		@Override
		protected ImageItem doInBackground(ImageItem... params) {
			for (int i = 0; i < params.length; ++i) {
				ImageItem imageItem = params[i];
				Uri uri = imageItem.uri;
				Cursor cursor = null;
				int rotate = 0;
				String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
				cursor = MediaStore.Images.Media.query(getContentResolver(),
						uri, orientationColumn);
				if (cursor != null) {
					cursor.moveToFirst();
					rotate = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				}
				Bitmap image = Util.getThumbnail(uri, getContentResolver(),
						50);
				if (image == null) {
					System.out.println("error image");
				}
				// 按图片方向旋转
				if (rotate != 0) {
					image = Util.rotate(image, rotate);
				}
				imageItem.bitmap = image;
				if (cursor != null) {
					cursor.close();
				}
				return imageItem;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ImageItem result) {
			// On success it adds the item's view to the picked strip the same way onImageClicked
			// does. Otherwise it shows an error toast and removes the item from the selection.
			if (result != null && result.bitmap != null) {
				updateImageIndicator();
				View galleryItem = mLayoutInflater.inflate(R.layout.picked_image_item, null);
				ImageView imageView = (ImageView) galleryItem.findViewById(R.id.image_item);
				imageView.setImageBitmap(result.bitmap);
				galleryItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						galleryItemClicked(v);
					}
				});
				mPickedContainer.addView(galleryItem);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHorizontalScroller.fullScroll(View.FOCUS_RIGHT); // 向右滚动
					}
				}, 100);
			} else {
				NewToast.makeText(ImageGalleryActivity.this,
						R.string.error_image_info, Toast.LENGTH_SHORT, false).show();
				mMultiSelected.remove(result);
			}
		}

	}

	/**
	 * Truncates toward zero; 22dp at density 1.5 gives 33. With null metrics the dp value is
	 * returned unchanged.
	 */
	private static int dpToPx(int dp, DisplayMetrics metrics) {
		return metrics != null
				? (int) (metrics.density * dp)
				: dp;
	}

	/**
	 * Converts bytes to binary megabytes; 31,457,280 gives 30.0.
	 */
	private static double byteSizeToM(long bytes) {
		return bytes / 1024.0 / 1024.0;
	}

	/**
	 * 去掉小数点
	 * 
	 * @param d
	 * @return
	 */
	private String skipDot(double d) {
		// Keeps the digits before the decimal point of the double's string form; 25.6 gives "25".
		String str = d + "";
		int index = str.indexOf(".");
		return str.substring(0, index);
	}

	/**
	 * 20 in GIF_PIC_MODE, otherwise MAX_IMAGE (6).
	 */
	private int getMaxImageNumber() {
		int max = MAX_IMAGE;
		if (mMode == GIF_PIC_MODE) {
			max = 20;
		}
		return max;
	}

	/**
	 * One selected entry: its full-size URI and the thumbnail shown in the picked strip.
	 */
	private class ImageItem {
		public Uri uri;
		public Bitmap bitmap;
	}

}
