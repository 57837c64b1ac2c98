/*
 * Shows a preview screen where the user picks one of five grid items and sees the image from
 * DanteFilterImageActivity reprocessed for that choice. onCreate binds the image view before
 * initDefaultBitmap, which displays the source bitmap and thumbnail taken from
 * DanteFilterImageActivity's static fields; it then builds the grid, wires the back and done
 * buttons and starts a slide-in animation. Clicking a different grid item marks it in flag, shows
 * a progress dialog and runs the pixel work on a background thread. That thread stores its output
 * in the static bitmapEffect and posts to handler, which dismisses the dialog and shows the
 * result. The done button hands the result back through bitmap_Effect and an activity result.
 */
package com.sohu.t.dante.xj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.t.api.Filter;
import com.sohu.t.dante.R;

public class DanteDecolorationActivity extends Activity {

	/**
	 * Shared dialog set by startLoading and cleared by stopLoding, so null means no dialog is
	 * showing.
	 */
	protected static ProgressDialog mProgressDialog = null;
	/**
	 * Written by initDefaultBitmap and the worker thread, read by handler and copied to
	 * DanteFilterImageActivity by forOver.
	 */
	public static Bitmap bitmapEffect = null;

	/** 用于进行图片处理的结果返回 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The worker thread only sends an empty message; dismissing the dialog and setting the
			// bitmap are done here, on the thread that created this handler.
			stopLoding();
			imageView.setImageBitmap(bitmapEffect);
		}
	};

	/** 缩略图和控件素材 */
	private Bitmap[] navigationIcon_Kuange = null;
	/**
	 * Indexed in step with navigationIcon_Kuange and flag; getCount uses flagLength, so all three
	 * must hold five entries.
	 */
	private String[] navigationIcon_Kuange_Title = { "原图", " 红", "黄", "绿", "蓝" };

	/** 用来标识GirdView中的每个Item，用于标志目前选择的是何种滤镜 */
	protected int flag[] = new int[] { 1, 0, 0, 0, 0 };
	private int flagLength = flag.length;

	/**
	 * Index of the item whose result is shown; 0 shows the unprocessed source bitmap.
	 */
	private int curPosition = 0;

	/** 存储前一次点击滤镜效果的位置 */
	protected int mClickPosition = 0;

