/*
 * Mutable state of one chunked file upload. RequestData.getMBlogMaintainRequest reads sendSize,
 * sendText, session, the coordinates, isFileEnd, isShare and appIds from it to build each chunk
 * request. A new instance starts in STATE_WAITING with leftSeconds -1 and its own
 * HttpResponseData. cloneData relies on Object.clone, which copies fields shallowly, so a copy
 * shares httpData and other referenced objects with the original. toString builds a readable
 * Chinese report; sizes are treated as bytes and shown in whole kilobytes.
 */
package com.sohu.t.dante.http;

import android.text.TextUtils;

public class MaintainStatusData implements Cloneable{
	public MaintainStatusData(){
		this.state = UploadState.STATE_WAITING;
		this.leftSeconds = -1;
		this.httpData = new HttpResponseData();
	}
	
	
	public UploadState state;//传输状态
	public int progress;//传输进度
	public boolean isFileEnd;//文件是否传输完毕
	public String appIds;//需要发到的平台
	public boolean isShare;//是否同时转发
	public String isDelete;
	public String session;//session
	public long totalSize;//总大小
	public long sendSize;//已经传输的数据量
	public String filePath;//文件本地路径
	public String taskName;//任务名称
	public String sendText;//发送的文本
	public String videoId;// ID号
	public float speedAll;//总平均上传速度
	public float speedHttp;//http上传速度
	public long leftSize;//剩余没有传输的数据量
	public int leftSeconds;//传输结束剩余时间，-1表示未知
	public long lastUploadTime;//上次传输开始时间
	public int retryTimes;//传输出错重试的次数
	public FileType uploadType;
	public String latitude;//纬度信息
	public String longitude;//经度信息
	public HttpResponseData httpData;

	public boolean showDebugMsg;// 是否显示调试信息
	public String errorMsg;// 错误信息
	public String debugMsg;// 调试信息
	
	/**
	 * The catch cannot fire because the class implements Cloneable, so in practice a copy is
	 * always returned.
	 */
	public MaintainStatusData cloneData(){
		MaintainStatusData statusData = null;
		try {
			statusData =(MaintainStatusData)this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return statusData;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("状态：")
			.append(state)
			.append("\n是否结束：")
			.append(state == UploadState.STATE_FINISH?"是":"否")
			.append("\nsession：")
			.append(session)
			.append("\n进度：")
			.append(progress)
			.append("%\n剩余时间：")
			.append(leftSeconds==-1?"未知":""+leftSeconds+"s")
			.append("\n速度：")
			.append(speedAll)
			.append("k/s  ")
			.append(speedHttp)
			.append("k/s  ")
			.append("\n文件大小：")
			.append(totalSize/1024)
			.append("k\n已发送：")
			.append(sendSize/1024)
			.append("k\n剩余大小：")
			.append(leftSize/1024)
			.append("k\n错误信息：")
			.append(TextUtils.isEmpty(errorMsg)?"无":errorMsg)
			.append("\n调试信息：")
			.append(TextUtils.isEmpty(debugMsg)?"无":debugMsg);
		return sb.toString();
	}

	public enum FileType {
		TYPE_IMAGE, // 图片
		TYPE_VIDEO  // 视频
	}

	public enum UploadState{
		STATE_WAITING, // 准备发送
		STATE_UPLOADING_NORMAL, // 正常发送中
		STATE_UPLOADING_ERROR, // 正常发送错误
		STATE_CRASH_ERROR,// 应用崩溃错误
		STATE_PAUSE, // 传输中断
		STATE_EXAMINE, // 正在审核
		STATE_EXAMINE_FAILED, // 审核失败
		STATE_FINISH // 发送完成
	}
}
