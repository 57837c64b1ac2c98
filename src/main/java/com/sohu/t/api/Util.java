/*
 * Builds a decorative frame around a bitmap from one of eight frame drawables and draws a
 * rounded-corner copy of the image inside it. createBackground picks a parameter row by frame ID
 * and cuts the top-left corner, one top-edge tile and one left-edge tile out of the drawable. It
 * mirrors these to get the other three corners and the bottom and right edges. It tiles them onto
 * a canvas the size of the image plus padding on each side, then stretches the result to fill that
 * canvas. isRoundCorner and getRoundedCornerBitmap supply the masked inner image.
 */
package com.sohu.t.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sohu.t.dante.R;

public class Util {
	
	/**
	 * Frame IDs accepted by createBackground; each one selects one arg_ row in its switch. All are
	 * above ROUND_CORNER, so isRoundCorner is true for each of them.
	 */
	public final static int BK00 = 1;
	public final static int BK0 = 2;
	public final static int BK1 = 3;
	public final static int BK2 = 4;
	public final static int BK3 = 5;
	public final static int BK4 = 6;
	public final static int BK5 = 7;
	public final static int BK6 = 8;
	
	/**
	 * Threshold for isRoundCorner: only IDs strictly greater than this get the rounded inner
	 * image.
	 */
	final static byte ROUND_CORNER = 0;
	
	/**
	 * Positions inside each arg_ row. Padding is the gap kept on each side between the frame edge
	 * and the image; corner width and height also set the thickness of the vertical and horizontal
	 * edge strips.
	 */
	final static byte BORDER_RES_ID_INDEX			= 0;
	final static byte LEFT_PADDING_INDEX		= 1;
	final static byte TOP_PADDING_INDEX			= 2;
	final static byte CORNER_WIDTH_INDEX		= 3;
	final static byte CORNER_HEIGHT_INDEX		= 4;
	// 上下两个边框裁剪区的x坐标，由于这两个边框长宽都一样，所以共用一个坐标
	final static byte H_BORDER_CLIP_X_INDEX		= 5;
	/**
	 * Length of one top or bottom edge tile, cut from the drawable's top row starting at
	 * H_BORDER_CLIP_X.
	 */
	final static byte H_BORDER_CLIP_WIDTH_INDEX	= 6;
	
	/**
	 * Start and length of the left edge tile, cut from the drawable's leftmost column.
	 */
	final static byte V_BORDER_CLIP_Y_INDEX		= 7;
	final static byte V_BORDER_CLIP_HEIGHT_INDEX= 8;
	
	// arg_bk00值设定，根据bk00.png
	public static int[] arg_bk00 = {R.drawable.bk00, 8, 8, 50, 50, 40, 10, 40, 10};
	
	// arg_bk0值设定，根据bk0.png
	public static int[] arg_bk0 = {R.drawable.bk0, 14, 14, 48, 48, 31, 17, 31, 17};
	
	// arg_bk1值设定，根据bk1.png
	public static int[] arg_bk1 = {R.drawable.bk1, 14, 14, 54, 54, 16, 18, 16, 18};

	// arg_bk2值设定，根据bk2.png
	public static int[] arg_bk2 = {R.drawable.bk2, 10, 10, 54, 54, 30, 24, 30, 24};
	
	// arg_bk3值设定，根据bk3.png
	public static int[] arg_bk3 = {R.drawable.bk3, 14, 14, 50, 50, 33, 16, 33, 16};
	
	// arg_bk4值设定，根据bk4.png
	public static int[] arg_bk4 = {R.drawable.bk4, 17, 17, 62, 62, 36, 26, 36, 26};
	
	// arg_bk5值设定，根据bk5.png
	public static int[] arg_bk5 = {R.drawable.bk5, 15, 14, 90, 90, 32, 58, 32, 58};
	
