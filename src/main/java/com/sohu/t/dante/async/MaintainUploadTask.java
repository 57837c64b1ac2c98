/*
 * Uploads a local media file to a server in chunks on a background thread, resuming from the sent
 * offset kept in the shared status record. doInBackground reads a chunk, sends it, checks the
 * session value in the server's reply, and sizes the next chunk from the measured speed. Read or
 * reply errors reopen the stream and retry up to a limit. Each state change goes through publish,
 * which waits for blocking UI callbacks. onProgressUpdate then runs on the UI thread to reorder
 * the maintain queue, start the next paused or waiting task, show a toast and call
 * DB.saveMaintainTask.
 */
package com.sohu.t.dante.async;

import android.net.Uri;
import android.text.TextUtils;

import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.utils.FileIOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 多媒体上传任务
 */
public class MaintainUploadTask extends Task {
	
	/**
	 * Starting and reset chunk size in bytes (10240); adaptive sizing clamps chunks between a
	 * tenth of this (1024) and a hundred times it (1024000).
	 */
	private final static int ORIGINAL_SIZE = 10*1024;				//默认的原始文件块大小
	/**
	 * Consecutive failed chunks allowed; the fourth error in a row turns the task into a crash
	 * error.
	 */
	private final static int MAX_RETRY_TIMES = 3;					//最多重传次数
	
	private String url;												//上传服务器地址
	/**
	 * Progress record shared with the UI and with DB.saveCompleteTask; its state field drives the
	 * upload loop, isRunning and the queue reordering.
	 */
	public MaintainStatusData statusData;							//多媒体上传的状态信息
	/**
	 * Bytes read per request; recomputed after each request that gets a reply, and reset to
	 * ORIGINAL_SIZE after an error.
	 */
	public int chunkSize = ORIGINAL_SIZE;							//初始化分块大小
	
	public MaintainUploadTask(String url, MaintainStatusData data) {
		super(TaskManager.TaskType.TYPE_HTTP_MAINTAIN, data.taskName);
		this.url = url;
		this.statusData = data;
	}
	
	public MaintainStatusData getStatusData() {
		return statusData;
	}

	/**
	 * 克隆该任务，并重置当前状态信息
	 */
	protected MaintainUploadTask cloneTask() {
		// An AsyncTask can execute only once, so a paused task is restarted through a fresh copy.
		// The counters are reset on this record before cloning so the copy starts with no error
		// text, no retries and unknown remaining time. The copy shares this task's callback list
		// object.
		statusData.errorMsg = "";
		statusData.debugMsg = "";
		statusData.retryTimes = 0;
		statusData.speedAll = 0;
		statusData.leftSeconds = -1;
		MaintainStatusData data = statusData.cloneData();
		MaintainUploadTask task = new MaintainUploadTask(url, data);
		task.setCallbackList(getCallbackList());
		return task;
	}
	
