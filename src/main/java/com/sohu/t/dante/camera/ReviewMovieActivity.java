/*
 * Review screen for a recorded or chosen video, given by the Intent's data URI. It shows a
 * thumbnail with a play overlay and lets the user open the video in another app, go back, or
 * continue to sharing. Loading runs through a Handler message posted in onResume, and onStop
 * clears both image views, so the thumbnail is rebuilt each time the screen comes back.
 * loadUriResource sets mBadVideo, which gotoNextStep checks before it sends the user on to login
 * or ShareActivity.
 */
package com.sohu.t.dante.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.view.NewToast;

public class ReviewMovieActivity extends NoSearchActivity 
        implements View.OnClickListener {
    private static final String TAG = "ReviewMovieActivity";
    private static final int LOAD_URI_RESOURCE = 0;

    /**
     * Intent extra keys: LOCAL_VIDEO switches the redo button to its reselect label, and
     * VIDEO_SIZE is compared with MAX_GIF in onStart.
     */
    public static final String LOCAL_VIDEO = "local_video";
    public static final String VIDEO_SIZE = "video_size";
    private boolean mIsLocalVideo;
    private String mVideoFilename;
    private Uri mVideoUri;
    private ImageView mImageView;
    private ImageView mImageViewController;
    /**
     * Created on the main thread with the activity, so its messages are handled on the main looper
     * where the views may be touched.
     */
    private Handler mHandler = new MainHandler();
    private ProgressDialog mProgressDialog;
    private ProgressDialog mUploadProgressDialog;
    
    /**
     * Set only by loadUriResource; true when no thumbnail could be made, which stops gotoNextStep
     * at an error dialog.
     */
    private boolean mBadVideo;
    
    private static final int TOAST_TIME = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_image_review);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mImageViewController = (ImageView) findViewById(R.id.image_view_controller);
        mImageViewController.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoViewMovie();
			}
		});
        Intent intent = getIntent();
        mIsLocalVideo = intent.getBooleanExtra(LOCAL_VIDEO, false);
        mVideoUri = intent.getData();
        Button redoCamera = (Button) findViewById(R.id.btn_redo);
        if (mIsLocalVideo == true) {
            redoCamera.setText(R.string.redo_camera_reselect_label);
        }
        redoCamera.setOnClickListener(this);
        Button nextStep = (Button) findViewById(R.id.btn_next_step);
        nextStep.setOnClickListener(this);
        Button btnSave =(Button)findViewById(R.id.btn_save);
        // The shared review layout has a save button that this screen does not use, so it is
        // hidden.
        btnSave.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// A missing extra reads as 0 and gives no warning; a size of 25 reaches MAX_GIF (20) and
    	// shows the too-large toast, while 19 does not. The screen carries on in both cases.
    	int videoSize = getIntent().getIntExtra(VIDEO_SIZE,0);
		if(videoSize >= MAX_GIF){
			NewToast.makeText(ReviewMovieActivity.this, R.string.video_file_too_larget, Toast.LENGTH_SHORT, false).show();
		}
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        // Loading is posted rather than run directly, so it runs after onResume returns; it
        // repeats on every resume to refill the views that onStop emptied.
        mHandler.sendEmptyMessage(LOAD_URI_RESOURCE);
    }

   
    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the bitmaps and hiding the play overlay lets the thumbnail be released while
        // the screen is not visible; onResume loads it again.
        mImageView.setImageBitmap(null);
        mImageViewController.setImageBitmap(null);
        mImageViewController.setVisibility(View.GONE);
    }
    
    @Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_URI_RESOURCE:
                    loadUriResource();
                    break;
            }
        }
    }
    
    private void gotoViewMovie(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(getIntent().getData(), "video/*");
    	startActivity(intent);
    }

    private void gotoNextStep() {
        // For a video without a thumbnail only an error dialog appears, and its OK button just
        // closes it.
        if (mBadVideo) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_video_info)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                    .show();
        } else {
            if (mUploadProgressDialog != null) {
                mUploadProgressDialog.cancel();
                mUploadProgressDialog = null;
            }
            Uri uri = this.getIntent().getData();
            // When not logged in, LoginActivity gets the share action, the URI and the video type,
            // and this screen is not finished, so it stays in the back stack.
            if(!Config.isLogin()){
            	Intent intent = new Intent(this, LoginActivity.class);
        		intent.putExtra("login_type",LoginActivity.LoginType.LOGIN_TYPE_WEIBO);
        		intent.putExtra("login_url","https://api.example/account/verify_credentials.json");
        		intent.putExtra("login_action",LoginActivity.LoginAction.LOGIN_ACTION_SHARE);
        		intent.setData(uri);
        		intent.putExtra("login_content_type",MaintainStatusData.FileType.TYPE_VIDEO);
                startActivity(intent);
                return;
            }
            Intent intent = new Intent(this, ShareActivity.class);
            intent.setData(uri);
			intent.putExtra("share_upload_type", MaintainStatusData.FileType.TYPE_VIDEO);
            startActivity(intent);
            // Finishing after starting ShareActivity removes the review screen from the back
            // stack.
            finish();
        }
    }

    private void loadUriResource() {
        Uri uri = getIntent().getData();
        // With no data URI nothing is loaded and mBadVideo keeps its previous value.
        if (uri != null) {
            mVideoFilename = getIntent().getStringExtra("video_file_name");
            Bitmap bitmap = Util.getVideoMiniThumbnail(getContentResolver(),uri);
            // A null thumbnail marks the video as bad and shows the empty-gallery image; the play
            // overlay is not made visible on this path.
            if (bitmap == null) {
            	Log.v(TAG, "review image null");
                mBadVideo = true;
                NewToast.makeText(this, R.string.error_image_info, Toast.LENGTH_SHORT, false)
                        .show();
                mImageView.setImageResource(R.drawable.gallery_empty);
               
            } else {
                mBadVideo = false;
                mImageView.setImageBitmap(bitmap);
                mImageViewController.setImageResource(R.drawable.btn_video_play);
                mImageViewController.setVisibility(View.VISIBLE);
            }
        }    
    }

   

    @Override
    public void onClick(View v) {
        // Redo just finishes, going back to the screen that started this one.
        if (v.getId() == R.id.btn_redo){
            finish();
        } else if (v.getId() == R.id.btn_next_step) {
            gotoNextStep();
        }
        
    }
}
