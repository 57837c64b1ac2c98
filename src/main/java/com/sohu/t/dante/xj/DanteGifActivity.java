/*
 * Shows a set of still frames as a looping preview animation and encodes them into a GIF file to
 * save or share. Frames come either from the bitmap list held by NoSearchActivity (auto mode) or
 * from image URIs in the intent (hand mode), and staticData loads them into the shared static
 * resVector. An ETimer calls ETimerEvent every iInterval; that method moves to the next visible
 * frame and posts to handler1, which draws it. The seek bar changes iInterval, and the timer is
 * rebuilt on the next tick. The thumbnail grid toggles frame visibility through flag1, and the
 * save and send buttons stop the timer, run a GifTask behind a progress dialog, then restart the
 * animation or pass the file on.
 */
package com.sohu.t.dante.xj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.t.api.ETimer;
import com.sohu.t.api.ETimerObserver;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.async.GifTask;
import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.camera.NoSearchActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.utils.DanteUtils;
import com.sohu.t.utils.FileIOHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 生成GIF动画效果
 * @see {@link com.sohu.t.dante.xj.DanteMachiningImageBaseActivity}
 */
public class DanteGifActivity extends DanteMachiningImageBaseActivity implements ETimerObserver {
    
    // 全局需要使用的常量,变量.
	
	/** 自动模式 */
	public static final int AUTO_MODE = 0;
	/** 手动模式 */
	public static final int HAND_MODE = 1;
	/** 存储所有资源图片的集合 */
    public static Vector<ImageViewData> resVector = new Vector<DanteGifActivity.ImageViewData>();
    /** 当前模式 */
    public static int MODE = AUTO_MODE;

    // 常量,主要用来计算View的大小
    /** SeekBar高度 */
    private static int SEEK_BAR = 0;
    /** 边框 */
    private static int BORDER_HEIGHT = 0;
    /** 状态栏 */
    private static int STATUS_BARHEIGHT = 0;
    
