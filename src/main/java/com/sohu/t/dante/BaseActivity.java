/*
 * Base activity that owns the task progress view with id task_msg and a shared tip toast used
 * across screens. onResume finds the view, makes this the current activity and attaches the view
 * as a callback to every HTTP maintain task; onPause detaches it and clears the current activity.
 * A tip set while no activity can show it stays in strToast and is shown on the next resume or
 * checkNewToast. getCurTaskMsg builds a status line from the first maintain task.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.view.TaskMsgView;
import com.sohu.t.dante.view.TaskMsgViewL;
import com.sohu.t.dante.view.TaskMsgViewP;

import java.util.Vector;

/**
 * 弹出提示功能统一放在基类activity里 因为这两个功能在每个页面都会用到，并且有唯一性
 * 
 *
 */
public class BaseActivity extends Activity{
	
	/**
	 * Non-null only while a resumed activity has a task_msg view.
	 */
	private static BaseActivity curActivity;
	
	/**
	 * Pending tip text, cleared only once it is actually displayed.
	 */
	private static String strToast;

	public static String strMsg;
	
	public final static int MSG_HEIGHT = 30;
	
	public static final String DEFAULT_MSG = "上传队列";
	
	private TaskMsgView taskMsgView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(taskMsgView==null){
			// The view may be either subclass; a failed cast is caught and the other type is
			// tried.
			try{
				taskMsgView = (TaskMsgViewP)findViewById(R.id.task_msg);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(taskMsgView==null){
				try{
					taskMsgView = (TaskMsgViewL)findViewById(R.id.task_msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		if(taskMsgView!=null){// 所有布局以id"task_msg"控件为本类管理的控件
			// 在resume时，因为布局刚刚创建，所以起任务进度显示功能
			curActivity = this;
			// Added here and removed in onPause, so each resume and pause pair attaches the view
			// once and detaches it once.
			TaskManager.addCallbackToAllTask(taskMsgView, TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
			taskMsgView.refreshMsg();
			if(!TextUtils.isEmpty(strToast)){
				showToast(strToast);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(taskMsgView!=null){
			taskMsgView.reset();
			TaskManager.removeCallbackToAllTask(taskMsgView, TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
			curActivity = null;
			taskMsgView = null;
		}
	}
	
	/**
	 * 显示tip toast
	 * @param toast
	 */
	public static void setToast(String toast, boolean showNow){
		// The text is always kept; it is shown now only when asked and an activity is current,
		// otherwise it waits.
		strToast = toast;
		if(showNow&&curActivity!=null){
			showToast(toast);
		}
	}
	
	private static void showToast(String txt){
		// Reads curActivity's view, so it expects a current activity; a tip is skipped while one
		// is already showing and stays pending.
		if(curActivity.taskMsgView!=null&&!curActivity.taskMsgView.isShowToast()){
			curActivity.taskMsgView.showToast(txt);
			strToast = "";
		}
	}
	
	public static BaseActivity getCurAcitvity(){
		return curActivity;
	}
	
	/**
	 * 检查并显示新的提示
	 */
	public static void checkNewToast(){
		if(!TextUtils.isEmpty(strToast)){
			showToast(strToast);
		}
	}
	
	/**
	 * 获得当前正在进行的任务信息
	 * @return String
	 */
	public static String getCurTaskMsg(){
		String msg = DEFAULT_MSG;
		Vector<Task> mTaskV = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		// Only the first maintain task is checked: if it is uploading an image with text hi, the
		// result is 正在上传图片-"hi"; otherwise DEFAULT_MSG.
		if(mTaskV.size()>0){
			MaintainUploadTask mTask = (MaintainUploadTask)mTaskV.elementAt(0);
			if(mTask.getStatusData().state==MaintainStatusData.UploadState.STATE_UPLOADING_NORMAL){
				msg = "正在上传"+(mTask.getStatusData().uploadType==MaintainStatusData.FileType.TYPE_IMAGE?"图片":"视频")+(TextUtils.isEmpty(mTask.getStatusData().sendText)?"":"-\""+mTask.getStatusData().sendText+"\"");
			}
		}
		return msg;
	}
}
