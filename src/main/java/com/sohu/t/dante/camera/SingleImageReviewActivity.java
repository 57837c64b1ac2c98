/*
 * Review screen for a just-taken picture. It shows the bitmap in NoSearchActivity's static
 * single-bitmap slot, not one decoded from the Intent's URI, and uses the URI only to pass the
 * image on or delete it. Redo and the back key both delete the image at that URI before leaving,
 * while the next step hands the URI to DanteFilterImageActivity and finishes. The image is loaded
 * in onStart and released in onStop, and mBadImage from the last load decides whether the next
 * step may go ahead.
 */
package com.sohu.t.dante.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.sohu.t.dante.R;
import com.sohu.t.dante.view.NewToast;
import com.sohu.t.dante.xj.DanteFilterImageActivity;

public class SingleImageReviewActivity extends NoSearchActivity 
        implements View.OnClickListener {
    private static final String TAG = "SingleImageReview";
    private Uri mImageUri;
    private ImageView mImageView;
    private boolean mBadImage;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.single_image_review);
        Intent intent = getIntent();
        mImageUri = intent.getData();
        mImageView = (ImageView) findViewById(R.id.image_view);
        Button redoCamera = (Button) findViewById(R.id.btn_redo);
        redoCamera.setOnClickListener(this);
        Button nextStep = (Button) findViewById(R.id.btn_next_step);
        nextStep.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadUriResource();
    }

    
    @Override
    protected void onStop() {
        // The view drops its bitmap reference before the superclass call, and a collection is
        // requested; onStart sets the image again.
        mImageView.setImageBitmap(null);
        System.gc();
        super.onStop();
    }
    
    @Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

    private void loadUriResource() {
    	try {
            Bitmap bitmap = NoSearchActivity.getSingleBitmap();
	    	// Reset on each load, so a later successful load clears an earlier failure.
	    	mBadImage = false;
	    	
	        if (bitmap == null) {
	            mBadImage = true;
	            NewToast.makeText(this, R.string.error_image_info, Toast.LENGTH_SHORT, false).show();
	            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_missing_thumbnail_picture);
	        }
            mImageView.setImageBitmap(bitmap);
    	} catch (Exception e) {
            mBadImage = true;
            NewToast.makeText(this, R.string.error_image_info, Toast.LENGTH_SHORT, false)
                    .show();
            mImageView.setImageResource(R.drawable.gallery_empty);
        }
    }
    
    private void gotoNextStep() {
        if (mBadImage) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_image_info)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                        
                    }).show();
        } else {
        	Intent intent = new Intent(this, DanteFilterImageActivity.class);
            intent.setData(mImageUri);
            // The URI goes on with is_local set to false, and the image is not deleted on this
            // path.
            intent.putExtra("is_local",false);
            startActivity(intent);
            finish();
        }
        
    }
    
    @Override
    public void onBackPressed() {
    	System.out.println("onBackPressed");
        deleteReviewImage();
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_redo){
              deleteReviewImage();
            finish();
        } else if (v.getId() == R.id.btn_next_step) {
            gotoNextStep();
        }
    }
    
    private void deleteReviewImage() {
        // Deletes whatever the content URI addresses, with no selection filter; redo and back both
        // call it before leaving.
        getContentResolver().delete(mImageUri, null, null);
    }

  
}
