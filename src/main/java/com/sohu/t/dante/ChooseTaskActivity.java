/*
 * Screen for picking a local image or video to share, opening the task list or account screens, or
 * running a test animation. The chosen file type is kept in uploadType, saved across recreation
 * and passed with the picked uri to ShareActivity. feedback only logs HTTP replies. When destroyed
 * for good, not for a configuration change, it stops task threads, saves maintain tasks, closes
 * the database and exits the process.
 */
package com.sohu.t.dante;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.tools.Util;

public class ChooseTaskActivity extends BaseActivity implements SimpleTaskCallback{
	
	/**
	 * Set before the picker opens and needed when it returns, so it is saved with the instance
	 * state in case the activity is recreated meanwhile.
	 */
	private MaintainStatusData.FileType uploadType;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("ChooseTaskActivity----------->onCreate");
		setContentView(R.layout.test_main);
		System.out.println(savedInstanceState==null?"kkk":"保存----------->"+savedInstanceState.getString("as"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("ChooseTaskActivity----------->onSaveInstanceState");
		outState.putString("as", "hahahha");
		// Same key as the extra later handed to ShareActivity.
		outState.putSerializable("share_upload_type", uploadType);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		System.out.println("ChooseTaskActivity----------->onRestoreInstanceState");
		uploadType = (MaintainStatusData.FileType)savedInstanceState.getSerializable("share_upload_type");
	}
	
	/**
	 * Identifies the clicked button by comparing it against each looked-up view; both pickers
	 * share request code 1, so uploadType tells image from video.
	 */
	public void OnBtnClick(View v){
		Button localImageBtn = (Button)findViewById(R.id.add_local_img_task);
		Button localVideoBtn = (Button)findViewById(R.id.add_local_video_task);
		Button gotoTask = (Button)findViewById(R.id.goto_task);
		Button gotoSetting = (Button)findViewById(R.id.goto_setting);
		Button clearBtn = (Button)findViewById(R.id.clear);
		Button showBtn = (Button)findViewById(R.id.show);
		Button btnDH = (Button)findViewById(R.id.btn_dh);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		if(v==localImageBtn){
			intent.setType("image/*"); 
			uploadType = MaintainStatusData.FileType.TYPE_IMAGE;
			startActivityForResult(intent, 1);
		}else if(v==localVideoBtn){
			intent.setType("video/*");
			uploadType = MaintainStatusData.FileType.TYPE_VIDEO;
			startActivityForResult(intent, 1);
		}else if(v==gotoTask){
			Intent taskIntent = new Intent(this,TaskActivity.class);
			startActivity(taskIntent);
		}else if(v==gotoSetting){
			Intent settingIntent = new Intent(this,AccountActivity.class);
			startActivity(settingIntent);
		}else if(v==btnDH){
			
			// Moves gotoTask 100 pixels down over two seconds and keeps it at the end position.
			TranslateAnimation an = new TranslateAnimation(0,0,0,100);
			an.setDuration(2000);
			an.setFillAfter(true);
			gotoTask.startAnimation(an);
			
		}
	}
	
	@Override
	public void feedback(Object data) {
		HttpResponseData httpData = (HttpResponseData)data;
		if(httpData.isSuccess()){
			System.out.println("----------->"+httpData.data.toString());
		}else{
			// The failure branch logs both the error message and the response data.
			System.out.println("----------->"+httpData.errorMsg+"\n"+httpData.data.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){// 只需要暂存一个Intent，出错在另一个Activity提示
			Uri uri = data.getData();
			// The path is only used to confirm the uri maps to a file; ShareActivity receives the
			// uri, and an empty path opens nothing.
			String path = Util.pathFromUri(uri);
			if(!TextUtils.isEmpty(path)){
				Intent intent = new Intent(this, ShareActivity.class);
				intent.setData(uri);
				intent.putExtra("share_upload_type", uploadType);
				startActivity(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A rotation recreates the activity, so teardown is skipped and tasks keep running.
		if(isChangingConfigurations()) return;// recreated after a rotation: the app goes on
		TaskManager.setStopTask(true);// 一定要线程结束后再关数据库
		DB.saveMaintainTask();// 否则会出现什么null之类的错误
		DB.closeDB();
		// Ends the whole process once tasks are stopped and data is saved and closed.
		System.exit(0);
	}

}
