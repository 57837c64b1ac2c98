/*
 * Composes a share post for one image or video file, named by the launching intent's data URI. It
 * shows a thumbnail, the file size, a 140-character text box with a live count of characters left,
 * optional location and speech input, and a row of account icons the user taps to pick targets.
 * Pressing send checks storage, network and account state, then queues an upload through
 * TaskManager with the chosen account ids, returns to the camera or camcorder screen and finishes.
 * setAccountIconLyt builds the icon row from AccountManager's list. After the account screen
 * returns, checkAnim works out which icons disappeared (delIdx) and which appeared (addIdx), and
 * chained fade and slide animations play before the row is rebuilt.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig.RATE;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.sohu.t.api.BitmapFilter;
import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.CamcorderActivity;
import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.http.AccountData;
import com.sohu.t.dante.http.Http.HttpMethod;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.LocationTool;
import com.sohu.t.dante.tools.LocationTool.LocationCallback;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.dante.view.ThumbnailManager;
import com.sohu.t.dante.xj.DanteGifActivity;
import com.sohu.t.utils.DanteUtils;
import com.sohu.t.utils.FileIOHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

public class ShareActivity extends Activity implements SimpleTaskCallback, RecognizerDialogListener, LocationCallback {
	/**
	 * Id given to showDialog for the speech recognizer dialog; onCreateDialog builds that dialog
	 * and onPrepareDialog configures it.
	 */
	private static final int DIALOG_IAT = 1;
	public static final String IS_DELETE = "isdelete";
	/**
	 * Hard cap on the post text, enforced both by the text watcher for typed or pasted input and
	 * by onResults for recognized speech.
	 */
	private static final int TXT_LIMIT = 140;
	/**
	 * Read from the IS_DELETE extra and true when absent. When set, leaving with back deletes an
	 * image's source file, and image uploads pass it on to the task.
	 */
	private boolean isDelete;
	private EditText sendTextET;
	private TextView txtCount;
	private MaintainStatusData.FileType uploadType;
	private String fileUriPath;
	/**
	 * Never changed in this class; it is passed unchanged into each upload task.
	 */
	private boolean isShare = true;
	/**
	 * Seven density-independent units in pixels, set in onCreate; for example 14 at density 2. It
	 * is used on every side of each icon and in slide distances.
	 */
	private int margin = 0;
	private float density = 0;
	/**
	 * Count of accounts with status "0", recounted by setAccountIconLyt. Zero makes send show the
	 * binding prompt instead of uploading.
	 */
	private int bindingCount = 0;
	private LinearLayout lytIcons;
	/**
	 * Ids of the accounts to post to. Each rebuild fills it with every bound account, so all start
	 * selected; icon taps then remove or re-add ids.
	 */
	private Vector<String> appIds = new Vector<String>();
	private ProgressDialog progressDialog;
	private Button btnLocation;
	/**
	 * List positions whose icons must fade out (delIdx) or fade in (addIdx), filled by checkAnim.
	 * A non-null delIdx makes setAccountIconLyt animate instead of rebuild. Each chain sets its
	 * array back to null when it finishes.
	 */
	private int[] delIdx, addIdx;
	private Button btnSpeak;
	private View iconWaiting;
	/**
	 * True while the first-run guide overlay is showing; the first tap on it or the first back
	 * press clears it and flips the guide away.
	 */
	private boolean isShowPrompt;
	/**
	 * Exit animation of the guide; its end listener hides the overlay and gives focus and the
	 * keyboard back to the text box.
	 */
	private Animation promtAnim;
	public static final String SHARE_UPLOAD_TYPE = "share_upload_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		
		// Pixel sizes scale with density: icons are 40 * density / 1.5 square and margins 7 *
		// density.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		margin = (int)(7 * density);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The intent must carry a data URI and an extras bundle holding the upload type; both are
		// dereferenced here without checks.
		isDelete = intent.getBooleanExtra(IS_DELETE, true);
		String filePath = Util.pathFromUri(uri);
		uploadType = (MaintainStatusData.FileType) intent.getExtras().getSerializable(SHARE_UPLOAD_TYPE);
		// The string form is kept because setIcon and the upload task both work from it, parsing
		// it back to a URI when a path is needed.
		fileUriPath = uri.toString();
		System.out.println("fileUriPath----------->" + fileUriPath);
		
		TextView uploadSize = (TextView) findViewById(R.id.upload_size);
		File file = new File(filePath);
		// The size label is filled only when the file exists at the resolved path; otherwise it
		// keeps its layout text.
		if(file.exists()) {
			uploadSize.setText(DanteUtils.transFileByteSize(file.length()));
		}

		Button sendBtn = (Button) findViewById(R.id.send_btn);
		sendTextET = (EditText) findViewById(R.id.send_text);
		txtCount = (TextView) findViewById(R.id.txt_count);
		txtCount.setText(new StringBuilder().append(TXT_LIMIT - sendTextET.getText().toString().length()).toString());

		if(uploadType == FileType.TYPE_IMAGE) {
			sendTextET.setHint(R.string.share_image);
		} else if(uploadType == FileType.TYPE_VIDEO) {
			sendTextET.setHint(R.string.share_video);
		}
		
		sendTextET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence ss, int start, int before,
					int count) {
				// Over the limit, only the first c of the newly inserted characters are kept. For
				// example, 138 characters plus a 5-character paste at start 138 gives length 143,
				// so c = 5 - 3 = 2, the text becomes 140 and the cursor moves to 140. The setText
				// call fires this watcher again at length 140, and the else branch then updates
				// the counter.
				if (ss.length() > TXT_LIMIT) {
					int c = (count - (ss.length() - TXT_LIMIT));
					String s = ss.subSequence(0, start).toString()
							+ ss.subSequence(start, start + c).toString()
							+ ss.subSequence(start + count, ss.length())
									.toString();
					sendTextET.setText(s);
					sendTextET.setSelection(start + c);
					NewToast.makeText(ShareActivity.this, R.string.text_limit,
							Toast.LENGTH_SHORT, true).show();
				} else {
					txtCount.setText(new StringBuilder().append(
							TXT_LIMIT - ss.length()).toString());
				}

			}

		});

		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order, and each failure shows a toast and returns before
				// anything is queued or any navigation happens.
				if (!App.getInstance().isSdcardExist()) {
					NewToast.makeText(ShareActivity.this, R.string.file_not_exist,
							Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				if(!Config.isNetEnable) {
					NewToast.makeText(ShareActivity.this, R.string.net_error_share, 
							Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				// isRefreshed is false while the account list is still loading, so bindingCount
				// and appIds may not be filled yet.
				if(!AccountManager.getInstance().isRefreshed) {
					NewToast.makeText(ShareActivity.this, R.string.loading_account_list, 
							Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				// With no bound account, the dialog offers the account screen with request code
				// 11. Its return reaches onActivityResult, which refreshes the icon row.
				if(bindingCount == 0) {
					new AlertDialog.Builder(ShareActivity.this).setTitle(R.string.tishi)
					.setMessage(R.string.binding_tishi)
					.setPositiveButton(R.string.ok, new  DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton){
							Intent intent = new Intent(ShareActivity.this, AccountActivity.class);
							startActivityForResult(intent, 11);
						}

					}).setNegativeButton(R.string.cancel, null).show();
					return;
				}
				
				// Accounts are bound, but the user has tapped every icon off.
				if(appIds.size() == 0) {
					NewToast.makeText(ShareActivity.this, R.string.no_account_select, 
							Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				String sendText = sendTextET.getText().toString().trim();
				if(TextUtils.isEmpty(sendText)) {
					sendText = "";
				}
				
				// Image uploads pass isDelete through, while video uploads always pass false in
				// that position. Any other upload type queues nothing but still navigates away and
				// finishes.
				if(uploadType == FileType.TYPE_IMAGE) {
					TaskManager.postMaintainTask("https://upload.example/paike/upload_image.json", fileUriPath, sendText, MaintainStatusData.FileType.TYPE_IMAGE, isShare, isAddLocation, appIds, isDelete);
				} else if(uploadType == FileType.TYPE_VIDEO) {
					TaskManager.postMaintainTask("https://upload.example/paike/upload_video.json", fileUriPath, sendText, MaintainStatusData.FileType.TYPE_VIDEO, isShare, isAddLocation, appIds, false);
				}
				
				// Location updates stop once the upload is queued, because the screen is about to
				// finish.
				LocationTool.stopLocation();
				
				// Config.mFirstPageMode picks which capture screen to return to. CLEAR_TOP with
				// SINGLE_TOP brings an existing instance forward and drops the activities above
				// it.
				if(Config.mFirstPageMode==Config.MODE_CAMERA){
					Intent intent = new Intent(ShareActivity.this, CameraActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else{
					Intent intent = new Intent(ShareActivity.this, CamcorderActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				
				// The toast says the file joined the upload queue, and adds that it will upload
				// automatically on Wi-Fi when Wi-Fi-only mode is on and Wi-Fi is not connected.
				if(Config.onlyUploadInWifi && !Config.isWifiConnected) {
					BaseActivity.setToast("已加入上传队列，wifi网络下将会自动上传", false);
				} else {
					BaseActivity.setToast("已加入上传队列", false);
				}
				if(uploadType == FileType.TYPE_IMAGE) {
					DanteGifActivity.deleteVector();
		        }
				ShareActivity.this.finish();
			}
		});
		
		setIcon();

		btnLocation = (Button)findViewById(R.id.btn_location);
		btnLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: if location is on, it turns it off without a new fix; if it is
				// off, it starts a fresh request whose result arrives in locationComplete.
				if(isAddLocation) {
					isAddLocation = false;
					btnLocation.setSelected(false);
				} else {
					startLocation();
				}
			}
		});
		
		btnSpeak = (Button)findViewById(R.id.btn_speak);
		btnSpeak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_IAT);
			}
		});
		
		if(Config.isAutoLoc) {
			startLocation();
		}
		
		lytIcons = (LinearLayout)findViewById(R.id.icon_lyt);
		iconWaiting = findViewById(R.id.icon_waiting);
		// The waiting indicator stays visible until accountRefreshCallback hides it and builds the
		// row.
		if(!AccountManager.getInstance().isRefreshed) { //如果绑定列表还没有刷新，则要求刷新
			iconWaiting.setVisibility(View.VISIBLE);
			AccountManager.getInstance().refreshAccountList(accountRefreshCallback);
		} else { 
			setAccountIconLyt();
		}
	}
	
	/**
	 * Receives a downloaded account icon, stores the bytes in AccountManager keyed by the request
	 * URL, and rebuilds the row so that account gains its icon. A failed download only shows a
	 * toast, so that account stays without a view.
	 */
	private SimpleTaskCallback imgCallback = new SimpleTaskCallback() {
		@Override
		public void feedback(Object data) {
			HttpResponseData httpResponseData = (HttpResponseData) data;
			if (httpResponseData.isSuccess()) {
				byte[] d = (byte[]) httpResponseData.data;
				if (d != null) {
					AccountManager.getInstance().saveImgData(d, httpResponseData.url);
					setAccountIconLyt();
				}
			} else {
				NewToast.makeText(ShareActivity.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT, false).show();
			}
		}
	};
	
	/**
	 * The result is either "success" or a message to show. The row is rebuilt in both cases, from
	 * whatever list AccountManager holds.
	 */
	private SimpleTaskCallback accountRefreshCallback = new SimpleTaskCallback() {
		@Override
		public void feedback(Object data) {
			iconWaiting.setVisibility(View.GONE);
			String result = (String)data;
			if(!result.equals("success")) {
				NewToast.makeText(ShareActivity.this, result, Toast.LENGTH_SHORT, false).show();
			}
			
			setAccountIconLyt();
		}
	};
	
	/**
	 * On success bindingCount drops by one. On failure delIdx is cleared, so the following
	 * setAccountIconLyt rebuilds the row instead of animating a removal that did not happen.
	 */
	private SimpleTaskCallback accountUnBindCallback = new SimpleTaskCallback() {
		@Override
		public void feedback(Object data) {
			progressDialog.dismiss();
			String result = (String)data;
			if(result.equals("success")) {
				bindingCount--;
			} else {
				delIdx = null;
				NewToast.makeText(ShareActivity.this, result, Toast.LENGTH_SHORT, false).show();
			}
			
			setAccountIconLyt();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Runs only while Config.isShowShare is false, marking the guide as shown first. After 500
		// ms the keyboard is hidden and the text box made unfocusable before the guide appears;
		// promtAnim's end listener undoes both.
		if (!Config.isShowShare) {
			Config.showShareCompleted();
			isShowPrompt = true;
			sendTextET.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) ShareActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm
							.hideSoftInputFromWindow(sendTextET.getWindowToken(),
									0);
					sendTextET.setFocusable(false);
					initnotiveGuide();
				}
			}, 500);
		}
		super.onStart();
	}

	/**
	 * Shows the guide overlay above everything with a slide-in. Lifting a finger on its image,
	 * while isShowPrompt is still true, flips the ViewFlipper with promtAnim as the exit
	 * animation, and that animation's end restores the main layout.
	 */
	private void initnotiveGuide() {
		findViewById(R.id.layout_puzzle_guide).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_puzzle_guide).bringToFront();
		ImageView imageView = (ImageView) findViewById(R.id.puzzleNoticeImage);
		imageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		promtAnim = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		promtAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.layout_puzzle_guide).setVisibility(View.GONE);
				findViewById(R.id.father).bringToFront();
				sendTextET.setFocusable(true);
				sendTextET.setFocusableInTouchMode(true);
				sendTextET.requestFocus();
				InputMethodManager imm = (InputMethodManager) ShareActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(sendTextET, 0);
			}
		});
		
		// Returns true for every event, so the guide image consumes all touches while it is shown.
		imageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewFlipper flipper = (ViewFlipper) findViewById(R.id.view_puzzle_flipper);
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isShowPrompt) {
						isShowPrompt = false;

						flipper.setInAnimation(AnimationUtils.loadAnimation(
								ShareActivity.this, R.anim.push_left_in));
						flipper.setOutAnimation(promtAnim);
						flipper.showNext();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * dismissDialog throws if the recognizer dialog was never shown; that exception is swallowed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			dismissDialog(DIALOG_IAT);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With no deletion pending, clears the row and appIds, then walks the account list. Each
	 * account with status "0" counts as bound and starts selected. If its icon is cached, it gets
	 * an ImageView tagged with its list index. If not, a download is posted unless the same URL is
	 * already pending, and the account has no view until imgCallback rebuilds the row.
	 */
	private void setAccountIconLyt() {
		if(delIdx == null) {
			lytIcons.removeAllViews();
			lytIcons.setMinimumWidth(0);
			appIds.removeAllElements();
			// Icon side is 40 * density / 1.5: 40 px at density 1.5, 53 px at density 2.
			LayoutParams lp = new LayoutParams((int)(40 * density /1.5f), (int)(40 * density / 1.5f));
			lp.setMargins(margin, margin, margin, margin);
			bindingCount = 0;
			for (int i = 0; i < AccountManager.getInstance().getAccountList().size(); ++i) {
				final AccountData data = AccountManager.getInstance().getAccountList().elementAt(i);
				if(data.status.equals("0")) {
					bindingCount++;
					appIds.addElement(data.id);
					final Bitmap icon = AccountManager.getIcon(data.name);

					if (icon == null) {
						if (!TaskManager.isContainSimpleHttpUrl(data.icon_url)) {
							HttpRequestBase requestData = RequestData.getNormalRequest(data.icon_url, null, HttpMethod.GET, null);
							TaskManager.postSimpleHttpTask(requestData, imgCallback, true);
						}
					} else {
						final ImageView img = new ImageView(this);
						img.setImageBitmap(icon);
						img.setLayoutParams(lp);
						lytIcons.addView(img);
						// The tag holds the list index as a string; getLytIdxByTag and checkAnim
						// find icons by it. The add button and the help image have no tag.
						img.setTag(i + "");
						// Icons scheduled to fade in start hidden so doAddAnim can reveal them one
						// at a time.
						if(isContain(addIdx, i)) {
							img.setVisibility(View.GONE);
						}
						
						img.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deselecting shows a BitmapFilter-transformed copy of the icon,
								// and selecting again restores the original bitmap.
								if(appIds.contains(data.id)) {
									img.setImageBitmap(BitmapFilter.getInstance(ShareActivity.this).Transform(7, 0, 0, 0, icon));
									appIds.removeElement(data.id);
								} else {
									img.setImageBitmap(icon);
									appIds.addElement(data.id);
								}
							}
						});
					}
				}
			}
			
			// The add-account button is appended only when every bound account already has a view,
			// that is, when no icon is still downloading. checkAnim treats the last child as this
			// button and skips it.
			if(lytIcons.getChildCount() == bindingCount) {
				ImageView img = new ImageView(this);
				img.setImageResource(R.drawable.add_account);
				img.setLayoutParams(lp);
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ShareActivity.this, AccountActivity.class);
						startActivityForResult(intent, 11);
					}
				});
				lytIcons.addView(img);
				
				if(bindingCount == 0) {
					ImageView img1 = new ImageView(this);
					img1.setImageResource(R.drawable.help_share);
					lytIcons.addView(img1);
				}
			}
			
			// animTime spreads the steps over the animation count: with 3 steps it is (2 * 200 +
			// 500) / 3 = 300 ms each, and with 1 step it is 500 ms. The minimum width grows by one
			// icon slot per added icon, so the row has room for icons sliding right.
			if(addIdx != null) {
				animTime = ((animCount - 1) * 200 + 500) / animCount;
				lytIcons.setMinimumWidth((int)(lytIcons.getWidth() + addIdx.length * 40 * density / 1.5f + addIdx.length * margin * 2));
				doAddAnim(0);
			}
		} else {
			animTime = ((animCount - 1) * 200 + 500) / animCount;
			// Deletion steps run from the last entry of delIdx down to index 0. The final step
			// clears delIdx and calls back here to rebuild.
			doDelAnim(delIdx.length - 1);
		}
	}

	/**
	 * A null array counts as containing nothing.
	 */
	private boolean isContain(int[] values, int value) {
		if(values != null)
		for(int v : values) {
			if(v == value) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * Fades out the icon tagged delIdx[deleteIdx] and slides every later child left by one slot,
	 * the icon width plus two margins (for example 53 + 28 = 81 px). Fill-after holds the faded
	 * and shifted state until the rebuild replaces the views. The next step is started only from
	 * the end listener of the last child's slide.
	 */
	private void doDelAnim(final int deleteIdx) {
		AlphaAnimation delAnim = new AlphaAnimation(1, 0);
		delAnim.setDuration(animTime);
		delAnim.setFillAfter(true);
		final int idx = getLytIdxByTag(delIdx[deleteIdx] + "");
		final View aChild = lytIcons.getChildAt(idx);
		delAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				aChild.setVisibility(View.GONE);
			}
		});
		aChild.startAnimation(delAnim);
		
		for(int j = idx + 1; j < lytIcons.getChildCount(); ++j) {
			TranslateAnimation moveAnim = new TranslateAnimation(0, -(aChild.getWidth() + margin * 2), 0, 0);
			moveAnim.setDuration(animTime);
			moveAnim.setFillAfter(true);
			View v = lytIcons.getChildAt(j);
			v.startAnimation(moveAnim);
			if(j == lytIcons.getChildCount() - 1) {
				moveAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						if(deleteIdx == 0) {
							delIdx = null;
							setAccountIconLyt();
						} else {
							doDelAnim(deleteIdx - 1);
						}
					}
				});
			}
		}
	}
	
	/**
	 * animTime is the duration of each step; animCount is the number of icons to remove plus add,
	 * set by checkAnim.
	 */
	private int animTime;
	private int animCount = 0;
	
	/**
	 * Returns the row position of the child whose tag equals the given string, or -1 when no child
	 * matches; children without a tag are skipped.
	 */
	private int getLytIdxByTag(String tag) {
		for(int i=0; i<lytIcons.getChildCount(); ++i) {
			if(lytIcons.getChildAt(i).getTag() != null) {
				if(lytIcons.getChildAt(i).getTag().toString().equals(tag)) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Slides every child after the target right by one slot. When the slide of the child just
	 * after the target ends, the target becomes visible and fades in, and that fade's end starts
	 * the next index or, after the last one, clears addIdx and rebuilds.
	 */
	private void doAddAnim(final int addIndex) {
		int idx = getLytIdxByTag(addIdx[addIndex] + "");
		// An icon still being fetched has no view yet: imgCallback rebuilds the row when it
		// arrives, and the chain starts again from there.
		if(idx < 0) return;
		final ImageView aChild = (ImageView) lytIcons.getChildAt(idx);
		// w is margin * 2 plus the icon side, for example 14 * 2 + 53 = 81 at density 2.
		int w = margin * 2 + (int)(40 * density / 1.5f);
		// The slides have no fill-after, so the children snap back when they end. Making the
		// target visible then lets the layout push them into the same place.
		for(int i = lytIcons.getChildCount() - 1; i > idx; --i) {
			TranslateAnimation moveAnim = new TranslateAnimation(0, w, 0, 0);
			moveAnim.setDuration(animTime);
			View v = lytIcons.getChildAt(i);
			if(i == idx + 1) {
				moveAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						aChild.setVisibility(View.VISIBLE);
						AlphaAnimation addAnim = new AlphaAnimation(0, 1);
						addAnim.setDuration(animTime);
						addAnim.setFillAfter(true);
						addAnim.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								if(addIndex == addIdx.length - 1) {
									addIdx = null;
									setAccountIconLyt();
								} else {
									doAddAnim(addIndex + 1);
								}
							}
						});
						aChild.startAnimation(addAnim);
						
					}
				});
			}
			v.startAnimation(moveAnim);
		}
	}
	
	/**
	 * Set only by a successful fix in locationComplete and cleared by the location button; it is
	 * passed with each upload.
	 */
	private boolean isAddLocation = false;
	
	/**
	 * The button is hidden and a locating indicator shown until locationComplete swaps them back.
	 */
	private void startLocation() {
		btnLocation.setVisibility(View.GONE);
		findViewById(R.id.locating).setVisibility(View.VISIBLE);
		LocationTool.startLocation(this);
	}

	@Override
	public void locationComplete(int errorCode) {
		findViewById(R.id.locating).setVisibility(View.GONE);
		btnLocation.setVisibility(View.VISIBLE);
		switch (errorCode) {
		case LocationTool.LOC_SUCCESS:
			isAddLocation = true;
			btnLocation.setSelected(true);
			System.out.println("----------->"+Config.latitudeString+", "+Config.longitudeString);
			break;
		case LocationTool.LOC_DISABLE: //没有打开位置服务
			showNoLocationServiceDialog();
			break;
		case LocationTool.LOC_TIMEOUT:
			NewToast.makeText(this, R.string.location_fail, Toast.LENGTH_SHORT, false).show();
			break;
		case LocationTool.LOC_ERROR:
			NewToast.makeText(this, R.string.location_fail, Toast.LENGTH_SHORT, false).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The OK button has an empty handler, so it only closes the dialog.
	 */
	private void showNoLocationServiceDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.tishi)
		.setMessage(R.string.loc_disable)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}) .create().show();
	}

	private void showLocationServiceDisabledDialog() {
		startLocation();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // The activity builds this dialog once per id. onPrepareDialog then runs before every
	    // showing, so the engine and sample rate are applied each time.
	    Dialog dialog = null;
	    switch (id) {
	    case DIALOG_IAT: {
		    // ui初始化
	    	RecognizerDialog iatDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
	        iatDialog.setListener(this);	// 回调监听
	        dialog = iatDialog;
	    } break;
	    default: {
	        dialog = super.onCreateDialog(id);
	    } break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
	    case DIALOG_IAT: {
	    	RecognizerDialog iatDialog = (RecognizerDialog) dialog;
	        iatDialog.setEngine("sms", null, null); 	        /* 识别参数设置*/
	        iatDialog.setSampleRate(RATE.rate16k);          // 设置采样率
	    } break;
	    default: {
	        break;
	    }
	    }
		
	    super.onPrepareDialog(id, dialog);
	}

	/**
	 * 识别回调错误.
	 */
	@Override
	public void onEnd(SpeechError error) {
		
	}
	
	
	/**
	 * 识别回调结果
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Joins the recognized fragments, then cuts characters off the end so the text box plus
		// the insert stays at or under 140. For example, a 130-character box and 15 recognized
		// characters give a spill of 5, so only the first 10 are inserted.
		StringBuilder sb = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			sb.append(recognizerResult.text);
		}
		if(sb.length() + sendTextET.length() > TXT_LIMIT) {
			int spilthSize = (sb.length() + sendTextET.length()) - TXT_LIMIT;
			sb = sb.replace(0, sb.length(), sb.substring(0, sb.length() - spilthSize));
			NewToast.makeText(this, R.string.text_limit,
					Toast.LENGTH_SHORT, true).show();
		}
		
		// The insert replaces the current selection, or goes in at the cursor when nothing is
		// selected, and the cursor then moves to just after it.
		int startIdx = sendTextET.getSelectionStart();
		int endIdx = sendTextET.getSelectionEnd();
		String oStr = sendTextET.getText().toString();
		String fStr = oStr.substring(0, startIdx) + sb + oStr.substring(endIdx);
		sendTextET.setText(fStr);
		sendTextET.setSelection(sb.length() + startIdx);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationTool.stopLocation();
		AccountManager.getInstance().removeCallback();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every return, whatever the request or result code, recomputes the differences and then
		// refreshes the row, which plays deletion or addition animations when checkAnim found any.
		bindingCount = 0;
		checkAnim();
		setAccountIconLyt();
	}
	
	/**
	 * Compares the icons now in the row with AccountManager's current list. Tagged icons whose
	 * index is no longer bound go to delIdx, and bound accounts with no tagged icon go to addIdx,
	 * both collected as comma-separated strings and then parsed. For example, if tags 0 and 2 are
	 * shown and now 0 and 1 are bound, then delIdx is [2], addIdx is [1] and animCount is 2.
	 */
	private void checkAnim() {
		animCount = 0;
		StringBuffer delIdxStr = null;
		StringBuffer addIdxStr = null;
		
		// The loop stops one short of the child count, skipping the trailing add-account button.
		for(int i = 0; i < lytIcons.getChildCount() - 1; ++i) {
			View v = lytIcons.getChildAt(i);
			if(v.getTag() != null) {
				String tag = v.getTag().toString();
				if(!TextUtils.isEmpty(tag) && !AccountManager.getInstance().isInBindingList(Integer.valueOf(tag))) {
					animCount++;
					if(delIdxStr == null) {
						delIdxStr = new StringBuffer();
						delIdxStr.append(tag);
					} else {
						delIdxStr.append(",").append(tag);
					}
				}
			}
		}
		
		if(delIdxStr != null) {
			String[] idxArray = delIdxStr.toString().split(",");
			delIdx = new int[idxArray.length];
			for(int i=0; i<delIdx.length; ++i) {
				delIdx[i] = Integer.valueOf(idxArray[i]);
			}
		}
		
		
		for (int i = 0; i < AccountManager.getInstance().getAccountList().size(); ++i) {
			final AccountData data = AccountManager.getInstance().getAccountList().elementAt(i);
			if(data.status.equals("0")) {
				boolean isFind = false;
				for(int j=0; j<lytIcons.getChildCount() - 1; ++j) {
					View v = lytIcons.getChildAt(j);
					if(v.getTag() != null) {//必须这样 因为tag可能被赋值为null
						String tag = v.getTag().toString();
						if(!TextUtils.isEmpty(tag)) {
							if(i == Integer.valueOf(tag)) {
								isFind = true;
								break;
							}
						}
					}
				}
				
				if(!isFind) {
					animCount++;
					if(addIdxStr == null) {
						addIdxStr = new StringBuffer();
						addIdxStr.append(i);
					} else {
						addIdxStr.append(",").append(i);
					}
				}
			}
		}
		
		
		if(addIdxStr != null) {
			String[] idxArray = addIdxStr.toString().split(",");
			addIdx = new int[idxArray.length];
			for(int i=0; i<addIdx.length; ++i) {
				addIdx[i] = Integer.valueOf(idxArray[i]);
			}
		}
	}

	/**
	 * Called when the thumbnail task finishes; setIcon runs again and picks up the newly cached
	 * thumbnail.
	 */
	@Override
	public void feedback(Object data) {
		setIcon();
	}
	
	/**
	 * Uses a cached thumbnail when there is one. Otherwise, if the file exists and no thumbnail
	 * task for it is pending, it posts a 70 by 70 task with this activity as callback and shows a
	 * waiting indicator. The bitmap may be null, leaving the image empty until feedback runs.
	 */
	private void setIcon() {
		ImageView sendImg = (ImageView) findViewById(R.id.send_img);
		ImageView imgVideoSign = (ImageView) findViewById(R.id.video_sign);
		ImageView imgGifSign = (ImageView) findViewById(R.id.gif_sign);
		
		String filePath = Util.pathFromUri(Uri.parse(fileUriPath));
		
		Bitmap icon = ThumbnailManager.getIcon(fileUriPath);
		if (icon == null && new File(Util.pathFromUri(Uri.parse(fileUriPath))).exists() && !TaskManager.isContainThumbnail(fileUriPath)) {
			findViewById(R.id.img_waiting).setVisibility(View.VISIBLE);
			TaskManager.postThumbnailTask(fileUriPath, uploadType, 70, 70, true).addCallback(this);
		} else {
			findViewById(R.id.img_waiting).setVisibility(View.GONE);
		}
		
		sendImg.setImageBitmap(icon);

		imgVideoSign.setVisibility(uploadType == FileType.TYPE_VIDEO ? View.VISIBLE : View.GONE);
		// The GIF badge depends only on the file extension, compared without case.
		imgGifSign.setVisibility((filePath.toLowerCase().endsWith(".gif")) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Deletes every file listed in the EXTRA_STREAM extra, then broadcasts ACTION_MEDIA_MOUNTED
	 * for the external storage root so media indexes rescan the storage.
	 */
	private void deleteFileList() {
		ArrayList<Uri> uriList =
		        getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if(uriList != null) {
			for(int i=0; i<uriList.size(); ++i) {
				FileIOHelper.deleteFile(Util.pathFromUri(uriList.get(i)));
			}
		}
		
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath())));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back has three cases: first dismiss the guide if it is showing, then ask for
		// confirmation if text has been typed, and otherwise leave at once. Both exits delete an
		// image's source file when isDelete is set, and back is consumed in every case.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isShowPrompt) {
				isShowPrompt = false;
				ViewFlipper flipper = (ViewFlipper) findViewById(R.id.view_puzzle_flipper);
				flipper.setInAnimation(AnimationUtils.loadAnimation(
						this, R.anim.push_left_in));
				flipper.setOutAnimation(promtAnim);

				flipper.showNext();
			} else if (sendTextET
					.getText().toString().length() > 0) {
				new AlertDialog.Builder(this).setTitle(
						getResources().getString(R.string.tishi)).setMessage(
						getResources().getString(R.string.abort_share)).setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								if(isDelete && uploadType != MaintainStatusData.FileType.TYPE_VIDEO) {
									FileIOHelper.deleteFile(Util.pathFromUri(getIntent().getData()));
								}

								ShareActivity.this.finish();
							}
						}).setNegativeButton(
						getResources().getString(R.string.no), null)
						.create().show();
			} else {
				if(isDelete && uploadType != MaintainStatusData.FileType.TYPE_VIDEO) {
					FileIOHelper.deleteFile(Util.pathFromUri(getIntent().getData()));
				}
				
				finish();
			}

			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
