/*
 * Application singleton that sets up the database, HTTP, config, task and thumbnail subsystems
 * once, then keeps them in step with network, shutdown and SD card events. onCreate stores the
 * instance for getInstance and runs init, whose order matters: task data is checked only after DB,
 * APNManager, Http and Config exist, and TaskManager starts after that check. Network state is
 * written into Config before deciding whether to resume maintain tasks. Connectivity, telephony,
 * shutdown and media receivers funnel into Config, TaskManager, DB and registered SD card
 * listeners. A version request posted at startup returns through feedback.
 */
package com.sohu.t.dante;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.APNManager;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.ApnUtil;
import com.sohu.t.dante.view.ThumbnailManager;

import java.util.HashMap;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 这里作为全局入口，应做全局初始化
 * 
 * 主要作用： 
 * 1.初始化数据库：加载所有任务数据等
 * 2.监听apn网络变化
 * 3.程序结束时销毁全局变量所起线程，等
 * 4.控制网络回调
 * 5.检查最新版本信息
 * 
 *
 */
public class App extends Application implements Thread.UncaughtExceptionHandler, SimpleTaskCallback {
	
	public boolean isExit;
	
	/**
	 * Set in onCreate, so getInstance returns null until the platform has created the application.
	 */
	private static App app;
	
	public APNManager apnManager;
	
	public BroadcastReceiver conReceiver;
	
	public BroadcastReceiver shutdownReceiver;
	
	/**
	 * Set true at the start of init, before any work, so a repeated or reentrant init call returns
	 * at once.
	 */
	public boolean isInited;
	
	private TelephonyManager telephonyManager;
	
	/**
	 * Grows by one line per data connection state change reported by phoneStateListener.
	 */
	public static String debug = "";
	