	// arg_bk6值设定，根据bk6.png
	public static int[] arg_bk6 = {R.drawable.bk6, 17, 16, 77, 77, 48, 29, 47, 30};
	
	
	/**
	 * Returns the framed bitmap, or srcImage itself if the corners do not fit even after enlarging
	 * the image fourfold. bkID must be one of the BK constants, since the switch has no other case
	 * that sets arg.
	 */
	public static Bitmap createBackground(Resources res, Bitmap srcImage, int bkID) {
		int[] arg = null;
		switch (bkID) {
		case BK00:
			arg = arg_bk00;
			break;
		case BK0:
			arg = arg_bk0;
			break;
		case BK1:
			arg = arg_bk1;
			break;
		case BK2:
			arg = arg_bk2;
			break;
		case BK3:
			arg = arg_bk3;
			break;
		case BK4:
			arg = arg_bk4;
			break;
		case BK5:
			arg = arg_bk5;
			break;
		case BK6:
			arg = arg_bk6;
			break;
		}
		// 图片原始大小
		int srcImgW = srcImage.getWidth();
		int srcImgH = srcImage.getHeight();	
		
		// 将四个角和上下两个边框从完成边框内切割出来
		Bitmap bm = BitmapFactory.decodeResource(res, arg[BORDER_RES_ID_INDEX]);
		int cornerW = arg[CORNER_WIDTH_INDEX];							// 边框四角的宽度
		int cornerH = arg[CORNER_HEIGHT_INDEX];							// 边框四角的高度
		int topPadding = arg[TOP_PADDING_INDEX];
		int leftPadding = arg[LEFT_PADDING_INDEX];
		
		int hBorderClipX = arg[H_BORDER_CLIP_X_INDEX];						// 上下两个边框裁剪区的x坐标, 由于这两个边框长宽都一样，所以共用一个坐标
		int vBorderClipY = arg[V_BORDER_CLIP_Y_INDEX];
		int hBorderClipWidth = arg[H_BORDER_CLIP_WIDTH_INDEX];				// 上下两个边框裁剪区的宽度
		int hBorderClipHeight = cornerH;
		
		int vBorderClipWidth = cornerW;
		int vBorderClipHeight = arg[V_BORDER_CLIP_HEIGHT_INDEX];
		// Canvas size is the image plus padding on both sides; for example, a 100x80 image with
		// arg_bk00 (padding 8) gives 116x96.
		int width = srcImgW + leftPadding * 2;
		int height = srcImgH + topPadding * 2;

		
		// All three pieces come from the drawable's top-left: the corner at (0,0), the edge tile
		// along the top row and the vertical tile along the left column. Each edge strip therefore
		// matches the corner's thickness.
		Bitmap bmCorner = Bitmap.createBitmap(bm, 0, 0, cornerW, cornerH);	// 用来保存第一次裁剪出来的四个角
		Bitmap bmHor = Bitmap.createBitmap(bm, hBorderClipX, 0, hBorderClipWidth, hBorderClipHeight);          // 用来保存第一次裁剪的上下两个边框
		Bitmap bmVer = Bitmap.createBitmap(bm, 0, vBorderClipY, vBorderClipWidth, vBorderClipHeight);          // 用来保存第一次裁剪的左右两个边框
		/**
		 * 另外，右上角直接用左上角的图片镜像反转y轴就可以得到
		 * 左下角直接用左上角的图片镜像反转x轴就可以得到
		 * 右下角直接用左上角的图片镜像反转x,y轴就可以得到
		 * 下面的边框只需要上面的边框镜像反转x轴就可以得到
		 * 右边的边框只需要左边的边框镜像反转y轴就可以得到
		 */
		Matrix matrix = new Matrix();  
		matrix.setScale(-1, 1);															// 左右镜像反转
		Bitmap topRightCorner = Bitmap.createBitmap(bmCorner, 0, 0, bmCorner.getWidth(), bmCorner.getHeight(), matrix,true);
		
		matrix.setScale(1, -1);															// 上下镜像反转
		Bitmap bottomLeftCorner = Bitmap.createBitmap(bmCorner, 0, 0, bmCorner.getWidth(), bmCorner.getHeight(), matrix,true);
		
		matrix.setScale(-1, -1);														// 左右上下镜像反转
		Bitmap bottomRightCorner = Bitmap.createBitmap(bmCorner, 0, 0, bmCorner.getWidth(), bmCorner.getHeight(), matrix,true);
		
		matrix.setScale(-1, 1);
		Bitmap bmRightBorder = Bitmap.createBitmap(bmVer, 0, 0, bmVer.getWidth(), bmVer.getHeight(), matrix,true);
		
		matrix.setScale(1, -1);
		Bitmap bmBottomBorder = Bitmap.createBitmap(bmHor, 0, 0, bmHor.getWidth(), bmHor.getHeight(), matrix,true);

		// The source drawable is not needed once the pieces are copied out; bm is then reused for
		// the canvas bitmap.
		bm.recycle();
		bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);						// 创建画板位图
		Canvas canvas = new Canvas(bm);													// 创建画板对象
		Paint paint = new Paint();
		
