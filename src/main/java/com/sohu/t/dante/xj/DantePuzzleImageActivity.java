/*
 * Lays out the pictures passed in the starting intent either as a template collage (puzzle mode)
 * or stacked one under another in a scroll view (connect mode), and saves the rendered result or
 * hands it on for sharing. onCreate checks each incoming Uri before the base class runs.
 * staticData fills imagePath and allocates the parallel per-picture arrays bitmapPuzzleArray,
 * imageView and imageViews, all indexed by picture position. activeData decodes bitmaps for the
 * mode in the static cur_Connect_State and then signals the handler, and modifyView refills the
 * views for that mode. The flags isChangePressed, isGridItemNext and isAnimation block taps while
 * a switch or animation is under way. A picture replaced by camera or gallery comes back through
 * onActivityResult and updates the single slot held in puzzleIndex.
 */
package com.sohu.t.dante.xj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sohu.t.api.MulitPointTouchListener;
import com.sohu.t.api.PuzzleImageTools;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * The overridden methods below are hooks of the base activity: layout setup, data loading, view
 * refresh, sizes and cleanup.
 */
public class DantePuzzleImageActivity extends DanteMachiningImageBaseActivity {
	/**
	 * Static, so it is shared by every instance; initStatusBarHeight writes it and this class only
	 * prints it.
	 */
	static int statusBarHeight = 0;
	/**
	 * While curState still holds this value, pictures are loaded straight from the intent's Uris,
	 * with orientation read from the media store.
	 */
	private static final int UPLOAD_PHOTO_CAOXIONG = 100;
	/**
	 * The camera and gallery codes serve both as startActivityForResult request codes and as
	 * curState values after the user inserts a picture.
	 */
	protected static final int UPLOAD_PHOTO_CAMERA = 101;
	protected static final int UPLOAD_PHOTO_GALLERY = 102;
	/**
	 * The two values of cur_Connect_State, which picks the branch in nearly every method here.
	 */
	private static final int PUZZLE = 0;
	private static final int CONNECT = 1;
	/**
	 * Set when a mode button starts a switch and cleared once the new mode's views are filled, so
	 * a second tap during the switch is ignored.
	 */
	private static boolean isChangePressed = false;
	/**
	 * Slot chosen for replacement, stored before the insert dialog opens and read again when the
	 * picked picture comes back.
	 */
	private static int puzzleIndex = 0;
	/**
	 * staticData resets it to PUZZLE, so each new instance starts in puzzle mode even though the
	 * field is static.
	 */
	private static int cur_Connect_State = PUZZLE;
	/**
	 * A dp value: initFinalAttr multiplies it by scaledDensity before subtracting it from the
	 * screen width.
	 */
	static final int scrollViewPanding = 10;
	/**
	 * Used unscaled, in pixels, as the bottom margin under each stacked picture and in
	 * getTransDst.
	 */
	static final int pandingImageView = 10;
	protected Animation animation;
	
	/**
	 * Width in dp of each stacked picture in connect mode; decoding code multiplies it by
	 * scaledDensity to get pixels.
	 */
	private static int CONTENT_WEIGHT_CONNECT = 0;
	RelativeLayout allChildFather = null;
	/**
	 * False from a template tap until the tiles' fly-in animation ends; while false, template
	 * taps, switching to connect and Send are refused.
	 */
	private boolean isGridItemNext = true;
	private boolean isPress = false;
	ArrayList<Uri> uriList = null;
	public int choiceId = 0;
	AnimationSet animationSet = null;
	/**
	 * Once a picture has been inserted, reloads take rotation from hashtable and no longer query
	 * the media store.
	 */
	int curState = UPLOAD_PHOTO_CAOXIONG;
	public String mFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen goes ahead only if the stream extra exists and every Uri yields a non-empty
		// path; for example, two Uris where the second gives no path make this false.
		boolean isFromUser = true;
		ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (uriList != null) {
			for (int i = 0; i < uriList.size(); i++) {
				if (TextUtils.isEmpty(Util.pathFromUri(uriList.get(i)))) {
					isFromUser = false;
					break;
				}
			}
		} else {
			isFromUser = false;
		}
		if (!isFromUser) {
			// lifeThread is set before super.onCreate runs, so the base class sees the value from
			// the start.
			lifeThread = true;
			stopLoding();
			finish();
		} else {
			lifeThread = false;
		}
		// super.onCreate runs in both cases, including after finish has been requested.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.main_puzzle);
		// With no window background, only the layout's own backgrounds are drawn.
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	public void initView() {
		// Every init step reads arrays that staticData allocates, so staticData must already have
		// run. fatherCome comes last and animates the fully built content.
		initStatusBarHeight();
		initVisibility();
		initListener();
		initTextView();
		initImageView();
		initImageViewConnect();
		initGridView();
		initHSV();
		initButton();
		fatherCome();
	}