	public BroadcastReceiver sdcardListener = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Detects transitions by comparing the live mount state with the last recorded one;
			// broadcasts that leave availability unchanged, such as a scanner event while mounted,
			// only refresh the flag.
			if(!isSdcardExist()&&sdcardExist){
				// 可用到不可用
				System.out.println("----------->sdcard移除");
				// On removal the maintain tasks are dropped from TaskManager before listeners are
				// told the card is gone.
				TaskManager.removeAllMaintainTask();
				for(SDCardStateChangedLisener listener:sdcardStateChangedLiseneres){
					listener.sdcardDisable();
				}
			}else if(isSdcardExist()&&!sdcardExist){
				// 不可用到可用
				System.out.println("----------->sdcard安装");
				// The stop flag is cleared before tasks are recovered from DB so the recovered
				// tasks are allowed to run.
				TaskManager.setStopTask(false);
				DB.recoverMaintainTask();
				for(SDCardStateChangedLisener listener:sdcardStateChangedLiseneres){
					listener.sdcardEnable();
				}
			}
			// Recorded after the listeners run so the next broadcast compares against this state.
			sdcardExist = isSdcardExist();
			System.out.println("action----------->" + action+", "+sdcardExist);
		}
		
	};
	
	/**
	 * Last seen mount state, seeded in init before the media receiver is registered.
	 */
	private boolean sdcardExist;
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener(){
		
		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
			debug += "\nphoneStateListener----------->"+state;
			// Same handling as the connectivity receiver: Config re-evaluates network state.
			Config.netStateChanged();
		}
	};
	
	/**
	 * Listeners told about SD card transitions; created at the end of init.
	 */
	private Vector<SDCardStateChangedLisener> sdcardStateChangedLiseneres;
	
	public interface SDCardStateChangedLisener{
		public void sdcardDisable();
		public void sdcardEnable();
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		System.out.println("----------->App onCreate");
		init();
	}
	
	/**
	 * 程序是否已初始化
	 */
	public boolean isInited(){
		return isInited;
	}
	
	public void init(){
		if(!isInited){
			isInited = true;
			isExit = false;
			// Seeds the starting mount state so the first media broadcast can tell whether
			// availability changed.
			sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			System.out.println("----------->App init");
			DB.init();
			apnManager = new APNManager(this);
			Http.init();
			Config.init();
			/***************** init所有组件后校验数据开始 ******************************/
			DB.checkTaskData();
			/***************** 校验数据结束，之后才可初始化TaskManager ******************************/
			TaskManager.init();
			ThumbnailManager.init();
			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// checkNet also sets or clears the Http proxy as a side effect, so this line fixes the
			// startup proxy.
			Config.isNetEnable = checkNet();
			Config.isWifiConnected = checkWifi();
			// Resumes unless wifi-only uploading is on and wifi is down: onlyUploadInWifi=true
			// with wifi off skips the resume, while onlyUploadInWifi=false resumes whatever the
			// network.
			if(!(Config.onlyUploadInWifi&&!Config.isWifiConnected)){// 如果不是（只在wifi下才能上传图片或视频并且现在不是wifi）
				TaskManager.tryResumeMaintainTask();
			}
			/***************** 注册网络监听开始 ******************************/
			conReceiver = new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					Config.netStateChanged();
				}
				
			};
			registerReceiver(conReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			/***************** 注册网络监听结束 ******************************/
			shutdownReceiver = new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Only the shutdown action triggers the boot state save and Config.exit.
					if(action.equals(Intent.ACTION_SHUTDOWN)){
						System.out.println("----------->关机关机关机关机关机关机");
						Config.saveBootState(false);
						Config.exit();
					}
				}
				
			};
			registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
			/***************** 注册关机监听结束 ******************************/
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			// Startup version check: a GET with no parameters; the check time is stored before the
			// task is posted, and the reply reaches feedback.
			String url = "http://inner.example/paike/version.json";
			HashMap<String, String> parsMap = new HashMap<String, String>();
			HttpRequestBase request = RequestData.getMBlogBasicRequest(url, Http.HttpMethod.GET, parsMap, null);
			Config.setLastCheckUpdateTime(System.currentTimeMillis());
			TaskManager.postSimpleHttpTask(request, this, false);
			registerSDCardListener();
			sdcardStateChangedLiseneres = new Vector<SDCardStateChangedLisener>();
		}
	}
	
	public boolean isSdcardExist(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Skips a listener already present by equals, so each one is notified once per transition;
	 * requires init to have created the list.
	 */
	public void addSDCardListener(SDCardStateChangedLisener listener){
		if(!sdcardStateChangedLiseneres.contains(listener)){
			sdcardStateChangedLiseneres.addElement(listener);
		}
	}
	
	public void removeSDCardListener(SDCardStateChangedLisener listener){
		sdcardStateChangedLiseneres.removeElement(listener);
	}
	
	private void registerSDCardListener(){
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);//SD卡已接入  
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);// SD卡开始扫描  
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);// SD卡完成扫描  
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);// SD卡被移除  
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);// SD卡完成卸载  
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);// SD卡为损坏或未格式化  
		// Media broadcasts carry a file URI, so without this scheme the filter would match none of
		// them.
		iFilter.addDataScheme("file");// 必须
		registerReceiver(sdcardListener, iFilter);
	}

	@Override
	public void feedback(Object data) {
		// Concatenating with "" turns a null body into the text "null"; only a successful response
		// is passed to Config.checkUpdateNeeded.
		HttpResponseData httpData = (HttpResponseData)data;
		String content = ""+httpData.data;
		if(httpData.isSuccess()){
			Config.checkUpdateNeeded(content);
			System.out.println("----------->"+content);
		}else{
			System.out.println("----------->更新错误 "+httpData.errorMsg);
		}
	}
	
	public TelephonyManager getTelephonyManager(){
		// Fetched lazily for callers that arrive before init has set it.
		if(telephonyManager==null){
			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}
	
	/**
	 * 检查网络
	 * @return true:网络可连接
	 */
	public boolean checkNet(){
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);   
        NetworkInfo mNetworkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The proxy is taken from the APN only while mobile data is actually connected; otherwise
        // it is cleared.
        if(mNetworkInfo != null && mNetworkInfo.isConnected()){//当手机处于wap模式的时候，需要设置为APN的IP地址及端口
        	Http.setProxy(ApnUtil.getProxy(getInstance()));
        }else{
        	Http.setProxy(null);
        }
        // Connecting counts as available: mobile connecting but not yet connected returns true
        // with the proxy cleared.
        return (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting())||wifiNetworkInfo.isConnectedOrConnecting();
	}
	
	public boolean checkWifi(){
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);   
        NetworkInfo wifiNetworkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Requires a full connection, unlike checkNet, which also accepts connecting.
        return wifiNetworkInfo.isConnected();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println("----------->App onLowMemory");
	}
	
	public static App getInstance(){
		return app;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Config.exit();
		System.out.println("----------->App onTerminate");
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		System.out.println("----------->App "+ex.toString());
		ex.printStackTrace();
		Config.exit();
		android.os.Process.killProcess(android.os.Process.myPid());
	  	System.exit(0);
	}
}
