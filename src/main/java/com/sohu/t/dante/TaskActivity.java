/*
 * Shows the running upload tasks in a list inside a view flipper, and animates that list when the
 * task set changes. The activity registers as a callback on the HTTP maintain and thumbnail tasks.
 * Each feedback collects the current task names, and anim compares them with the rows on screen.
 * It fades and collapses a row for a single removal and slides rows for a detected swap. While an
 * animation, the delete context menu or its confirmation dialog is active, isBlock is true, the
 * list is disabled and adapter refreshes wait until setInAnim(false). SD card changes re-run the
 * refresh and the hint texts.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.SimpleUICallback;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.async.TaskManager.TaskType;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.view.RunningTaskListViewAdapter;
import com.sohu.t.utils.FileIOHelper;

import java.util.Vector;

/**
 * 上传任务页面（包括运行与完成）
 */
public class TaskActivity extends Activity implements SimpleUICallback, App.SDCardStateChangedLisener {

	private ListView runningTaskList;// 正在上传的
	private RunningTaskListViewAdapter runningTaskadapter;// 正在上传的
	private ViewFlipper flipper;
	/**
	 * isShowDeleteRunningTaskDialog is true from choosing the context item until the dialog is
	 * answered or cancelled. isBlock is true while a row animation, the context menu or that
	 * dialog is active, and it holds back the adapter refresh at the end of anim.
	 */
	private boolean isShowDeleteRunningTaskDialog, isBlock;
	private static final int ANIM_TIME_MOV = 400;// 动画时长
	private static final int ANIM_TIME_DEL = 200;// 动画时长

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_manager);

		runningTaskList = (ListView) findViewById(R.id.uploading);
		runningTaskadapter = new RunningTaskListViewAdapter(this);
		runningTaskList.setAdapter(runningTaskadapter);
		// Registered for both task types so feedback fires for either; onDestroy removes exactly
		// these two registrations.
		TaskManager.addCallbackToAllTask(this,TaskType.TYPE_HTTP_MAINTAIN);
		TaskManager.addCallbackToAllTask(this,TaskType.TYPE_THUMBNAIL);
		registerForContextMenu(runningTaskList);

		flipper = (ViewFlipper) findViewById(R.id.task_flipper);
		// Child 0 is the running-task page; feedback, the context menu and refresh only touch the
		// list while it is displayed.
		flipper.setDisplayedChild(0);
		setHintText();
	}
	 
	 public void onClickShrink(View v){
		 finish();
		 overridePendingTransition(R.anim.task_exit_in, R.anim.task_exit_out);
	 }
	

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().addSDCardListener(this);
	}

	
	/**
	 * 对比列表中原有的任务名与新的任务名，播放删除或交换动画
	 * @param listView
	 * @param adapter
	 * @param newNames
	 */
	private void anim(ListView listView,BaseAdapter adapter, Vector<String> newNames ) {
		int countPre = listView.getCount();
		int newcount = newNames.size();
		// Example: four rows before and three names after means one task left. The loop fades the
		// first row whose name differs from the new list at the same index, or the last row if all
		// earlier rows match.
		if (countPre - newcount == 1) {// 删除
			for (int i = 0; i < countPre; i++) {
				String name = null;
				if(listView == runningTaskList){
					name = ((MaintainUploadTask)listView.getItemAtPosition(i)).getTaskName(); 
				}else{
					name = ((MaintainStatusData)listView.getItemAtPosition(i)).taskName;
				}
				// The i == countPre - 1 test runs first, so elementAt(i) is never asked for index
				// newcount, which would be past the end of newNames.
				if (i == countPre - 1	|| !name.equals(newNames.elementAt(i))) {
					setInAnim(true,listView);
					new DelAnim(listView,i).startAnim();
					break;
				}
			}
		}else if(newcount <= countPre ){
			//=时只考虑两个交换的情况
			if( newcount == countPre && newcount> 1){
				// Only equal counts of at least two are checked for a swap; a grown list, or one
				// that shrank by more than one, gets no animation, only the refresh below.
				int posFrom = -1, posTo = -1;
				String namePreFirst,namePreSecond;
				if(listView == runningTaskList){
					namePreFirst = ((MaintainUploadTask)listView.getItemAtPosition(0)).getTaskName(); 
					namePreSecond = ((MaintainUploadTask)listView.getItemAtPosition(1)).getTaskName(); 
				}else{
					namePreFirst = ((MaintainStatusData)listView.getItemAtPosition(0)).taskName;
					namePreSecond = ((MaintainStatusData)listView.getItemAtPosition(1)).taskName;
				}
					
				// Two shapes are detected. If the old first row is now second, a row moved to the
				// top: old A,B,C,D and new D,A,B,C give posFrom 3, posTo 0. If the old second row
				// is now first, the old top row moved down: old A,B,C and new B,C,A give posFrom
				// 0, posTo 2.
				if (!namePreFirst.equals(newNames.elementAt(0))){
					if(namePreFirst.equals(newNames.elementAt(1))){
						for (int i = 0; i < listView.getCount(); i++) {
							String name ;
							if(listView == runningTaskList){
								name = ((MaintainUploadTask)listView.getItemAtPosition(i)).getTaskName(); 
							}else{
								name = ((MaintainStatusData)listView.getItemAtPosition(i)).taskName;
							}
							if (name.equals(newNames.elementAt(0))){
								posFrom = i;
								posTo = 0;
								break;
							}
						}
					}else if(namePreSecond.equals(newNames.elementAt(0))){
						for (int i = newNames.size()-1; i >=0 ; i--) {
							if (newNames.elementAt(i).equals(namePreFirst)){
								posFrom = 0;
								posTo = i;
								break;
							}
						}
					}
					// posFrom stays -1 when neither shape matches, so other reorders are not
					// animated.
					if (posFrom != -1) {
						setInAnim(true,listView);
						new ExchangeAnim(listView, posFrom, posTo).startAnim();
					}
				}
			}
		}
		
		// While blocked, the refresh is left to setInAnim(false), so animated rows keep their old
		// content until the animation ends.
		if (!isBlock && listView == runningTaskList ) 
			runningTaskadapter.refreshData();
	}

	
	/**
	 * Slides every on-screen row from pos downward up by one row height, closing the gap left by a
	 * faded row.
	 */
	private class PopAnim extends cusAnim {
		private boolean isListenerSet;

		public PopAnim(ListView listView,int pos) {
			super();
			this.listView = listView;
			this.pos = pos;
		}

		public void startAnim(){
			int currentPos = pos;
			while (currentPos < listView.getCount()) {
				View child = listView.getChildAt(currentPos
						- listView.getFirstVisiblePosition());
				currentPos++;
				if (child != null) {
					TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0,
							-child.getHeight());
					moveAnim.setDuration(ANIM_TIME_MOV);
					moveAnim.setFillAfter(true);
					child.startAnimation(moveAnim);
					// Only the first animation started gets the listener; all share ANIM_TIME_MOV,
					// so setInAnim(false) runs once, when they finish together.
					if (!isListenerSet){
						isListenerSet = true;
						moveAnim.setAnimationListener(this);
					}
				}
			}
			// None of the rows below is on screen: re-enable the list now.
			if (!isListenerSet)
				setInAnim(false,listView);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setInAnim(false,listView);
		}
	}
	
	/**
	 * Moves the row at posFrom to posTo and shifts each row between them one place back toward
	 * posFrom; direction is 1 when the row moves up and -1 when it moves down.
	 */
	private class ExchangeAnim extends cusAnim {
		private int posFrom, posTo; 
		private boolean isListenerSet;
		private int direction;
		
		public ExchangeAnim(ListView listView,int posFrom,int posTo) {
			super();
			this.listView = listView;
			this.posFrom = posFrom;
			this.posTo = posTo;
			direction = posFrom - posTo > 0 ? 1: -1;
		}

		public void startAnim(){
			// fromChild is translated by (posTo - posFrom) row heights, e.g. posFrom 3 and posTo 0
			// move it up three heights.
			View fromChild = listView.getChildAt(posFrom - listView.getFirstVisiblePosition());
			if (fromChild != null) {
				TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0,
						0+(posTo - posFrom) * fromChild.getHeight());
				moveAnim.setDuration(ANIM_TIME_MOV);
				moveAnim.setFillAfter(true);
				moveAnim.setAnimationListener(this);
				fromChild.startAnimation(moveAnim);
				isListenerSet = true;
			}
			
			// 中间各项向相反方向移动一格
			for (int posCurrent = posFrom - direction; posCurrent != posTo - direction ; posCurrent -= direction) {
				// With posFrom 3, posTo 0 and direction 1, the loop visits 2, 1 and 0 and moves
				// each down one height; posTo itself is included because the stop value is posTo -
				// direction.
				View currentChild = listView.getChildAt(posCurrent
						- listView.getFirstVisiblePosition());
				if (currentChild != null) {
					TranslateAnimation moveAnim = new TranslateAnimation(0, 0,
							0, direction*currentChild.getHeight());
					moveAnim.setDuration(ANIM_TIME_MOV);
					moveAnim.setFillAfter(true);
					currentChild.startAnimation(moveAnim);
					if (!isListenerSet){
						moveAnim.setAnimationListener(this);
						isListenerSet = true;
					}
				}
			}
			// None of the moved rows is on screen: re-enable the list now.
			if (!isListenerSet)
				setInAnim(false,listView);
		}
		
		
		@Override
		public void onAnimationEnd(Animation animation) {
			setInAnim(false,listView);
		}
	}
	
	/**
	 * Fades out the row at pos, then has PopAnim pull up the rows below it; for the last row there
	 * is nothing to pull up, so the list is released directly.
	 */
	private class DelAnim extends cusAnim {
		public void startAnim(){
			View child = listView.getChildAt(pos - listView.getFirstVisiblePosition());
			if (child != null) {
				AlphaAnimation delAnim = new AlphaAnimation(1, 0);
				delAnim.setDuration(ANIM_TIME_DEL);
				delAnim.setAnimationListener(this);
				delAnim.setFillAfter(true);
				child.startAnimation(delAnim);
			} else {
				// Row off screen: the fade is skipped and the collapse step starts at once.
				if (pos != listView.getCount() - 1) {
					new PopAnim(listView,pos+1).startAnim();
				} else
					setInAnim(false,listView);
			}
		}
		
		public DelAnim(ListView listView,int pos) {
			super();
			this.listView = listView;
			this.pos = pos;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (pos != listView.getCount() - 1) {
				new PopAnim(listView,pos+1).startAnim();
			} else
				setInAnim(false,listView);
		}

	}
	
	/**
	 * Base holding the list and row index, with empty listener methods so each subclass overrides
	 * only onAnimationEnd.
	 */
	private class cusAnim implements AnimationListener {

		protected ListView listView;
		protected int pos;
		@Override
		public void onAnimationEnd(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}

	}
	
	/**
	 * 动画期间禁用列表，结束后刷新数据和提示
	 * @param inAnim
	 * @param listView
	 */
	private void setInAnim(boolean inAnim,ListView listView) {
		// On release, the adapter data that anim held back is loaded and the empty hints are
		// updated.
		this.isBlock = inAnim;
			if (inAnim) {
				listView.setEnabled(false);
			} else {
				listView.setEnabled(true);
				if(listView == runningTaskList)
					runningTaskadapter.refreshData();
				setHintText();
			}
	}
	
	
	/**
	 * List visibility follows the row count only while page 0 is shown; the hint texts switch to
	 * the SD card message whenever the card is absent.
	 */
	private void setHintText() {
	
		//sd卡提示
		TextView runningTishi = (TextView)findViewById(R.id.running_complete_task_tishi);
		TextView completeTishi = (TextView)findViewById(R.id.empty_complete_task_tishi);
		if(flipper.getDisplayedChild() == 0){
			runningTishi.setVisibility(runningTaskList.getCount() == 0?View.VISIBLE:View.GONE);
			// INVISIBLE rather than GONE keeps the list's space in the layout.
			runningTaskList.setVisibility(runningTaskList.getCount()==0?View.INVISIBLE:View.VISIBLE);
		}
		if(App.getInstance().isSdcardExist()){
			runningTishi.setText(R.string.empty_running_task_tishi);
			completeTishi.setText(R.string.empty_complete_task_tishi);
		}else{
			runningTishi.setText(R.string.sdcard_tishi);
			completeTishi.setText(R.string.sdcard_tishi);
		}
	}
	
	@Override
	public boolean isBlock() {
		return isBlock;
	}

	@Override
	public void feedback(Object data) {
		// Clears the block first; anim sets it again through setInAnim(true) when it starts an
		// animation.
		isBlock = false;
		if (flipper.getDisplayedChild() == 0) {
			// Names are taken in TaskManager's vector order, the order anim compares against the
			// list rows.
			Vector<Task> taskList = TaskManager.getAllTask().get(TaskType.TYPE_HTTP_MAINTAIN);
			Vector<String> newNames = new Vector<String>();
			for(Task task : taskList){
				newNames.add(task.getTaskName());
			}
			anim(runningTaskList,runningTaskadapter,newNames);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		if(flipper.getDisplayedChild() == 0 ){
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			// info.position indexes the list rows, which can lag the TaskManager vector while
			// refreshes are held back; rows past its end get no menu.
			if(info.position < TaskManager.getAllTask().get(TaskType.TYPE_HTTP_MAINTAIN).size()){
				MaintainUploadTask task = (MaintainUploadTask)( TaskManager.getAllTask().get(TaskType.TYPE_HTTP_MAINTAIN)).elementAt(info.position);
				if(task.canBeResponseContextMenu()){
					super.onCreateContextMenu(menu, v, menuInfo);
					menu.add(0, 0, 0, R.string.delete_task);
					// Holds updates while the menu is open so the rows do not shift under it;
					// onContextMenuClosed keeps this only if the confirm dialog is showing.
					isBlock = true;
				}
			}
		}else{
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, 0, 0, R.string.delete_task);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if(flipper.getDisplayedChild() == 0 ){
		}else if(flipper.getDisplayedChild() == 1){
			// Page 1 offers item id 2 only when the database reports completed tasks.
			if(DB.getCompleteTaskCount()> 0)
				menu.add(0, 2, 0, R.string.clear).setIcon(getResources().getDrawable(R.drawable.ic_menu_clear));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	public void onClick(View v) {
		v.setSelected(true);
		setHintText();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		// Only page 0 asks for confirmation; on other pages the item is consumed without action.
		if(flipper.getDisplayedChild() == 0){
			isShowDeleteRunningTaskDialog = true;
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tishi))
			.setMessage(getResources().getString(R.string.delete_running_task_tishi))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task is looked up by position again when confirmed, against the vector
					// as it is then.
					MaintainUploadTask t = (MaintainUploadTask)TaskManager.getAllTask().get(TaskType.TYPE_HTTP_MAINTAIN).elementAt(menuInfo.position);
					// The last argument is true only for the row at position 0.
					TaskManager.removeTask(TaskType.TYPE_HTTP_MAINTAIN,t, menuInfo.position==0?true:false);
					// Persists the remaining maintain tasks after the removal.
					DB.saveMaintainTask();
					isShowDeleteRunningTaskDialog = false;
					isBlock = false;
					// feedback blocks updates again while the row's animation runs.
					feedback(null);
					// The source file is deleted only for non-video uploads whose isDelete is "1",
					// after the task has been removed.
					if(t.statusData.uploadType!=MaintainStatusData.FileType.TYPE_VIDEO && t.statusData.isDelete.equals("1")){
						FileIOHelper.deleteFile(Util.pathFromUri(Uri.parse(t.statusData.filePath)));
					}
				}}
			)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isShowDeleteRunningTaskDialog = false;
					isBlock = false;
				}}
			)
			.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isShowDeleteRunningTaskDialog = false;
					isBlock = false;
				}
			})
			.show();
		}
		return true;
	}
	
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// 删除确认框仍显示时保持阻塞
		isBlock = isShowDeleteRunningTaskDialog;
	}

	
    @Override
	protected void onDestroy() {
		TaskManager.removeCallbackToAllTask(this,TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		TaskManager.removeCallbackToAllTask(this,TaskManager.TaskType.TYPE_THUMBNAIL);
		App.getInstance().removeSDCardListener(this);
		// Clears the adapter after the callbacks are detached, so no feedback reaches it
		// afterwards.
		runningTaskadapter.clear();

		super.onDestroy();
	}
	

	@Override
	public void sdcardDisable() {
		refresh();
	}
	@Override
	public void sdcardEnable() {
		refresh();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back exits with the same transition as onClickShrink. Other keys (volume, menu) get the
    	// default handling.
    	if(keyCode ==KeyEvent.KEYCODE_BACK) {
    		finish();
    		overridePendingTransition(R.anim.task_exit_in, R.anim.task_exit_out);
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Both SD card callbacks end here: on page 0 the activity re-registers for maintain tasks and
     * reloads the adapter, then the hints are updated.
     */
    private void refresh(){
		if(flipper.getDisplayedChild() == 0){
			TaskManager.addCallbackToAllTask(this, TaskType.TYPE_HTTP_MAINTAIN);
			runningTaskadapter.refreshData();
		}
		setHintText();
    }
}
