/*
 * Draws a narrow vertical status strip, rotated so its text runs bottom to top, that shows the
 * shared queue message BaseActivity.strMsg beside an icon and opens TaskActivity when tapped.
 * showToast starts a two-phase slide. The toast moves in while the message and icon move out, and
 * a background thread changes isWait after three seconds. Everything then slides back, reset runs
 * and BaseActivity.checkNewToast is called. onMeasure fixes the start positions once, and onDraw
 * moves them by TOAST_MOVE_DIS per frame, invalidating itself until the toast is cleared.
 */
package com.sohu.t.dante.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.TaskActivity;
import com.sohu.t.dante.async.SimpleTaskCallback;

public class TaskMsgViewL extends View implements SimpleTaskCallback, TaskMsgView {

	private static final int FONT_SIZE = 14;
	private static final int TOAST_MOVE_DIS = 3;
	/**
	 * bitmap is static and shared by all instances. parent is the activity of this view.
	 */
	private Activity parent;
	private static Bitmap bitmap;
	private Paint paint;
	private float originX, originY, msgX, msgY, imgX, imgY, toastX, toastY;
	private String strToast = "";
	private int width, height;
	private boolean isInAnim = false;
	/**
	 * 0 means the toast timer has not started, 1 means sliding in or holding, 2 means the timer is
	 * done and the strip is sliding back.
	 */
	private int isWait = 0;
	
	private float density;
	
	public TaskMsgViewL(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, since its window manager supplies the display size.
		parent = (Activity) context;
		DisplayMetrics dm = new DisplayMetrics();
		parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		
		paint = new Paint();
		paint.setTextSize(density * FONT_SIZE);
		paint.setAntiAlias(true);
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_icon);
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TaskActivity.class);
				context.startActivity(intent);
			}
		});
		
		if (TextUtils.isEmpty(BaseActivity.strMsg))
			BaseActivity.strMsg = "上传队列";
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The strip is 30dp wide and as tall as the whole display.
		width = (int)(30 * density);
		height = parent.getWindowManager().getDefaultDisplay().getHeight();
		// Positions are set only on the first measure, so a later measure does not undo a slide in
		// progress. Example at density 2: text size 28 and width 60 give originX = (28+60)/2-3 =
		// 41.
		if (originX == 0) {
			toastX = 0;
			originX = msgX = (paint.getTextSize() + width) / 2 - TOAST_MOVE_DIS;
			toastY = height - 5 * density;
			imgY = toastY;
			// The message starts just above the icon, which sits 5dp above the bottom edge.
			originY = msgY = imgY - bitmap.getWidth();
			// Centres the icon across the strip; the bitmap's height lies across because the
			// canvas is rotated.
			imgX = (width-bitmap.getHeight())/2;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void reset() {
		isWait = 0;
		msgX = originX;
		toastX = 0;
		imgX = (width-bitmap.getHeight())/2;
		strToast = "";
		isInAnim = false;
	}
	
	@Override
	public void refreshMsg() {
		BaseActivity.strMsg = BaseActivity.getCurTaskMsg();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(0xff1a1a1a);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width, height, paint);

		paint.setColor(0xff6f6e6e);
		// After a 270° rotation, a point drawn at (-y, x) lands on screen at (x, y), so the X and
		// Y fields are screen coordinates.
		canvas.rotate(270, 0, 0);
		
		// Leaves room for the icon and a 5dp margin, ending with an ellipsis if the message is too
		// long.
		String txt = TextUtils.ellipsize(BaseActivity.strMsg.subSequence(0, BaseActivity.strMsg.length()), new TextPaint(paint), height-bitmap.getWidth()-5*density, TextUtils.TruncateAt.END).toString();
		canvas.drawText(txt, -msgY, msgX, paint);

		canvas.drawBitmap(bitmap, -imgY, imgX, paint);

		if (!TextUtils.isEmpty(strToast)) {
			// Starts the three-second timer only once per toast.
			if (isWait == 0) {
				isWait = 1;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isWait = 2;
					}
				}).start();
			}
			
			isInAnim = true;
			txt = TextUtils.ellipsize(strToast.subSequence(0, strToast.length()), new TextPaint(paint), height-5*density, TextUtils.TruncateAt.END).toString();
			canvas.drawText(txt, -toastY, toastX, paint);

			if (isWait == 1) {
				// In the density-2 example, the toast goes from 0 to 42 in 14 steps and the
				// message from 41 to 89 in 16 steps, each stopping once it reaches its target.
				if (toastX < originX || msgX < (width + paint.getTextSize())) {
					if (toastX < originX) {
						toastX += TOAST_MOVE_DIS;
					}
					if (msgX < (width + paint.getTextSize())) {
						msgX += TOAST_MOVE_DIS;
						imgX += TOAST_MOVE_DIS;
					}
				}
			}
			else if (isWait == 2) {
				// Slides back to the start positions. Once both are there, reset clears the toast
				// so drawing stops, and BaseActivity is asked to check for a new toast.
				if (msgX > originX || toastX > 0) {
					if (msgX > originX) {
						msgX -= TOAST_MOVE_DIS;
						imgX -= TOAST_MOVE_DIS;
					}
					if (toastX > 0)
						toastX -= TOAST_MOVE_DIS;
				}
				else {
					reset();
					BaseActivity.checkNewToast();
				}
			}
			// Redraws every frame for as long as a toast is set.
			invalidate();
		}
	}
	
	@Override
	public void showToast(String txt) {
		strToast = txt;
		// postInvalidate allows this to be called from a non-UI thread.
		postInvalidate();
	}
	
	@Override
	public boolean isShowToast() {
		return isInAnim;
	}

	@Override
	public void feedback(Object data) {
		refreshMsg();
	}
	
}
