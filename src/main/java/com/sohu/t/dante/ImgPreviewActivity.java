/*
 * Shows one image on its own screen. The "file_path" extra is parsed as a Uri, Util.pathFromUri
 * turns it into a file path, BitmapFactory decodes that file at full size, and the result is set
 * on the myimage view.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.sohu.t.dante.tools.Util;

/**
 * 上传队列中图片的预览，extra "file_path"为图片的Uri
 */
public class ImgPreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_priview);

		String path = Util.pathFromUri(Uri.parse(getIntent().getStringExtra("file_path")));
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		((ImageView) findViewById(R.id.myimage)).setImageBitmap(bitmap);
	}
}