		int x = 0, y = 0;																// 从左上角开始
		canvas.drawBitmap(bmCorner, x, y, paint);										// 画左上角
		x += cornerW;
		
		// A tile is placed only while it still ends before the space kept for the right corner, so
		// the row can stop short of width - cornerW by up to one tile. With arg_bk00 and width
		// 116, x=50 draws one tile (60<66), x=60 stops, and the top-right corner lands at 60.
		while (x + hBorderClipWidth < width - cornerW) {										// 画上边框
			canvas.drawBitmap(bmHor, x, y, paint);
			x += hBorderClipWidth;
		}
		canvas.drawBitmap(topRightCorner, x, y, paint);									// 画右上角
		// The right column of edge tiles and corners is drawn at this x.
		int rightBorder = x;															// 保存右边框X坐标

		x = 0;
		y = cornerH;																	// 左边框从左上角下方开始
		// Same rule vertically: with height 96 and cornerH 50, the test 60 < 46 fails, so no tile
		// is drawn and the bottom-left corner sits at y=50.
		while (y + vBorderClipHeight < height - cornerH ) {									// 画左边框
			canvas.drawBitmap(bmVer, x, y, paint);
			y += vBorderClipHeight;
		}
		canvas.drawBitmap(bottomLeftCorner, x, y, paint);								// 画左下角
		int bottomBorder = y;															// 保存下边框y坐标
		
		x = rightBorder;																// 右边框X坐标
		y = cornerH;																	// 右边框从右上角下方开始
		while (y + vBorderClipHeight < height - cornerH ) {										// 画右边框
			canvas.drawBitmap(bmRightBorder, x, y, paint);
			y += vBorderClipHeight;
		}
		canvas.drawBitmap(bottomRightCorner, x, y, paint);								// 画右下角
		
		// The bottom edge starts after the bottom-left corner, on the row where both bottom
		// corners were drawn.
		x = cornerW;
		y = bottomBorder;
		while (x + hBorderClipWidth < width - cornerW) {										// 画下边框
			canvas.drawBitmap(bmBottomBorder, x, y, paint);
			x += hBorderClipWidth;
		}

		// Area actually covered by the tiled frame. In the example, newW = 60+50 = 110 fits in
		// 116, but newH = 50+50 = 100 exceeds 96, so the corners overlap and the retry below runs.
		int newW = rightBorder + cornerW, newH = bottomBorder + cornerH;
		
		// 边框超出图片大小时,将图片放大四倍后再做一次边框
		Bitmap bitmapScaleTwo = null;
		// Frame pieces keep their pixel size, so a larger image gives the corners room. The image
		// is scaled 4x in each direction (a shift by 2) and the whole tiling is repeated on a new
		// canvas; for example, 100x80 becomes 400x320 on a 416x336 canvas.
		if (width < newW || height < newH) {
			
			// 左移2位,即放大四倍
			int scale = 2;
			
			bitmapScaleTwo = Bitmap.createScaledBitmap(srcImage, 
					srcImgW << scale, srcImgH << scale, false);
			
			srcImgW = bitmapScaleTwo.getWidth();
			srcImgH = bitmapScaleTwo.getHeight();
			
			width = srcImgW + leftPadding * 2;
			height = srcImgH + topPadding * 2;
			
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);						// 创建画板位图
			canvas = new Canvas(bm);													// 创建画板对象
			paint = new Paint();
			