	/**
	 * Returns null on every path; results reach the UI only through statusData and publish. The
	 * first publish happens before any file check so the UI sees the task start.
	 */
	protected Object doInBackground( Object... params ) {
		
		//准备进入任务
		publish();
		
		// filePath holds a URI string, which is turned into a filesystem path before the file is
		// opened.
		File file = new File( Util.pathFromUri( Uri.parse(statusData.filePath)) );
		
		//如果文件不存在，直接退出
		if( !file.exists() ) {
			statusData.state = UploadState.STATE_CRASH_ERROR;
			statusData.errorMsg = "文件不存在:" + statusData.filePath;
			publish();
			return null;
		}
		//发生改变不续传
		long size = file.length();
		// A totalSize of 0 means the upload never started. Otherwise a different length means the
		// file changed since sendSize was recorded, so resuming would send the wrong bytes.
		if( statusData.totalSize != 0 && size != statusData.totalSize ) {
			statusData.state = UploadState.STATE_CRASH_ERROR;
			statusData.errorMsg = "文件错误:" + statusData.filePath;
			publish();
			return null;
		}
		
		//原始文件
		statusData.totalSize = size;
		
		//取文件名：任务名加原文件扩展名
		String fileName = file.getName();
		// Example: task name t1 and file clip.mp4 give t1.mp4; a file name with no dot gives just
		// t1.
		int dotIndex = fileName.lastIndexOf(".");
		fileName = getTaskName() + (dotIndex >= 0 ? fileName.substring(dotIndex) : "");

		FileInputStream fileInputStream = null;
		int len = 0;
		System.out.println("isRunning()----------->" + isRunning());
		System.out.println("TaskManager.stopAllMaintainTask----------->" + TaskManager.stopAllMaintainTask);
		TaskManager.setStopTask(false);
		// Runs while the state is normal or uploading-error, one chunk per pass; an error pass
		// loops back, and the state is reset to normal at the top.
		while(isRunning() && !TaskManager.stopAllMaintainTask) {
			statusData.state = UploadState.STATE_UPLOADING_NORMAL;
			Vector<Task> taskArray = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
			// Stops quietly once the task is no longer in the maintain queue.
			if (!taskArray.contains(MaintainUploadTask.this)){
				break;
			}
			long startAllTime = System.currentTimeMillis();
			// The stream is null on the first pass and after every error, so it is reopened here
			// and positioned at sendSize, which an error498 reply may have moved.
			if (fileInputStream == null){
				try {
					fileInputStream = new FileInputStream(file);
					fileInputStream.skip(statusData.sendSize);
				} catch (Exception e) {
					statusData.state = UploadState.STATE_CRASH_ERROR;
					statusData.errorMsg += ", IOException:skip" + e.toString();
					e.printStackTrace();
					try {
						if (fileInputStream != null){
							fileInputStream.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					publish();
					return null;
				}
			}
			
			//执行请求
			byte[] data = new byte[chunkSize];

			try {
				// Reads at most chunkSize bytes; -1 means end of file.
				len = fileInputStream.read(data);
			} catch (Exception e) {
				statusData.state = UploadState.STATE_UPLOADING_ERROR;
				statusData.errorMsg += ", IOException:read" + e.toString();
				e.printStackTrace();
			}
			// A pause or cancel from another thread ends the loop. Any other state than normal at
			// this point is treated as a read error.
			if (!isRunning())
				break;
			if (statusData.state != UploadState.STATE_UPLOADING_NORMAL){
				statusData.state = UploadState.STATE_UPLOADING_ERROR;
				statusData.errorMsg = "文件流读取错误";
			}
			else if (len <= 0){
				//文件已读完
				if (statusData.uploadType == FileType.TYPE_IMAGE)
					statusData.state = UploadState.STATE_FINISH;
				else if (statusData.uploadType == FileType.TYPE_VIDEO)
					statusData.state = UploadState.STATE_EXAMINE;
				statusData.debugMsg += ", 读取结束";
			}
			else {
				// Marks the last chunk by a short read or by reaching totalSize exactly, e.g.
				// totalSize 20480 sent as two 10240-byte chunks ends on the second.
				statusData.isFileEnd = len < chunkSize || (statusData.sendSize + len) == statusData.totalSize;
				// The 0 and len arguments select only the bytes actually read into data.
				HttpRequestBase request = RequestData.getMBlogMaintainRequest(url, fileName, data, 0, len, statusData);
				
				long requestTime = System.currentTimeMillis();
				statusData.lastUploadTime = requestTime;
				// The reply and any error text are read back from statusData.httpData below. A
				// state other than normal after the request ends the loop without touching
				// progress; pauseTask and cancelTask set such states.
				Http.connServer(request, statusData.httpData, false);
				if (statusData.state != UploadState.STATE_UPLOADING_NORMAL)
					break;
				// Speed in KB per second is bytes*1000/1024 over elapsed milliseconds, with the
				// integer division done before the cast. For example, 10240 bytes in 500 ms give
				// 10000/500 = 20.0.
				statusData.speedHttp = (float)(len*1000/1024) / (System.currentTimeMillis() - requestTime);
				// The next chunk holds about one second of data at that speed: 20.0 gives 20480
				// bytes. A zero elapsed time gives infinite speed, which the cast turns into
				// Integer.MAX_VALUE and the clamp cuts to 1024000.
				chunkSize = (int)(statusData.speedHttp*1024);
				if (chunkSize < ORIGINAL_SIZE/10)
					chunkSize = ORIGINAL_SIZE/10;
				else if (chunkSize > 100*ORIGINAL_SIZE)
					chunkSize = 100*ORIGINAL_SIZE;

				// Messages are cleared after each request so only this chunk's errors remain.
				statusData.errorMsg = "";
				statusData.debugMsg = "";
				if (!TextUtils.isEmpty(statusData.httpData.errorMsg)){
					statusData.state = UploadState.STATE_UPLOADING_ERROR;
					statusData.errorMsg += ", 块传输错误" + statusData.httpData.errorMsg;
				}
				else if (TextUtils.isEmpty((String)statusData.httpData.data)){
					statusData.state = UploadState.STATE_UPLOADING_ERROR;
					statusData.errorMsg += ", 服务器响应数据为空";
				}
				else {
					System.out.println("----------->" + statusData.httpData.data.toString());
					// The session value decides the outcome. error304 ends the upload, and
					// error498 followed by a number moves the offset. Any other value is the
					// upload session id.
					String session = JsonHandler.getSession(statusData.httpData.data.toString());
					if (TextUtils.isEmpty(session)){
						statusData.state = UploadState.STATE_UPLOADING_ERROR;
						statusData.errorMsg += ", 服务器响应数据格式错误: " + statusData.httpData.data.toString();
					}
					else if (session.equals("error304")){
						// error304 means the server holds the whole file; a video also takes its
						// id from the reply and moves to review.
						if (statusData.uploadType == FileType.TYPE_IMAGE)
							statusData.state = UploadState.STATE_FINISH;
						else if (statusData.uploadType == FileType.TYPE_VIDEO){
							statusData.state = UploadState.STATE_EXAMINE;
							statusData.videoId = JsonHandler.getVideoId(statusData.httpData.data.toString());
						}
					}
					else if (session.startsWith("error498")){
						statusData.state = UploadState.STATE_UPLOADING_ERROR;
						statusData.errorMsg += ", 上传文件的起始位置大于服务器本地文件的大小";
						// The digits after error498 become the new offset, e.g. error49840960 sets
						// sendSize to 40960; the error path then reopens the stream and skips to
						// it.
						statusData.sendSize = Long.parseLong(session.substring("error498".length()));
					}
					else if (statusData.isFileEnd){
						statusData.state = UploadState.STATE_UPLOADING_ERROR;
						statusData.errorMsg += ", 服务器未返回预期结尾标志: " + statusData.httpData.data.toString();
					}
					else if (TextUtils.isEmpty(statusData.session)){
						statusData.session = session;
					}
					else if (!statusData.session.equals(session)){
						statusData.state = UploadState.STATE_UPLOADING_ERROR;
						statusData.errorMsg += ", 服务器响应session不一致,期望值：" + statusData.session + ",实际值：" + session;
					}
				}
				// Progress advances only for an accepted chunk, which also clears the retry count.
				// Example: sendSize 20480 of totalSize 40960 gives progress 50.
				if (statusData.state == UploadState.STATE_UPLOADING_NORMAL){
					statusData.retryTimes = 0;
					statusData.sendSize += len;
					statusData.leftSize = statusData.totalSize - statusData.sendSize;
					statusData.progress = (int) (statusData.sendSize*100/statusData.totalSize);
					// Uses speedAll from the previous pass, because it is recomputed only after
					// this block.
					statusData.leftSeconds = (int) (statusData.leftSize / (statusData.speedAll*1024));
				}
			}
			// Overall speed for the pass, covering both read and request time, in the same
			// KB-per-second form as speedHttp.
			statusData.speedAll = (float)(len*1000/1024) / (System.currentTimeMillis() - startAllTime);
			// Running and error states are published only when a callback exists; the finish and
			// crash branches below publish anyway.
			if( (statusData.state == UploadState.STATE_UPLOADING_NORMAL || statusData.state == UploadState.STATE_UPLOADING_ERROR) 
					&& hasCallback()) publish();
			
			// An error closes the stream so the next pass reopens it at sendSize. It also drops
			// the speed and remaining time and starts again at the default chunk size.
			if( statusData.state == UploadState.STATE_UPLOADING_ERROR ) {
				System.out.println("----------->" + statusData.errorMsg);
				try {
					if (fileInputStream != null){
						fileInputStream.close();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				fileInputStream = null;
				statusData.speedAll = 0f;
				statusData.leftSeconds = -1;
				statusData.retryTimes++;
				chunkSize = ORIGINAL_SIZE;
				// With MAX_RETRY_TIMES 3, the fourth consecutive error ends the task as a crash.
				if( statusData.retryTimes > MAX_RETRY_TIMES ) {
					statusData.state = UploadState.STATE_CRASH_ERROR;
					statusData.errorMsg += ", 重传次数超过限制";
					statusData.speedHttp = 0;
					publish();
					break;
				}
				continue;
			}
			else if (statusData.state == UploadState.STATE_FINISH
					|| statusData.state == UploadState.STATE_EXAMINE) {
				// Finished and in-review both mean every byte is on the server, so the counters
				// are set to their complete values before the final publish.
				statusData.sendSize = statusData.totalSize;
				statusData.speedAll = 0;
				statusData.leftSize = 0;
				statusData.progress = 100;
				statusData.leftSeconds = 0;
				statusData.errorMsg = "";
				statusData.debugMsg = "";
				statusData.speedHttp = 0;
				publish();
				break;
			}
		}
		// Closes any stream still open when the loop exits by break or by its condition.
		if (fileInputStream != null){
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	//发布进度
	private void publish() {
		//等待UI回调解除阻塞（遍历副本：等待期间界面可能增减回调）
		for( SimpleTaskCallback callback : new Vector<SimpleTaskCallback>(getCallbackList()) ) {
			// Only SimpleUICallback instances can block; this background thread polls isBlock
			// every 100 ms until each one releases.
			if( callback instanceof SimpleUICallback ) {
				while( ((SimpleUICallback)callback).isBlock() ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// publishProgress makes AsyncTask run onProgressUpdate on the UI thread.
		publishProgress();
	}

	/**
	 * 根据任务状态处理上传完成、失败或进入审核
	 */
	protected void onProgressUpdate( Object... values ) {
		// A task no longer in the maintain queue does nothing here, not even feedback.
		Vector<Task> taskArray = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		if (!taskArray.contains(MaintainUploadTask.this)){
			return;
		}
		// A crashed or in-review task gives way to the other queued tasks, but only when there are
		// any.
		if( statusData.state == UploadState.STATE_CRASH_ERROR || statusData.state == UploadState.STATE_EXAMINE) {
			//移除任务后，开始队列中等待时间最长的任务
			System.out.println("----------->" + statusData.errorMsg);
			if (taskArray.size() > 1){
				synchronized(taskArray){
					//剔除当前任务
					taskArray.removeElement(MaintainUploadTask.this);
					//添加到最后一个不在审核状态的任务之后
					int position = 0;
					// Scans from the end for the last task not in review or failed review and
					// inserts this task right after it; with none found, position stays 0.
					// Example: [B in review, C paused] becomes [B, C, this].
					for (int i = taskArray.size() - 1;i >= 0;i--){
						MaintainUploadTask mTask = (MaintainUploadTask)taskArray.elementAt(i);
						if (mTask.statusData.state != UploadState.STATE_EXAMINE && mTask.statusData.state != UploadState.STATE_EXAMINE_FAILED){
							position = i + 1;
							break;
						}
					}
					taskArray.insertElementAt(MaintainUploadTask.this, position);
					
					//如果队列有在等待的任务，则执行等待时间最长的任务
					MaintainUploadTask mTask = (MaintainUploadTask)taskArray.elementAt(0);
					MaintainUploadTask task = mTask;
					if ( (!Config.onlyUploadInWifi || Config.isWifiConnected) &&
							(mTask.statusData.state == UploadState.STATE_PAUSE || mTask.statusData.state == UploadState.STATE_WAITING)){
						taskArray.remove(mTask);
						if( mTask.getStatusData().state != UploadState.STATE_WAITING ) {
							// A paused task has already run, so a clone replaces it; a waiting
							// task is executed directly.
							task = mTask.cloneTask();
						}
						taskArray.insertElementAt(task, 0);
						// State is set to normal before execute so the new task's upload loop
						// condition holds.
						task.getStatusData().state = UploadState.STATE_UPLOADING_NORMAL;
						task.execute();
					}
				}
			}
			
			if (statusData.state == UploadState.STATE_CRASH_ERROR){
				showToast(false);
			}
			else{
				showToast(true);
			}
			DB.saveMaintainTask();
		}
		else if( statusData.state == UploadState.STATE_FINISH ) {
			// The toast comes before removeTask because showToast does nothing for a task that has
			// left the queue.
			showToast(true);
			// An isDelete of "1" deletes the local file once the upload finishes.
			if (statusData.isDelete.equals("1")){
				FileIOHelper.deleteFile(Util.pathFromUri(Uri.parse(statusData.filePath)));
			}
			TaskManager.removeTask(getTaskType(), this, true);
			DB.saveMaintainTask();
			
			DB.saveCompleteTask(statusData);
		}
		// Callbacks get null after each handled state change.
		feedback(null);
	}
	
	/**
	 * 提示
	 */
	private void showToast(boolean mark){
		Vector<Task> taskArray = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		if (!taskArray.contains(MaintainUploadTask.this)){
			return;
		}
		// Appends the post text in quotes when present, e.g. -"hello".
		String text = TextUtils.isEmpty(statusData.sendText) ? "" : "-\"" + statusData.sendText + "\"";
		String toastMsg = "";
		if( statusData.state == UploadState.STATE_FINISH) {
			toastMsg = "上传成功" + text;
		} else if( statusData.state == UploadState.STATE_CRASH_ERROR ) {
			toastMsg = "上传失败" + text;
		} else if (statusData.state == UploadState.STATE_EXAMINE){
			toastMsg = "正在审核" + text;
		}
		BaseActivity.setToast(toastMsg, true);
	}
	
	//任务是否可以继续：暂停、失败或等待中
	public boolean canBeResumed(){
		return statusData.state == UploadState.STATE_PAUSE || statusData.state == UploadState.STATE_CRASH_ERROR 
				|| statusData.state == UploadState.STATE_WAITING;
		
	}
	
    //任务是否正在上传
	public boolean isRunning() {
		// Overrides Task.isRunning with the upload state instead of the AsyncTask status, so the
		// error state still counts as running while retries continue.
		return statusData.state == UploadState.STATE_UPLOADING_ERROR || statusData.state == UploadState.STATE_UPLOADING_NORMAL;
	}
	
	//任务是否可以暂停  条件：正在上传并且还没传结束
	public boolean canBePaused(){
		return isRunning() && !statusData.isFileEnd;
	}
	
    //任务是否可以响应上下文菜单：未在上传或文件还没传结束
	public boolean canBeResponseContextMenu(){
		// False only while the task is running and on its last chunk.
		return !isRunning() || !statusData.isFileEnd;
		
	}
	
	public void cancelTask() {
        super.cancelTask();
        // Crash state makes isRunning false, so the upload loop stops at its next check.
        statusData.state = UploadState.STATE_CRASH_ERROR;
    }

	public void pauseTask() {
		// The state is set before cancel(true) interrupts the worker, so the loop sees a
		// non-running state when its current step returns.
		statusData.state = UploadState.STATE_PAUSE;
		statusData.errorMsg = "";
		statusData.debugMsg = "暂停";
		statusData.retryTimes = 0;
		statusData.speedAll = 0;
		statusData.leftSeconds = -1;
		//结束任务
		cancel(true);
	}
}
