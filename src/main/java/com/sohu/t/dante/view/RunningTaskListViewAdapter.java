/*
 * Backs a list of maintain-type upload tasks taken from TaskManager, building one row per task
 * with status text, progress, sizes, a thumbnail and a pause/resume button. The adapter keeps its
 * own Vector copy of the tasks. refreshData refills that copy and tells the list to redraw. Each
 * row's RunningTaskViewHolder binds one MaintainUploadTask, posts a thumbnail job when no icon is
 * cached, and wires clicks to preview the file or to pause or resume the task through TaskManager.
 * The context is cast to SimpleTaskCallback, SimpleUICallback and TaskActivity, so it must be all
 * three.
 */
package com.sohu.t.dante.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.t.dante.App;
import com.sohu.t.dante.ImgPreviewActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.TaskActivity;
import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.SimpleUICallback;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.utils.DanteUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Vector;

public class RunningTaskListViewAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Snapshot of the tasks; changes in TaskManager show up only after refreshData.
	 */
	private Vector<Task> taskList;

	public RunningTaskListViewAdapter(Context context) {
		super();
		this.context = context;
		taskList = new Vector<Task>();
		setData();
	}
	
	public void clear() {
		taskList.clear();
	}

	/**
	 * Clears first so repeated calls don't duplicate rows.
	 */
	private void setData() {
		taskList.clear();
		// Only the TYPE_HTTP_MAINTAIN entry of the task map is copied.
		Vector<Task> maintainTaskList = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		for(Task task : maintainTaskList)
			taskList.addElement(task);
	}
	
	/**
	 * Call after tasks are added, removed or change state, so the rows are rebuilt from
	 * TaskManager's current list.
	 */
	public void refreshData() {
		setData();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return taskList.size();
	}

	@Override
	public Object getItem(int position) {
		return taskList.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when the list is refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is not reused, so each row gets
		// its own holder and listeners.
		convertView = LayoutInflater.from(context).inflate(R.layout.running_task_row, null);

		RunningTaskViewHolder viewHolder = new RunningTaskViewHolder();
		viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
		viewHolder.imgVideoSign = (ImageView) convertView.findViewById(R.id.video_sign);
		viewHolder.imgGifSign = (ImageView) convertView.findViewById(R.id.gif_sign);
		viewHolder.uploadStatus = (TextView) convertView.findViewById(R.id.uploadStatus);
		viewHolder.uploadSize = (TextView) convertView.findViewById(R.id.uploadSize);
		viewHolder.uploadProgressNormal = (ProgressBar) convertView.findViewById(R.id.uploadProgress_normal);
		viewHolder.uploadProgressWaiting = (ProgressBar) convertView.findViewById(R.id.uploadProgress_waiting);
		viewHolder.uploadProgressError = (ProgressBar) convertView.findViewById(R.id.uploadProgress_error);
		viewHolder.uploadProgressExaming = (ProgressBar) convertView.findViewById(R.id.uploadProgress_examing);
		viewHolder.uploadText = (TextView) convertView.findViewById(R.id.uploadText);
		viewHolder.pausePlayBtn = (ImageButton) convertView.findViewById(R.id.pausePlayBtn);
		viewHolder.moreMsg = (TextView) convertView.findViewById(R.id.moreMsg);
		viewHolder.imgWaiting = (ProgressBar) convertView.findViewById(R.id.img_waiting);
		convertView.setTag(viewHolder);
		viewHolder.position = position;
		// Every task in the list is cast to MaintainUploadTask. The position is stored first
		// because setData reads it for paused rows.
		viewHolder.setData((MaintainUploadTask)taskList.elementAt(position));

		return convertView;
	}

	class RunningTaskViewHolder extends ViewHolder {
		public ImageButton pausePlayBtn;
		public TextView uploadStatus;
		public ProgressBar uploadProgressNormal;
		public ProgressBar uploadProgressWaiting;
		public ProgressBar uploadProgressError;
		public ProgressBar uploadProgressExaming;
		public int position;
		
		/**
		 * Shows exactly one of the four progress bars and hides the other three.
		 */
		public void setProgressVisible(ProgressBar pBar) {
			uploadProgressNormal.setVisibility(View.GONE);
			uploadProgressWaiting.setVisibility(View.GONE);
			uploadProgressError.setVisibility(View.GONE);
			uploadProgressExaming.setVisibility(View.GONE);
			pBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void setData(Object d) {
			final MaintainUploadTask task = (MaintainUploadTask)d;
			final MaintainStatusData data = task.getStatusData();
			name = data.taskName;
			ProgressBar pBar = null;
			// Button state and text colour are reset before the state checks because only some
			// states change them.
			pausePlayBtn.setVisibility(View.VISIBLE);
			pausePlayBtn.setSelected(false);
			pausePlayBtn.setPressed(false);
			uploadStatus.setTextColor(0xff909090);
			if(data.state == UploadState.STATE_WAITING) {
				uploadStatus.setText("排队中");
				pBar = uploadProgressWaiting;
			} else if(data.state == UploadState.STATE_UPLOADING_NORMAL) {
				uploadStatus.setText("上传中");
				pBar = uploadProgressNormal;
			} else if(data.state == UploadState.STATE_UPLOADING_ERROR) {
				uploadStatus.setText("上传中");
				pBar = uploadProgressNormal;
			} else if(data.state == UploadState.STATE_PAUSE) { 
				// Only the first row shows as paused; a paused task further down is shown as
				// queued, with the waiting bar.
				if(position == 0)
					uploadStatus.setText("暂停");
				else
					uploadStatus.setText("排队中");
				pBar = uploadProgressWaiting;
			} else if(data.state == UploadState.STATE_CRASH_ERROR) {
				uploadStatus.setText("上传失败");
				uploadStatus.setTextColor(0xffc33838);
				pBar = uploadProgressError;
			} else if(data.state == UploadState.STATE_FINISH) {
				// Finished leaves pBar null, so no bar's progress or visibility is changed for
				// this row.
				uploadStatus.setText("完成");
			} else if(data.state == UploadState.STATE_EXAMINE) {
				uploadStatus.setText("审核中");
				pBar = uploadProgressExaming;
				// Rows under review or rejected hide the button, so they cannot be paused or
				// resumed from here.
				pausePlayBtn.setVisibility(View.GONE);
			} else if(data.state == UploadState.STATE_EXAMINE_FAILED) {
				uploadStatus.setText("审核未通过");
				uploadStatus.setTextColor(0xffc33838);
				pBar = uploadProgressError;
				pausePlayBtn.setVisibility(View.GONE);
			}
			if(pBar != null) {
				pBar.setProgress(data.progress);
				setProgressVisible(pBar);
			}
			
			// This background is only a first choice; the canBeResumed/canBePaused check below
			// replaces it whenever either is true.
			if(task.isRunning())
				pausePlayBtn.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.btn_pause_bg));
			else
				pausePlayBtn.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.btn_upload_bg));
			
			Bitmap icon = ThumbnailManager.getIcon(data.filePath);
			System.out.println("-->" + Util.pathFromUri(Uri.parse(data.filePath)));
			// A thumbnail job is posted only when nothing is cached, the file exists on disk and
			// no job for this path is pending. Its completion is reported to the context as a
			// SimpleTaskCallback.
			if(icon == null && new File(Util.pathFromUri(Uri.parse(data.filePath))).exists() && 
					!TaskManager.isContainThumbnail(data.filePath)) {
				imgWaiting.setVisibility(View.VISIBLE);
				TaskManager.postThumbnailTask(data.filePath, data.uploadType,
						ThumbnailManager.ICON_W, ThumbnailManager.ICON_H, true).addCallback((SimpleTaskCallback)context);
			} else {
				imgWaiting.setVisibility(View.GONE);
			}
			// Set even when icon is null, which leaves the image empty while the spinner shows.
			img.setImageBitmap(icon);
			
			imgVideoSign.setVisibility(data.uploadType == FileType.TYPE_VIDEO ? View.VISIBLE : View.GONE);
			// The GIF badge depends only on the resolved path ending in .gif, in any letter case.
			imgGifSign.setVisibility(Util.pathFromUri(Uri.parse(data.filePath)).toLowerCase().endsWith(".gif") ? View.VISIBLE : View.GONE);

			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			// Shows the sent and total byte counts as two formatted sizes separated by a slash.
			uploadSize.setText(DanteUtils.transFileByteSize(data.sendSize) + "/"
					+ DanteUtils.transFileByteSize(data.totalSize));
			
			uploadText.setText(data.sendText);

			if (task.canBeResumed())
				pausePlayBtn.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.btn_upload_bg));
			else if (task.canBePaused())
				pausePlayBtn.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.btn_pause_bg));

			// 附件预览
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks are ignored while the activity reports that it is blocked.
					if (((SimpleUICallback)context).isBlock())
						return;
					
					if(new File(Util.pathFromUri(Uri.parse(data.filePath))).exists()) {
						// Each preview click also flips showDebugMsg on the shared status data.
						data.showDebugMsg = !data.showDebugMsg;
						Intent i = null;
						// Images open in ImgPreviewActivity with the path as an extra; videos go
						// to whatever app handles ACTION_VIEW for the URI.
						if (data.uploadType == FileType.TYPE_IMAGE) {
							i = new Intent(context, ImgPreviewActivity.class);
							i.putExtra("file_path", data.filePath);
						} else if (data.uploadType == FileType.TYPE_VIDEO) {
							i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(data.filePath));
						}
						((TaskActivity) context).startActivity(i);
					}
				}
			});

			pausePlayBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Resume is checked first, so a task that allows both is resumed. The task is
					// addressed by its name, not by this object.
					if (task.canBeResumed())
						TaskManager.resumeMaintainTaskByName(task.getTaskName());
					else if (task.canBePaused())
		            	TaskManager.pauseMaintainTaskByName(task.getTaskName());
				}
			});

			pausePlayBtn.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes the touch, so while the activity is blocked the
					// click listener never fires.
					return ((SimpleUICallback)context).isBlock();
				}
			});
		}
	}
}
