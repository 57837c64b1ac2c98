/*
 * Sends one prepared HTTP request in the background and retries until it succeeds. It then hands
 * the response to the callbacks and removes the task from its queue.
 */
package com.sohu.t.dante.async;

import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;

import org.apache.http.client.methods.HttpRequestBase;

public class SingleHttpTask extends Task
{
	private HttpRequestBase request;
	private boolean isBinary;
	
	public SingleHttpTask( String taskName, HttpRequestBase request, boolean isBinary ) {
		super( TaskManager.TaskType.TYPE_HTTP_SIMPLE, taskName );
		this.request = request;
		this.isBinary = isBinary;
	}

	private static final int RETRY_MAX = 3;

	@Override
	protected Object doInBackground(Object... params) {
		int times = 0;
		HttpResponseData httpData = null;
		// Makes at most RETRY_MAX attempts, each with a fresh response object; the last response
		// is returned even if every attempt failed.
		while( times++ < RETRY_MAX ) {
			httpData = new HttpResponseData();
			Http.connServer(request, httpData, isBinary);
			if(httpData.isSuccess()) {
				break;
			}
		}
		return httpData;
	}
	
	/**
	 * 单网络外抛反馈结果后，Task退出队列
	 */
	@Override
	protected void onPostExecute(Object result) {
		feedback(result);
		TaskManager.removeTask(getTaskType(), this, true);
	}
	
	/**
	 * 任务停止时，移除所有回调并退出队列
	 */
	public void cancelTask(){
		// Callbacks are cleared before cancelling, and the task also leaves its queue here.
		removeAllCallback();
		super.cancelTask();
		TaskManager.removeTask(getTaskType(), this, true);
	}

	public String getUrl() {
		return request.getURI().toString();
	}
}
