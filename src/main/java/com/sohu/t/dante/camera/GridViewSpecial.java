/*
 * Draws an IImageList as a scrollable grid of square cells, with column count and cell size
 * derived from the view width. onDraw works out the visible rows and draws cached thumbnails
 * through the DrawAdapter. Cells without a thumbnail are filled black and a load is queued on the
 * ImageLoader, whose callback stores the bitmap by position and redraws. A generation counter and
 * the running flag discard results that arrive after the list changes or stop() runs. Touch drags
 * and flings scroll with clamping and taps report onImageTapped, while the D-pad moves a selection
 * that Enter reports as onImageClicked.
 */
package com.sohu.t.dante.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.sohu.t.dante.camera.gallery.IImage;
import com.sohu.t.dante.camera.gallery.IImageList;

/**
 * 可滚动的缩略图网格: 按列排列 IImageList, 缩略图由 ImageLoader 在后台加载, 由 DrawAdapter 绘制
 */
public class GridViewSpecial extends View {
	/** 点击/布局/滚动 回调 */
	public interface Listener {
		/**
		 * Reported for D-pad center or Enter on the current selection.
		 */
		void onImageClicked(int index);

		/**
		 * Reported for a touch that lands on an item without becoming a drag.
		 */
		void onImageTapped(int index);

		/**
		 * Called from onLayout, and only while running.
		 */
		void onLayoutComplete(boolean changed);

		/** scrollPosition: 滚动到的行 (可带小数) */
		void onScroll(float scrollPosition);
	}

	/** 画一格 */
	public interface DrawAdapter {
		void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos, int yPos, int w, int h);

		void drawDecoration(Canvas canvas, IImage image, int xPos, int yPos, int w, int h);

