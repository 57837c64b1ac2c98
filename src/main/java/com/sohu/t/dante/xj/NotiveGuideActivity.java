/*
 * Shows a first-run guide as the pages of a ViewFlipper. Tapping a page background moves to the
 * next page, and tapping view_bg6 opens CameraActivity and finishes this screen, so Back does not
 * lead to the guide again.
 */
package com.sohu.t.dante.xj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ViewFlipper;

import com.sohu.t.dante.R;
import com.sohu.t.dante.camera.CameraActivity;

/**
 * 第一次使用时的引导页，点击翻页，最后一页点“我知道了”进入拍照
 */
public class NotiveGuideActivity extends Activity implements OnClickListener {

	private ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewFlipper = (ViewFlipper) getLayoutInflater().inflate(R.layout.view_flipper, null);
		setContentView(viewFlipper);
		findViewById(R.id.view_bg1).setOnClickListener(this);
		findViewById(R.id.view_bg2).setOnClickListener(this);
		findViewById(R.id.view_bg3).setOnClickListener(this);
		findViewById(R.id.view_bg6).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_bg6) {
			startActivity(new Intent(this, CameraActivity.class));
			finish();
		} else {
			// showNext wraps to the first child after the last; only the four listed backgrounds
			// respond to taps.
			viewFlipper.showNext();
		}
	}
}