	@Override
	public void modifyView() {
		// Connect branch: shows the bitmaps activeData decoded at column width in the stacked
		// views, then clears the switch flags so the mode buttons work again.
		if (cur_Connect_State == CONNECT) {
			for (int i = 0; i < bitmapPuzzleArray.length; i++)
				imageViews[i].getImageView().setImageBitmap(bitmapPuzzleArray[i]);
			// The guide overlay is shown only while the first-use flag is set.
			if (Config.isFirstUsePuzzle) {
				Config.closeHelp(false);
				initnotiveGuide();
			}
			isChangePressed = false;
			isAnimation = false;
		}
		else if (cur_Connect_State == PUZZLE) {
			// Puzzle branch: every tile is rebuilt from scratch because activeData may have loaded
			// a different template, whose row table sets tile count, sizes and positions.
			relativeLayout.removeAllViewsInLayout();
			int length = imageView.length;
			LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			int index = 0;
			for (; index < length; index++) {
				ImageView imageView1 = new ImageView(this);
				imageView1.setLayoutParams(ll1);
				imageView[index] = getImageView(index, imageView1);
				int[] tempImageAttr = curTwoDimensionImageAttrData[index];
				LinearLayout linearLayout = getLinearLayout(tempImageAttr, imageView[index]);
				RelativeLayout.LayoutParams rl = getLayoutParams(tempImageAttr);
				relativeLayout.addView(linearLayout, rl);
				defaultImageCenterCrop(imageView[index], index);
			}
			// defaultBitmap counts loads that fell back to the default face picture. The toast
			// appears while exactly one has done so.
			if (defaultBitmap == 1)
				NewToast.makeText(this, "图片已被删除!", Toast.LENGTH_SHORT, false).show();
			AnimationSet as = null;
			float fromXDelta = 0, fromYDelta = 0, toXDelta = 0, toYDelta = 0;
			for (int i = 0; i < length; i++) {
				fromXDelta = 0;
				// nextInt can be negative, so the remainder lies in -399..399 and tiles start on
				// either side; for example, -1234 % 400 gives -34.
				fromXDelta = random.nextInt() % 400;
				toXDelta = 0;
				fromYDelta = 0;
				fromYDelta = random.nextInt() % 500;
				toYDelta = 0;
				// TranslateAnimation takes (fromX, toX, fromY, toY), so the random values are
				// start offsets. Each tile starts displaced and slides back to 0, its laid-out
				// place.
				TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta,
						toYDelta);
				trans.setDuration(500);
				as = new AnimationSet(false);
				as.addAnimation(trans);
				// Children of relativeLayout were added in tile order above, so child i is tile
				// i's wrapper.
				ll = (LinearLayout) relativeLayout.getChildAt(i);
				ll.setAnimation(as);
				as.startNow();
			}
			// When the final tile lands, template taps, mode switches and Send are allowed again.
			as.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					isGridItemNext = true;
					isChangePressed = false;
					isAnimation = false;
				}
			});
		}
	}

	private void initListener() {
	}

	private void initVisibility() {
		findViewById(R.id.father).setVisibility(View.VISIBLE);
	}

	private void initTextView() {
		((TextView) findViewById(R.id.textView_Choice)).setText(R.string.puzzle_model_title);
	}

	@Override
	protected void initFinalAttr() {
		super.initFinalAttr();
		// Reset on each setup. onActivityResult can clear it for a picture whose sides differ by a
		// factor of six or more, and the connect button refuses while it is false.
		DanteUtils.isLoadConnect = true;
		// These sizes are in dp and are turned into pixels with scaledDensity later, while
		// SCREEN_WIDTH is compared in raw pixels.
		TOP_BAR_HEIGHT = 45;
		BOTTOM_BAR_HEIGHT = 71;
		CONTENT_HEIGHT = 310;
		CONTENT_WEIGHT = 254;
		PUZZLE_CONNECT_HEIGHT = 48;
		GAP = 2;
		// A width of exactly 480 matches no branch, so the defaults and the base size stay as they
		// are.
		if (SCREEN_WIDTH < 480) {
			TOP_BAR_HEIGHT = 35;
			BOTTOM_BAR_HEIGHT = 50;
			CONTENT_HEIGHT = 310;
			CONTENT_WEIGHT = 254;
			PUZZLE_CONNECT_HEIGHT = 40;
		} else if (SCREEN_WIDTH > 480 && SCREEN_WIDTH <= 720) {
			// Example: a 720 px wide screen gives size 1.2, CONTENT_HEIGHT 310*1.2 = 372 and
			// CONTENT_WEIGHT (int)304.8 = 304.
			size = 1.2f;
			CONTENT_HEIGHT = (int) (CONTENT_HEIGHT * size);
			CONTENT_WEIGHT = (int) (CONTENT_WEIGHT * size);
		} else if (SCREEN_WIDTH > 720){
			size = 1.3f;
			CONTENT_HEIGHT = (int) (CONTENT_HEIGHT * size);
			CONTENT_WEIGHT = (int) (CONTENT_WEIGHT * size);
		}
		// The cast comes before the shift. For example, juzhong 4 at scaledDensity 1.5 gives
		// (int)6.0 >> 1 = 3 px, so newpandingParent is 13 px.
		int juzhongPanding = (int) (juzhong * scaledDensity) >> 1;
		int newpandingParent = pandingParent + juzhongPanding;
		
		// Example at 720 px and scaledDensity 1.5: 720 - 26 - 30 = 664 px, and 664 / 1.5 truncates
		// to 442 dp per picture. pandingParent is in pixels, while the scroll padding is scaled
		// from dp.
		CONTENT_WEIGHT_CONNECT = (int) ((SCREEN_WIDTH - newpandingParent * 2 - scrollViewPanding
				* scaledDensity * 2) / scaledDensity);// 拼接时候的图片显示宽度均不包括两边的空隙一边是10个像素
	}

	/**
	 * pandingParent is added as pixels, while juzhong is in dp and is scaled before use.
	 */
	static int pandingParent = 10, juzhong = 4;

	private void initImageView() {
		// modifyView draws the tiles' random start offsets from this generator.
		random = new Random();
		allChildFather = (RelativeLayout) findViewById(R.id.allChildFather);
		// The puzzle area fills the height left under the top bars and the mode bar, sits below
		// R.id.top, and is converted from dp with scaledDensity.
		RelativeLayout.LayoutParams father1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT
						+ NEW_TOP_HEIGHT + PUZZLE_CONNECT_HEIGHT)
						* scaledDensity));
		father1.addRule(RelativeLayout.BELOW, R.id.top);
		allChildFather.setLayoutParams(father1);
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams inFather = new RelativeLayout.LayoutParams(
				(int) (CONTENT_WEIGHT * scaledDensity), (int) (CONTENT_HEIGHT * scaledDensity));

		// Both margins centre the content box: vertically in the space the bars leave,
		// horizontally on the screen. Example: 480 px wide at scaledDensity 1.5 gives a 381 px box
		// and (480 - 381) >> 1 = 49.
		TOP_MARGIN = (int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT + BOTTOM_BAR_HEIGHT + CONTENT_HEIGHT + PUZZLE_CONNECT_HEIGHT + NEW_TOP_HEIGHT)
				* scaledDensity) >> 1;
		LEFT_MARGIN = (int) (SCREEN_WIDTH - CONTENT_WEIGHT * scaledDensity) >> 1;
		System.out.println("top_margin= " + TOP_MARGIN + "  " + LEFT_MARGIN);
		inFather.setMargins(LEFT_MARGIN, TOP_MARGIN, 0, 0);
		allChildFather.addView(relativeLayout, inFather);

		// Initial tiles are built with the same steps modifyView uses when the template changes.
		int index = 0;
		for (; index < imageView.length; index++) {
			ImageView imageView1 = new ImageView(this);
			imageView1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			imageView[index] = getImageView(index, imageView1);				
			int[] tempImageAttr = curTwoDimensionImageAttrData[index];
			LinearLayout linearLayout = getLinearLayout(tempImageAttr, imageView[index]);
			RelativeLayout.LayoutParams rl = getLayoutParams(tempImageAttr);
			relativeLayout.addView(linearLayout, rl);
			defaultImageCenterCrop(imageView[index], index);
		}
	}
	
	/**
	 * Shifts the image left and up by half of any excess size so the centre of a larger bitmap
	 * shows in the tile. postTranslate adds to the matrix it is given, so callers that reuse a
	 * view set the translation back to zero first.
	 */
	private void defaultImageCenterCrop(ImageView imageView, int index){
		Matrix matrix=imageView.getImageMatrix();
		int offsetX = getW(index) ;
		int offsetY = getH(index) ;
		matrix.postTranslate(-offsetX, -offsetY);
		imageView.setImageMatrix(matrix);
	}
	
	@Override
	public int getW(int index) {
		int defaultImageWidth = bitmapPuzzleArray[index].getWidth();
		int w = curTwoDimensionImageAttrData[index][4];
		int offsetX = 0;
		if (defaultImageWidth > w) {
			offsetX = (defaultImageWidth - w) >> 1;
		}
		return offsetX;
	}
	
	@Override
	public int getH(int index) {
		int defaultImageHeight = bitmapPuzzleArray[index].getHeight();
		int h = curTwoDimensionImageAttrData[index][5];
		int offsetY = 0;
		if (defaultImageHeight > h) {
			offsetY = (defaultImageHeight - h) >> 1;
		}
		return offsetY;
	}
	
	/**
	 * Raised in loadImageFromUriResource when a puzzle-mode load throws and the default face
	 * picture is used instead.
	 */
	int defaultBitmap = 0;

	/**
	 * The wrapper takes its id from column 6, which other rows name in their placement columns.
	 */
	private LinearLayout getLinearLayout(int[] tempImageAttr, ImageView imageView) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(imageView);
		linearLayout.setId(tempImageAttr[6]);
		return linearLayout;
	}
	
	/**
	 * Builds placement from one template row. Columns 4 and 5 are the size, and -1 in a rule
	 * column means no rule. Column 8 places the tile below a view with top margin [0], 10 places
	 * it right of a view with left margin [2], 11 and 13 align top and left, and 15 pins it to the
	 * parent top with both margins. Example: [8] = -1 and [10] = 7 place it right of id 7 with
	 * left margin [2] and top margin 0.
	 */
	private RelativeLayout.LayoutParams getLayoutParams(int[] tempImageAttr){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tempImageAttr[4],
				tempImageAttr[5]);
		int top = 0, bottom = 0, left = 0, right = 0;
		if (tempImageAttr[8] != -1) {
			lp.addRule(RelativeLayout.BELOW, tempImageAttr[8]);
			top = tempImageAttr[0];
		}
		if (tempImageAttr[10] != -1) {
			lp.addRule(RelativeLayout.RIGHT_OF, tempImageAttr[10]);
			left = tempImageAttr[2];
		}
		if (tempImageAttr[11] != -1)
			lp.addRule(RelativeLayout.ALIGN_TOP, tempImageAttr[11]);
		if (tempImageAttr[13] != -1)
			lp.addRule(RelativeLayout.ALIGN_LEFT, tempImageAttr[13]);
		if (tempImageAttr[15] != -1) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, tempImageAttr[15]);
			// Either way the tile ends up pinned to the parent's top, offset by the margins in
			// columns 2 and 0.
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			left = tempImageAttr[2];
			top = tempImageAttr[0];
		}
		// Right and bottom margins are always zero here.
		lp.setMargins(left, top, right, bottom);
		return lp;
	}
	
	private void initGridView() {
		// The template strip slides down into view when the screen opens.
		findViewById(R.id.hsv).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_down));
		gv = (GridView) findViewById(R.id.gridView);
		gv.setAdapter(getImageAdapter(this, PUZZLE));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap counts only after the previous fly-in has finished and only for a
				// different template. It highlights the cell, records choiceId, locks further taps
				// and restarts the loader.
				if (isGridItemNext && isChoiceIdChanged(position)) {
					changeGridViewPosition(position);
					choiceId = position;
					isGridItemNext = false;
					isAnimation = true;
					onRestartThread();
				}
			}
		});
	}

	private void initHSV() {
		// Keeps the template strip drawn above the content area.
		findViewById(R.id.hsv).bringToFront();
	}
	
	public void onRestartThread() {
		super.onRestartThread(CONNECT);
	}
	
	@Override
	protected void onStart() {
		// The helper thread is opened before super.onStart; Send closes it before rendering and
		// reopens it if saving fails.
		openMachiningImageBaseThread();
		super.onStart();
	}

	private void initButton() {
		// button01 switches to puzzle mode and button02 to connect mode; button01 starts out
		// selected.
		Button button01 = (Button) findViewById(R.id.button001);
		Button button02 = (Button) findViewById(R.id.button002);
		final Button button[] = {button01, button02};
		final LinearLayout linearLayout01 = (LinearLayout) findViewById(R.id.linearLayout002);
		setSelectedButton(button01);
		button01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a switch from connect back to puzzle is handled, and only when no switch is
				// already pending.
				if (cur_Connect_State == CONNECT && !isChangePressed) {
					isAnimation = true;
					setSelectedButton(button);
					cur_Connect_State = PUZZLE;
					isChangePressed = true;
					pressPuzzle(linearLayout01);
				}
			}
		});
		button02.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Connect mode is refused while the last inserted picture was too narrow or too
				// wide (see onActivityResult).
				if (!DanteUtils.isLoadConnect)
					NewToast.makeText(DantePuzzleImageActivity.this, R.string.kuang_message, Toast.LENGTH_SHORT, true).show();
				else {
					// isGridItemNext is also required, so connect cannot start while template
					// tiles are still flying in.
					if (cur_Connect_State == PUZZLE && !isChangePressed && isGridItemNext) {
						isAnimation = true;
						setSelectedButton(button);
						cur_Connect_State = CONNECT;
						isChangePressed = true;
						pressConnect(linearLayout01);
					}
				}
			}
		});
		Button button_Save = (Button) findViewById(R.id.button_Save);
		button_Save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save writes JPEG at quality 80. Send uses 100 in puzzle mode and 80 in connect
				// mode.
				quality = 80;
				// As for send, the selection tint is cleared so that its mask is not saved.
				if (cur_Connect_State == PUZZLE)
					getCurImageView().clearColorFilter();
				else if (cur_Connect_State == CONNECT)
					for (int i =0; i< imagePathLength;i++) {
						imageViews[i].setPressed(false);
						imageViews[i].getImageView().clearColorFilter();
					}
				// Renders whichever mode is showing into a new file; null means nothing was
				// written.
				Uri uri = saveBitmapToFile();
				if (uri == null) {
					NewToast.makeText(DantePuzzleImageActivity.this, "图片保存失败!", Toast.LENGTH_SHORT, true).show();
					return;
				}
				// The toast ends with the saved file's path.
				NewToast.makeText(DantePuzzleImageActivity.this, getResources().getString(R.string.save_message) + Util.pathFromUri(uri), Toast.LENGTH_SHORT).show();
			}
		});
		Button button_Send = (Button) findViewById(R.id.button_Send);
		button_Send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send is ignored while template tiles are still animating.
				if (isGridItemNext) {
					// The helper thread is stopped before rendering and stays stopped once the
					// screen moves on.
					closeMachiningImageBaseThread();
					if (cur_Connect_State == PUZZLE) {
						quality = 100;
						getCurImageView().clearColorFilter();
					}
					else if (cur_Connect_State == CONNECT) {
						quality = 80;
						for (int i =0; i< imagePathLength;i++) {
							imageViews[i].setPressed(false);
							imageViews[i].getImageView().clearColorFilter();
						}
					}
					Uri uri = saveBitmapToFile();
					if (uri == null) {
						NewToast.makeText(DantePuzzleImageActivity.this, "图片保存失败!", Toast.LENGTH_SHORT, true).show();
						// The screen stays, so its helper thread is opened again as onStart does.
						openMachiningImageBaseThread();
						return;
					}
					// Without a login, the saved picture goes to LoginActivity as its data with a
					// share action; otherwise it goes straight to ShareActivity.
					if(!Config.isLogin()){
						Intent intent = new Intent(DantePuzzleImageActivity.this, LoginActivity.class);
						intent.putExtra("login_type", LoginActivity.LoginType.LOGIN_TYPE_WEIBO);
						intent.putExtra("login_url", "https://api.example/account/verify_credentials.json");
						intent.putExtra("login_action", LoginActivity.LoginAction.LOGIN_ACTION_SHARE);
						intent.setData(uri);
						intent.putExtra("login_content_type", MaintainStatusData.FileType.TYPE_IMAGE);
						startActivity(intent);
					} else{
						gotoNextStep(uri);
					}
				}
			}
		});
	}

	@Override
	protected Uri saveBitmapToFile() {
		File file = null;
		BufferedOutputStream ostream = null;
		try {
			file = FileIOHelper.getCachedInsertedImageFile(this, getSaveImageName());
			ostream = new BufferedOutputStream(new FileOutputStream(file));
			Bitmap bitmap = getSaveImage();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream))
				throw new IOException("the image was not written");
			// Closing the buffered stream writes out the rest of the data before the Uri is
			// returned.
			ostream.close();
			// The bitmap is created fresh for each save and no view shows it, so it can be
			// recycled at once.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			// Null tells the caller that nothing was saved; a partly written file is removed.
			try {
				if (ostream != null)
					ostream.close();
			} catch (Exception e1) {
			}
			if (file != null)
				file.delete();
			return null;
		}
		return Uri.fromFile(file);
	}

	@Override
	protected String getSaveImageName() {
		// The name comes from the current time in milliseconds, so each save gets a new file.
		return System.currentTimeMillis() + ".jpg";
	}

	/**
	 * The caller has already set cur_Connect_State to CONNECT. This runs the visual hand-over: the
	 * title changes, the tile tint is cleared, the template strip slides away, and then the puzzle
	 * area and strip hide while the scroll view slides in. Only when that slide ends do the
	 * spinner and the loader restart, so the reload decodes for connect mode.
	 */
	private void pressConnect(final LinearLayout linearLayout) {
		((TextView) findViewById(R.id.textView_Choice)).setText(R.string.puzzle_connect_title);
		getCurImageView().clearColorFilter();
		linearLayout.bringToFront();
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				allChildFather.setVisibility(View.INVISIBLE);
				findViewById(R.id.hsv).setVisibility(View.INVISIBLE);
				scrollViewOutSide.setVisibility(View.VISIBLE);
				Animation animation_slide_in_right = AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_left_out);
				animation_slide_in_right.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						startLoading();
						onRestartThread();
					}
				});
				scrollViewOutSide.setAnimation(AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_left_in));
				allChildFather.setAnimation(animation_slide_in_right);
			}
		});
		findViewById(R.id.hsv).setAnimation(animation);
	}

	/**
	 * Reverse of pressConnect. The tint and pressed flag are also cleared on every stacked
	 * picture, so a half-finished swap selection is gone on return.
	 */
	private void pressPuzzle(final LinearLayout linearLayout) {
		((TextView) findViewById(R.id.textView_Choice)).setText(R.string.puzzle_model_title);
		getCurImageView().clearColorFilter();
		for (int i =0; i< imagePathLength;i++) {
			imageViews[i].setPressed(false);
			imageViews[i].getImageView().clearColorFilter();
		}
		linearLayout.bringToFront();
		Animation animation_right_out = AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_right_out);
		animation_right_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				scrollViewOutSide.setVisibility(View.INVISIBLE);
				allChildFather.setVisibility(View.VISIBLE);
				findViewById(R.id.hsv).setVisibility(View.VISIBLE);
				startLoading();
				onRestartThread();
			}
		});
		scrollViewOutSide.setAnimation(animation_right_out);
		allChildFather.setAnimation(AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_right_in));
		findViewById(R.id.hsv).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_down));
	}

	private void initStatusBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the window's visible frame is taken as the status bar height.
		statusBarHeight = frame.top;
		System.out.println("------->  " + statusBarHeight);
	}

	/**
	 * The whole content slides in from the right; isBack becomes true only when that slide ends.
	 */
	private void fatherCome() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				isBack = true;
			}
		});
		findViewById(R.id.father).setAnimation(animation);
	}

	/**
	 * Puzzle tiles, indexed like bitmapPuzzleArray and the template rows.
	 */
	private ImageView imageView[] = null;
	private GridView gv = null;

	/**
	 * Shows the first-use guide above everything. A finger lift flips to its next page with a
	 * slide-out. Once that slide starts, isPress blocks further touches, and when it ends the
	 * guide is hidden and the main content is brought back to the front. Every touch is consumed
	 * by returning true.
	 */
	private void initnotiveGuide() {
		findViewById(R.id.layout_puzzle_guide).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_puzzle_guide).bringToFront();
		ImageView imageView = (ImageView) findViewById(R.id.puzzleNoticeImage);
		imageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!isPress) {
					final Animation animation = AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_left_out);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
							isPress = true;
						}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							findViewById(R.id.layout_puzzle_guide).setVisibility(View.GONE);
							findViewById(R.id.father).bringToFront();
						}
					});
					ViewFlipper flipper = (ViewFlipper) findViewById(R.id.view_puzzle_flipper);
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							flipper.setInAnimation(AnimationUtils.loadAnimation(DantePuzzleImageActivity.this, R.anim.push_left_in));
							flipper.setOutAnimation(animation);
							flipper.showNext();
							break;
					}					
				}
				return true;
			}
		});

	}

	private void showNoticeGuide() {
		if (Config.isFirstUsePuzzle) 
			Config.closeHelp(false);
	}

	/**
	 * ShareActivity gets the saved picture as data and the full incoming Uri list, including any
	 * camera files added in handleInsertPictureOptions.
	 */
	private void gotoNextStep(Uri uri) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.setData(uri);
		intent.putExtra("isdelete", true);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
		intent.putExtra("share_upload_type", MaintainStatusData.FileType.TYPE_IMAGE);
		startActivity(intent);
	}

	/**
	 * Marks exactly one grid cell in flag with 1 and redraws the cells; tapping the already marked
	 * cell returns without redrawing.
	 */
	public void changeGridViewPosition(int position) {
		if (mClickPosition == position)
			return;
		mClickPosition = position;
		for(int i = 0, j = flag.length; i < j; i++)
			flag[i] = 0;
		flag[position] = 1;
		gv.invalidateViews();
	}

	/**
	 * Compares with choiceId, the template last applied, not with the highlighted grid cell.
	 */
	public boolean isChoiceIdChanged(int position) {
		return choiceId != position;
	}

	/**
	 * Puzzle mode draws the fixed content box, e.g. 254 x 310 dp at scaledDensity 1.5 gives 381 x
	 * 465 px. Connect mode draws the whole stacked layout at its laid-out size, including parts
	 * scrolled out of view. RGB_565 keeps no alpha; the layouts' white backgrounds fill empty
	 * areas.
	 */
	private Bitmap getClipDefaultImage() {
		System.gc();
		Bitmap bitmap = null;
		View cv = null;
		if (cur_Connect_State == PUZZLE) {
			cv = relativeLayout;
			bitmap = Bitmap.createBitmap((int) (CONTENT_WEIGHT * scaledDensity), (int) (CONTENT_HEIGHT * scaledDensity), Bitmap.Config.RGB_565);
		}
		else if (cur_Connect_State == CONNECT) {
			cv = relativeLayout1;
			bitmap = Bitmap.createBitmap(relativeLayout1.getWidth(), relativeLayout1.getHeight(), Bitmap.Config.RGB_565);
		}
		Canvas canvas1 = new Canvas(bitmap);
		cv.draw(canvas1);
		return bitmap;
	}
	
	@Override
	protected Bitmap getSaveImage() {
		return getClipDefaultImage();
	}

	public GridView getGridView() {
		return gv;
	}

	public int getCurGridViewPosition() {
		return mClickPosition;
	}

	/**
	 * MATRIX scaling lets the touch listener pan and zoom through the image matrix; the listener
	 * is bound to this slot's index.
	 */
	private ImageView getImageView(int bitmapIndex, ImageView imageView) {
		imageView.setImageBitmap(bitmapPuzzleArray[bitmapIndex]);// 默认的图片
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(new MulitPointTouchListener(DantePuzzleImageActivity.this, bitmapIndex));
		return imageView;
	}
	
	/**
	 * Replaces the puzzle tile at puzzleIndex. The new Uri is stored in imagePath so later
	 * template reloads decode the new picture. The translation is set back to zero before the
	 * centre crop, and a fresh listener is attached.
	 */
	private void updateImageView(Bitmap bitmap) {
		bitmapPuzzleArray[puzzleIndex] = bitmap;
		imagePath[puzzleIndex] = imageFilePath;
		imageView[puzzleIndex].clearColorFilter();
		imageView[puzzleIndex].getImageMatrix().setTranslate(0, 0);
		imageView[puzzleIndex].setImageBitmap(bitmap);
		imageView[puzzleIndex].setOnTouchListener(new MulitPointTouchListener(
				DantePuzzleImageActivity.this, puzzleIndex));
		defaultImageCenterCrop(imageView[puzzleIndex], puzzleIndex);
	}

	/**
	 * Connect mode needs no crop or matrix reset; the view just shows the column-width bitmap.
	 */
	private void updateImageViewConnect(Bitmap bitmap) {
		bitmapPuzzleArray[puzzleIndex] = bitmap;
		imagePath[puzzleIndex] = imageFilePath;
		imageViews[puzzleIndex].getImageView().clearColorFilter();
		imageViews[puzzleIndex].setPressed(false);
		imageViews[puzzleIndex].getImageView().setImageBitmap(bitmap);
	}


	@Override
	public void moveToimage(int srcIndex, int dstIndex) {
		if (srcIndex == dstIndex) {
			imageView[puzlleSelectedIndex].clearColorFilter();
			imageView[puzlleSelectedIndex].getImageMatrix().setTranslate(0, 0);
			imageView[puzlleSelectedIndex].setImageBitmap(bitmapPuzzleArray[puzlleSelectedIndex]);
			imageView[puzlleSelectedIndex].setOnTouchListener(new MulitPointTouchListener(DantePuzzleImageActivity.this, puzlleSelectedIndex));
			defaultImageCenterCrop(imageView[puzlleSelectedIndex], puzlleSelectedIndex);
		} else {
			Uri tempUri = imagePath[srcIndex];
			imagePath[srcIndex] = imagePath[dstIndex];
			imagePath[dstIndex] = tempUri;
			getChangeImage(srcIndex);
			getChangeImage(dstIndex);
			LinearLayout ll0 = (LinearLayout) relativeLayout.getChildAt(srcIndex);
			ll0.removeAllViews();
			ImageView iv = new ImageView(this);
			imageView[srcIndex] = iv;
			imageView[srcIndex].setImageBitmap(bitmapPuzzleArray[srcIndex]);
			imageView[srcIndex].setScaleType(ImageView.ScaleType.MATRIX);
			imageView[srcIndex].setOnTouchListener(new MulitPointTouchListener(DantePuzzleImageActivity.this, srcIndex));
			defaultImageCenterCrop(imageView[srcIndex], srcIndex);
			ll0.addView(imageView[srcIndex]);
			LinearLayout ll1 = (LinearLayout) relativeLayout.getChildAt(dstIndex);
			ll1.removeAllViews();
			ImageView iv1 = new ImageView(this);
			imageView[dstIndex] = iv1;
			imageView[dstIndex].setImageBitmap(bitmapPuzzleArray[dstIndex]);
			imageView[dstIndex].setScaleType(ImageView.ScaleType.MATRIX);
			imageView[dstIndex].setOnTouchListener(new MulitPointTouchListener(DantePuzzleImageActivity.this, dstIndex));
			defaultImageCenterCrop(imageView[dstIndex], dstIndex);
			ll1.addView(imageView[dstIndex]);
			float toXDelta, fromXDelta, toYDelta, fromYDelta;
			for (int i = 0; i < 2; i++) {
				if (i == 0) {
					ll = ll0;
					// Columns 17 and 18 are tile positions that scaledDensity turns into pixels.
					// Example: [17] of 0 for src and 130 for dst at 1.5 start the src tile 195 px
					// to the right, where dst sits, before it slides back to 0.
					fromXDelta = (curTwoDimensionImageAttrData[dstIndex][17] - curTwoDimensionImageAttrData[srcIndex][17])
							* scaledDensity;
					fromYDelta = (curTwoDimensionImageAttrData[dstIndex][18] - curTwoDimensionImageAttrData[srcIndex][18])
							* scaledDensity;
				} else {
					ll = ll1;
					fromXDelta = (curTwoDimensionImageAttrData[srcIndex][17] - curTwoDimensionImageAttrData[dstIndex][17])
							* scaledDensity;
					fromYDelta = (curTwoDimensionImageAttrData[srcIndex][18] - curTwoDimensionImageAttrData[dstIndex][18])
							* scaledDensity;
				}
				toXDelta = 0;
				toYDelta = 0;
				TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta,
						toYDelta);
				trans.setDuration(500);
				AlphaAnimation alph = new AlphaAnimation(0, 1);
				alph.setDuration(500);
				AnimationSet as = new AnimationSet(false);
				as.addAnimation(trans);
				as.addAnimation(alph);
				ll.setAnimation(as);
				as.startNow();
			}
		}
	}

	/**
	 * Decodes the picture now in slot dstImageIndex at that slot's template size, using the stored
	 * rotation or 0. Before any insert, the media-store route in loadImageFromUriResource is used
	 * instead.
	 */
	private void getChangeImage(int dstImageIndex) {
		if(curState != UPLOAD_PHOTO_CAOXIONG){
			if (hashtable.containsKey(imagePath[dstImageIndex])
					) {
				bitmapPuzzleArray[dstImageIndex] = puzzleImageTools_New
						.getPuzzleBitmap(imagePath[dstImageIndex], dstImageIndex, hashtable
								.get(imagePath[dstImageIndex])
								);
			} else {
				bitmapPuzzleArray[dstImageIndex] = puzzleImageTools_New
						.getPuzzleBitmap(imagePath[dstImageIndex], dstImageIndex, 0);
			}
		}
		else
			bitmapPuzzleArray[dstImageIndex] = loadImageFromUriResource(dstImageIndex);
		
	}
	
	@Override
	public void activeData() {
		if(cur_Connect_State == CONNECT){
			for(int index=0;index<imagePathLength;index++){
				if(curState != UPLOAD_PHOTO_CAOXIONG){
					if (hashtable.containsKey(imagePath[index])){
						bitmapPuzzleArray[index] = DanteUtils.getPuzzleBitmapConnect(this, imagePath[index], hashtable.get(imagePath[index]),
								(int)(CONTENT_WEIGHT_CONNECT * scaledDensity));
					} else {
						bitmapPuzzleArray[index] = DanteUtils.getPuzzleBitmapConnect(this, imagePath[index], 0,
								(int)(CONTENT_WEIGHT_CONNECT * scaledDensity));
					}
				}
				else
					bitmapPuzzleArray[index]=loadImageFromUriResource(index);
			}
		}else if(cur_Connect_State == PUZZLE){
			int bitmapPuzzleArrayLength = bitmapPuzzleArray.length;
			// The template must be set first, since the row table read next comes from it and sets
			// each tile's size and position.
			puzzleImageTools_New.setChoiceFormwork(choiceId);
			curTwoDimensionImageAttrData = puzzleImageTools_New.getTwoDimensionImageAttrData(scaledDensity, size);
			for (int index = 0; index < bitmapPuzzleArrayLength; index++) {
				if(curState != UPLOAD_PHOTO_CAOXIONG){
					if (hashtable.containsKey(imagePath[index])
							) {
						bitmapPuzzleArray[index] = puzzleImageTools_New
								.getPuzzleBitmap(imagePath[index], index, hashtable
										.get(imagePath[index])
										);// 需要的图片都进行裁剪
					} else {
						bitmapPuzzleArray[index] = puzzleImageTools_New
								.getPuzzleBitmap(imagePath[index], index, 0);// 需要的图片都进行裁剪
					}
				}
				else
					bitmapPuzzleArray[index] = loadImageFromUriResource(index);
			}
		}
		// Sent after all slots are filled.
		handler.sendEmptyMessage(0);
		System.gc();
	}
	
	@Override
	public void staticData() {
		puzzleImageTools_New = PuzzleImageTools.getInstance(this);
		uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		imagePath = new Uri[uriList.size()];
		for (int i = 0; i < imagePath.length; i++) {
			imagePath[i] = uriList.get(i);
		}
		if (navigationIcon == null) {
			navigationIcon = puzzleImageTools_New.getNavigationIcon(imagePath.length);
			navigationIcon_Selected = puzzleImageTools_New.getShrinkPuzzleFormworkSetSelected();
		}
		bitmapPuzzleArray = new Bitmap[imagePath.length];// 图片个数
		imageView = new ImageView[imagePath.length];// 图片个数
		imagePathLength = imagePath.length;
		cur_Connect_State = PUZZLE;
		imageViews = new ImageViewAtt[imagePathLength];
		activeData();
	}
	
	@Override
	protected void comeBack() {
		clearMemory();
		finish();
	}

	/**
	 * Reads the Uri's orientation from the media store and stores a non-zero value in hashtable,
	 * so later reloads can skip the query. A null decode falls back to the default face picture
	 * cut for this slot. If anything throws, puzzle mode gets the same fallback and raises
	 * defaultBitmap, while connect mode keeps null. The cursor is closed in every case.
	 */
	private Bitmap loadImageFromUriResource(int index, int whichOne) {
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			Uri baseUri = imagePath[index];
			String[] columns = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = MediaStore.Images.Media.query(getContentResolver(), baseUri, columns);
			int degree = 0;
			if (cursor != null && cursor.moveToFirst())
				degree = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			if (degree != 0)
				hashtable.put(baseUri, degree);

			if(cur_Connect_State == PUZZLE)
				bitmap = puzzleImageTools_New.getPuzzleBitmap(imagePath[index], index, degree);
			else if(cur_Connect_State == CONNECT)
				bitmap = DanteUtils.getPuzzleBitmapConnect(this, baseUri, degree,(int)(CONTENT_WEIGHT_CONNECT * scaledDensity));
				
			if (bitmap == null) {
				bitmap = puzzleImageTools_New.getPuzzleBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.defaultface), index);// 设置默认头像
			}
		} catch (Exception e) {
			if (cur_Connect_State == PUZZLE) {
				++defaultBitmap;
				bitmap = puzzleImageTools_New.getPuzzleBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.defaultface), index);// 设置默认头像
			}
			// Called on failure so the loading indicator does not stay up.
			noUIThreadStopLoding();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bitmap;
	}
	
	/**
	 * Resets the touch listener's shared puzzle state before returning the tile in
	 * puzlleSelectedIndex.
	 */
	private ImageView getCurImageView() {
		MulitPointTouchListener.resetPuzzle();
		return imageView[puzlleSelectedIndex];
	}
	
	@Override
	public void setPuzlleSelectedIndex(int puzlleSelectedIndex) {
		this.puzlleSelectedIndex = puzlleSelectedIndex;
	}
	
	private Bitmap loadImageFromUriResource(int index) {
		return loadImageFromUriResource(index, index);
	}
	
	@Override
	public int getImageLength() {
		// Returns 0 before staticData has loaded the icons.
		return navigationIcon == null ? 0 : navigationIcon.length;
	}

	@Override
	public Object getImage(int position) {
		return navigationIcon[position];
	}

	@Override
	public int getImageSelected(int position) {
		return navigationIcon_Selected[position];
	}

	/**
	 * Uris in slot order; swaps and inserts rewrite entries, so each always names the picture its
	 * slot shows.
	 */
	Uri[] imagePath = null;
	PuzzleImageTools puzzleImageTools_New = null;
	private int[] navigationIcon = null;// 图标
	private int[] navigationIcon_Selected = null;// 图标是否被选择
	/**
	 * One row per tile; the columns used are listed in getLayoutParams, getW, getH and
	 * moveToimage.
	 */
	private int[][] curTwoDimensionImageAttrData = null;// 当前选中显示的二维数据

	@Override
	public void clearMemory() {
		navigationIcon = null;
		imagePath = null;
		navigationIcon_Selected = null;
		curTwoDimensionImageAttrData = null;
		if (hashtable != null) {
			hashtable.clear();
			hashtable = null;
		}
		if (gv != null) {
			gv.removeAllViewsInLayout();
			gv = null;
		}
		super.clearMemory();
		if (puzzleImageTools_New != null)
			puzzleImageTools_New.clearMemory();

		int length;
		if (relativeLayout != null) {
			relativeLayout.removeAllViewsInLayout();
			relativeLayout = null;
		}
		length = imageView.length;
		for (int i = 0; i < length; i++) {
			if (imageView[i] != null) {
				imageView[i].setImageBitmap(null);
				imageView[i] = null;
			}
		}

		if (allChildFather != null) {
			allChildFather.removeAllViewsInLayout();
			allChildFather = null;
		}
		if (relativeLayout1 != null) {
			relativeLayout1.removeAllViewsInLayout();
			relativeLayout1 = null;
		}

		length = bitmapPuzzleArray.length;
		for (int i = 0; i < length; i++) {
			if (bitmapPuzzleArray[i] != null) {
				bitmapPuzzleArray[i].recycle();
				bitmapPuzzleArray[i] = null;
			}
		}
		length = imageViews.length;
		for (int i = 0; i < length; i++) {
			if (imageViews[i] != null) {
				imageViews[i].getImageView().setImageBitmap(null);
				imageViews[i] = null;
			}
		}
		// Reset so the next screen starts with connect mode allowed.
		DanteUtils.isLoadConnect = true;
		finish();
		System.gc();
	}

	@Override
	public int getDefaultImageWidth(int index) {
		return bitmapPuzzleArray[index].getWidth();
	}

	@Override
	public int getDefaultImageHeight(int index) {
		return bitmapPuzzleArray[index].getHeight();
	}

	Random random = null;
	private LinearLayout ll = null;
	public int puzlleSelectedIndex = 0;
	
	/**
	 * Pairs a stacked picture with its swap-selection flag. Click handlers and mode switches
	 * change the flag and the tint together.
	 */
	private class ImageViewAtt {
		private ImageView imageView = null;
		private boolean isPressed = false;

		public ImageViewAtt(ImageView imageView) {
			this.imageView = imageView;
		}
		
		public ImageView getImageView() {
			return imageView;
		}
		
		public boolean isPressed() {
			return isPressed;
		}
		
		public void setPressed(boolean isPressed) {
			this.isPressed = isPressed;
		}
	}
	
	/**
	 * Decodes the newly picked imageFilePath for slot puzzleIndex with the rotation found in
	 * onActivityResult: template size in puzzle mode, column width in connect mode. Any other mode
	 * value gives null.
	 */
	public Bitmap getAgainPuzzleBitmap() {
		Bitmap bitmap = null;
		if(cur_Connect_State == PUZZLE){
			if (puzzleImageTools_New == null)
				puzzleImageTools_New = PuzzleImageTools.getInstance(this);
			bitmap = puzzleImageTools_New.getPuzzleBitmap(imageFilePath, puzzleIndex, degree);
		} else if(cur_Connect_State==CONNECT){
			bitmap = DanteUtils.getPuzzleBitmapConnect(this, imageFilePath, degree,(int)(CONTENT_WEIGHT_CONNECT * scaledDensity));
		}
		return bitmap;
	}
	
	@Override
	public void showInsertPictureOptions(int whichOne) {
		puzzleIndex = whichOne;
		new AlertDialog.Builder(this)
			.setTitle(R.string.insert_picture)
			.setItems(R.array.insert_photo_options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handleInsertPictureOptions(which);
				}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Camera: the photo goes to a new time-named cache file via EXTRA_OUTPUT, and its Uri is added
	 * to uriList so it is passed to ShareActivity too. Gallery: any image through a chooser. Each
	 * intent starts only if an app can handle it.
	 */
	protected void handleInsertPictureOptions(int which) {
		if (which == 0) {
			curState = UPLOAD_PHOTO_CAMERA;
			imageFilePath = Uri.fromFile(FileIOHelper.getCachedCameraImageFile(this, String
					.valueOf(System.currentTimeMillis())));
			if (imageFilePath != null)
				uriList.add(imageFilePath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
			if (DanteUtils.isIntentAvailable(this, intent))
				startActivityForResult(intent, UPLOAD_PHOTO_CAMERA);
		} else {
			curState = UPLOAD_PHOTO_GALLERY;
			Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
			intentGallery.setType("image/*");
			if (DanteUtils.isIntentAvailable(this, intentGallery))
				startActivityForResult(Intent.createChooser(intentGallery, getResources().getText(
						R.string.app_name)), UPLOAD_PHOTO_GALLERY);
		}
	}

	/**
	 * Uri to rotation in degrees. Only non-zero values are stored, and a missing key is treated as
	 * 0.
	 */
	private Hashtable<Uri, Integer> hashtable = new Hashtable<Uri, Integer>();
	Uri imageFilePath = null;
	/**
	 * Rotation of the most recently picked picture, read by getAgainPuzzleBitmap.
	 */
	int degree = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			degree = 0;
			if (requestCode == UPLOAD_PHOTO_CAMERA) {
				String[] columns = new String[] { MediaStore.Images.Media.ORIENTATION };
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

				// The last row of the external images table is taken as the photo just shot;
				// imageFilePath still holds the file set before the camera opened.
				if (cursor.getCount() > 0) {
					cursor.moveToLast();
					degree = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				}
				cursor.close();
			} else if (requestCode == UPLOAD_PHOTO_GALLERY) {
				imageFilePath = null;
				Cursor cursor = null;
				try {
					// A Uri containing "content" is queried for its rotation. Any other Uri, such
					// as a file Uri, is used as it is with rotation 0.
					if (data.getData().toString().contains("content")) {
						String[] proj = { MediaStore.Images.Media.DATA,
								MediaStore.Images.ImageColumns.ORIENTATION };
						cursor = getContentResolver().query(data.getData(), proj, null,
								null, null);
						// An empty query result leaves imageFilePath null, which leads to the
						// error toast below.
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							degree = cursor.getInt(cursor
									.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
							imageFilePath = data.getData();
						}
						cursor.close();
					} else {
						imageFilePath = data.getData();
					}
				} catch (Exception e) {
					if (cursor != null)
						cursor.close();
					Toast.makeText(this, "该文件无法加载，请重新选择合适的图片!", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// degree is reset for each result, so a picture whose orientation is not read is
			// taken as upright.
			if (degree != 0 && imageFilePath != null)
				hashtable.put(imageFilePath, degree);
			if (imageFilePath == null) {
				NewToast.makeText(this, "该文件无法加载，请重新选择合适的图片!", Toast.LENGTH_SHORT).show();
			} else {
				Bitmap bitmap = getAgainPuzzleBitmap();
				// Also gives up when the puzzle tile for the slot does not exist.
				if (bitmap == null || imageView[puzzleIndex] == null) {
					Toast.makeText(this, "该文件无法加载，请重新选择合适的图片!", Toast.LENGTH_SHORT).show();
					return;
				}
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// Integer division: 600 x 100 gives 600/100 = 6, which turns connect off, while
				// 550 x 100 gives 5 and keeps it on. The smaller-over-larger quotient is 0, so
				// only the long side counts.
				if (w <= 1000 && h <= 1000)//图片是一般的大小，就只是判断一下长宽比
					DanteUtils.isLoadConnect = (w / h <= 5) && (h / w <= 5);
				else
					DanteUtils.isLoadConnect = (w / h <= 5) && (h / w <= 5);
				if (cur_Connect_State == PUZZLE)
					updateImageView(bitmap);
				else if (cur_Connect_State == CONNECT)
					updateImageViewConnect(bitmap);
			}
		}
	}

	/**
	 * Stacked pictures for connect mode; oldPressedIndex holds the first picture picked for a
	 * swap.
	 */
	private ImageViewAtt[] imageViews = null;
	private int oldPressedIndex = 0, imagePathLength = 0;
	private RelativeLayout relativeLayout1 = null;
	/**
	 * Shown only in connect mode and swapped with the puzzle area by pressConnect and pressPuzzle.
	 */
	private ScrollView scrollViewOutSide = null;

	/**
	 * The outer scroll view takes the same height and position as the puzzle area. relativeLayout1
	 * gets white padding of pandingParentNew pixels on every side. Each picture sits below the one
	 * before with pandingImageView pixels between them and shows a placeholder until modifyView
	 * sets the connect bitmaps.
	 */
	private void initImageViewConnect() {
		scrollViewOutSide = (ScrollView) findViewById(R.id.scrollViewOutSide);
		RelativeLayout.LayoutParams svlp_out = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) (SCREEN_HEIGHT - (TOP_BAR_HEIGHT
						+ NEW_TOP_HEIGHT + PUZZLE_CONNECT_HEIGHT)
						* scaledDensity));
		svlp_out.addRule(RelativeLayout.BELOW, R.id.top);
		scrollViewOutSide.setLayoutParams(svlp_out);
		ScrollView sv = (ScrollView) findViewById(R.id.scrollViewInside);// 小区域
		sv.setFillViewport(true);

		relativeLayout1 = new RelativeLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int juzhongPanding = (int) (juzhong * scaledDensity) >> 1;
		int pandingParentNew = pandingParent + juzhongPanding;
		relativeLayout1.setPadding(pandingParentNew, pandingParentNew,
				pandingParentNew, pandingParentNew);
		relativeLayout1.setBackgroundColor(Color.WHITE);
		relativeLayout1.setLayoutParams(lp);

		for (int index = 0; index < imagePathLength; index++) {
			ImageView img = new ImageView(this);
			imageViews[index] = new ImageViewAtt(img);
			// Ids are index + 100; both handlers below recover the index by matching ids.
			imageViews[index].getImageView().setId(index+100);
			imageViews[index].getImageView().setScaleType(ImageView.ScaleType.MATRIX);
			// A long press opens the replace dialog for that picture.
			imageViews[index].getImageView().setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int whichOne = 0;
					for(int index=0;index<imagePathLength;index++){
						if(v.getId()==imageViews[index].getImageView().getId())
							whichOne=index;
					}
					showInsertPictureOptions(whichOne);
					return true;
				}
			});
			// A two-tap swap. The first tap tints and marks a picture, a tap on another picture
			// swaps the two, and tapping the marked one unmarks it. Example: tap 2 marks it and
			// sets oldPressedIndex to 2; tapping 0 then finds countPressed 1 and calls
			// moveToimageConnect(2, 0).
			imageViews[index].getImageView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int whichOne = 0,countPressed=0;
					for(int index1=0;index1<imagePathLength;index1++){
						if(v.getId()==imageViews[index1].getImageView().getId())
							whichOne=index1;
						if(imageViews[index1].isPressed()){
							countPressed++;
						}
					}
					if (!imageViews[whichOne].isPressed() && countPressed == 1) {// 表示两个图片可移动
						moveToimageConnect(oldPressedIndex, whichOne);
						oldPressedIndex = 0;
					} else if (!imageViews[whichOne].isPressed() && countPressed == 0) {// 表示当前选择第一个
						imageViews[whichOne].getImageView().setColorFilter(0xCC2F2F30, PorterDuff.Mode.SRC_ATOP);// 半透明遮罩
						imageViews[whichOne].setPressed(true);
						oldPressedIndex = whichOne;
					} else if (imageViews[whichOne].isPressed()) {
						imageViews[whichOne].getImageView().clearColorFilter();
						imageViews[whichOne].setPressed(false);
						oldPressedIndex = 0;
					}
				}
			});

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, 0, 0, pandingImageView);
			// The first picture has no rule and sits at the top.
			if (index > 0)
				lp1.addRule(RelativeLayout.BELOW, imageViews[index - 1].getImageView().getId());
			relativeLayout1.addView(imageViews[index].getImageView(), lp1);
		}
		sv.addView(relativeLayout1);
		for(int index=0;index<bitmapPuzzleArray.length;index++){
			imageViews[index].getImageView().setImageResource(R.drawable.gallery_empty);
		}
	}

	/**
	 * All stacked bitmaps share one width, so the swap just exchanges Uris and bitmaps without
	 * decoding again. Both selections are cleared, and each view slides vertically from the
	 * other's place.
	 */
	public void moveToimageConnect(int srcIndex, int dstIndex) {
		Uri tempUri = imagePath[srcIndex];
		imagePath[srcIndex] = imagePath[dstIndex];
		imagePath[dstIndex] = tempUri;
		getChangeImage(srcIndex, dstIndex);

		imageViews[srcIndex].getImageView().clearColorFilter();
		imageViews[srcIndex].setPressed(false);
		imageViews[srcIndex].getImageView().setImageBitmap(bitmapPuzzleArray[srcIndex]);

		imageViews[dstIndex].getImageView().clearColorFilter();
		imageViews[dstIndex].setPressed(false);
		imageViews[dstIndex].getImageView().setImageBitmap(bitmapPuzzleArray[dstIndex]);

		float toXDelta, fromXDelta, toYDelta, fromYDelta;
		for (int i = 0; i < 2; i++) {
			ImageView imageView;
			if (i == 0) {
				imageView = imageViews[srcIndex].getImageView();
				// Example with src 0, dst 2, view heights 300, 200 and 400 px and gap 10: view 0
				// starts 400 + 20 + 200 = 620 px lower, and view 2 starts -(300 + 20 + 200) = -520
				// px.
				if (srcIndex < dstIndex)
					fromYDelta = getTransDst(srcIndex, dstIndex, dstIndex);
				else
					fromYDelta = -getTransDst(dstIndex, srcIndex, srcIndex);
				fromXDelta = 0;
			} else {
				imageView = imageViews[dstIndex].getImageView();
				if (srcIndex < dstIndex)
					fromYDelta = -getTransDst(srcIndex, dstIndex, srcIndex);
				else
					fromYDelta = getTransDst(dstIndex, srcIndex, dstIndex);
				fromXDelta = 0;
			}
			toXDelta = 0;
			toYDelta = 0;
			TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
			trans.setDuration(500);
			AnimationSet as = new AnimationSet(false);
			as.addAnimation(trans);
			imageView.setAnimation(as);
			as.startNow();
		}
	}
	
	/**
	 * Swaps only the two references; nothing is decoded or recycled.
	 */
	private void getChangeImage(int srcImageIndex, int dstImageIndex) {
		Bitmap bitmap = bitmapPuzzleArray[srcImageIndex];
		bitmapPuzzleArray[srcImageIndex] = bitmapPuzzleArray[dstImageIndex];
		bitmapPuzzleArray[dstImageIndex] = bitmap;
	}
	
	/**
	 * Adds the dirIndex view's height, the heights of every view strictly between the two indices
	 * and one gap per step between them. Heights come from the last layout pass.
	 */
	private int getTransDst(int smallIndex, int bigIndex, int dirIndex) {
		int gapCount = Math.abs(bigIndex - smallIndex);// 论间隔有多少个view
		int pandingImageTotal = gapCount * pandingImageView;
		int mySelfHeight = imageViews[dirIndex].getImageView().getHeight() + pandingImageTotal;
		// 加上两者之间各个view的高度
		for (int index = smallIndex + 1; index < bigIndex; index++)
			mySelfHeight += imageViews[index].getImageView().getHeight();
		return mySelfHeight;
	}
}
