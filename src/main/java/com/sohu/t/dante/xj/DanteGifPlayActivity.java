/*
 * Previews a GIF whose Uri arrives as the Intent data, then lets the user go back or continue to
 * sharing. onCreate measures the screen, shows a progress dialog and starts a worker thread; the
 * worker decodes the file and a play-button drawable into bitmaps and then signals the Handler. On
 * the UI thread the Handler closes the dialog, wires the two buttons and loads a small HTML page
 * whose img tag points at the Uri into the web view. The screen sizes and offsets are static, so
 * every instance shares and overwrites them.
 */
package com.sohu.t.dante.xj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.sohu.t.api.GifWebView;
import com.sohu.t.api.OnModifyListener;
import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.utils.DanteUtils;

/**
 * 重新拍摄GIF动图展现界面, 用于动图的导图页
 */
public class DanteGifPlayActivity extends BaseActivity implements
		OnModifyListener, Runnable {

	/**
	 * 重新拍摄图片展现界面的底部高度, 形容
	 */
	public static final int bottomH = 90;

	/**
	 * 加载等待进度条
	 */
	protected ProgressDialog mProgressDialog = null;

	/**
	 * 当前屏幕的高度, 形容
	 */
	public static int SCREEN_HEIGHT = 0;

	/**
	 * 当前屏幕的宽度, 形容
	 */
	public static int SCREEN_WIDTH = 0;

	/**
	 * 屏幕的像素缩放值
	 */
	public static float scaledDensity = 0.0f;

	/**
	 * 展示图片的顶部坐标
	 */
	static int top = 0;

	/**
	 * 展示图片的底部坐标
	 */
	static int down = 0;

	/**
	 * 展示图片的左侧坐标
	 */
	static int left = 0;

	/**
	 * 展示图片的右侧坐标
	 */
	static int right = 0;

	/**
	 * 加载图片的线程
	 */
	private Thread thread = null;

	/**
	 * 图片加载线程的回调接口
	 */
	protected Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that built the activity, so
		// this runs on the UI thread and may touch views.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopLoding();
			// Views are wired only after the worker has filled gifUri and the bitmaps, which is
			// why this waits for the message.
			initView();
		}
	};
	/**
	 * 用于内存回收的图片对象
	 */
	Bitmap tempBitmapOne = null;

	/**
	 * 用于内存回收的图片对象
	 */
	Bitmap tempBitmapTwo = null;

	/**
	 * 要展示gif图片的数据流
	 */
	byte[] date = null;

	/**
	 * gif动图展现的View
	 */
	WebView gifView = null;
	/**
	 * gif动图在SD卡中的路径
	 */
	private Uri gifUri = null;
	private ImageView gifSign = null;

	/**
	 * 界面创建的回调方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, since the window feature must
		// be set before content is added.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gif_review);
		start();

	}

	/**
	 * 内部方法,提供统一的启动模式
	 */
	protected void start() {

		// 获取屏幕属性
		initFinalAtt();
		// 显示加载状态
		startLoading();
		// 开启进程
		startThread();
	}

	/**
	 * 开启进程
	 */
	protected void startThread() {
		// The worker enters run(), which leads through startData to staticData and ends by
		// messaging the handler.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 显示进度条
	 */
	protected void startLoading() {
		// Each instance holds its own dialog; onDestroy dismisses it if loading has not ended.
		mProgressDialog = ProgressDialog.show(this, "", this.getResources()
				.getString(R.string.image_transfer_message));
	}

	@Override
	public void run() {
		// 开始读取图片
		startData();
	}

	/**
	 * 界面读取数据时调用的方法, 在加载线程中执行
	 */
	protected void startData() {
		staticData();
	}

	/**
	 * 读取和处理图片的方法
	 */
	protected void staticData() {

		// 获去上个界面放进本界面的数据流
		Intent intent = getIntent();
		// 从Intent中取得Uri
		gifUri = intent.getData();
		// 初始化Bitmap
		date = this.initFrameLayout(gifUri);
		// The message carries no data; the handler reads the fields the worker just set.
		handler.sendEmptyMessage(0);
	}

	/**
	 * 初始化界面信息
	 */
	public void initView() {

		// 初始化按键
		initButton();
		// 初始化画面视图
		initImageView();

	}

	/**
	 * 关闭进度条
	 * 
	 * @return 是否关闭了进度条
	 */
	protected boolean stopLoding() {
		// Returns false when the dialog was already closed, so calling this twice, from the
		// handler and from onDestroy, is harmless.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * 初始化常量
	 */
	private void initFinalAtt() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		// 获取像素缩放值
		scaledDensity = dm.scaledDensity;
		SCREEN_WIDTH = display.getWidth();
		// The bottom bar height is in density units, so it is scaled to pixels: a 800 px display
		// with scaledDensity 1.5 leaves 800 - 90*1.5 = 665.
		SCREEN_HEIGHT = (int) (display.getHeight() - bottomH * scaledDensity);
	}

	/**
	 * 初始化按键
	 */
	private void initButton() {

		// 初始化重新拍摄图片按钮
		Button redoCamera = (Button) findViewById(R.id.btn_redo_gifPlay);
		// 添加回调函数
		redoCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到拍照界面
				finish();
			}
		});

		// 初始化下一步按钮
		Button nextStep = (Button) findViewById(R.id.btn_next_step_gifPlay);
		// 添加回调函数
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到分享界面
				gotoNextStep();
			}
		});
	}

	/**
	 * 初始化对应中间画面
	 */
	private void initImageView() {
		// decodeFile gives null for an unreadable file; the offsets are then left at their last
		// values.
		if (tempBitmapOne != null) initCenterAtt(tempBitmapOne);
		gifView = (GifWebView) findViewById(R.id.imageViewGif);
		prepare();
		play();

	}

	/**
	 * 加载gif图片的准备工作
	 */
	private void prepare() {
		// The name must match window.demo in the page script built by play().
		gifView.addJavascriptInterface(new GifJavaScriptInterface(), "demo");
		gifView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The view is made visible only once loading reports 100 percent.
				if (100 == progress) {
					gifView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void play() {
		// Escaping quotes and angle brackets keeps the Uri inside the src attribute.
		String picUrl = TextUtils.htmlEncode(gifUri.toString());
		String body = "<html><body><center><img onerror=\"javascript:window.demo.gifloaderr();\" src=\""
				+ picUrl + "\"/></center></html>";
		// A null base URL leaves relative links unresolved; the img src is the full Uri.
		gifView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
	}

	/**
	 * gif加载失败时由页面脚本调用
	 */
	final class GifJavaScriptInterface {
		public void gifloaderr() {
			// Called when the img onerror script fires, closing the preview with a short notice.
			finish();
			Toast.makeText(DanteGifPlayActivity.this, "加载失败!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化当前画面要展示的图片
	 * 
	 * @return gif图片的数据流
	 */
	private byte[] initFrameLayout(Uri gifUri) {
		// 初始化Bitmap
		tempBitmapOne = BitmapFactory.decodeFile(Util.pathFromUri(gifUri));
		// Both bitmaps are held in fields so gotoNextStep or the back key can recycle them.
		tempBitmapTwo = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_video_play);
		return date;
	}

	/**
	 * 接口的修改bitmap的回调方法
	 * 
	 * @param bitmap
	 *            在方法内栓决修改的bitmap
	 * @return 修改后的bitmap
	 */
	@Override
	public Bitmap modifyBitmap(Bitmap bitmap) {
		// 按屏幕尺寸缩小
		return getShrinkBtimap(bitmap);
	}

	/**
	 * 设置图片相应的中心属性值
	 * 
	 * @param currentImage
	 *            bitmap的源对象
	 */
	public void initCenterAtt(Bitmap currentImage) {
		// 先拿到缩短后的图片
		Bitmap bitmap = getShrinkBtimap(currentImage);
		// 获取图片的宽度和高度
		int dstWidth = bitmap.getWidth();
		int dstHeight = bitmap.getHeight();
		// Each offset is half the spare space: screen height 665 and image height 465 give
		// (665-465)>>1 = 100 above and below.
		top = (SCREEN_HEIGHT - dstHeight) >> 1;
		down = (SCREEN_HEIGHT - dstHeight) >> 1;
		left = (SCREEN_WIDTH - dstWidth) >> 1;
		right = (SCREEN_WIDTH - dstWidth) >> 1;
	}

	/**
	 * 根据图片的格式和属性, 获取图片缩短后的bitmap, 图片的长或宽超过了屏幕, 那么需要缩短
	 * 
	 * @param currentImage
	 *            原图片
	 * @return 缩短后的图片
	 */
	public static Bitmap getShrinkBtimap(Bitmap currentImage) {

		// 获取当前camera原图片的宽度和高度
		int width = currentImage.getWidth();
		// SCREEN_WIDTH and SCREEN_HEIGHT must already be set by initFinalAtt, since all branches
		// compare against them.
		int height = currentImage.getHeight();
		Bitmap bitmap = null;
		int dstWidth = 0;
		int dstHeight = 0;
		int offset = 10;
		// Both sides too large: the larger ratio wins. Screen 480x665 and image 960x1000 give
		// w=2.0, h≈1.50, so dstWidth=(960-10)/2=475.
		if (width >= SCREEN_WIDTH && height >= SCREEN_HEIGHT) {
			float w = (float) width / SCREEN_WIDTH;
			float h = (float) height / SCREEN_HEIGHT;
			// 取宽高倍数中较大的一个
			float mutiple = (w >= h ? w : h);
			dstWidth = (int) ((width - offset) / mutiple);
			bitmap = DanteUtils.shrinkBitmap(currentImage, dstWidth, dstHeight);
			// In every shrinking branch the source is recycled, so callers must not draw the
			// passed bitmap afterwards.
			currentImage.recycle();
		} else if (width >= SCREEN_WIDTH) {
			// Only the width is over: 480 px screen gives a target width of 470.
			dstWidth = DanteGifPlayActivity.SCREEN_WIDTH - offset;
			bitmap = DanteUtils.shrinkBitmap(currentImage, dstWidth, dstHeight);
			currentImage.recycle();
		} else if (height >= SCREEN_HEIGHT) {
			// Only the height is over: 665 px gives a target height of 655.
			dstHeight = DanteGifPlayActivity.SCREEN_HEIGHT - offset;
			bitmap = DanteUtils.shrinkBitmap(currentImage, dstWidth, dstHeight);
			currentImage.recycle();
		} else {
			// An image that fits is returned as is and not recycled.
			bitmap = currentImage;
		}
		return bitmap;
	}

	/**
	 * 处理进入分享界面时的方法
	 */
	private void gotoNextStep() {
		// 进入分享界面
		Intent intent = new Intent(DanteGifPlayActivity.this,
				ShareActivity.class);
		// 将图片的Uri放入
		intent.setData(gifUri);
		intent.putExtra("isdelete", false);// 是否删除原文件
		intent.putExtra("share_upload_type",
				MaintainStatusData.FileType.TYPE_IMAGE);// 上传图片
		// 启动这个Activity
		startActivity(intent);

		// 回收内存
		if (tempBitmapOne != null) {
			// Setting the field to null after recycling stops the back-key path from recycling the
			// same bitmap again.
			tempBitmapOne.recycle();
			tempBitmapOne = null;
		}
		if (tempBitmapTwo != null) {
			tempBitmapTwo.recycle();
			tempBitmapTwo = null;
		}
		// Drops the byte reference along with the bitmaps before the screen closes.
		date = null;

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog if the screen ends before the worker has signalled, so the dialog does
		// not outlive its window.
		stopLoding();
	}

	/**
	 * 有按键时触发的事件
	 * 
	 * @param keyCode
	 *            触发的按键
	 * @param event
	 *            按键事件对象
	 * @return 是否有效的按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only BACK closes the screen; other keys, such as volume, keep it.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// 回收内存
		if (tempBitmapOne != null) {
			// Same release steps as gotoNextStep, so both exits leave no bitmaps held.
			tempBitmapOne.recycle();
			tempBitmapOne = null;
		}
		if (tempBitmapTwo != null) {
			tempBitmapTwo.recycle();
			tempBitmapTwo = null;
		}
		date = null;
		finish();

		return super.onKeyDown(keyCode, event);
	}

	// 显示gif动画的View类
	private class GIFView extends View {
		Movie movie1;
		long moviestart, moviestart1;

		public GIFView(Context context, String filePath, byte[] date) {
			super(context);

			// The whole GIF must already be in memory as bytes; Movie decodes from the array.
			movie1 = Movie.decodeByteArray(date, 0, date.length);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.LTGRAY);
			super.onDraw(canvas);

			long now = SystemClock.uptimeMillis();

			if (moviestart == 0) {
				moviestart = now;
			}
			// The start time is taken at the first draw, so playback starts at frame zero whenever
			// the view first appears.
			if (moviestart1 == 0) {
				moviestart1 = now;
			}
			int duration = movie1.duration();
			// A zero duration is replaced by the fixed fallback so the modulo below never divides
			// by zero.
			if (duration == 0) {
				duration = 15980;
			}

			// Elapsed time is wrapped into one loop: duration 1000 ms and 2500 ms elapsed show the
			// frame at 500 ms.
			int relTime1 = (int) ((now - moviestart1) % duration);
			movie1.setTime(relTime1);
			movie1.draw(canvas, 0, 0);
			// Requests another draw at once, so frames keep advancing while the view is shown.
			invalidate();
		}
	}

}