    /** 播放 */
    protected Handler handler1 = new Handler() {
    	// Created with the no-argument Handler constructor during activity construction, so it
    	// runs on the main thread; ETimerEvent posts here so the ImageView is only touched from
    	// that thread.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// resVector can be emptied by comeBack or deleteVector while messages are still
    		// queued, so an empty vector skips the draw.
    		if (!isResVectorNull()) {
    			imageView_Gif.setImageBitmap(resVector.elementAt(resId_Show).getBitmap());
    		}
		}
	};
	
    
    // 全局需要使用的变量
	/** 定时器 */
	private ETimer iTimer;
    /** 记录第一次进入时的新建图片宽 */
    public int frameWidth;
    /** 记录第一次进入时的新建图片高 */
    public int frameHeight;
	/**资源图片的切换时间*/
	public int iInterval = 400; 
	/**上一次的切换时间*/ 
	private int iInterval_Old = iInterval;
	/**存储资源图片的集合大小*/
	public int resId_Length = 0; 
	/**当前资源图片ID*/
	private int resId_Cur = 0; 
	/**当前显示的资源图片ID*/
	private int resId_Show = 0;
	/**主图片边框的上下边距*/
	private static int TOPMARGIN = 0;
	/**GIF主图片*/
	private ImageView imageView_Gif = null; 
    /*gif底部图标列表*/
    private GridView gv = null;
    /**底部选中图标标识*/
    protected ArrayList<Integer> flag1 = new ArrayList<Integer>();
	
    
    // 生命周期
	@Override
    public void onCreate(Bundle savedInstanceState) {	
        // Auto-mode input counts as present when NoSearchActivity still holds at least one bitmap.
        boolean fromCaptureActivity = false;
        if (NoSearchActivity.mMultiBitmapList != null && NoSearchActivity.mMultiBitmapList.size() > 0) {
            fromCaptureActivity = true;
        }
        boolean fromUser = true;
        /*-从设备里来,别人传的-*/
        Intent intent = getIntent();
        //判断用户传过来的信息是否完全
		ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Intent input counts only if the EXTRA_STREAM list exists and every URI resolves to a
		// non-empty path; a single unresolvable URI rejects the whole list.
		if(uriList != null) {
        	for(int i = 0; i < uriList.size(); i++) {
            	String uriStr = Util.pathFromUri(uriList.get(i));
            	if (TextUtils.isEmpty(uriStr)) {
            		fromUser = false;
            		break;
            	}
            }
        } else {
			fromUser = false;
		}
        // With neither source usable the activity finishes, but super.onCreate still runs
        // afterwards; lifeThread is set first so the base class sees the choice during its own
        // onCreate.
        if (!fromUser && !fromCaptureActivity) { // 没有可用的数据，做finish处理
    		lifeThread = true;
        	finish();
        } else {
        	lifeThread = false;
        }
        super.onCreate(savedInstanceState);
    }

	@Override
    protected void start() {
		// Sizes must be fixed before loading starts, because initImageView and initSeekBar read
		// these statics.
		initFinalAttr();
		startLoading();
		
		// 开启线程
		openMachiningImageBaseThread();
    }
	
	@Override
	public void setContentView() {
		setContentView(R.layout.main_gif);
		// Clearing the window background leaves the layout to paint the whole screen.
		getWindow().setBackgroundDrawable(null);
	}
	
	@Override
	public void initView() {
		initVisibility();
		
		/***
         * init mView && size 有的依赖父类，有的不需要
         * */
    	initTextView();
        // initImageView has to run before initSeekBar, because it computes the static TOPMARGIN
        // that the seek bar uses as its bottom margin.
        initImageView();
        initSeekBar();
        // initGridView sizes its row from resVector.size(), so the frames must already be loaded
        // when it runs.
        initGridView();
        initButton();
        // 滑入动画
        fatherCome();
        
        // GIF线程
        initGifThread();
	}
    
    @Override
    protected void initFinalAttr() {
    	super.initFinalAttr();
    	// 不同分辨率屏幕的尺寸定义
    	TOP_BAR_HEIGHT = 45;
    	// These bar heights are in dp and are later multiplied by scaledDensity, while
    	// BORDER_HEIGHT is used unscaled as pixels.
    	BOTTOM_BAR_HEIGHT = 80;
    	SEEK_BAR = 47;
		BORDER_HEIGHT = CameraActivity.mGifPreviewWidth + 30;
		STATUS_BARHEIGHT = 30;

		// Screens narrower than 480 px get shorter bars and a border only 10 px wider than the
		// preview instead of 30.
		if (SCREEN_WIDTH < 480) {
			TOP_BAR_HEIGHT = 35;
			BORDER_HEIGHT = CameraActivity.mGifPreviewWidth + 10;
			BOTTOM_BAR_HEIGHT = 76;
		}
    }
    
    private void initTextView() {
    }
    
	/**
	 * 设置滑入效果
	 */
	private void fatherCome(){
		Animation mComeIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		mComeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// isBack becomes true only once the slide-in animation has finished.
				isBack = true;
			}
		});
		findViewById(R.id.father_gif).setAnimation(mComeIn);
	}
	
    /**
     * 初始化按钮和按钮点击事件
     */
    private void initButton() {
        Button button_Save = (Button) findViewById(R.id.button_Save);
        button_Save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	/*存储*/          
            	final Uri uri = Uri.fromFile(FileIOHelper.getCachedInsertedImageFile(DanteGifActivity.this, getSaveImageName()));
            	// Stopping the preview timer frees the frames for the encoder; every outcome
            	// except a normal save restarts it through initGifThread.
            	release();
		    	
            	final ProgressDialog progressDialog = new ProgressDialog(DanteGifActivity.this);
		        // The task reports progress on a scale of 0 to 80, which is why the maximum is 80
		        // and not 100.
		        progressDialog.setMax(80);
		        progressDialog.setTitle(R.string.gif_title);
		    	progressDialog.setIndeterminate(false);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	progressDialog.setProgress(0);
		    	progressDialog.show();
		    	
		    	//-找到progressDialog的控件mProgressNumber并让其隐藏-
				Field mProgressNumberF;
				try {
					// The dialog's private "mProgressNumber" view is looked up by reflection and
					// hidden; if the field is absent the exception is only logged and the dialog
					// still works.
					mProgressNumberF = progressDialog.getClass().getDeclaredField("mProgressNumber");
					mProgressNumberF.setAccessible(true);
					TextView mProgressNumberV = (TextView)mProgressNumberF.get(progressDialog);
					mProgressNumberV.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	final GifTask task = TaskManager.postOtherTask(uri, DanteGifActivity.this);
		    	task.addCallback(new SimpleTaskCallback(){
					@Override
					public void feedback(Object result) {
						// Results that arrive after the dialog was cancelled or dismissed are
						// ignored, so a stopped task cannot reopen the flow.
						if (progressDialog.isShowing()){
							// The callback result is typed by its class: an Integer is a progress
							// step, a Boolean ends the task without a file, and any other value
							// means the GIF was written.
							if (result.getClass() == Integer.class) {
								progressDialog.setProgress((Integer) result);
							} else if (result.getClass() == Boolean.class){
								progressDialog.dismiss();
		                		initGifThread();
							} else {
								// 当前图片插入到系统相册 通知系统刷新系统相册
				        		scanPictureStorage();
		                		progressDialog.dismiss();
				            	NewToast.makeText(DanteGifActivity.this, getResources().getString(R.string.save_message) + Util.pathFromUri(uri), 
				            			Toast.LENGTH_SHORT).show();
							}
						}
					}
		    	});
		    	
		    	// Cancelling stops the GifTask and restarts the preview animation.
		    	progressDialog.setCancelable(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						task.stop();
						initGifThread();
					}
				});
		    	progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
		    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		                // Returning false for Back lets the cancelable dialog handle it as a
		                // cancel; returning true consumes every other key.
		                if(keyCode == KeyEvent.KEYCODE_BACK){
		                	return false;
		                }
		                else{
		                	return true;
		                }
		            }
		    	});
            }
        });
        
        Button button_Send_gif = (Button) findViewById(R.id.button_Send);
        button_Send_gif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	/*存储*/
            	closeMachiningImageBaseThread();
            	final Uri uri = Uri.fromFile(FileIOHelper.getCachedInsertedImageFile(DanteGifActivity.this, getSaveImageName()));
            	release();
            	
            	final ProgressDialog progressDialog = new ProgressDialog(DanteGifActivity.this);
		        progressDialog.setMax(80);
		        progressDialog.setTitle(R.string.gif_title);
		    	progressDialog.setIndeterminate(false);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	progressDialog.setProgress(0);
		    	progressDialog.show();
		    	
		    	//-找到progressDialog的控件mProgressNumber并让其隐藏-
				Field mProgressNumberF1;
				try {
					mProgressNumberF1 = progressDialog.getClass().getDeclaredField("mProgressNumber");
					mProgressNumberF1.setAccessible(true);
					TextView mProgressNumberV = (TextView)mProgressNumberF1.get(progressDialog);
					mProgressNumberV.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	final GifTask task = TaskManager.postOtherTask(uri, DanteGifActivity.this);
		    	task.addCallback(new SimpleTaskCallback(){
					@Override
					public void feedback(Object result) {
						if (progressDialog.isShowing()){
							if (result.getClass() == Integer.class) {
								progressDialog.setProgress((Integer) result);
							} else if (result.getClass() == Boolean.class){
								progressDialog.dismiss();
		                		initGifThread();
							} else {
								progressDialog.dismiss();
								
								/*跳转到发送步骤*/
								final Uri path = (Uri)result;
								// Without a session the file is handed to LoginActivity marked as
								// a share of an image, so the share can continue after login;
								// otherwise it goes straight to ShareActivity.
								if (!Config.isLogin()) {
									Intent loginIntent = new Intent(DanteGifActivity.this, LoginActivity.class);
									loginIntent.putExtra("login_type", LoginActivity.LoginType.LOGIN_TYPE_WEIBO);
									/* 认证用 */
									loginIntent.putExtra("login_url", "https://auth.example/account/verify_credentials.json");
									loginIntent.putExtra("login_action", LoginActivity.LoginAction.LOGIN_ACTION_SHARE); //标记登录的动作为分享
									loginIntent.setData(path);
									loginIntent.putExtra("login_content_type", MaintainStatusData.FileType.TYPE_IMAGE);
									startActivity(loginIntent);
								} else {
									gotoNextStep(path);
								}
							}
						}
					}
		    	});
		    	
		    	progressDialog.setCancelable(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						task.stop();
						initGifThread();
					}
				});
		    	progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
		    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		                if(keyCode == KeyEvent.KEYCODE_BACK){
		                	return false;
		                } else {
		                	return true;
		                }
		            }
		    	});
            }
        });
    }

	public Bitmap resizeBitmap(Bitmap sourceBitmap,int newWidth ,int newHeight){
		// Delegates to DanteUtils.shrinkBitmap with its last flag false.
		return DanteUtils.shrinkBitmap(sourceBitmap, newWidth, newHeight, false);/*缩放图片*/
	}
	
	public void deleteLocalGif(Object result) {
		// The result must be a Uri; any other type fails the cast.
		Uri path = (Uri)result;
		/*删除本地图片*/
		FileIOHelper.deleteFile(Util.pathFromUri(path));
	}
	
	/**
	 * 保存图片时的文件名
	 */
	@Override
	protected String getSaveImageName() {
		// Names the file by the current time in milliseconds, e.g. 1000 gives "1000.gif", so saves
		// made at different milliseconds get different names.
		return System.currentTimeMillis() + ".gif";
	}
	
	/**
	 * 已登录时转到发送步骤
	 */
	private void gotoNextStep(Uri path) {
		Intent intent = new Intent(this, ShareActivity.class);
        intent.setData(path);
        // "isdelete" true goes to ShareActivity along with the cached GIF's Uri.
        intent.putExtra("isdelete", true);
        intent.putExtra("share_upload_type", MaintainStatusData.FileType.TYPE_IMAGE);
        startActivity(intent);
	}

    protected boolean isLogin() {
        return false;
    }

	/**
	 * 初始化GIF主图片和显示边框
	 */
    private void initImageView() {
    	imageView_Gif = (ImageView)findViewById(R.id.midRelv_ImageView_gif);
        
        RelativeLayout relativeLayout01 = (RelativeLayout)findViewById(R.id.midRelv_gif1);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(BORDER_HEIGHT, BORDER_HEIGHT);
		// Vertical space left after the bars (dp times scaledDensity) and the border is split into
		// thirds. Example: height 800, density 1.5, BORDER_HEIGHT 330: (45+80+30+47)*1.5 = 303,
		// 800-303-330 = 167, 167/3 = 55.
		TOPMARGIN = ((int) ((SCREEN_HEIGHT - (TOP_BAR_HEIGHT + BOTTOM_BAR_HEIGHT + STATUS_BARHEIGHT+ SEEK_BAR) * scaledDensity - BORDER_HEIGHT))) / 3;
        // Centers the square border horizontally: with width 480 and border 330, (480-330)>>1 = 75
        // on each side.
        int leftMargin = (SCREEN_WIDTH - BORDER_HEIGHT) >> 1;
		rl.setMargins(leftMargin, TOPMARGIN, leftMargin, TOPMARGIN);
		relativeLayout01.setLayoutParams(rl);
    }
    
    /**
     * 初始化游动条并设置其时间间隔
     */
    private void initSeekBar(){
    	LinearLayout ll = (LinearLayout) findViewById(R.id.blewRelv_gif);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
        // 20 dp side margins; the bottom margin reuses TOPMARGIN so the seek bar sits in the lower
        // part of the leftover space.
        int leftMargin = (int)(20 * scaledDensity);
        rl.setMargins(leftMargin, 0, leftMargin, TOPMARGIN);
        rl.addRule(RelativeLayout.BELOW,R.id.midRelv_gif1); 
        ll.setLayoutParams(rl);
        
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_gif);
		// The listener is attached after this call, so progress 50 does not change iInterval; it
		// stays 400 until the user moves the bar.
		seekBar.setProgress(50);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		       // Progress is taken in steps of 5: progress 0 gives (21-0)*50 = 1050, 50 gives
		       // 11*50 = 550, 100 gives 1*50 = 50. ETimerEvent picks up the change on its next
		       // tick.
		       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		    	   // progress(0-100) -> 1050-50
		    	   iInterval = (21 - progress / 5) * 50;
		       }
		 
		       public void onStartTrackingTouch(SeekBar seekBar) {}
		 
		       public void onStopTrackingTouch(SeekBar seekBar) {}
		});
    }
    
    /**
     * 初始化控件的可见性
     */
    private void initVisibility() {
    	findViewById(R.id.father_gif).setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Save and send stop the timer with release(); coming back from the share or login screens
        // restarts the animation.
        initGifThread();
    }
    
    /**
     * resVector数据填充
     */
	@Override
	public void staticData() {
		int length = 0;
		ArrayList<Uri> uriList = null;
		// MODE is static, so the mode chosen by another screen before launch decides the source
		// here; comeBack resets it to AUTO_MODE.
		switch (MODE) {
		case AUTO_MODE:
			if (NoSearchActivity.mMultiBitmapList != null && NoSearchActivity.mMultiBitmapList.size() > 0) {
	    		length = NoSearchActivity.mMultiBitmapList.size();
	    	} else {
	    		noUIThreadStopLoding();
	    		finish();
	    		return;
	    	}
			break;
		case HAND_MODE:
			uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    	// A missing EXTRA_STREAM list is treated as length 0, and both cases finish the
	    	// activity.
	    	length = uriList != null ? uriList.size() : 0;
	    	if (uriList == null || length == 0) {
	    		noUIThreadStopLoding();
	    		finish();
	    		return;
	    	}
			break;
		default:
			break;
		}
    	
    	// The 220x220 frame size is set before loading because hand-mode frames are shrunk and
    	// cropped to it.
    	frameWidth = 220;
		frameHeight = 220;
    	// resVector is static and is not cleared here, so frames are appended to whatever it
    	// already holds; comeBack and deleteVector are what empty it.
    	for(int i = 0; i < length; i++){
    		switch (MODE) {
    		case AUTO_MODE:
    			resVector.add(new ImageViewData(NoSearchActivity.mMultiBitmapList.get(i)));
    			break;
    		case HAND_MODE:
    			Bitmap uriForBitmap = getAlmostGifBitmap(uriList.get(i));
    			// An image that cannot be decoded gives no frame.
    			if (uriForBitmap == null) break;
    	    	/*新建画框*/
    			Bitmap gifBitmap = createGifBitmap(uriForBitmap);
    			uriForBitmap.recycle();
    			resVector.add(new ImageViewData(gifBitmap));
    			break;
    		default:
    			break;
    		}
        }
    	
    	switch (MODE) {
		case AUTO_MODE:
			// 删除图片List
			NoSearchActivity.mMultiBitmapList.clear();
			break;
		case HAND_MODE:
			break;
		default:
			break;
		}
    	
    	// In hand mode every URI may fail to decode, leaving no frames; the activity then
    	// finishes.
    	if (resVector.isEmpty()) {
    		noUIThreadStopLoding();
    		finish();
    		return;
    	}
    	ImageViewData ivd = resVector.elementAt(0);
    	//更换frameWidth && frameHeight 对第一张图片的宽高
		frameWidth = ivd.getBitmap().getWidth();
		frameHeight = ivd.getBitmap().getHeight();
    	
    	resId_Length = resVector.size();
    	resId_Cur = 0;
    	resId_Show = 0;
    	
    	// flag1数据
        for (int i = 0; i < resId_Length; i++) {
        	// flag1 holds one entry per frame; 0 means shown and 1 means hidden.
        	flag1.add(0);
        }
    	
        // Uses the base class's handler, which is separate from handler1.
        handler.sendEmptyMessage(0);
	}
    
	/**
	 * 开启GIF线程
	 */
	public void initGifThread(){
		/***
		 * gif动画使用Timer定时
		 */
		if (iTimer == null) {
			// The null check keeps repeated calls from starting a second timer; release() must
			// clear iTimer before a new interval can take effect.
			iTimer = new ETimer(this, iInterval);
			iTimer.Start(iInterval);
		}
	}

	/***
	 * gif动画的Timer定时回调
	 */
	@Override
    public void ETimerEvent() {
        if (resVector.size() != 0) {
            //切换时间改变后重启定时器
            if (iInterval_Old != iInterval) {
            	// The timer is rebuilt with the new iInterval: release() nulls iTimer so
            	// initGifThread creates a fresh one.
            	release();
            	initGifThread();
                iInterval_Old = iInterval;
            }
            // 循环显示
            resId_Show = (resId_Cur++) % resId_Length;
            // 跳过被取消的图片
            while (!resVector.elementAt(resId_Show).isVisiable()) {
            	// Hidden frames are skipped by advancing again; updateImageViewRes always leaves
            	// at least two frames visible, so the loop ends.
            	resId_Show = (resId_Cur++) % resId_Length;
            }
        } else {
        	return;
        }
        // The drawing itself happens in handler1 on the main thread.
        handler1.sendEmptyMessage(0);
    }
	
	private void release() {
		if (iTimer != null) {
			// Nulling the field lets initGifThread create a new timer later.
			iTimer.Stop();
			iTimer = null;
		}
	}

    /****内部应用类****/
    public static class ImageViewData {
    	/** 默认显示在ImageView上的图片*/
    	private Bitmap bitmap = null;
    	/**ImageView是否显示*/
    	private boolean isVisiable = true;
    	
    	/**
    	 * Holds one frame's bitmap plus the visibility flag that ETimerEvent reads to skip hidden
    	 * frames.
    	 */
    	public ImageViewData(Bitmap bitmap){
    		this.bitmap = bitmap;
    	}
    	
    	public Bitmap getBitmap() {
    		return bitmap;
    	}
    	
    	public boolean isVisiable(){
    		return isVisiable;
    	}
    	public void setVisiable(boolean isVisiable){
    		this.isVisiable = isVisiable;
    	}
    	public void recycleRes() {
    	    // recycleRes frees the bitmap and drops the reference; getBitmap returns null after
    	    // that.
    	    if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
    
    public void updateImageViewRes(int position){
    	// Only hiding (flag 0) is limited; showing a hidden frame is always allowed.
    	if (flag1.get(position) == 0) {
	    	int count = 0;
			// 判断是否可切换
			for(int i = 0; i < resVector.size(); i++) {
				if (resVector.elementAt(i).isVisiable()) {
					count ++;
				}
			}
			// At most two visible frames blocks hiding. Example: 3 frames all visible, hiding one
			// sees count 3 and succeeds; hiding another sees count 2 and only shows a toast.
			if (count <= 2) {
				NewToast.makeText(this, R.string.gif_message, Toast.LENGTH_SHORT, false).show();
	        	return;
	        }
		}
    	ImageViewData ivd = resVector.elementAt(position);
    	// The ImageViewData flag and flag1 are flipped together so the animation and the grid's
    	// check icon stay in step.
    	if(ivd.isVisiable()){
    		ivd.setVisiable(false);
    		resVector.setElementAt(ivd,position);
    		flag1.set(position, 1);
    	}else{
    		ivd.setVisiable(true);
    		resVector.setElementAt(ivd,position);
    		flag1.set(position, 0);
    	}
    }
    
    private boolean isResVectorNull() {
    	if (resVector.size() == 0) return true;
    	return false;
    }
    
    private void initGridView(){
        LinearLayout ll1 = (LinearLayout)findViewById(R.id.ll_gif);
        //LinearLayout
        LinearLayout ll = new LinearLayout(this);
        // Width is 68 dp per frame (58 dp column plus 10 dp spacing). With 5 frames at density 1.5
        // that is 510 px, and AUTO_FIT gives (510+15)/(87+15) = 5 columns, so all thumbnails sit
        // in one row.
        int width = (int) ((resVector.size() * 10 + resVector.size() * 58) * scaledDensity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        //GridView
		gv = new GridView(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gv.setLayoutParams(lp2);
		gv.setHorizontalSpacing((int)(10 * scaledDensity));/*每列的间距*/
		gv.setColumnWidth((int)(58 * scaledDensity));/*每列的内容宽度*/
		gv.setNumColumns(GridView.AUTO_FIT);/*每列的排列宽度自动适应*/
		gv.setSelector(R.drawable.transparent);/*去除默认点击效果*/
		
		ll.addView(gv);
		ll1.addView(ll);
        
        gv.setAdapter(new ImageAdapter(this,1));
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 进行选择切换
                changeGridViewPosition(position);
            }
        });
    }

    /**
     * 切换gridview选中的位置
     * @param gridViewPosition
     */
    public void changeGridViewPosition(int gridViewPosition) {
    	updateImageViewRes(gridViewPosition);
        // Redraws the visible cells so the check icons reflect the new flag1 values.
        gv.invalidateViews();
    }
    
    @Override
	public int getImageLength() {
		return resId_Length;
	}

	@Override
	protected void comeBack() {
		if(gv != null){
			// Teardown order: views, then memory, then the shared vector and static MODE, then the
			// timer before finishing.
			gv.removeAllViewsInLayout();
		}
    	clearMemory();
		if(resVector != null){
			resVector.removeAllElements();
			resVector.clear();
		}
    	// Restores the static default so the next launch starts in auto mode.
    	MODE = AUTO_MODE;
		resId_Length = 0;
		if(flag1 != null){
			flag1.clear();
			flag1 = null;
		}	
		release();
		finish();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// The base thread is opened before super.onStart; start() also opens it during the first
		// launch.
		openMachiningImageBaseThread();
	    super.onStart();
	}
    
	public class ImageAdapter extends BaseAdapter {
        private int activity_Flag = 0;
        
        public ImageAdapter(Context c,int f) {
        	activity_Flag = f;
        	mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // The count is resId_Length, set at the end of staticData, so it stays 0 until frames
            // are loaded.
            return getImageLength();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


		private class ViewHolder {
			public ImageView iv; // 图片资源
			public ImageView iv_icon; // 选中图片
		}

		// 布局加载器
		private LayoutInflater mInflater;
		private ViewHolder holder;
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	switch (activity_Flag) {
				case 1:	
					// Only flag 1 inflates a layout; initGridView always passes 1.
					convertView = mInflater.inflate(R.drawable.gallery_image_process_gif, null);
					break;
				default:
					break;
				}
            	holder = new ViewHolder();
            	holder.iv = (ImageView) convertView.findViewById(R.id.imagallery_gif);
            	holder.iv_icon = (ImageView) convertView.findViewById(R.id.iconImageView_gif);
       			convertView.setTag(holder);
            } else {
            	// Recycled rows reuse the holder stored in the view's tag, so findViewById runs
            	// once per row view.
            	holder = (ViewHolder) convertView.getTag();
            }
            holder.iv.setImageBitmap(resVector.elementAt(position).getBitmap());
            // flag1 value 1 (hidden) removes the check icon from the thumbnail.
            if (flag1.get(position) == 1) {
            	holder.iv_icon.setVisibility(View.GONE);
            } else {
            	holder.iv_icon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
	
	/**
	 * 初始化生成GIF动画效果View
	 * @param bitmap
	 * @return
	 */
	private Bitmap createGifBitmap(Bitmap bitmap) {
    	// Center crop offsets. Example: a 300x240 bitmap with a 220x220 frame gives tempW 40 and
    	// tempH 10. Both sides must be at least the frame size, since Bitmap.createBitmap rejects
    	// a region that falls outside the source.
    	int tempW = ((bitmap.getWidth() - frameWidth) >> 1);
		int tempH = ((bitmap.getHeight() - frameHeight) >> 1);
        Bitmap newBit = Bitmap.createBitmap(bitmap, tempW, tempH, frameWidth, frameHeight);
        // The source bitmap is recycled here, so the caller must not draw it afterwards.
        bitmap.recycle();
        bitmap = null;
		return newBit;
    }
	
	/**
	 * 初始化GIF,HAND模式下Bitmap,不考虑剪切,做好旋转
	 * @param imageFilePath
	 * @return
	 */
	public Bitmap getAlmostGifBitmap(Uri imageFilePath) {
		// Decodes with a 480x480 bound, then reads the MediaStore orientation column for the same
		// URI.
		Bitmap bitmapFromSDcard = DanteUtils.loadSourceImage(this, imageFilePath, 480, 480);
        Bitmap tempBitmap = null;
        Cursor cursor = null;
        int degree = 0;
		try {
			String[] mOrientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
			cursor = MediaStore.Images.Media.query(getContentResolver(), imageFilePath, mOrientationColumn);
			if (cursor != null) {
			    cursor.moveToFirst();
			    degree = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        if (degree != 0) {
			tempBitmap = DanteUtils.postRotate(bitmapFromSDcard, degree);
		} else {
			tempBitmap = bitmapFromSDcard;
		}
        // A null decode with no rotation leaves tempBitmap null, and the caller gets null instead
        // of a frame.
        if (tempBitmap == null)return null;
        // Shrunk to the current frame size, 220x220 during loading, then the intermediate bitmap
        // is freed.
        Bitmap bitMap = DanteUtils.shrinkBitmap(tempBitmap, frameWidth, frameHeight, false);
        tempBitmap.recycle();
        tempBitmap = null;
        return bitMap;
    }
	
	public static void deleteVector() {
		if (resVector != null) {
			// Only empties the shared vector; unlike recycleRes it does not free the bitmaps.
			resVector.clear();
		}
	}
}
