/*
 * Shows one full-screen about image in the shared single-image layout. It keeps NoSearchActivity's
 * brightness and search handling, and returning false from onCreateOptionsMenu means no options
 * menu appears.
 */
package com.sohu.t.dante.camera;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.sohu.t.dante.R;

public class AboutActivity extends NoSearchActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinale_image_layout);
		ImageView imageView = (ImageView)findViewById(R.id.single_image_view);
		imageView.setImageResource(R.drawable.theme_about);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
