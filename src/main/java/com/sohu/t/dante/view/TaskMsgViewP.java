/*
 * Horizontal status bar that inflates a layout showing BaseActivity.strMsg and opens TaskActivity
 * with a custom transition when tapped. Toasts go through the handler. Message 0 fills the toast
 * text and slides the content down by the view's height. A background thread sends message 1 two
 * seconds later to slide it back, after which isInAnim clears and BaseActivity.checkNewToast runs.
 * reset cancels the slide at once.
 */
package com.sohu.t.dante.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.TaskActivity;
import com.sohu.t.dante.async.SimpleTaskCallback;

public class TaskMsgViewP extends LinearLayout implements SimpleTaskCallback, TaskMsgView {

	private View lytContent;
	private TextView txtMsg, txtToast;
	private String strToast = "";
	private boolean isInAnim = false;
	
	public TaskMsgViewP(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.msg_notification, this, true);
		if (TextUtils.isEmpty(BaseActivity.strMsg))
			BaseActivity.strMsg = "上传队列";

		txtMsg = (TextView) this.findViewById(R.id.txt_msg);
		txtMsg.setText(BaseActivity.strMsg);
		txtToast = (TextView) this.findViewById(R.id.txt_toast);
		lytContent = this.findViewById(R.id.lyt_content);

		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TaskActivity.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.task_enter_in, R.anim.task_enter_out);
			}
		});
	}
	
	@Override
	public void showToast(String txt) {
		strToast = txt;
		// Goes through the handler, so the view changes run on the thread that created this view
		// even when showToast is called from elsewhere.
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public boolean isShowToast() {
		return isInAnim;
	}
	
	@Override
	public void reset() {
		isInAnim = false;
		lytContent.clearAnimation();
		lytContent.postInvalidate();
	}

	@Override
	public void refreshMsg() {
		BaseActivity.strMsg = BaseActivity.getCurTaskMsg();
		txtMsg.setText(BaseActivity.strMsg);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				txtToast.setText(strToast);
				isInAnim = true;
				// Moves the content down by the full view height over 500 ms; fillAfter keeps it
				// at the end position until the return slide.
				TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, getHeight());
				moveAnim.setDuration(500);
				moveAnim.setFillAfter(true);
				lytContent.startAnimation(moveAnim);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(1);
					}
				}).start();
				break;
			case 1:
				// A reset since the toast started has put the content back already.
				if (!isInAnim)
					break;
				// Return slide from the view height back to 0, taking 500 ms like the outward one.
				moveAnim = new TranslateAnimation(0, 0, getHeight(), 0);
				moveAnim.setDuration(500);
				moveAnim.setFillAfter(true);
				lytContent.startAnimation(moveAnim);
				moveAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// isShowToast becomes false again only after the return slide ends.
						isInAnim = false;
						BaseActivity.checkNewToast();
					}
				});
				break;
			}
		}
	};

	@Override
	public void feedback(Object data) {
		refreshMsg();
	}

}
