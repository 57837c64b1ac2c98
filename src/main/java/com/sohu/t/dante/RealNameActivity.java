/*
 * Shows the real-name screen; onClick marks it completed in Config and closes it with a fade
 * transition.
 */
package com.sohu.t.dante;

import android.os.Bundle;
import android.view.View;

public class RealNameActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.real_name);
	}
	
	public void onClick(View v) {
		Config.showRealNameCompleted();
		
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

}
