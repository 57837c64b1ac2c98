/*
 * Handles touches on one image of a collage or filter editor: the first touch records the image's
 * starting position and drag bounds, later drags translate the image matrix within those bounds,
 * and once a drag hits a bound the view itself is moved and then animated back inside the screen
 * on release. Each touch registers click and long-click handlers bound to that touch's event. In
 * puzzle mode, clicks on two images share the static srcIndex/dstIndex pair to ask the activity to
 * swap them, and a long press asks it to offer a picture replacement.
 */
package com.sohu.t.api;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.sohu.t.dante.xj.DanteFilterImageActivity;
import com.sohu.t.dante.xj.DanteMachiningImageBaseActivity;
import com.sohu.t.dante.xj.DantePuzzleImageActivity;

import java.lang.reflect.Method;

/** 拼图 */
public class MulitPointTouchListener implements View.OnTouchListener {
	/** Touch事件产生的Activity, DantePuzzleImageActivity */
	private DanteMachiningImageBaseActivity activity = null;
	/** Followed by the mode of action */
	final int NONE = 0;
	/**
	 * Only NONE and DRAG are assigned by the touch handler; ZOOM guards the long-press handler.
	 */
	final int DRAG = 1;
	final int ZOOM = 2;
	final int CLICK = 3;
	int mode = NONE;
	final int FILTER = 0;
	final int PUZZLE = 1;
	/**
	 * Chosen once from the activity's type in the constructor.
	 */
	int curState = FILTER;
	/**
	 * Working matrix applied to the ImageView; savedMatrix holds the matrix from ACTION_DOWN,
	 * which each zoom step scales from.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/** 移动参照的开始点 */
	PointF start = new PointF();
	/** 开始点的起始点 */
	PointF beginStart = new PointF();
	/** The original finger distance */
	float oldDist = 1f;
	/** Zoom the conditions that need to meet (in the original finger distance greater than the furthest distance is required) */
	float distZoom = 10f;
	/** 判断拖动的距离 */
	float distDRAG = 6;
	/** 判断是否第一次进入编辑界面 */
	boolean isFirstIn = true;
	/** ImageView宽 */
	private int imageView_Scale_Width = 0;
	/** ImageView高 */
	private int imageView_Scale_Height = 0;
	/** 判断是哪张图片发生变化 */
	private int whichMy = -1;
	/** 上一次缩放的比例 */
	float lastScale = 1;
	/** 原宽 , 原高*/
	float oldW = 0, oldH = 0;
	/** 原始的图片放大的最大的比例*/
	float oldMilestone = 1;
	/** 当前放大的最大的比例的放大比例*/
	float oldOldMilestone = 1;
	/** 图片的起始点坐标*/
	float oldLeftTopX = -1f, oldLeftTopY = -1f;
	/** 图片的x,y轴偏移量*/ 
	float offsetX  = -1f, offsetY = -1f;
	/**
	 * Set once a drag produces any non-zero movement; together with clamped offsets it triggers
	 * moving the view itself.
	 */
	boolean isMove = false;
	/**
	 * Tracked image corner position, kept strictly inside (xS, xB) and (yS, yB) by imageMove.
	 */
	float imageX = 0f, imageY= 0f;
	float xS = 0f; //左边界
	float xB = 0f; //右边界
	float yS = 0f;//顶部边界
	float yB = 0f;//底部边界
	/**
	 * Raw touch point of the very first touch, used as the fixed anchor for all bound
	 * calculations.
	 */
	float oldLeftTopX_Default = -1f, oldLeftTopY_Default = -1f;
	/**
	 * isCal and sf record whether the last zoom step took effect and in which direction, so
	 * calScaleData knows whether to recompute bounds.
	 */
	boolean isCal = true;
	int sf = -1; //0 +  1 -
	/**
	 * If the activity is neither a filter nor a puzzle activity, the activity field stays null and
	 * curState stays FILTER.
	 */
	public MulitPointTouchListener(DanteMachiningImageBaseActivity activity, int whichMy) {
		if(activity instanceof DanteFilterImageActivity) {
			this.activity = activity;
			curState = FILTER;
		}else {
			if(activity instanceof DantePuzzleImageActivity) {
				this.activity = activity;
				curState = PUZZLE;
			}
		}
		this.whichMy = whichMy;
		// Clears any pending puzzle selection shared by all instances whenever a new listener is
		// built.
		srcIndex = -1;
	}
	
