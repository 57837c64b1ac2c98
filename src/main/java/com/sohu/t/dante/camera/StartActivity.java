package com.sohu.t.dante.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.ImageView;

import com.sohu.t.dante.App;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.R;
import com.sohu.t.dante.xj.NotiveGuideActivity;

/**
 * Splash screen that shows the title image, then opens the guide on first
 * use or the camera otherwise.
 */
public class StartActivity extends Activity {

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App initialisation runs first, before the splash layout is set.
		App.getInstance().init();
		setContentView(R.layout.sinale_image_layout);
		ImageView imageView = (ImageView)findViewById(R.id.single_image_view);
		imageView.setImageResource(R.drawable.theme_title);
		mHandler = new Handler();
		// After 1500 ms the next screen opens. Leaving the splash removes the Runnable; coming
		// back to it posts the Runnable again.
		mHandler.postDelayed(new SplashHandler(), 1500);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHandler.postDelayed(new SplashHandler(), 1500);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private class SplashHandler implements Runnable {
		@Override
		public void run() {
			gotoNext();
		}
	}

	private void gotoNext() {
		if (Config.isFirstUseCamera) {
			Intent intent = new Intent(getApplication(),
					NotiveGuideActivity.class);
			startActivity(intent);
			// Config.closeHelp(true) runs only on the first-use path, after the guide is started.
			Config.closeHelp(true);
		} else {
			Intent intent = new Intent(getApplication(), CameraActivity.class);
			startActivity(intent);
		}

		// Finishing the splash means back from the next screen does not return here.
		finish();
	}
}
