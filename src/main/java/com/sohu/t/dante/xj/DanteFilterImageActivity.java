/*
 * Lets the user put a filter or a decorative frame on one picture, preview the result with fade
 * animations, and then save it as a PNG or pass the saved file to ShareActivity. staticData
 * decodes the picture to fit the content box and keeps it as defaultImage and bitmap_Effect.
 * activeData renders the chosen filter into bitmap_Effect, and modifyView swaps the previews and
 * labels. Grid clicks and onActivityResult store the new choice and call onRestartThread so that
 * cycle runs again, and cur_State, switched only by the two mode buttons, picks the filter or
 * frame branch in each step. Saving goes through getClipDefaultImage, which renders the picture
 * again at double size while is320 holds; in that case the work runs on a plain thread and
 * handler_New reports the result.
 */
package com.sohu.t.dante.xj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.t.api.BitmapFilter;
import com.sohu.t.api.Filter;
import com.sohu.t.api.FiltersNative;
import com.sohu.t.api.MulitPointTouchListener;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.utils.DanteUtils;
import com.sohu.t.utils.FileIOHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片滤镜活动
 * 
 */
public class DanteFilterImageActivity extends DanteMachiningImageBaseActivity {

	/** 滤镜状态 */
	private static final int FILTER = 0;

	/** 颠颠的框框 */
	private static final int KUANG = 1;

	/**
	 * Pixel height left for the picture once the top, bottom, connector and NEW_TOP bars (given in
	 * dp, scaled by scaledDensity) are taken from SCREEN_HEIGHT. initFinalAttr computes it, and
	 * setDefaultContentW_H uses it to centre the picture vertically.
	 */
	private static int centerContentHeight = 0;

	/**
	 * Extra dp added to each border box's width and height around the picture; initImageView takes
	 * half of it in pixels off the margins so the larger box stays centred over the picture.
	 */
	private static int GAP_MARGIN = 6;

	/** 主效果图 */
	public static Bitmap navigationBitmap = null;

	/** 主效果图 */
	public static Bitmap bitmap_Effect = null;

	/** 加入框框之后的效果图 */
	public static Bitmap bitmap_Kuang_Effect = null;

	/**
	 * 切图大小
	 */
	public static int SMALL = 0;
	/**
	 * Width and height of the picture area in pixels, fixed by initImageView from CONTENT_WEIGHT
	 * and CONTENT_HEIGHT.
	 */
	public static int w;
	public static int h;
	/**
	 * Size selector for BitmapFilter.modifyEffect: the preview and save renders pass BIG, and the
	 * navigation thumbnail in staticData passes SMALL.
	 */
	public static int BIG = 1;

	/**
	 * Picture as decoded for the screen, with no filter. Filter 0 shows it directly, and
	 * activeData derives oldBitmap_Effect from it.
	 */
	public static Bitmap defaultImage = null;

	/** 状态栏高度 */
	static int statusBarHeight = 0;

	/** 进入效果管理器的标记 */
	private static int enterFlag = 0;

	/**
	 * GAP converted to pixels, used as the inner margin on all four sides of the picture inside
	 * its border box.
	 */
	int leftMargins = 0;

	/** 图片容器 */
	private FrameLayout frameLayout = null;

	/** 图片容器 */
	private FrameLayout frameLayout1 = null;

	/** 图片容器 */
	private FrameLayout frameLayout2 = null;

	/**
	 * Shows bitmap_Kuang_Effect, centred in kuangChildFather, while a frame other than "no frame"
	 * is selected.
	 */
	private ImageView kuangImageView = null;
	/** 颠颠的框框父容器 */
	private RelativeLayout kuangChildFather = null;
	/**
	 * Result of the last save. The worker thread writes it before it posts to handler_New, and
	 * handleMessage reads it; it is null when the save failed.
	 */
	Uri uri = null;