	/**
	 * Re-registered on every touch, so the handlers always see the most recent event passed to
	 * onTouch.
	 */
	private void initListener(final ImageView imageView, final MotionEvent event) {
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(curState == PUZZLE && mode != ZOOM) {
					puzzleTwoAction(event);
				}
				// Returning false lets the click handler still run after a long press.
				return false;
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Distance from the ACTION_DOWN position to the captured event; puzzleOneAction
				// treats the tap as a click only if both are under distShortPressed (8 px).
				shortDistX = Math.abs(event.getRawX() - lastX);
				shortDistY = Math.abs(event.getRawY() - lastY);
				if(curState == PUZZLE) {
					puzzleOneAction(imageView);
				}
			}
		});
	}
	
	private float lastX = 0, lastY = 0;
	private float shortDistX = 0, shortDistY = 0;
	private final int distLongPressed = 10;
	private final int distShortPressed = 8;
	/**
	 * A press counts as long only if the finger stayed within 10 px on both axes, e.g. a drift of
	 * (9, 3) qualifies while (11, 0) does not.
	 */
	private boolean isLongPressed(float lastX, float lastY, float thisX, float thisY) {
		float offsetX = Math.abs(thisX - lastX);
		float offsetY = Math.abs(thisY - lastY);
		boolean isLongPressed = false;
		if(offsetX <= distLongPressed && offsetY <= distLongPressed) {
			isLongPressed = true;
		}
		return isLongPressed;
	}
	
	boolean isNaN = false;
	
	private boolean isBack = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final ImageView imageView = (ImageView) v;
		// The first touch fixes the anchor and bounds via init; later touches reuse them.
		if(isFirstIn) {
			puzzle_Filter(imageView, event);
		}
		initListener(imageView, event);
			// The handler returns false for every action so the view's own click and long-click
			// handling also receives the events.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				stop_x = (int) event.getRawX();
				stop_y = (int) event.getRawY();
				// start_x/start_y are the finger's offset inside the view, so stop minus start
				// gives the view's new left/top when it is relaid out.
				start_x= stop_x - imageView.getLeft();
				start_y = stop_y - imageView.getTop();
				
				matrix.set(imageView.getImageMatrix());
				// Snapshot taken before any translation so zoom can always restart from the
				// press-time matrix.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				beginStart.set(start);
				mode = DRAG;
				if(curState == PUZZLE) {
					lastX = event.getRawX();
					lastY = event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:
				imageViewGoHome(imageView);
				// Clears offsets and the move flags so the next gesture starts unclamped.
				reset();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				// After a second finger lifts, bounds are rebuilt for the new scale.
				calScaleData();
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == DRAG) {
					// Once the view itself has started moving, the matrix is no longer translated
					// for the rest of the gesture.
					if(!isBack) {
						imageMove(start, event);
						matrix.postTranslate(offsetX, offsetY);
						imageView.setImageMatrix(matrix);
					}
					imageViewLeaveHome(event, imageView);
				}
				break;
		}
		
		return false;
	}

	private void puzzle_Filter(ImageView imageView, MotionEvent event) {
		imageView.clearColorFilter();
		init(event, imageView);
		isFirstIn = false;
	}
	
	public void init(MotionEvent event, ImageView imageView) {
		// The image corner is derived from the touch point minus the activity's per-image offsets.
		oldLeftTopX = imageX = event.getRawX() - activity.getW(whichMy);
		oldLeftTopY = imageY = event.getRawY() - activity.getH(whichMy);
		screenW = imageView_Scale_Width = imageView.getWidth();
		screenH = imageView_Scale_Height = imageView.getHeight();
		oldLeftTopX_Default = event.getRawX();
		oldLeftTopY_Default = event.getRawY();
		// Left bound lets the image slide by its excess width; e.g. touch x 400, default width
		// 600, view width 200 gives xS = 0 and xB = 400.
		xS = oldLeftTopX_Default - (activity.getDefaultImageWidth(whichMy) - imageView_Scale_Width);
		xB = oldLeftTopX_Default;
		yS = oldLeftTopY_Default - (activity.getDefaultImageHeight(whichMy) - imageView_Scale_Height);
		yB = oldLeftTopY_Default;
		oldW = activity.getDefaultImageWidth(whichMy);
		oldH = activity.getDefaultImageHeight(whichMy);
	}
	
	private void setPosition(ImageView imageView, int l,int t, int r,int b){
		imageView.layout(l, t, r, b);
	}
	
	public Matrix getMatrix() {
		return this.matrix;
	}
	
	private int start_x = 0;
	private int start_y = 0;
	private int stop_x = 0;
	private int stop_y = 0;
	/** 图片的移动逻辑
	 * 图片移动时， 根据移动的距离依次递增 
	 */
	private boolean imageMove(PointF start, MotionEvent event) {
		float startX = start.x, startY = start.y;
		float endX = event.getX(), endY = event.getY();
		float tempOffsetX = endX - startX;
		float tempOffsetY = endY - startY;
		if (tempOffsetX != 0 || tempOffsetY != 0) {
			isMove = true;
		}
		//判断x轴的边界
		if(xS < imageX + tempOffsetX && imageX + tempOffsetX < xB) {
			imageX +=  tempOffsetX;
		}else {
			tempOffsetX = 0;
		}
		//判断y轴的边界
		if(yS < imageY + tempOffsetY && imageY + tempOffsetY < yB) {
			imageY +=  tempOffsetY;
		}else {
			tempOffsetY = 0;
		}
		start.set(endX, endY);
		offsetX = tempOffsetX;
		offsetY = tempOffsetY;
		return true;
	}
	
	private boolean isInBoundX(float xS, float xB, float imageX) {
		return (xS<= imageX && imageX <= xB);
	}
	
	private boolean isInBoundY(float yS, float yB, float imageY) {
		return (yS <= imageY && imageY <= yB);
	}
	
	private void calScaleData() {
		// Runs only if a zoom step was applied, then multiplies the size and position around the
		// anchor by the max zoom ratio.
		if(isCal || sf != -1) {
			xS = oldLeftTopX_Default - (oldW*oldMilestone - imageView_Scale_Width);
			xB = oldLeftTopX_Default;
			imageX = (oldLeftTopX_Default - Math.abs(oldLeftTopX_Default - (imageX)) * oldMilestone);
			yS = oldLeftTopY_Default - (oldH*oldMilestone - imageView_Scale_Height);
			yB = oldLeftTopY_Default;
			imageY = (oldLeftTopY_Default - Math.abs(oldLeftTopY_Default - (imageY)) * oldMilestone);

			// The stored size grows by the ratio, so repeated zooms compound.
			oldW = oldW*oldMilestone;
			oldH = oldH*oldMilestone;
			oldOldMilestone = oldMilestone;
			isCal = false;
			sf = -1;
		}
	}
	
	private void scale(MotionEvent event, ImageView imageView) {
		float newDist = spacing(event);
		// Only scale when the finger distance is greater than distZoom
		if (newDist > distZoom) {
			// Ratio to oldDist; steps are ignored unless the fingers are more than distZoom (10
			// px) apart.
			float scale = newDist / oldDist;
			if(scale > lastScale) {
				oldMilestone = 
						Math.max(oldMilestone, scale);
				if(sf == 1 || !(scale < 1) || isCal ){
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, 0, 0);
					imageView.setImageMatrix(matrix);
					lastScale = scale;
					isCal = true;
					sf = 0;
				}
			}else if(scale < lastScale) {
				//如果图片尺寸小于ImageView的尺寸则返回
				if(oldW*scale < imageView_Scale_Width || oldH*scale < imageView_Scale_Height) {
					isCal = false;
					return;
				}
				float imageX1 = (oldLeftTopX_Default - Math.abs(oldLeftTopX_Default - (imageX)) * scale);
				float imageY1 = (oldLeftTopY_Default - Math.abs(oldLeftTopY_Default - (imageY)) * scale);
				float xS = oldLeftTopX_Default - (oldW*scale - imageView_Scale_Width);
				float xB = oldLeftTopX_Default;
				float yS = oldLeftTopY_Default - (oldH*scale - imageView_Scale_Height);
				float yB = oldLeftTopY_Default;
				// Zoom-out is applied only if the rescaled corner still fits the rescaled bounds;
				// otherwise isCal marks the step as not taken.
				if(isInBoundX(xS, xB, imageX1) && isInBoundY(yS, yB, imageY1)) {
					oldMilestone = Math.min(oldMilestone, scale);
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, 0, 0);
					lastScale = scale;
					imageView.setImageMatrix(matrix);
					isCal = true;
					sf = 1;
				}else {
					isCal = false;
				}
			}
		}
	}
	
	private void imageViewLeaveHome(MotionEvent event, ImageView imageView) {
		// Triggered when imageMove clamped both axes during a real drag: the view is laid out
		// under the finger instead of shifting the matrix.
		if(offsetX == 0 && offsetY == 0 && isMove) {
			isBack = true;
			int offsetX = Math.abs(stop_x-start_x-imageView.getLeft());
			int offsetY = Math.abs(stop_y-start_y-imageView.getTop());
			// The relayout happens only while the jump stays within the tolerance.
			if(offsetX < 88 && offsetY < 85){ //容差值
				setPosition(imageView,stop_x-start_x,stop_y-start_y,stop_x+imageView.getWidth()-start_x, stop_y-start_y+imageView.getHeight());		
				stop_x=(int)event.getRawX();
				stop_y=(int)event.getRawY();
			}
		}
	}
	
	private int screenW;
	private int screenH;
	
	private TranslateAnimation trans;
	/**
	 * Only acts after the view itself was moved. On any axis where the view fits within the size
	 * recorded at first touch, it is snapped back inside, then animated from its old offset to the
	 * new place over 500 ms; e.g. top -30 gives disY -30, and the view slides down into place.
	 */
	private void imageViewGoHome(ImageView imageView) {
		if(isBack) {
			int disX = 0, disY = 0;
			if (imageView.getHeight() <= screenH) {
				if (imageView.getTop() < 0) { 
					disY = imageView.getTop(); 
					imageView.layout(imageView.getLeft(), 0, imageView.getRight(), 0 + imageView.getHeight()); 
					disY = disY-imageView.getTop(); 	
				}else if (imageView.getBottom() > screenH) { 	
					// Equals bottom minus screenH, the amount by which the view overhangs the
					// bottom edge.
					disY = imageView.getHeight() - screenH + imageView.getTop(); 
					imageView.layout(imageView.getLeft(), screenH - imageView.getHeight(), imageView.getRight(), screenH); 
				}
			}
			if (imageView.getWidth() <= screenW) { 
				if (imageView.getLeft() < 0) { 
					disX = imageView.getLeft(); 
					imageView.layout(0, imageView.getTop(), 0 + imageView.getWidth(), imageView.getBottom()); 
				}else if (imageView.getRight() > screenW) { 
					disX = imageView.getWidth() - screenW + imageView.getLeft(); 
					imageView.layout(screenW - imageView.getWidth(), imageView.getTop(), screenW, imageView.getBottom()); 
				}
			}
			if (disX != 0 || disY != 0) { 
				trans = new TranslateAnimation(disX, 0, disY, 0); 
				trans.setDuration(500); 
				imageView.startAnimation(trans); 
			}
		}
	}
	
	/** 判断选择第一张和第二张图片  0 原来的图片属性索引, 1 现在的图片属性索引  */
	public static int srcIndex = -1, dstIndex = -1;
	/** 单击事件 */
	private void puzzleOneAction(ImageView imageView) {
		if(shortDistX < distShortPressed && shortDistY < distShortPressed) {
			//单击操作
			if(srcIndex == -1) {
				srcIndex = whichMy;
				// Tints the first selected image to mark it.
				imageView.setColorFilter(0xCC2F2F30, PorterDuff.Mode.SRC_ATOP);
				activity.setPuzlleSelectedIndex(whichMy);
			}else {
				if(srcIndex != -1) {
					dstIndex = whichMy;
				}
			}
			if(srcIndex != -1 && dstIndex != -1) {
				activity.moveToimage(srcIndex, dstIndex);
				srcIndex = -1;
				dstIndex = -1;
			}
		}
	}
	
	/** 长按事件 */
	private void puzzleTwoAction(MotionEvent event) {
		if(isLongPressed(lastX, lastY, event.getRawX(), event.getRawY())) {
			updataImageView(event);
		}
	}
	
	/** 最后修改拼图框的逻辑 */
	private void updataImageView(MotionEvent event) {
		// A long press cancels any pending swap before showing the replacement options.
		srcIndex = -1;
		dstIndex = -1;
		activity.showInsertPictureOptions(whichMy);
	}
	
	private void reset() {
		offsetX = -1f;
		offsetY = -1f;
		isBack = false;
		isMove = false;
	}
	/** 重设拼图图片交换列表 */
	public static void resetPuzzle() {
		srcIndex = -1;
		dstIndex = -1;
	}

	/** Determine two distance between fingers */
	private float spacing(MotionEvent event) {
		// Looks up getX(int)/getY(int) by reflection for pointers 0 and 1; any failure, such as a
		// missing second pointer, returns 0, which keeps the distance under distZoom.
		try {
			Method methodX = MotionEvent.class.getMethod("getX", Integer.TYPE);
			Method methodY = MotionEvent.class.getMethod("getY", Integer.TYPE);
			float x = (Float) methodX.invoke(event, 0) - (Float) methodX.invoke(event, 1); 
			float y = (Float) methodY.invoke(event, 0) - (Float) methodY.invoke(event, 1); 
			return (float) Math.sqrt(x * x + y * y);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