			x = 0;
			y = 0;																// 从左上角开始
			canvas.drawBitmap(bmCorner, x, y, paint);										// 画左上角
			x += cornerW;
			
			while (x + hBorderClipWidth < width - cornerW) {										// 画上边框
				canvas.drawBitmap(bmHor, x, y, paint);
				x += hBorderClipWidth;
			}
			canvas.drawBitmap(topRightCorner, x, y, paint);									// 画右上角
			rightBorder = x;															// 保存右边框X坐标

			x = 0;
			y = cornerH;																	// 左边框从左上角下方开始
			while (y + vBorderClipHeight < height - cornerH ) {									// 画左边框
				canvas.drawBitmap(bmVer, x, y, paint);
				y += vBorderClipHeight;
			}
			canvas.drawBitmap(bottomLeftCorner, x, y, paint);								// 画左下角
			bottomBorder = y;															// 保存下边框y坐标
			
			x = rightBorder;																// 右边框X坐标
			y = cornerH;																	// 右边框从右上角下方开始
			while (y + vBorderClipHeight < height - cornerH ) {										// 画右边框
				canvas.drawBitmap(bmRightBorder, x, y, paint);
				y += vBorderClipHeight;
			}
			canvas.drawBitmap(bottomRightCorner, x, y, paint);								// 画右下角
			
			x = cornerW;
			y = bottomBorder;
			while (x + hBorderClipWidth < width - cornerW) {										// 画下边框
				canvas.drawBitmap(bmBottomBorder, x, y, paint);
				x += hBorderClipWidth;
			}
			
			newW = rightBorder + cornerW;
			newH = bottomBorder + cornerH;

			// If even the enlarged image cannot hold two corners per side, the frame is dropped
			// and the unchanged source is returned.
			if (width < newW || height < newH) {
				return srcImage;
			}
		
		} 
		
		// 获取等边框大小的图片
		bm = Bitmap.createBitmap(bm, 0, 0, newW, newH);
		bm = Bitmap.createScaledBitmap(bm, width, height, true);
		
		// The image is drawn at the padding offset; because the canvas adds equal padding on both
		// sides, the image ends up centred in the frame.
		Canvas canvas1 = new Canvas(bm);
		
		// 圆角图片
		Bitmap bitmap = null;
		
		
		// When the retry ran, the enlarged copy is used so the image matches the enlarged canvas;
		// that copy is recycled once its rounded version exists.
		if (isRoundCorner(bkID)) {
			if (bitmapScaleTwo != null) {
				bitmap = getRoundedCornerBitmap(bitmapScaleTwo, 6);
				bitmapScaleTwo.recycle();
			} else {
				bitmap = getRoundedCornerBitmap(srcImage, 6);
			}
		}
		
		x = leftPadding;
		y = topPadding;
		canvas1.drawBitmap(bitmap, x, y, paint);
		// 释放内存
		bmHor.recycle();
		bmVer.recycle();
		bmCorner.recycle();
		bottomLeftCorner.recycle();
		topRightCorner.recycle();
		bottomRightCorner.recycle();
		bmRightBorder.recycle();
		bmBottomBorder.recycle();
		// Only the returned frame survives; every intermediate bitmap, including the rounded image
		// already drawn onto it, is released.
		bitmap.recycle();
		return bm; 
	}
	
	/**
	 * True for any ID above zero.
	 */
	public static boolean isRoundCorner(int bkID) {
		return bkID > ROUND_CORNER;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap the size of the input, transparent outside a rounded
	 * rectangle with corner radius roundPx; the input bitmap is only read.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		// Clears to fully transparent, so pixels outside the mask stay transparent under SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		
		/**
		 * 画圆角矩形作为遮罩，再用SRC_IN把原图画到遮罩内
		 */
		paint.setColor(color);
		// Only the mask's alpha matters: SRC_IN keeps source pixels where the destination is
		// opaque, so the grey colour never shows.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