	/** 控件消息管理器 */
	protected Handler handler_New = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any reply ends the save, so isGoToNext drops and is320 returns false again for
			// on-screen redraws. arg1 0 is a plain save and shows the saved path; 1 is a send and
			// hands the file on to sharing. A failed save (uri null) shows no path.
			isGoToNext = false;
			stopLoding();
			switch (msg.arg1) {
			case 0:
				if (uri != null)
					NewToast.makeText(
						DanteFilterImageActivity.this,
						getResources().getString(
								R.string.save_message)
								+ Util.pathFromUri(uri),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				gotoNextStep(uri);
				break;
			}
		}
	};

	/** 动画资源文件 */
	Animation animation = null;

	/** 文字界面 */
	private TextView textView_Choice = null;

	/** 编辑图片 */
	private ImageView imageView_Scale = null;

	/** 编辑图片 */
	private ImageView imageView_Scale_old = null;

	/** 主效果图标 */
	private int[] navigationIcon = { R.drawable.f0, R.drawable.f1,
			R.drawable.f2, R.drawable.f3, R.drawable.f4, R.drawable.f5,
			R.drawable.f6, R.drawable.f7, R.drawable.f8, R.drawable.f9,
			R.drawable.f10, R.drawable.f11, R.drawable.f12, R.drawable.f13,
			R.drawable.f14, R.drawable.f15 };

	/** 切换页面的时候，存放当前的效果图 */
	private Bitmap bitmap_Effect_Old = null;

	/** 编辑图片 */
	private Bitmap oldBitmap_Effect = null;

	/** 滤镜选择按钮 */
	private GridView gv = null;

	/** 框框选择按钮 */
	private GridView gv_Kuang = null;

	/** 是否打开取消裁切开关 */
	private boolean isOpenCancleClipSwitch = true;

	/** 滤镜的上一个选择项 */
	private int oldPosition = -1;

	/** 重要的positon */
	private int filterPosition = 0;

	private int defaultImageWidth = 0;

	private int defaultImageHeight = 0;

	/**
	 * FILTER or KUANG. Only the two mode buttons in initButton change it; modifyView, activeData
	 * and getClipDefaultImage branch on it.
	 */
	private int cur_State = FILTER;

	/**
	 * Image URI last used by either loader.
	 */
	private Uri defaultUri = null;

	/** 点击的图片位置 */
	protected int[] flag_Kuang = { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Frame index currently marked 1 in flag_Kuang; changeGridViewPosition_Kuang does nothing when
	 * asked for this same index again.
	 */
	protected int mClickPosition_kuang = 0;

	/** 动画完成标准 */
	private boolean isGridItemNext_Kuang = true;

	/** GridViewItem的位置，也是标签位置 */
	private int position_Kuang = 0;

	/** 边框效果图 */
	private int[] navigationIcon_Kuange = { R.drawable.bk00, R.drawable.bk00,
			R.drawable.bk0, R.drawable.bk1, R.drawable.bk2, R.drawable.bk3,
			R.drawable.bk4, R.drawable.bk5, R.drawable.bk6 };

	/**
	 * The frame grid draws items 1 and up from this array whether or not they are selected;
	 * navigationIcon_Kuange only sets the item count and backs getImage_Kuang. Both arrays,
	 * kuangTitle and flag_Kuang are indexed by the same grid position, so they must keep the same
	 * length (nine).
	 */
	private int[] navigationIcon_KuangeNoSelected = { R.drawable.bk00,
			R.drawable.wbk00, R.drawable.wbk0, R.drawable.wbk1,
			R.drawable.wbk2, R.drawable.wbk3, R.drawable.wbk4,
			R.drawable.wbk5, R.drawable.wbk6 };

	/** GridViewItem的上次位置，也是上次标签位置 */
	private int oldPosition_Kuang = -1;

	/** 边框文字 */
	private String[] kuangTitle = { "无框", "经典", "半圆", "邮票", "相框", "圆圈", "蕾丝",
			"老相框", "草丛" };

	/**
	 * Filter that getClipDefaultImage applies when it renders the picture again: 0 means none, 1
	 * to 14 go to BitmapFilter.modifyEffect and 15 to 18 go to Filter.filter_decoloration.
	 */
	private int filterId = 0;

	/**
	 * Frame applied at save time, with 0 meaning no frame. A frame-grid click sets it, and
	 * returning to filter mode resets it to 0.
	 */
	private int kuangId = 0;

	/**
	 * True from a Save or Send press until handler_New gets the reply. is320 requires it, so
	 * on-screen redraws keep using the preview bitmaps.
	 */
	private boolean isGoToNext = false;

	/**
	 * An intent whose data URI gives no path sets lifeThread and finishes at once; super.onCreate
	 * still runs afterwards in both cases.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (TextUtils.isEmpty(Util.pathFromUri(getIntent().getData()))) {
			lifeThread = true;
			stopLoding();
			finish();
		} else {
			lifeThread = false;
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置视图
	 */
	public void setContentView() {
		setContentView(R.layout.main_xj);
		/**
		 * 窗口背景设置
		 */
		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * 数据初始化后绑定布局显示
	 */
	public void initView() {
		// Steps that measure the window or look up views by id run before initButton, because the
		// button listeners capture textView_Choice, the grids and the image containers.
		initStatusBarHeight();

		initVisibility();

		initListener();

		initTextView();

		// The boxes built here are sized from CONTENT_WEIGHT, CONTENT_HEIGHT and the margins, so
		// those fields must already hold their values when this runs.
		initImageView();

		initGridView();

		initGridViewKuang();

		initHSV();

		initButton();

		fatherCome();
	}

	/**
	 * 开始加载数据
	 */
	protected void start() {
		// initFinalAttr has to run before the drawing thread opens, because
		// loadImageFromUriResource sizes its decode from CONTENT_WEIGHT and CONTENT_HEIGHT.
		startLoading();

		// 开启绘图线程
		initFinalAttr();
		openMachiningImageBaseThread();
	}

	/**
	 * The back view fades out with hide while the front fades in with show. Only
	 * the end of the fade re-opens the filter grid.
	 */
	private void crossFade(final View imageScr, final View imageDst) {
		Animation hideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.hide);
		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isGridItemNext = true;
			}
		});

		imageDst.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show));
		imageScr.setBackgroundColor(0x00000FFF);
		imageScr.setAnimation(hideAnimation);
	}

	@Override
	public void modifyView() {
		// Frame mode. Choosing position 0 removes the frame layer. Choosing a first frame (the
		// previous one was -1 or 0) hides both image views and fades imageView_Scale out, then
		// builds the framed bitmap when the fade ends. Moving between two frames first shows the
		// old frame again, then fades kuangChildFather out and builds the new frame at the end of
		// the fade. In every case the frame grid is opened again at once, without waiting for the
		// animation.
		if (cur_State == KUANG) {
			// Starts from the plain filtered image, so the "no frame" choice leaves
			// bitmap_Kuang_Effect without a border.
			bitmap_Kuang_Effect = bitmap_Effect;

			if (position_Kuang == 0) {
				textView_Choice.setText(FiltersNative.kuangName[position_Kuang]);
				setTextViewAnimation(position_Kuang, oldPosition_Kuang,
						FiltersNative.kuangName);
				animationKuangInvisible();
			} else {
				if (oldPosition_Kuang == -1 || oldPosition_Kuang == 0) {
					setTextViewAnimation(position_Kuang, 0,
							FiltersNative.kuangName);
					imageView_Scale.setVisibility(View.INVISIBLE);
					imageView_Scale_old.setVisibility(View.INVISIBLE);
					// 第一个变透明，并且将内容填充进去
					Animation animation = AnimationUtils.loadAnimation(this,
							R.anim.hide);
					animation.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							kuangChildFather.setVisibility(View.VISIBLE);

							Bitmap bitmap = com.sohu.t.api.Util
									.createBackground(getResources(),
											bitmap_Effect, position_Kuang);

							// A hash equal to bitmap_Effect's is taken to mean createBackground
							// handed back the unframed input, and the kuang_message toast is
							// shown.
							if (bitmap.hashCode() == bitmap_Effect.hashCode()) {
								Toast.makeText(
										DanteFilterImageActivity.this,
										R.string.kuang_message,
										Toast.LENGTH_SHORT).show();
							}
							bitmap_Kuang_Effect = bitmap;
							kuangImageView.setImageBitmap(bitmap_Kuang_Effect);
							kuangImageView.setAnimation(AnimationUtils
									.loadAnimation(
											DanteFilterImageActivity.this,
											R.anim.show));
							
						}
					});

					imageView_Scale.setAnimation(animation);
					oldPosition_Kuang = position_Kuang;
					isGridItemNext_Kuang = true;
					return;
				}

				setTextViewAnimation(position_Kuang, oldPosition_Kuang,
						FiltersNative.kuangName);
				kuangChildFather.setVisibility(View.INVISIBLE);
				// The outgoing frame is built again from oldPosition_Kuang so that kuangImageView
				// still shows it while kuangChildFather fades out. The new frame is only rendered
				// in the listener below.
				Bitmap bitmap = com.sohu.t.api.Util.createBackground(
						getResources(), bitmap_Effect, oldPosition_Kuang);
				bitmap_Kuang_Effect = bitmap;
				kuangImageView.setImageBitmap(bitmap_Kuang_Effect);

				kuangImageView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.hide));

				// 第一个变透明，并且将内容填充进去
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.hide);

				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						kuangChildFather
								.setVisibility(View.VISIBLE);
						Bitmap bitmap = com.sohu.t.api.Util
								.createBackground(getResources(),
										bitmap_Effect, position_Kuang);
						if (bitmap.hashCode() == bitmap_Effect.hashCode()) {
							Toast.makeText(DanteFilterImageActivity.this,
									R.string.kuang_message, Toast.LENGTH_SHORT)
									.show();
						}
						bitmap_Kuang_Effect = bitmap;
						kuangImageView.setImageBitmap(bitmap_Kuang_Effect);
						kuangImageView.setAnimation(AnimationUtils
								.loadAnimation(DanteFilterImageActivity.this,
										R.anim.show));
					}
				});
				kuangChildFather.setAnimation(animation);
			}
			// Records the frame now shown, so the next click compares against it.
			oldPosition_Kuang = position_Kuang;
			isGridItemNext_Kuang = true;
			return;
		} else if (cur_State == FILTER) {

			// The label changes without animation on the first draw or when leaving "no filter";
			// otherwise it fades from the old name to the new one.
			if (oldPosition == -1 || oldPosition == 0) {
				textView_Choice.setText(FiltersNative.effectName[filterPosition]);
			} else {
				setTextViewAnimation(filterPosition, oldPosition,
						FiltersNative.effectName);
			}
			// Only the unfiltered picture gets a MulitPointTouchListener, and any other filter
			// detaches it. Both paths reset the image matrix translation to (0, 0) before setting
			// the new bitmap.
			if (filterPosition == 0) {
				bitmap_Effect = defaultImage;
				frameLayout1.setBackgroundColor(0xfff5f5f5);
				frameLayout2.setBackgroundColor(0xfff5f5f5);
				imageView_Scale.getImageMatrix().setTranslate(0, 0);
				imageView_Scale.setImageBitmap(defaultImage);
				imageView_Scale.setOnTouchListener(new MulitPointTouchListener(this,
						0));
			} else {
				frameLayout1.setBackgroundColor(Color.TRANSPARENT);
				frameLayout2.setBackgroundColor(Color.TRANSPARENT);
				imageView_Scale.setOnTouchListener(null);
				imageView_Scale.getImageMatrix().setTranslate(0, 0);
				imageView_Scale.setImageBitmap(bitmap_Effect);
			}

			// The previous preview goes into imageView_Scale_old and crossFade fades frameLayout2
			// out over frameLayout1. On the first draw there is no previous preview, so nothing
			// fades.
			if (bitmap_Effect_Old != null) {
				imageView_Scale_old.setImageBitmap(bitmap_Effect_Old);
				imageView_Scale_old.getImageMatrix().setTranslate(0, 0);
				crossFade(frameLayout2, frameLayout1);
			}

			// Keeps the bitmap now shown as the starting image for the next cross-fade.
			if (filterPosition == 0) {
				bitmap_Effect_Old = defaultImage;
			} else {
				bitmap_Effect_Old = bitmap_Effect;
			}
			oldPosition = filterPosition;
		}
	}

	private void initListener() {
	}

	private void initVisibility() {
		findViewById(R.id.filter_father).setVisibility(View.VISIBLE);
	}

	private void initTextView() {
		textView_Choice = (TextView) findViewById(R.id.textView_Choice);
	}

	@Override
	protected void initFinalAttr() {
		super.initFinalAttr();
		TOP_BAR_HEIGHT = 45;
		BOTTOM_BAR_HEIGHT = 88;

		CONTENT_HEIGHT = 280;
		CONTENT_WEIGHT = 280;
		GAP = 3;
		PUZZLE_CONNECT_HEIGHT = 48;
		int degree = 0;

		degree = getDegree(getUri());

		if (getIntent().getBooleanExtra("is_local", true)) {
			// Only outWidth and outHeight are read from the returned options; they give the
			// picture's stored pixel size.
			BitmapFactory.Options op = DanteUtils.getbfOptions(this, getUri());

			centerContentHeight = (int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT
					+ BOTTOM_BAR_HEIGHT + PUZZLE_CONNECT_HEIGHT + NEW_TOP_HEIGHT)
					* scaledDensity);

			int desW = op.outWidth;
			int desH = op.outHeight;

			// Upright orientations. A wide picture that is taller than the free height and wider
			// than the screen is limited by width, and one that is taller but not wider is limited
			// by height. A wide picture that fits the free height is limited by width. A tall
			// picture is limited by height unless it is wider than the screen but still fits the
			// free height.
			if (degree == 0 || degree == 180 || degree == 360) {
				// 横向
				if (desW >= desH) {

					// 太高
					if (desH > centerContentHeight) {

						if (desW > SCREEN_WIDTH) {
							LEFT_MARGIN = (int) (10 * scaledDensity);
							CONTENT_WEIGHT = (int) ((SCREEN_WIDTH - (LEFT_MARGIN << 1)) / scaledDensity);
							CONTENT_HEIGHT = 10000;
						} else {
							TOP_MARGIN = (int) (10 * scaledDensity);
							CONTENT_HEIGHT = (int) ((centerContentHeight - (TOP_MARGIN << 1)) / scaledDensity);
							CONTENT_WEIGHT = 10000;
						}
					} else {
						// 不太高
						LEFT_MARGIN = (int) (10 * scaledDensity);
						CONTENT_WEIGHT = (int) ((SCREEN_WIDTH - (LEFT_MARGIN << 1)) / scaledDensity);
						CONTENT_HEIGHT = 10000;
					}
				} else if (desW < desH) {
					if (desW > SCREEN_WIDTH) {
						if (desH > centerContentHeight) {
							TOP_MARGIN = (int) (10 * scaledDensity);
							CONTENT_HEIGHT = (int) ((centerContentHeight - (TOP_MARGIN << 1)) / scaledDensity);
							CONTENT_WEIGHT = 10000;
						} else {
							LEFT_MARGIN = (int) (10 * scaledDensity);
							CONTENT_WEIGHT = (int) ((SCREEN_WIDTH - (LEFT_MARGIN << 1)) / scaledDensity);
							CONTENT_HEIGHT = 10000;
						}
					} else {
						TOP_MARGIN = (int) (10 * scaledDensity);
						CONTENT_HEIGHT = (int) ((centerContentHeight - (TOP_MARGIN << 1)) / scaledDensity);
						CONTENT_WEIGHT = 10000;
					}
				}
			} else if (degree == 90 || degree == 270) {

				// 竖向
				if (degree == 0 || degree == 180 || degree == 360) {
					LEFT_MARGIN = (int) (10 * scaledDensity);
					CONTENT_WEIGHT = (int) ((SCREEN_WIDTH - (LEFT_MARGIN << 1) - (GAP << 1)
							* scaledDensity) / scaledDensity);
					CONTENT_HEIGHT = 1000;
				} else if (degree == 90 || degree == 270) {
					TOP_MARGIN = (int) (10 * scaledDensity);
					CONTENT_HEIGHT = (int) ((centerContentHeight
							- (TOP_MARGIN << 1) - (GAP << 1) * scaledDensity) / scaledDensity);
					CONTENT_WEIGHT = 1000;
				}

			}
			op.inJustDecodeBounds = false;

		} else {

			// When the picture is not local, only its orientation is looked at: upright pictures
			// are limited by width and rotated ones by height, and GAP is taken off in both cases.
			centerContentHeight = (int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT
					+ BOTTOM_BAR_HEIGHT + PUZZLE_CONNECT_HEIGHT + NEW_TOP_HEIGHT)
					* scaledDensity);

			if (degree == 0 || degree == 180 || degree == 360) {
				LEFT_MARGIN = (int) (10 * scaledDensity);
				CONTENT_WEIGHT = (int) ((SCREEN_WIDTH - (LEFT_MARGIN << 1) - (GAP << 1)
						* scaledDensity) / scaledDensity);
				CONTENT_HEIGHT = 1000;
			} else if (degree == 90 || degree == 270) {
				TOP_MARGIN = (int) (10 * scaledDensity);
				CONTENT_HEIGHT = (int) ((centerContentHeight - (TOP_MARGIN << 1) - (GAP << 1)
						* scaledDensity) / scaledDensity);
				CONTENT_WEIGHT = 1000;
			}
		}
	}

	/**
	 * Builds two border boxes of the same size inside allChildFather. frameLayout2 is added first
	 * and holds imageView_Scale_old; frameLayout1 is added later, so it draws on top, and holds
	 * imageView_Scale. kuangChildFather is added last, above both, for the framed preview.
	 * crossFade relies on this stacking when it fades frameLayout2 out while frameLayout1 appears.
	 */
	private void initImageView() {
		RelativeLayout father = (RelativeLayout)findViewById(R.id.filter_father);
		
		RelativeLayout allChildFather = new RelativeLayout(this);
		allChildFather.setBackgroundResource(R.drawable.guide_bar_repeat_bg);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				(int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT + NEW_TOP_HEIGHT + PUZZLE_CONNECT_HEIGHT) * scaledDensity));

		params1.addRule(RelativeLayout.BELOW, R.id.top);
		father.addView(allChildFather, params1);

		// 切换大图2
		frameLayout2 = new FrameLayout(this);
		frameLayout2.setBackgroundColor(0xfff5f5f5);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				(int) ((CONTENT_WEIGHT + GAP_MARGIN) * scaledDensity),
				(int) ((CONTENT_HEIGHT + GAP_MARGIN) * scaledDensity));

		// Half of GAP_MARGIN in pixels. With scaledDensity 1.5, (int)9.0 >> 1 gives 4, so each
		// border box starts 4 px before the picture margin and is 9 px larger.
		int gap_margin = (int) (GAP_MARGIN * scaledDensity) >> 1;

		params2.setMargins(LEFT_MARGIN - gap_margin, TOP_MARGIN - gap_margin,
				LEFT_MARGIN - gap_margin, TOP_MARGIN - gap_margin);

		allChildFather.addView(frameLayout2, params2);

		// 切换大图3
		RelativeLayout fatherR2 = new RelativeLayout(this);

		RelativeLayout.LayoutParams params22 = new RelativeLayout.LayoutParams(
				(int) ((CONTENT_WEIGHT + GAP_MARGIN) * scaledDensity),
				(int) ((CONTENT_HEIGHT + GAP_MARGIN) * scaledDensity));

		params22.setMargins(0, 0, 0, 0);
		frameLayout2.addView(fatherR2, params22);

		// 容器
		RelativeLayout fatherR = new RelativeLayout(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (CONTENT_WEIGHT * scaledDensity),
				(int) (CONTENT_HEIGHT * scaledDensity));

		leftMargins = (int) (GAP * scaledDensity);

		params.setMargins(leftMargins, leftMargins, leftMargins, leftMargins);
		fatherR2.addView(fatherR, params);

		// 图片编辑容器
		imageView_Scale_old = new ImageView(this);
		imageView_Scale_old.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		frameLayout = new FrameLayout(this);
		frameLayout.addView(imageView_Scale_old);

		// 父容器
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				(int) (CONTENT_WEIGHT * scaledDensity),
				(int) (CONTENT_HEIGHT * scaledDensity));

		params3.setMargins(0, 0, 0, 0);
		fatherR.addView(frameLayout, params3);

		// 框框父容器
		frameLayout1 = new FrameLayout(this);
		frameLayout1.setBackgroundColor(0xfff5f5f5);

		RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(
				(int) ((CONTENT_WEIGHT + GAP_MARGIN) * scaledDensity),
				(int) ((CONTENT_HEIGHT + GAP_MARGIN) * scaledDensity));

		params11.setMargins(LEFT_MARGIN - gap_margin, TOP_MARGIN - gap_margin,
				LEFT_MARGIN - gap_margin, TOP_MARGIN - gap_margin);

		allChildFather.addView(frameLayout1, params11);

		// 框框子容器1
		RelativeLayout fatherR1 = new RelativeLayout(this);

		RelativeLayout.LayoutParams params_1_1 = new RelativeLayout.LayoutParams(
				(int) ((CONTENT_WEIGHT + GAP_MARGIN) * scaledDensity),
				(int) ((CONTENT_HEIGHT + GAP_MARGIN) * scaledDensity));

		params_1_1.setMargins(0, 0, 0, 0);
		frameLayout1.addView(fatherR1, params_1_1);

		// 最终的图片宽度
		w = (int) (CONTENT_WEIGHT * scaledDensity);
		h = (int) (CONTENT_HEIGHT * scaledDensity);
		relativeLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams params1_1 = new RelativeLayout.LayoutParams(
				w, h);
		// 滤镜容器
		int leftMargins = (int) (GAP * scaledDensity);

		params1_1.setMargins(leftMargins, leftMargins, leftMargins, leftMargins);

		fatherR1.addView(relativeLayout, params1_1);

		imageView_Scale = new ImageView(this);
		imageView_Scale.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imageView_Scale.setImageBitmap(defaultImage);
		imageView_Scale.setScaleType(ImageView.ScaleType.MATRIX);

		imageView_Scale.setOnTouchListener(new MulitPointTouchListener(
				this, 0));

		// frameLayout is assigned again here, so after this method it refers to the container of
		// imageView_Scale and not to the one holding imageView_Scale_old.
		frameLayout = new FrameLayout(this);
		frameLayout.addView(imageView_Scale);

		RelativeLayout.LayoutParams params31 = new RelativeLayout.LayoutParams(
				(int) (CONTENT_WEIGHT * scaledDensity),
				(int) (CONTENT_HEIGHT * scaledDensity));

		params31.setMargins(0, 0, 0, 0);
		relativeLayout.addView(frameLayout, params31);

		// 框框的图片
		kuangChildFather = new RelativeLayout(this);

		// Starts hidden. modifyView makes it visible only once a frame has been rendered, and
		// animationKuangInvisible hides it again.
		kuangChildFather.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams paramK = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT + NEW_TOP_HEIGHT
						+ PUZZLE_CONNECT_HEIGHT + BOTTOM_BAR_HEIGHT)
						* scaledDensity));

		paramK.setMargins(0, 0, 0, 0);
		allChildFather.addView(kuangChildFather, paramK);

		kuangImageView = new ImageView(this);

		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p1.addRule(RelativeLayout.CENTER_IN_PARENT);
		kuangChildFather.addView(kuangImageView, p1);
	}

	private void defaultImageCenterCrop() {
		Matrix matrix = imageView_Scale.getImageMatrix();
		// Offsets come from the base class's getW and getH with -1; the matrix is shifted left and
		// up by them.
		int offsetX = getW(-1);
		int offsetY = getH(-1);
		matrix.postTranslate(-offsetX, -offsetY);
		imageView_Scale.setImageMatrix(matrix);
	}

	private void initGridView() {
		findViewById(R.id.hsv_filter).setAnimation(
				AnimationUtils.loadAnimation(this, R.anim.slide_in_down));
		gv = (GridView) findViewById(R.id.gridView);
		// The base class supplies the adapter. The last item (index flag.length - 1) opens the
		// effect manager instead of applying a filter.
		gv.setAdapter(getImageAdapter(this, 1));
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks are ignored while the previous fade runs (crossFade sets isGridItemNext
				// back) or when the item is already selected.
				if (isGridItemNext && isChoiceIdChanged(position)) {
					if (position != flag.length-1) {
						filterPosition = position;
						isGridItemNext = false;
						changeGridViewPosition(position);
						onRestartThread();
					}else{
						// 最后一项进入效果管理器
						enterFlag = 1;
						Intent intent = new Intent(
								DanteFilterImageActivity.this,
								DanteDecolorationActivity.class);
						// Setting enterFlag to 1 makes activeData leave bitmap_Effect and filterId
						// as they are on its next filter pass. The flag is cleared there, or by a
						// RESULT_CANCELED reply.
						intent.putExtra("position1", position);
						startActivityForResult(intent, 0);
					}
				}
			}
		});
	}

	private void initHSV() {
		findViewById(R.id.hsv_filter).bringToFront();
		findViewById(R.id.hsv_kuang).bringToFront();
	}

	private void initGridViewKuang() {
		gv_Kuang = (GridView) findViewById(R.id.gridView_kuang);
		gv_Kuang.setAdapter(new ImageAdapter_Kuang(this));
		// A click applies only when the last frame change has finished and the item is not already
		// selected. It updates both the preview index and kuangId, the frame used at save time.
		gv_Kuang.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isGridItemNext_Kuang && isChoiceIdChanged_Kuang(position)) {
					position_Kuang = position;
					kuangId = position;
					isGridItemNext_Kuang = false;
					changeGridViewPosition_Kuang(position);
					onRestartThread();
				}
			}
		});
	}

	public boolean isChoiceIdChanged(int position) {
		return filterPosition != position;
	}

	/**
	 * 先变成透明的，然后将新的内容添加进textview EffectName 是效果的数组，参数时效果数组的标签
	 */
	private void setTextViewAnimation(final int position, int oldPosition,
			final String[] name) {
		// Shows the old name first so that the fade-out animates the previous label; the new name
		// is set and faded in when the animation ends. oldPosition must be a valid index into
		// name.
		textView_Choice.setText(name[oldPosition]);
		// 第一个变透明，并且将内容填充进去
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textView_Choice.setText(name[position]);
				textView_Choice.setAnimation(AnimationUtils.loadAnimation(
						DanteFilterImageActivity.this, R.anim.show));
			}
		});
		textView_Choice.setAnimation(animation);
	}

	public void onRestartThread() {
		// Grid clicks and onActivityResult call this after they store the new selection, so the
		// next pass of the base thread sees the updated fields.
		super.onRestartThread(ACTIVE_STATE);
	}

	@Override
	protected void onStart() {
		// Opens the drawing thread again each time the activity becomes visible, before
		// super.onStart.
		openMachiningImageBaseThread();
		super.onStart();
	}

	/**
	 * Keeps flag one-hot: every entry is cleared, the chosen one is set to 1, and the grid is
	 * redrawn so the adapter can show the highlight.
	 */
	public void changeGridViewPosition(int position) {
		if (mClickPosition != position) {
			mClickPosition = position;
			int count = flag.length;
			for (int i = 0; i < count; i++) {
				flag[i] = 0;
			}

			flag[position] = 1;
			gv.invalidateViews();
		}

	}

	private void initButton() {
		// 滤镜效果
		Button button01 = (Button) findViewById(R.id.button01);
		Button button02 = (Button) findViewById(R.id.button02);
		final Button[] button = { button01, button02 };
		final LinearLayout linearLayout01 = (LinearLayout) findViewById(R.id.linearLayout01);
		setSelectedButton(button01);
		button01.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// 滤镜按钮按下之后，首先进行框框格子的动画，接下来再完成图片的切换动画
				if (cur_State == KUANG) {
					// Leaving frame mode. kuangId goes back to 0 so a later save adds no frame,
					// and when the picture is unfiltered its touch handling and backgrounds are
					// restored because frame mode removed them.
					setSelectedButton(button);
					kuangId = 0;
					if (filterPosition == 0) {
						frameLayout1.setBackgroundColor(0xfff5f5f5);
						frameLayout2.setBackgroundColor(0xfff5f5f5);
						imageView_Scale.setOnTouchListener(new MulitPointTouchListener(DanteFilterImageActivity.this,
								0));
					}
					textView_Choice.setText(FiltersNative.effectName[0]);
					linearLayout01.bringToFront();

					// 颠颠的框框透明
					animationKuangInvisible();

					// 滤镜格子出现
					initFilter();
					findViewById(R.id.hsv_kuang).setVisibility(View.INVISIBLE);
					findViewById(R.id.hsv_kuang).setAnimation(
							 AnimationUtils.loadAnimation(DanteFilterImageActivity.this,
									R.anim.slide_in_top_filter)
							);
					findViewById(R.id.hsv_filter).setVisibility(View.VISIBLE);
					findViewById(R.id.hsv_filter).setAnimation(
							AnimationUtils.loadAnimation(DanteFilterImageActivity.this,
									R.anim.slide_in_down_filter)
							);
					cur_State = FILTER;
				}
			}
		});

		// 边框选择
		button02.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 边框按钮按下之后，先切换格子，再做动画
				if (cur_State == FILTER && isGridItemNext) {
					setSelectedButton(button);
					frameLayout1.setBackgroundColor(Color.TRANSPARENT);
					frameLayout2.setBackgroundColor(Color.TRANSPARENT);

					if (filterPosition == 0) {
						imageView_Scale.setOnTouchListener(null);
					}

					textView_Choice
							.setText(FiltersNative.kuangName[0]);
					linearLayout01.bringToFront();

					// 初始化边框格子
					initKuang();
					
					// 滤镜格子隐藏，颠颠的框框出现,做动画
					findViewById(R.id.hsv_filter).setVisibility(View.INVISIBLE);
					findViewById(R.id.hsv_filter).setAnimation(
							AnimationUtils.loadAnimation(DanteFilterImageActivity.this,
									R.anim.slide_in_top_filter)
							);
					findViewById(R.id.hsv_kuang).setVisibility(View.VISIBLE);
					findViewById(R.id.hsv_kuang).setAnimation(
							 AnimationUtils.loadAnimation(DanteFilterImageActivity.this,
									R.anim.slide_in_down_filter)
							);
					cur_State = KUANG;
				}
			}
		});

		Button button_Save = (Button) findViewById(R.id.button_Save);
		button_Save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// PNG compression ignores the quality value. When is320 is false the save runs
				// right here on the UI thread, and getClipDefaultImage then returns the current
				// preview bitmap.
				isGoToNext = true;
				quality = 100;
				if (is320()) {
					startLoading();
					new Thread(new Runnable() {

						@Override
						public void run() {
							uri = saveBitmapToFile();
							Message msg = handler_New
									.obtainMessage();
							msg.arg1 = 0;
							handler_New.sendMessage(msg);
						}
					}).start();
				} else {
					uri = saveBitmapToFile();
					if (uri != null)
						NewToast.makeText(
							DanteFilterImageActivity.this,
							getResources().getString(
									R.string.save_message)
									+ Util.pathFromUri(uri),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button button_Send = (Button) findViewById(R.id.button_Send);

		if (Config.isLogin()) {
			button_Send.setText(R.string.share_weibo);
		} else {
			button_Send.setText(R.string.share_weibo);
		}
		button_Send.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// The drawing thread is closed before saving; gotoNextStep opens it again if the
				// save returns null.
				if (isGridItemNext) {
					closeMachiningImageBaseThread();
					quality = 100;
					isGoToNext = true;
					if (is320()) {
						startLoading();
						new Thread(new Runnable() {

							@Override
							public void run() {
								uri = saveBitmapToFile();
								Message msg = handler_New
										.obtainMessage();
								msg.arg1 = 1;
								handler_New.sendMessage(msg);
							}
						}).start();
					} else {
						uri = saveBitmapToFile();
						gotoNextStep(uri);
					}
				}
			}
		});
	}

	@Override
	protected Uri saveBitmapToFile() {
		// 保存
		File file = null;
		BufferedOutputStream ostream = null;
		try {
			// The file comes from FileIOHelper under the name from getSaveImageName; getSaveImage
			// renders the picture that is written.
			file = FileIOHelper.getCachedInsertedImageFile(this,
					getSaveImageName());

			ostream = new BufferedOutputStream(
					new FileOutputStream(file));
			getSaveImage().compress(Bitmap.CompressFormat.PNG, quality, ostream);
			ostream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 保存失败: 关闭流, 返回null
			if (ostream != null) {
				try {
					ostream.close();
				} catch (Exception e1) {
				}
			}
			return null;
		}

		// On success the caller gets a file URI, which handler_New shows or passes to
		// ShareActivity.
		return Uri.fromFile(file);
	}

	/**
	 * Builds a button with text size 12 in the given colour; only ID_FOR_FILTER and ID_FOR_KUANG
	 * get a background drawable.
	 */
	private Button getButton(String title, int id, int color) {
		Button button = new Button(this);
		button.setId(id);
		button.setTextSize(12);
		button.setTextColor(color);
		button.setText(title);
		if (id == ID_FOR_FILTER) {
			button.setBackgroundResource(R.drawable.viewpic_confirm_puzzle_connect_left);

		}
		if (id == ID_FOR_KUANG) {
			button.setBackgroundResource(R.drawable.viewpic_confirm_puzzle_connect_right);
		}

		return button;
	}

	private static final int ID_FOR_FILTER = 109;
	private static final int ID_FOR_KUANG = 110;

	/**
	 * Hides the frame layer and the old image, shows the live image, and fades kuangChildFather
	 * out; the frame bitmap is released from kuangImageView only when the fade ends.
	 */
	private void animationKuangInvisible() {
		kuangChildFather.setVisibility(View.INVISIBLE);
		imageView_Scale_old.setVisibility(View.INVISIBLE);
		imageView_Scale.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				kuangImageView.setImageBitmap(null);
			}
		});
		kuangChildFather.setAnimation(animation);
	}

	@Override
	public void activeData() {
		// Frame mode renders nothing here, because modifyView builds the frames; it only sends the
		// redraw message at the end.
		if (cur_State == KUANG) {
		} else if (cur_State == FILTER) {

			// The filter last applied, which the save path reuses to rebuild the image. A choice
			// from the effect manager keeps the id onActivityResult derived for it.
			if (enterFlag != 1)
				filterId = filterPosition;
			// The same filter as last time needs no render, only the redraw message.
			if (oldPosition == filterPosition) {
				handler.sendEmptyMessage(0);
				return;
			}

			// isOpenCancleClipSwitch tells when oldBitmap_Effect must be taken again from
			// getClipDefaultImage. For example, starting with it true, choosing filter 3 takes a
			// fresh base, clears the switch and renders filter 3 from that base. Choosing 5 next
			// reuses the same base. Choosing 0 only sets the switch again, so the next non-zero
			// choice takes a new base first.
			if (filterPosition == 0 && !isOpenCancleClipSwitch) {
				isOpenCancleClipSwitch = true;
			} else {
				if (isOpenCancleClipSwitch) {
					oldBitmap_Effect = getClipDefaultImage();

					isOpenCancleClipSwitch = false;
					if (filterPosition != 0) {
						bitmap_Effect_Old = BitmapFilter.getInstance(this)
								.modifyEffect(0, BIG, oldBitmap_Effect);
					}
				}
				/** 判断是效果管理器传递过来的消息 */
				if (enterFlag == 1) {
					enterFlag = 0;
				} else {
					bitmap_Effect = BitmapFilter.getInstance(this)
							.modifyEffect(filterPosition, BIG,
									oldBitmap_Effect);
				}
			}
		}

		// Every path of the filter branch ends by sending message 0 to the base handler.
		System.gc();
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void comeBack() {
		clearMemory();
	}

	/** 初始化状态栏高度 */
	private void initStatusBarHeight() {
		/** 获取状态栏高度 */
		Rect frame = new Rect();
		// The top of the visible display frame is the status bar's height in pixels.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
	}

	private void fatherCome() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// isBack becomes true only once the slide-in animation started in initView has
				// ended.
				isBack = true;
			}
		});
		findViewById(R.id.filter_father).setAnimation(animation);
	}

	private void gotoNextStep(Uri uri) {
		// 保存失败时不分享, 留在本界面并重新开启发送前关闭的绘图线程
		if (uri == null) {
			openMachiningImageBaseThread();
			return;
		}
		// Opens the share screen with the saved image URI and marks the upload as an image.
		Intent intent = new Intent(this, ShareActivity.class);
		intent.setData(uri);
		intent.putExtra("isdelete", true);
		intent.putExtra("share_upload_type", MaintainStatusData.FileType.TYPE_IMAGE);
		startActivity(intent);
	}

	/** 得到当前图片 */
	public Bitmap getSaveImage() {
		return getClipDefaultImage();
	}

	/** 得到裁切默认图图片 */
	private Bitmap getClipDefaultImage() {
		Bitmap bitmapE = null;
		if (is320()) {
			bitmapE = loadImageFromUriResource(true);
			Bitmap bitmap = bitmapE;
			int mImageWidth = bitmap.getWidth();
			int mImageHeight = bitmap.getHeight();
			switch (filterId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				bitmapE = BitmapFilter.getInstance(this).modifyEffect(
						filterId, BIG, bitmap);
				bitmap.recycle();
				bitmap = null;
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				// filterId 15 to 18 comes from onActivityResult as flag.length - 1 + curPosition -
				// 1, so the mode passed to filter_decoloration gives curPosition back; for
				// example, curPosition 2 passes 2.
				int[] srcArray = new int[mImageWidth * mImageHeight];
				bitmap.getPixels(srcArray, 0, mImageWidth, 0, 0, mImageWidth,
						mImageHeight);
				int[] resArray = new int[srcArray.length];
				Filter.filter_decoloration(srcArray, resArray, mImageWidth,
						mImageHeight, filterId - (flag.length - 1) + 1);
				srcArray = null;
				bitmapE = Bitmap.createBitmap(mImageWidth, mImageHeight,
						Bitmap.Config.ARGB_8888);
				bitmapE.setPixels(resArray, 0, mImageWidth, 0, 0, mImageWidth,
						mImageHeight);
				resArray = null;
				bitmap.recycle();
				break;
			default:
				break;
			}
			bitmap = bitmapE;
			
			// The frame is drawn last, over the filtered image, and the intermediate filtered
			// bitmap is recycled right after, unless the helper handed it back unframed.
			if (kuangId != 0) {
				bitmapE = com.sohu.t.api.Util.createBackground(
						getResources(), bitmap, kuangId);
				if (bitmapE != bitmap)
					bitmap.recycle();
				bitmap = null;
			}
			
		}else{
			bitmapE = bitmap_Effect;
			
			// In frame mode a shown frame hides imageView_Scale, so this test selects the framed
			// preview exactly when a frame is on screen.
			if (cur_State == KUANG && !imageView_Scale.isShown()) {
				bitmapE = bitmap_Kuang_Effect;
			}
		}
		return bitmapE;
	}

	/**
	 * 从资源中加载主要图片
	 */
	private Bitmap loadImageFromUriResource() {
		Bitmap defaultBitmap = null;

		Intent intent = getIntent();

		if (intent.getExtras() != null
				&& (Uri) intent.getExtras().get(Intent.EXTRA_STREAM) != null) {

			// 如果是从裁剪页面跳转过来
			Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			defaultBitmap = DanteUtils.getPuzzleBitmap(this, uri, 0);
			if (defaultBitmap == null) {
				noUIThreadStopLoding();
				showCannotLoadToast();
				finish();
			}
		} else {
			Uri mImageUri = getUri();
			defaultUri = mImageUri;
			if (mImageUri != null) {

				try {
					final int degree = getDegree(mImageUri);
					defaultBitmap = DanteUtils.getPuzzleBitmap(this,
							mImageUri,degree,
							(int) (CONTENT_WEIGHT * scaledDensity),
							(int) (CONTENT_HEIGHT * scaledDensity));

					if (defaultBitmap == null) {
						noUIThreadStopLoding();
						showCannotLoadToast();
						finish();
					}
				} catch (Exception e) {
					if (defaultBitmap == null) {
						noUIThreadStopLoding();
						showCannotLoadToast();
						finish();
					}
				}
			}
		}
		return defaultBitmap;
	}

	/**
	 * 图片无法加载的提示; 加载在工作线程中进行, 提示放到UI线程
	 */
	private void showCannotLoadToast() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DanteFilterImageActivity.this, "该文件无法加载，请重新选择合适的图片!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 从资源中加载保存图片
	 */
	private Bitmap loadImageFromUriResource(boolean judge) {
		Bitmap defaultBitmap = null;

		Intent intent = getIntent();

		if (intent.getExtras() != null
				&& (Uri) intent.getExtras().get(Intent.EXTRA_STREAM) != null) {

			// 如果是从裁剪页面跳转过来
			Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			defaultBitmap = DanteUtils.getPuzzleBitmap(this, uri, 0);
		} else {
			Uri mImageUri = getUri();
			defaultUri = mImageUri;
			if (mImageUri != null) {

				try {
					final int degree = getDegree(mImageUri);

					// 保存时按两倍显示尺寸加载
					int saveWidth = (CONTENT_WEIGHT << 1);
					int saveHeight = (CONTENT_HEIGHT << 1);

					defaultBitmap = DanteUtils.getPuzzleBitmap(this,
							mImageUri,degree,
							(int) (saveWidth * scaledDensity),
							(int) (saveHeight * scaledDensity));
					if (defaultBitmap == null) {
						noUIThreadStopLoding();
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return defaultBitmap;
	}

	/**
	 * Reads the MediaStore ORIENTATION column for the URI. The result stays 0 when the query
	 * returns no cursor or no row, and the cursor is always closed.
	 */
	private int getDegree(Uri baseUri) {
		final String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
		int degree = 0;
		Cursor cursor = MediaStore.Images.Media
				.query(getContentResolver(), baseUri, projection);
		if (cursor != null && cursor.moveToFirst()) {
			degree = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
		}

		if (cursor != null) {
			cursor.close();
		}
		return degree;
	}

	/**
	 * 设置图片初始宽高比
	 * 
	 */
	private void setDefaultContentW_H() {
		CONTENT_WEIGHT = (int) (defaultImageWidth / scaledDensity);
		CONTENT_HEIGHT = (int) (defaultImageHeight / scaledDensity);

		// 偏移量
		LEFT_MARGIN = (SCREEN_WIDTH - defaultImageWidth) >> 1;
		TOP_MARGIN = (centerContentHeight - defaultImageHeight) >> 1;
	}

	@Override
	public void staticData() {
		defaultImage = loadImageFromUriResource();
		// 图片无法加载时界面已关闭
		if (defaultImage == null)
			return;

		defaultImageWidth = defaultImage.getWidth();
		defaultImageHeight = defaultImage.getHeight();

		setDefaultContentW_H();

		oldBitmap_Effect = bitmap_Effect = defaultImage;

		BitmapFilter bf = BitmapFilter.getInstance(this);

		navigationBitmap = bf.modifyEffect(0, SMALL, oldBitmap_Effect);
		bf.clean();

		handler.sendEmptyMessage(0);
	}

	@Override
	public int getDefaultImageWidth(int index) {
		return defaultImageWidth;
	}

	@Override
	public int getDefaultImageHeight(int index) {
		return defaultImageHeight;
	}

	public int getImageLength() {
		// Returns 0 after clearMemory has dropped the icon array.
		return navigationIcon == null ? 0 : navigationIcon.length;
	}

	/**
	 * Each call decodes a new bitmap from the icon resource.
	 */
	public Object getImage(int position) {
		return (BitmapFactory.decodeResource(getResources(),
					navigationIcon[position]));
	}
	
	public int getImageSelected(int position) {
		return 0;
	}

	public int getGAP() {
		return GAP;
	}

	public static float getScaledDensity() {
		return scaledDensity;
	}

	public int getContentHeight() {
		return CONTENT_HEIGHT;
	}

	public int getContentWeight() {
		return CONTENT_WEIGHT;
	}

	/**
	 * Recycles every bitmap this activity holds, including the static ones, drops the icon arrays
	 * and grids, clears BitmapFilter and finishes. After this, nothing may draw from these fields
	 * again.
	 */
	public void clearMemory() {
		super.clearMemory();
		navigationIcon = null;

		if (defaultImage != null) {
			defaultImage.recycle();
			defaultImage = null;
		}
		if (oldBitmap_Effect != null) {
			oldBitmap_Effect.recycle();
			oldBitmap_Effect = null;

		}
		
		if (bitmap_Effect != null) {
			bitmap_Effect.recycle();
			bitmap_Effect = null;
		}
		
		if (bitmap_Kuang_Effect != null) {
			bitmap_Kuang_Effect.recycle();
			bitmap_Kuang_Effect = null;
		}
		
		if (bitmap_Effect_Old != null) {
			bitmap_Effect_Old.recycle();
			bitmap_Effect_Old = null;
		}
		
		if (gv != null) {
			gv.removeAllViewsInLayout();
			gv = null;
		}
		
		if (navigationBitmap != null) {
			navigationBitmap.recycle();
			navigationBitmap = null;	
		}
		
		if (gv_Kuang != null) {
			navigationIcon_Kuange = null;
			navigationIcon_KuangeNoSelected = null;
			gv_Kuang.removeAllViewsInLayout();
			gv_Kuang = null;
		}
		BitmapFilter.getInstance(this).clear();
		finish();
		System.gc();
	}

	/**
	 * True for any frame other than the one currently shown.
	 */
	public boolean isChoiceIdChanged_Kuang(int position) {
		return position_Kuang != position;
	}

	/**
	 * Does for the frame grid what changeGridViewPosition does for the filter grid.
	 */
	public void changeGridViewPosition_Kuang(int position) {
		if (mClickPosition_kuang != position) {
			mClickPosition_kuang = position;
			int count = flag_Kuang.length;
			for (int i = 0; i < count; i++) {
				flag_Kuang[i] = 0;
			}

			flag_Kuang[position] = 1;
			gv_Kuang.invalidateViews();
		}
	}

	public int getImage_Kuang(int position) {
		return navigationIcon_Kuange[position];
	}

	/**
	 * Builds the frame grid cells: each shows kuangTitle[position], and item 0 shows the current
	 * filter's icon. Selected cells get white text and a highlight background, the others gray
	 * text.
	 */
	public class ImageAdapter_Kuang extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public ImageAdapter_Kuang(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return navigationIcon_Kuange.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * One holder field is shared by all cells, and getView assigns it again on every call.
		 */
		private ViewHolder holder;

		private class ViewHolder {
			public ImageView iv = null;
			public TextView tv = null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.drawable.gallery_image_process, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.imagallery);
				holder.tv = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(kuangTitle[position]);

			if (flag_Kuang[position] == 1) {
				holder.iv.setBackgroundResource(R.drawable.grid_row_bg);
				if (position == 0) {
					// Item 0 uses navigationIcon[filterPosition], so filterPosition must stay
					// inside that 16-entry array.
					holder.iv.setImageResource(navigationIcon[filterPosition]);
					holder.iv.setBackgroundResource(R.drawable.imageview_background2);
				} else {
					holder.iv.setImageResource(navigationIcon_KuangeNoSelected[position]);
				}
				holder.tv.setTextColor(Color.WHITE);

			} else {
				holder.iv
				.setBackgroundColor(Color.TRANSPARENT);
				if (position == 0) {
					holder.iv.setImageResource(navigationIcon[filterPosition]);
					holder.iv.setBackgroundResource(R.drawable.imageview_background1);
				}else{
					holder.iv.setBackgroundColor(Color.TRANSPARENT);
					holder.iv.setImageResource(navigationIcon_KuangeNoSelected[position]);
				}
				holder.tv.setTextColor(Color.GRAY);
			}

			return convertView;
		}
	}

	/**
	 * Gives the frame grid a new adapter and selects "no frame". oldPosition_Kuang goes to -1, so
	 * the next frame choice takes the "first frame" route in modifyView.
	 */
	private void initKuang() {
		gv_Kuang.setAdapter(new ImageAdapter_Kuang(this));

		for (int i = 0; i < flag_Kuang.length; i++) {
			flag_Kuang[i] = 0;
		}

		flag_Kuang[0] = 1;
		mClickPosition_kuang = 0;

		isGridItemNext_Kuang = true;

		position_Kuang = 0;

		oldPosition_Kuang = -1;
	}

	private void initFilter() {
	}

	/**
	 * RESULT_OK with isChange applies the manager's choice like a grid click. A curPosition other
	 * than -1 and 0 then gives filterId = flag.length - 1 + curPosition - 1, for example
	 * flag.length - 1 + 1 when curPosition is 2. RESULT_CANCELED clears enterFlag, so activeData
	 * renders normally again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int curPosition = -1;
		boolean isChange;
		switch (resultCode) {
		case Activity.RESULT_OK:
			isChange = data.getBooleanExtra("isChange", false);
			if(isChange){
				filterPosition = data.getIntExtra("position1", 0);
				curPosition = data.getIntExtra("curPosition", -1);
				isGridItemNext = false;
				changeGridViewPosition(filterPosition);
				onRestartThread();
			}
			
			if (curPosition != -1 && curPosition != 0) {
				filterId = flag.length - 1;
				filterId += curPosition - 1;
			}
			break;
		case Activity.RESULT_CANCELED:
			enterFlag = 0;
			break;

		default:
			break;
		}
	}

	private boolean is320() {
		// True only during a save or send on a screen 320 px wide or 480 px tall. For example, a
		// 480x800 screen fails both tests, so its saves use the preview bitmaps on the UI thread.
		return (SCREEN_WIDTH == 320 || SCREEN_HEIGHT == 480) && isGoToNext;
	}
}