		boolean needsDecoration();
	}

	public static final int INDEX_NONE = -1;

	/** 每格期望边长 (dp) */
	private static final int CELL_SIZE_DP = 100;
	/** 格间距 (dp) */
	private static final int SPACING_DP = 4;
	/** 保留缩略图的上下额外行数 */
	private static final int CACHE_ROWS = 2;

	private Listener mListener;
	private DrawAdapter mDrawAdapter;
	private ImageLoader mLoader;
	private IImageList mAllImages;
	private boolean mRunning;
	/** 每次更换列表加一, 旧列表的加载结果被丢弃 */
	private int mGeneration;

	/**
	 * Column count, cell side and spacing in pixels, recomputed by computeLayout from the width
	 * and screen density.
	 */
	private int mColumns = 1;
	private int mCellSize;
	private int mSpacing;
	/**
	 * Index of the keyboard selection, or INDEX_NONE. It is drawn as an outline only outside touch
	 * mode.
	 */
	private int mCurrentSelection = INDEX_NONE;

	/** 位置 -> 缩略图 (null 表示加载失败) */
	private final SparseArray<Bitmap> mThumbs = new SparseArray<Bitmap>();
	/** 正在加载的位置 */
	private final SparseArray<IImage> mPending = new SparseArray<IImage>();

	private final Paint mBackground = new Paint();
	private final Paint mSelectionPaint = new Paint();
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * A drag starts only after moving more than the touch slop. A release faster than mMinFling
	 * pixels per second starts a fling.
	 */
	private final int mTouchSlop;
	private final int mMinFling;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusableInTouchMode(true);
		setVerticalScrollBarEnabled(true);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mBackground.setColor(Color.BLACK);
		mSelectionPaint.setColor(0xffff8000);
		mSelectionPaint.setStyle(Paint.Style.STROKE);
		mSelectionPaint.setStrokeWidth(3);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setDrawAdapter(DrawAdapter adapter) {
		mDrawAdapter = adapter;
	}

	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	/**
	 * A new list clears all cached and pending thumbnails before the layout is recomputed for it.
	 */
	public void setImageList(IImageList list) {
		mAllImages = list;
		clearThumbs();
		computeLayout();
	}

	/**
	 * 开始显示; 布局完成后回调 onLayoutComplete
	 */
	public void start() {
		// Drawing, touch and key handling stay inactive until this sets the running flag.
		mRunning = true;
		requestLayout();
		invalidate();
	}

	/**
	 * 停止显示和加载, 丢弃缩略图
	 */
	public void stop() {
		mRunning = false;
		mScroller.forceFinished(true);
		// Clearing bumps the generation, so loads still in flight are dropped when they return.
		clearThumbs();
	}

	private void clearThumbs() {
		// Raising the generation makes callbacks from earlier requests ignore their results. The
		// loader's unstarted requests are removed as well.
		mGeneration++;
		if (mLoader != null) {
			mLoader.clearQueue();
		}
		mThumbs.clear();
		mPending.clear();
	}

	public int getCurrentSelection() {
		return mCurrentSelection;
	}

	public void setSelectedIndex(int index) {
		mCurrentSelection = index;
		invalidate();
	}

	private int count() {
		// A missing list counts as empty, so drawing, keys and the scroll range see zero items.
		return mAllImages == null ? 0 : mAllImages.getCount();
	}

	private int rowHeight() {
		return mCellSize + mSpacing;
	}

	private void computeLayout() {
		int width = getWidth();
		float density = getResources().getDisplayMetrics().density;
		mSpacing = (int) (SPACING_DP * density + 0.5f);
		// Example at density 1.5 and width 480: spacing is 6 and the target cell 150, so columns =
		// 474 / 156 = 3 and cell = 474 / 3 - 6 = 152, filling 3*152 + 4*6 = 480. Before layout the
		// width is 0, and both values fall back to 1.
		mColumns = Math.max(1, (width - mSpacing) / ((int) (CELL_SIZE_DP * density) + mSpacing));
		mCellSize = Math.max(1, (width - mSpacing) / mColumns - mSpacing);
	}

	private int maxScrollY() {
		// Rows round up: 10 items in 3 columns make 4 rows. With row height 158 and view height
		// 500 the limit is 4*158 + 6 - 500 = 138, and it is 0 when the content fits.
		int rows = (count() + mColumns - 1) / mColumns;
		return Math.max(0, rows * rowHeight() + mSpacing - getHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The layout is recomputed on every pass, so a resize changes the column count.
		computeLayout();
		if (mRunning && mListener != null) {
			mListener.onLayoutComplete(changed);
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The range is the content height, never less than the view height, so the scroll bar
		// agrees with maxScrollY.
		return Math.max(getHeight(), maxScrollY() + getHeight());
	}

	// ---- scrolling ----

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll, including drags and flings, passes through here and is clamped to
		// 0..maxScrollY, with x forced to 0.
		super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
	}

	/** 滚动到第 scrollPosition 行 */
	public void scrollTo(float scrollPosition) {
		// Fractional rows become pixels: 1.5 rows at row height 158 is 237.
		scrollTo(0, Math.round(scrollPosition * rowHeight()));
	}

	/** 滚动使第 index 项所在行在顶端 */
	public void scrollToImage(int index) {
		// Integer division picks the row: with 3 columns, item 7 is in row 2.
		scrollTo(0, index / mColumns * rowHeight());
	}

	/** 如果第 index 项不在屏幕内, 滚动到刚好可见 */
	public void scrollToVisible(int index) {
		if (index < 0) {
			return;
		}
		int top = index / mColumns * rowHeight();
		// The bottom includes the spacing under the cell, so scrolling down leaves that gap
		// visible.
		int bottom = top + rowHeight() + mSpacing;
		if (top < getScrollY()) {
			scrollTo(0, top);
		} else if (bottom > getScrollY() + getHeight()) {
			scrollTo(0, bottom - getHeight());
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null && rowHeight() > 0) {
			// Reports the offset in rows, e.g. 237 pixels at row height 158 is 1.5. Nothing is
			// reported while the row height is zero.
			mListener.onScroll((float) t / rowHeight());
		}
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves to the scroller's position and asks for another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		}
	}

	/** 屏幕上 (x, y) 处的项, 没有为 INDEX_NONE */
	private int indexAt(float x, float y) {
		// The gap to the right of or below a cell maps to that cell. INDEX_NONE comes only from
		// the leading margins, columns past the last one, or positions past the last item.
		int col = (int) (x - mSpacing) / (mCellSize + mSpacing);
		int row = (int) (y + getScrollY() - mSpacing) / rowHeight();
		if (x < mSpacing || y + getScrollY() < mSpacing || col >= mColumns) {
			return INDEX_NONE;
		}
		int index = row * mColumns + col;
		return index < count() ? index : INDEX_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mRunning) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		// ACTION_UP falls into ACTION_CANCEL so both recycle the tracker and end the drag.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// A new touch stops any running fling.
				mScroller.forceFinished(true);
				mDownY = mLastY = ev.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE :
				if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					mDragging = true;
				}
				if (mDragging) {
					// The content moves with the finger: dragging up 20 pixels raises scrollY by
					// 20.
					scrollTo(0, getScrollY() + (int) (mLastY - ev.getY()));
					mLastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP :
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					int vy = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(vy) > mMinFling) {
						// Velocity is negated because an upward swipe has negative vy but must
						// increase scrollY. The fling is bounded to 0..maxScrollY.
						mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxScrollY());
						invalidate();
					}
				} else {
					// A touch that never passed the slop counts as a tap.
					int index = indexAt(ev.getX(), ev.getY());
					if (index != INDEX_NONE && mListener != null) {
						mListener.onImageTapped(index);
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL :
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				mDragging = false;
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!mRunning || count() == 0) {
			return super.onKeyDown(keyCode, event);
		}
		// With no selection, the keys start from item 0.
		int sel = Math.max(mCurrentSelection, 0);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT :
				// Moves are clamped to the list, e.g. with 3 columns and 10 items, DOWN from 8
				// goes to 9, not 11.
				sel = Math.min(sel + 1, count() - 1);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT :
				sel = Math.max(sel - 1, 0);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN :
				sel = Math.min(sel + mColumns, count() - 1);
				break;
			case KeyEvent.KEYCODE_DPAD_UP :
				sel = Math.max(sel - mColumns, 0);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER :
			case KeyEvent.KEYCODE_ENTER :
				// Enter reports the selection only when one exists, but the key is consumed either
				// way.
				if (mCurrentSelection != INDEX_NONE && mListener != null) {
					mListener.onImageClicked(mCurrentSelection);
				}
				return true;
			default :
				return super.onKeyDown(keyCode, event);
		}
		setSelectedIndex(sel);
		scrollToVisible(sel);
		return true;
	}

	// ---- drawing ----

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int total = count();
		if (!mRunning || mDrawAdapter == null || total == 0) {
			return;
		}
		int rh = rowHeight();
		// Example with row height 158, spacing 6, scroll 400 and height 500: firstRow is 394 / 158
		// = 2 and lastRow is 900 / 158 = 5, so with 3 columns items 6 to 17 are drawn.
		int firstRow = Math.max(0, (getScrollY() - mSpacing) / rh);
		int lastRow = (getScrollY() + getHeight()) / rh;
		int first = firstRow * mColumns;
		int last = Math.min(total - 1, (lastRow + 1) * mColumns - 1);
		// Thumbnails more than two rows above or below the visible ones are dropped; in the
		// example, items 0 to 23 are kept.
		dropThumbsOutside((firstRow - CACHE_ROWS) * mColumns,
				(lastRow + 1 + CACHE_ROWS) * mColumns - 1);
		boolean decorate = mDrawAdapter.needsDecoration();
		for (int i = first; i <= last; i++) {
			int x = mSpacing + (i % mColumns) * (mCellSize + mSpacing);
			int y = mSpacing + (i / mColumns) * rh;
			IImage image = mAllImages.getImageAt(i);
			if (image == null) {
				continue;
			}
			// A present key means the load finished, even when a failed load stored null, so
			// failures are drawn without a retry.
			if (mThumbs.indexOfKey(i) >= 0) {
				mDrawAdapter.drawImage(canvas, image, mThumbs.get(i), x, y, mCellSize, mCellSize);
				if (decorate) {
					mDrawAdapter.drawDecoration(canvas, image, x, y, mCellSize, mCellSize);
				}
			} else {
				canvas.drawRect(x, y, x + mCellSize, y + mCellSize, mBackground);
				// Uncached cells show a black square until the requestThumb callback stores the
				// bitmap and invalidates.
				requestThumb(i, image);
			}
			// The outline is drawn only outside touch mode, so touch use shows no selection.
			if (i == mCurrentSelection && !isInTouchMode()) {
				canvas.drawRect(x, y, x + mCellSize, y + mCellSize, mSelectionPaint);
			}
		}
	}

	private void dropThumbsOutside(int from, int to) {
		// The loop walks backward so removeAt does not shift entries that have not been visited
		// yet.
		for (int k = mThumbs.size() - 1; k >= 0; k--) {
			int pos = mThumbs.keyAt(k);
			if (pos < from || pos > to) {
				mThumbs.removeAt(k);
			}
		}
	}

	private void requestThumb(final int pos, final IImage image) {
		// mPending keeps one request per position, because every onDraw pass repeats this call for
		// each uncached visible cell.
		if (mLoader == null || mPending.indexOfKey(pos) >= 0) {
			return;
		}
		mPending.put(pos, image);
		// The generation at request time travels with the callback, so a result from before
		// clearThumbs is ignored.
		final int generation = mGeneration;
		mLoader.getBitmap(image, new ImageLoader.LoadedCallback() {
			@Override
			public void run(Bitmap result) {
				// The callback runs through the loader's Handler. A dropped result leaves mPending
				// alone, which clearThumbs has already emptied.
				if (generation != mGeneration || !mRunning) {
					return;
				}
				mPending.remove(pos);
				mThumbs.put(pos, result);
				invalidate();
			}
		}, pos);
	}
}