	/** 界面元素 */
	private GridView gv = null;
	private ImageView imageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_decoloration);
		initVisibility();
		initImageView();
		initDefaultBitmap();
		initGridView();
		initButton();
		fatherCome();
	}

	private void initVisibility() {
		findViewById(R.id.linearLayout01).setVisibility(View.VISIBLE);
	}

	private void initButton() {
		Button button_Back = (Button) findViewById(R.id.btn_back);
		button_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forBack();
				clearMemory();
				DanteDecolorationActivity.this.finish();
			}
		});

		Button button_Over = (Button) findViewById(R.id.btn_over);
		button_Over.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending on item 0 returns the same cancelled result as the back button.
				if (curPosition != 0) {
					forOver();
				} else {
					forBack();
				}
				clearMemory();
				DanteDecolorationActivity.this.finish();
			}
		});
	}

	private int position1 = 0;
	private Bitmap defaultBitmap = null;
	private Bitmap defaultImageIcon = null;

	private void initDefaultBitmap() {
		Intent intent = getIntent();
		// Defaults to the field's initial 0 and is only passed back unchanged by forOver.
		position1 = intent.getIntExtra("position1", position1);
		defaultBitmap = DanteFilterImageActivity.defaultImage;
		defaultImageIcon = DanteFilterImageActivity.navigationBitmap;
		// The preview starts as the unprocessed image, matching curPosition 0 and flag[0] set to
		// 1.
		bitmapEffect = defaultBitmap;
		imageView.setImageBitmap(defaultBitmap);
		navigationIcon_Kuange = new Bitmap[] {
				defaultImageIcon,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.decolor_red),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.decolor_yellow),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.decolor_green),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.decolor_blue) };
	}

	private void initImageView() {
		imageView = (ImageView) findViewById(R.id.imageView01);
	}

	/** 初始化控件 */
	private void initGridView() {
		gv = (GridView) findViewById(R.id.gridView001);
		gv.setAdapter(getImageAdapter(DanteDecolorationActivity.this));

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the item already shown starts no thread and no dialog.
				if (isChoiceIdChanged(position)) {
					changeGridViewPosition(position);
					startLoading();
					// Set before the thread starts so its run method reads the new choice.
					curPosition = position;
					final int mImageWidth = defaultBitmap.getWidth();
					final int mImageHeight = defaultBitmap.getHeight();

					new Thread(new Runnable() {
						public void run() {
							if (curPosition != 0) {
								// One int per pixel; a 640 by 480 image needs 307200 entries, for
								// both srcArray and resArray.
								int[] srcArray = new int[mImageWidth * mImageHeight];
								/**
								 * 调用Bitmap的函数，将其像素存入到int数组中
								 */
								defaultBitmap.getPixels(srcArray, 0, mImageWidth, 0, 0,
										mImageWidth, mImageHeight);
								
								int[] resArray = new int[srcArray.length];
								
								// Filter receives source pixels, an equally sized output array,
								// the dimensions and the item index 1 to 4.
								Filter.filter_decoloration(srcArray, resArray,
										mImageWidth, mImageHeight, curPosition);
								// Dropping the reference lets the source pixels be collected
								// before the new bitmap is allocated.
								srcArray = null;
								bitmapEffect = Bitmap.createBitmap(
										mImageWidth, mImageHeight,
										Bitmap.Config.ARGB_8888);
								bitmapEffect.setPixels(resArray, 0, mImageWidth,
										0, 0, mImageWidth, mImageHeight);
								resArray = null;
							} else {
								bitmapEffect = defaultBitmap;
							}
							// The message content is ignored; only its arrival matters to handler.
							handler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});

	}

	private void fatherCome() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		// setAnimation plays the slide-in when the layout is next drawn; the listener callbacks do
		// nothing.
		findViewById(R.id.linearLayout01).setAnimation(animation);
	}

	/**
	 * Returns true only when a dialog was actually dismissed.
	 */
	protected boolean stopLoding() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return true;
		}
		return false;
	}

	protected void startLoading() {
		mProgressDialog = ProgressDialog.show(DanteDecolorationActivity.this,
				"", getResources().getString(R.string.image_transfer_message));

	}

	public ImageAdapter getImageAdapter(Context content) {
		return new ImageAdapter(content);
	}

	/** 修改GridView中对应的选项 */
	public void changeGridViewPosition(int position) {
		// Keeps exactly one flag entry at 1; invalidateViews makes getView repaint the highlight,
		// e.g. clicking item 3 clears 0 and sets 3.
		if (mClickPosition != position) {
			mClickPosition = position;
			for (int i = 0; i < flagLength; i++) {
				flag[i] = 0;
			}

			flag[position] = 1;
			gv.invalidateViews();
		}
	}

	/**
	 * 
	 * 判断点击的GridView中的Item是否和前一次点击不同
	 * 
	 * @param position
	 *            新点击Item的位置
	 * @return 如果同前一次点击不同，返回true；如果和前一次相同，则返回false
	 */
	public boolean isChoiceIdChanged(int position) {
		// Compares with curPosition, the shown item, not mClickPosition.
		if (curPosition != position) {
			return true;
		}
		return false;
	}

	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) context 
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return flagLength;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public ImageView iv;
			public TextView tv;
		}

		private ViewHolder holder;

		/**
		 * Reuses convertView through the ViewHolder tag; the highlight is recomputed from flag on
		 * every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.drawable.gallery_image_process_decolor, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView
						.findViewById(R.id.imagallery);
				holder.tv = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.iv.setImageBitmap(navigationIcon_Kuange[position]);
			holder.tv.setText(navigationIcon_Kuange_Title[position]);

			// The selected item gets the second background and white text, the others the first
			// background and gray text.
			if (flag[position] == 1) {
				holder.iv.setBackgroundResource(R.drawable.imageview_background2);
				holder.tv.setTextColor(Color.WHITE);
			} else {
				holder.iv.setBackgroundResource(R.drawable.imageview_background1);
				holder.tv.setTextColor(Color.GRAY);
			}
			return convertView;
		}
	}

	private void forBack() {
		Intent intent = new Intent(DanteDecolorationActivity.this,
				DanteFilterImageActivity.class);
		intent.putExtra("isChange", false);
		// Both positions are -1 alongside isChange false to signal that no choice was made.
		intent.putExtra("position1", -1);
		intent.putExtra("curPosition", -1);
		setResult(RESULT_CANCELED, intent);
	}

	private void forOver() {
		Intent intent = new Intent(DanteDecolorationActivity.this,
				DanteFilterImageActivity.class);
		intent.putExtra("isChange", true);
		intent.putExtra("position1", position1);
		intent.putExtra("curPosition", curPosition);
		// The bitmap travels through a static field, while the intent carries only the flags and
		// positions.
		DanteFilterImageActivity.bitmap_Effect = bitmapEffect;
		setResult(RESULT_OK, intent);
	}

	/**
	 * Called only just before finish, since getView would fail on the nulled arrays afterwards.
	 */
	private void clearMemory() {
		navigationIcon_Kuange = null;
		navigationIcon_Kuange_Title = null;
	}

}
