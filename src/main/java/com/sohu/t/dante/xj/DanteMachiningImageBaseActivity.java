package com.sohu.t.dante.xj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.t.api.FiltersNative;
import com.sohu.t.dante.App;
import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.utils.FileIOHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理的基类, 规定了处理图片的最基本方法
 */
public class DanteMachiningImageBaseActivity extends BaseActivity implements
		Runnable, App.SDCardStateChangedLisener {

	/** 0 初始化的状态 */
	public static final int INIT_STATE = 0;

	/** 1 界面有动作的状态 */
	public static final int ACTIVE_STATE = 1;

	/** 2 界面不做任何事情的状态 */
	public static final int NOTHING_STATE = 2;

	/** 拼图连接处的高度 */
	static int PUZZLE_CONNECT_HEIGHT;

	/** 当前的状态变量 */
	public static int CUR_STATE = INIT_STATE;

	/** 当前的状态的上次状态 */
	public static int OLD_STATE = CUR_STATE;

	/** 手机屏幕的像素缩放值 */
	public static float scaledDensity = 0;

	/** 缩放比例 */
	static float size = 1;

	/** 拍照显示标题栏高度 */
	static int TOP_BAR_HEIGHT = 0;

	/** 图片处理栏高度 */
	static int BOTTOM_BAR_HEIGHT = 0;

	/** 拍照显示内容栏高度 */
	static int CONTENT_HEIGHT = 0;

	/** 拍照显示内容栏宽度 */
	static int CONTENT_WEIGHT = 0;

	/** 撷取画面与功能栏间距 */
	static int GAP = 0;

	/** PUZZLE模式的MARGIN_LEFT */
	static int LEFT_MARGIN = 0;

	/** PUZZLE模式的MARGIN_TOP */
	static int TOP_MARGIN = 0;

	/** 新的顶部高度 */
	static int NEW_TOP_HEIGHT = 30;

	/** 当前屏幕的高度, 形容 */
	public static int SCREEN_HEIGHT = 0;

	/** 当前屏幕的宽度, 形容 */
	public static int SCREEN_WIDTH = 0;

	/** 加载等待进度条 */
	protected static ProgressDialog mProgressDialog = null;

	/** 线程开关因子 */
	protected static boolean lifeThread = false;

	/**
	 * 处理图片的线程, 获取图片的过程是耗时操作, 所以放入线程中处理
	 */
	private Thread thread = null;

	/** 线程是否已被唤醒, 在线程处理数据时发来的唤醒也不会丢失 */
	private boolean isNotified = false;

	/** 是否允许后退 */
	protected boolean isBack = false;

	/** 图片的质量, 在保存图片时, 用此属性来保护图片的质量 */
	protected int quality = 100;

	/**
	 * 数据处理完成后的回调, 关闭进度条并刷新界面
	 */
	protected Handler handler = new Handler() {
		// Runs on the UI thread. startView dispatches on CUR_STATE, so the worker must leave
		// CUR_STATE at the state whose view should be built.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopLoding();
			startView();
		}
	};

	/**
	 * 界面创建的回调方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("DDD----------->"
				+ Util.pathFromUri(getIntent().getData()));
		// Must come before the layout is set, or the window feature request is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This no-arg hook is overridden by subclasses to set their layout. The base version does
		// nothing.
		setContentView();
		// The listener is registered here and removed in onDestroy, so each instance is
		// unregistered once.
		start();
		// 添加SDACrdListener的监听器
		App.getInstance().addSDCardListener(this);

	}

	/**
	 * 设置布局
	 */
	protected void setContentView() {
	}

	/**
	 * 开启进程
	 */
	protected void start() {
		System.out.println(">>>>>>>>>>>>>>>>  父类");
		initFinalAttr();
		// 显示加载状态
		startLoading();
		// 开启进程
		openMachiningImageBaseThread();
	}

	/**
	 * 开启线程
	 */
	protected void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 从MachiningImage类中断开, 主要是为了线程的管控
	 */
	protected void closeMachiningImageBaseThread() {
		// 关闭线程
		closeBackFromMachining();
		// Saves the current state so that the next pass in NOTHING_STATE restores it instead of
		// processing again.
		OLD_STATE = CUR_STATE;
		CUR_STATE = NOTHING_STATE;
	}

	/**
	 * 关闭线程
	 */
	protected void closeBackFromMachining() {
		// Cleared before waking the worker, so the woken loop sees false and exits rather than
		// running another pass.
		lifeThread = false;
		// 线程从暂停状态继续
		notifyLogicRunnable();
	}

	/**
	 * 打开Machiningthread线程
	 */
	protected void openMachiningImageBaseThread() {
		// lifeThread is static, so at most one worker started here runs across all instances of
		// this class and its subclasses until the flag is cleared. This screen's previous worker,
		// woken by closeBackFromMachining, must end first, or it would see the flag set again and
		// run beside the new one.
		if (!lifeThread) {
			try {
				if (thread != null)
					thread.join();
			} catch (InterruptedException e) {
			}
			lifeThread = true;
			startThread();
		}
	}

	/**
	 * 线程循环: 处理数据后暂停, 等待唤醒
	 */
	public void run() {
		// Each wake-up runs one startData pass, then the worker blocks again. Wake-ups sent
		// during a pass count as one, which runs right after it.
		while (lifeThread) {
			startData();
			// 线程暂停
			waitLogicRunnable();
		}
	}

	/**
	 * 数据处理的部分
	 */
	protected void startData() {

		switch (CUR_STATE) {
		case INIT_STATE:
			staticData();
			break;
		case ACTIVE_STATE:
			activeData();
			break;
		// Does no work. It only puts back the state saved by closeMachiningImageBaseThread.
		case NOTHING_STATE:
			CUR_STATE = OLD_STATE;
			break;
		}
	}

	/** 静态状态处理数据 */
	protected void staticData() {
	}

	/** 动态状态处理数据 */
	protected void activeData() {
	}

	/**
	 * 加载画面的核心部分
	 * 
	 * @return 始终为false
	 */
	public boolean startView() {

		// NOTHING_STATE builds no view.
		switch (CUR_STATE) {
		case INIT_STATE:
			initView();
			break;
		case ACTIVE_STATE:
			modifyView();
			break;
		}
		return false;
	}

	/**
	 * Activity起动是调用
	 */
	protected void initView() {
	}

	/**
	 * 受活动触发后, 调用view对象
	 */
	protected void modifyView() {
	}

	/**
	 * 初始化常量
	 */
	protected void initFinalAttr() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		// 获取像素缩放值
		scaledDensity = dm.scaledDensity;
		SCREEN_WIDTH = display.getWidth();
		// Uses the full display height, unlike the GIF screen, which subtracts its bottom bar.
		// Each class keeps its own static copies.
		SCREEN_HEIGHT = display.getHeight();
		System.out.println("" + "  " + SCREEN_WIDTH + "  " + SCREEN_HEIGHT
				+ "  " + scaledDensity);
	}

	/**
	 * 显示进度条
	 */
	protected void startLoading() {
		System.out.println("this.getClass()----------->" + this.isFinishing());
		mProgressDialog = ProgressDialog.show(this, "", getResources()
				.getString(R.string.image_transfer_message));
	}

	/**
	 * 关闭进度条
	 * 
	 * @return 是否关闭了进度条
	 */
	protected boolean stopLoding() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * 无界面线程中的关闭方法
	 */
	protected void noUIThreadStopLoding() {
		// The dialog must be dismissed on the UI thread, so worker code calls this instead of
		// stopLoding.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				stopLoding();
			}
		});
	}

	/**
	 * 用于恢复线程
	 */
	protected void onRestartThread(int oldState) {
		// Both fields are set to the same value, so a later NOTHING_STATE pass leaves the state
		// unchanged.
		CUR_STATE = oldState;
		OLD_STATE = oldState;
		// 恢复线程
		notifyLogicRunnable();
	}

	/**
	 * 同步线程, 让线程暂停, 一直等待notifyLogicRunnable
	 */
	public synchronized void waitLogicRunnable() {
		try {
			// wait and notifyAll both lock this activity, so the worker and the caller share one
			// monitor. A wake-up already sent is not waited for. An interrupt is swallowed, and
			// the loop just rechecks lifeThread.
			if (!isNotified)
				wait();
		} catch (Exception e) {
		}
		isNotified = false;
	}

	/**
	 * 同步线程, 让线程继续, 直到线程暂停或是结束
	 */
	public synchronized void notifyLogicRunnable() {
		isNotified = true;
		notifyAll();
	}

	/**
	 * 将要保存的图片存储入SD卡中, 并转化为Uri对象
	 * 
	 * @return 图片的URI, 保存失败时为null
	 */
	protected Uri saveBitmapToFile() {
		File file = null;
		BufferedOutputStream ostream = null;
		Uri tempUri = null;
		try {
			// 生成图片的文件
			file = FileIOHelper.getCachedInsertedImageFile(this,
					getSaveImageName());
			// 建立输出流
			ostream = new BufferedOutputStream(
					new FileOutputStream(file));
			// 将图片放入到文件中
			Bitmap catchPicture = getSaveImage();
			// PNG is lossless, so quality does not change the output. getSaveImage returns null
			// unless a subclass overrides it.
			catchPicture.compress(Bitmap.CompressFormat.PNG, quality, ostream);
			// 关闭流
			ostream.close();
			// 生成Uri
			tempUri = Uri.fromFile(file);
			System.out.println(">>>>>>>>>>>>>>>>  扫描执行");
			scanPictureStorage();
		} catch (Exception e) {
			e.printStackTrace();
			// 出错时关闭流
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e1) {
				}
			}
		}
		return tempUri;
	}

	/**
	 * 测试保存成png格式
	 * 
	 * @return 保存的文件
	 */
	private File saveToPng() {
		File file = FileIOHelper.getCachedInsertedImageFile(this,
				getSaveImageName());
		Bitmap bit = getSaveImage();
		int[] imgbytes = new int[bit.getWidth() * bit.getHeight()];
		bit.getPixels(imgbytes, 0, bit.getWidth(), 0, 0, bit.getWidth(),
				bit.getHeight());
		try {
			FileOutputStream fc = new FileOutputStream(file);
			for (int i = 0; i < imgbytes.length; i++) {
				fc.write(imgbytes[i]);
			}
			fc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/***
	 * 告诉系统要扫描本地的图片文件
	 * 没有重新扫描的话, 是无法从相册中看到新保存的图片的
	 */
	protected void scanPictureStorage() {
		// Rescans the entire external storage root, not just the saved file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
		intent.setData(Uri.parse("file://"
				+ Environment.getExternalStorageDirectory().getAbsolutePath()));
		sendBroadcast(intent);
	}

	/**
	 * 获取要保存的图片
	 * 
	 * @return 要保存的图片
	 */
	protected Bitmap getSaveImage() {
		return null;
	}

	/**
	 * 获取要保存图片的名字
	 * 
	 * @return 图片的名字
	 */
	protected String getSaveImageName() {
		// Names are unique only per millisecond. Two saves in the same millisecond get the same
		// name.
		return System.currentTimeMillis() + ".png";
	}

	/**
	 * 对应的模式要释放的内存操作
	 */
	protected void clearMemory() {
		/* 线程管理相关 */
		CUR_STATE = INIT_STATE;
		OLD_STATE = INIT_STATE;
		scaledDensity = 0;
		isBack = false;
		closeBackFromMachining();
	}

	/**
	 * 获取Gallery的长度
	 * 
	 * @return Gallery的长度
	 */
	protected int getImageLength() {
		return 0;
	}

	/**
	 * 获取图片的位图
	 * 
	 * @param position
	 *            要获取图片的位置
	 * @return 图片的位图对象
	 */
	public Object getImage(int position) {
		return 0;
	}

	/**
	 * 已经用过的图片, 用于提示颜色
	 * 
	 * @param position
	 * @return 选中状态的图片资源
	 */
	public int getImageSelected(int position) {
		return 0;
	}

	/**
	 * 获取ImageAdapter的对象
	 * 
	 * @param content
	 *            界面
	 * @return ImageAdapter的对象
	 */
	public ImageAdapter getImageAdapter(Context content, int activity_Flag) {
		return new ImageAdapter(content, activity_Flag);
	}

	/**
	 * 获取图片的缺省值
	 * 
	 * @param position
	 * @return 缺省宽度
	 */
	public int getDefaultImageWidth(int position) {
		return 0;
	}

	/**
	 * 获取图片的缺省值
	 * 
	 * @param position
	 * @return 缺省高度
	 */
	public int getDefaultImageHeight(int position) {
		return 0;
	}

	/**
	 * 选择图片操作, 用于启动新的Activity对象
	 * 
	 * @param whichOne
	 */
	public void showInsertPictureOptions(int whichOne) {
	}

	/**
	 * 图片的适配器
	 */
	public class ImageAdapter extends BaseAdapter {
		/** LayoutInflater */
		private LayoutInflater mInflater;
		private ViewHolder holder;
		private int activity_Flag = 0;

		/**
		 * 获取Gallery图片的构造方法
		 * 
		 * @param context
		 *            视图的上下文
		 * @param activity_Flag
		 */
		public ImageAdapter(Context context, int activity_Flag) {
			// A value of 1 selects the filter layout with a caption. Any other value uses the
			// image-only layout, which has no TextView.
			this.activity_Flag = activity_Flag;
			// Cache the LayoutInflate to avoid asking for a new one each
			// time.
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/** 重写 (non-Javadoc) */
		@Override
		public int getCount() {
			return getImageLength();
		}

		/** 重写 (non-Javadoc) */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/** 重写 (non-Javadoc) */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 重写 (non-Javadoc)
		 * 获取Adapter视图的回调函数, 用于分配和绑定Gallery的资源
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				if (activity_Flag == 1) {
					convertView = mInflater.inflate(
							R.drawable.gallery_image_process, null);
                } else {
					convertView = mInflater.inflate(
							R.drawable.gallery_image_process1, null);
				}
				holder = new ViewHolder();
				// 初始化图片资源
				holder.iv = (ImageView) convertView
						.findViewById(R.id.imagallery);
				// tv stays null unless activity_Flag is 1, so it is only touched under that flag.
				if (activity_Flag == 1) {
					holder.tv = (TextView) convertView
							.findViewById(R.id.textview);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (activity_Flag == 1) {
				holder.iv.setImageBitmap((Bitmap) getImage(position));
				// position must be a valid index into effectName. Under flag 1, getImage must
				// return a Bitmap.
				holder.tv.setText(FiltersNative.effectName[position]);
			} 

			// flag has 16 slots, so the adapter count must not exceed 16. When activity_Flag is
			// not 1, getImage must return an Integer resource id for the cast below.
			if (flag[position] == 1) {
				if (activity_Flag == 1) {
					holder.iv.setBackgroundResource(R.drawable.imageview_background2);
					holder.tv.setTextColor(Color.WHITE);
				} else {
					holder.iv.setImageResource(getImageSelected(position));
				}
			} else {
				if (activity_Flag == 1) {
					holder.iv.setBackgroundResource(R.drawable.imageview_background1);
					holder.tv.setTextColor(Color.GRAY);
				} else {
					holder.iv.setImageResource((Integer) getImage(position));
				}
			}
			return convertView;
		}

		/**
		 * 视图的持有者, 相关视图的内容控制可以考到这里
		 * 
		 */
		private class ViewHolder {

			/** 滤镜文字对象 */
			public TextView tv;

			/** 图片特效对象 */
			public ImageView iv;
		}
	}

	/**
	 * Holds one entry per gallery item, where 1 marks the selected item. The initializer below
	 * selects item 0 for every new instance.
	 */
	protected int[] flag = new int[16];

	{
		// 默认选中第一项
		flag[0] = 1;
	}

	public void moveToimage(int oldIndex, int newIndex) {
	}

	protected int mClickPosition = 0;

	protected boolean isAnimation = false;

	protected boolean isGridItemNext = true;

	public void setPuzlleSelectedIndex(int puzlleSelectedIndex) {
	}

	/**
	 * 相框布局
	 */
	public RelativeLayout relativeLayout = null;
	/**
	 * 图片挖空后的背景图片，用于只显示装饰边框
	 */
	public Bitmap[] bitmapPuzzleArray = null;

	/**
	 * 获取指定位置的宽度
	 * 
	 * @param index
	 *            位置
	 * @return 宽度
	 */
	public int getW(int index) {
		return 0;
	}

	/**
	 * 获取指定位置的高度
	 * 
	 * @param index
	 *            位置
	 * @return 高度
	 */
	public int getH(int index) {
		return 0;
	}

	// ---------------------------------------------------- 以下是生命周期的重写
	/**
	 * 当activity销毁的时候触发的事件回调方法
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// 执行方法以完成销毁的方法
		System.out.println("DDD----------->onDestroy");
		// Dismisses a dialog that is still showing if the activity is destroyed during loading.
		stopLoding();
		comeBack();
		// 移除SDACrdListener的监听器
		App.getInstance().removeSDCardListener(this);
		System.out.println("onDestroy()");
	}

	/**
	 * Activity 重新起动是调用
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("onRestart()");
	}

	/**
	 * 每次恢复UI呈现状态
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume()");
	}

	/**
	 * 保护瞬间的状态, 以便程序在休眠或是关闭后再开启时使用
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("onSaveInstanceState()");
	}

	/**
	 * Activity起动是调用
	 */
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("onStart()");
	}

	/**
	 * Activity暂停是调用
	 */
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("onStop()");
	}

	/**
	 * 检测窗口焦点是否已经改变
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		System.out.println("onWindowFocusChanged = " + hasFocus);
	}

	/**
	 * 禁用搜索事件
	 */
	@Override
	public boolean onSearchRequested() {
		System.out.println("onSearchRequested = " + false);
		return false;
	}

	/**
	 * 用于从拍摄回到调用的界面中执行的操作
	 */
	protected void comeBack() {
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

		// 允许后退且没有动画进行时才处理按键
		if (isBack && !isAnimation && isGridItemNext) {
			// For back, only the confirmation dialog is shown; its OK button leaves. Other keys
			// go to super.onKeyDown.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 询问窗口提示用户是否要放弃当前图片
				new AlertDialog.Builder(this)
						.setMessage(
								this.getResources().getString(
										R.string.ignore_image))
						.setCancelable(false)
						.setPositiveButton(
								this.getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// 回到上个界面
										comeBack();
									}
								})
						.setNegativeButton(
								this.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		// 否则不处理按键
		else {
			return false;
		}
	}

	/**
	 * 当sd卡不能使用时, finish()掉当前activity
	 */
	@Override
	public void sdcardDisable() {
		// 当出现SD卡不能在使用的情况下, 退出当前activity
		this.finish();
	}

	/**
	 * 当sd卡能使用时, 继续当前activity, 这里没有什么特殊情况无需配置
	 */
	@Override
	public void sdcardEnable() {

	}

	/**
	 * 获取图片Uri的方法
	 * 
	 * @return 图片的Uri
	 */
	public Uri getUri() {
		// Null when the starting intent carried no data.
		return this.getIntent().getData();
	}

	/**
	 * 删除图片的方法
	 * 
	 * @param uri
	 *            要删除图片的Uri
	 */
	public void deleteUri(Uri uri) {
		FileIOHelper.deleteFile(Util.pathFromUri(uri));
	}

	/**
	 * 改变按钮的状态, 将每个按钮的选中状态取反
	 * 
	 * @param buttonArray
	 *            按钮数组
	 */
	protected void setSelectedButton(Button[] buttonArray) {
		// Each button is flipped independently. An empty array changes nothing.
		for (Button button : buttonArray) {

			if (button.isSelected()) {
				setNormalButton(button);
			} else {
				setSelectedButton(button);
			}
		}
	}

	/**
	 * 将按钮设为选中的状态
	 * 
	 * @param button
	 *            按钮元素
	 */
	protected void setSelectedButton(Button button) {
		button.setSelected(true);
	}

	/**
	 * 将选中的按钮现在为为非选中的状态
	 * 
	 * @param button
	 *            按钮元素
	 */
	protected void setNormalButton(Button button) {
		button.setSelected(false);
	}
}
