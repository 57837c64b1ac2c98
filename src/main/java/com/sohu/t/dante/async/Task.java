/*
 * Base AsyncTask for queued work that holds a name, a queue type and a list of callbacks that
 * feedback notifies in order. Subclasses override doInBackground and the state checks.
 */
package com.sohu.t.dante.async;

import android.os.AsyncTask;

import com.sohu.t.dante.async.TaskManager.TaskType;

import java.util.Vector;

public class Task extends AsyncTask<Object, Object, Object> {
	private String taskName = "";		//任务名字
	private TaskType taskType; 			//任务类型
	/**
	 * A Vector, so each single add or remove is synchronized; setCallbackList lets tasks share one
	 * list object.
	 */
	private Vector<SimpleTaskCallback> callbackList;
	
	public Task( TaskType type, String taskName ) {
		this.taskName = taskName;
		this.taskType = type;
		callbackList = new Vector<SimpleTaskCallback>();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		System.out.println("----------->" + taskName + " 完成退出");
	}
	
	public void setCallbackList(Vector<SimpleTaskCallback> callbackList) {
		this.callbackList = callbackList;
	}

	public Vector<SimpleTaskCallback> getCallbackList() {
		return callbackList;
	}

	//添加ui反馈
	public void addCallback( SimpleTaskCallback callback ) {
		// Null and duplicate callbacks are ignored.
		if (callback != null && !callbackList.contains( callback )){
			callbackList.add( callback );
		}
	}
	
	//注销相同的ui反馈
	public void removeCallback( SimpleTaskCallback callback ) {
		callbackList.remove( callback );
	}
	
	//注销所有ui反馈
	public void removeAllCallback() {
		callbackList.removeAllElements();
	}
	
	//判断是否有UI反馈
	public boolean hasCallback() {
		return callbackList.size() > 0 ;
	}
	
	//获取任务类型
	public TaskType getTaskType() {
		return taskType;
	}
	
	//获取任务名字
	public String getTaskName() {
		return taskName;
	}

	public void feedback( Object result ) {
		// MaintainUploadTask calls this from onProgressUpdate and SingleHttpTask from
		// onPostExecute, both on the UI thread.
		for( SimpleTaskCallback callback : getCallbackList() ) {
			callback.feedback( result );
		}
	}
	
	/**
	 * 任务停止时
	 */
	public void cancelTask(){
		cancel( true );
	}
	
	/**
	 * Reflects the AsyncTask status; MaintainUploadTask overrides it with its upload state.
	 */
	public boolean isRunning() {
		return getStatus() == Status.RUNNING ;
	}

	public boolean isWaiting() {
		return getStatus() == Status.PENDING ;
	}
	
	public boolean isFinished() {
		return getStatus() == Status.FINISHED  ;
	}

}
