/*
 * Base activity for the camera screens. It turns off the search key, sets the window brightness on
 * creation, builds an options menu that depends on the login state, and turns each menu choice
 * into an activity launch or a confirmation dialog. It also keeps static bitmap slots, one single
 * bitmap and one list, that every activity in the process reads and writes through the static
 * helpers, so a picture can pass between screens without going through an Intent. Exiting calls
 * Config.exit, sends the user to the home screen and finishes this activity.
 */
package com.sohu.t.dante.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sohu.t.dante.AccountActivity;
import com.sohu.t.dante.App;
import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.FeedbackActivity;
import com.sohu.t.dante.LoginActivity;
import com.sohu.t.dante.R;
import com.sohu.t.dante.SettingActivity;
import com.sohu.t.dante.TaskActivity;
import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.view.NewToast;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpRequestBase;

public class NoSearchActivity extends BaseActivity{
    protected static final int LONG_TOAST_TIME = 3000;
    protected static final int TOAST_TIME = 2000;
    
	/**
	 * Screen brightness as a fraction from 0 to 1, applied to this window only; 0.7 means 70
	 * percent.
	 */
	private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
 
    /**
     * Subclasses compare against this limit; ReviewMovieActivity warns when its video-size extra
     * is 20 or more.
     */
    protected static final int MAX_GIF = 20;
    
    /**
     * Static, so it outlives any single activity: the reference stays until clearSingleBitmap or
     * another setSingleBitmap replaces it.
     */
    public static Bitmap mSingleBitmap = null;

    /**
     * Shared list filled through addToMultiBitmapList; removeAllMultiBitmapList recreates it if it
     * has become null.
     */
    public static ArrayList<Bitmap> mMultiBitmapList = new ArrayList<Bitmap>();
    
    /**
     * Returning false reports the search request as not handled, so the search key opens no search
     * UI on these screens.
     */
    @Override 
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 /*
         * 设置相机亮度
         */
        Window win = getWindow();
        // The brightness change takes effect only when the params are passed back through
        // setAttributes.
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
        win.setAttributes(winParams);
			}
	

	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        super.onPrepareOptionsMenu(menu);
	        // The menu is prepared before each showing, so clearing and re-inflating makes it
	        // follow a login or logout that happened since; without clear the items would be added
	        // again on every showing.
	        menu.clear();
	        MenuInflater menuInflater = getMenuInflater();
	        if(Config.isLogin()){
		        menuInflater.inflate(R.menu.options_menu_login, menu);
	        }else{
	        	 menuInflater.inflate(R.menu.options_menu, menu);
	        }
	        return true;
	    }


	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Every listed id counts as handled; any other id goes to the superclass and its
	        // answer is returned.
	        boolean handled = true;
	        switch (item.getItemId()) {
	        case R.id.menu_upload_manage:
	            gotoUploadManagement();
	            break;

	        case R.id.menu_advice:
	        	gotoAdvice();
	        	break;
	        case R.id.menu_about:
	        	gotoAbout();
	        	break;
	        case R.id.menu_setup:
	        	gotoSetup();
	        	break;
	        case R.id.menu_setting:
	        	gotoSetting();
	        	break;
	        case R.id.menu_login:
	        	gotoLogin();
	        	break;
	        case R.id.menu_exit:
	        	gotoExit();
	        	break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	        }
	        return handled;
	    }
	    private void gotoSetting() {
			Intent setting = new Intent(this,SettingActivity.class);
			startActivity(setting);
		}

	    ProgressDialog progressDialog = null;
	    private void  gotoCheckUpdate() {
	    	 String requestURL = "https://api.example/paike/version.json";
			Http.HttpMethod method = Http.HttpMethod.GET;
			HttpRequestBase httpRequest = RequestData.getMBlogBasicRequest(
					requestURL, method, null, null);
			TaskManager.postSimpleHttpTask(httpRequest, checkUpdateCallback,
					false);

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.tishi);
			progressDialog.setMessage(getResources().getString(R.string.waiting));
			progressDialog.show();
		}

	    private SimpleTaskCallback checkUpdateCallback = new SimpleTaskCallback() {
			@Override
			public void feedback(Object data) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}else{
					return;
				}
				HttpResponseData response = (HttpResponseData) data;
				String tips = new String() + response.data;
				System.out.println("----------->" + tips);
				if (response.isSuccess()) {
					Config.checkUpdateNeeded(tips);
					Config.showNeedUpdateDialog(NoSearchActivity.this,true);
				} else {
					if (App.getInstance().checkNet()) {
						NewToast.makeText(NoSearchActivity.this, tips, Toast.LENGTH_SHORT, false)
								.show();
					} else {
						NewToast.makeText(NoSearchActivity.this,
								R.string.dis_connected, Toast.LENGTH_SHORT, false).show();
					}
				}
			}
		};
	    protected  void gotoUploadManagement() {
	    	Intent manage = new Intent(this,TaskActivity.class);
	    	startActivity(manage);
	    }
	    
	    protected void gotoSetup() {
	    	Intent gotoSetup = new Intent(this,AccountActivity.class);
	    	startActivity(gotoSetup);
	    }
	    
	    protected void gotoAdvice() {
	    	Intent gotoAdvice = new Intent(this,FeedbackActivity.class);
	    	startActivity(gotoAdvice);
	    }
	    
	    protected void gotoAbout() {
	    	Intent gotoAbout = new Intent(this,AboutActivity.class);
	    	startActivity(gotoAbout);
	    }
	    
	    /**
	     * Logs out only after the user confirms; the negative button has no listener, so it just
	     * closes the dialog.
	     */
	    protected void gotoLogout() {
	       
	        
	        AlertDialog alt_bld = new AlertDialog.Builder(this).setTitle(R.string.tishi)
	                .setMessage(R.string.logout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        Config.logout();
	                    }
	                }).setNegativeButton(R.string.cancel, null).show();
	        
	    }
	    
	    protected void gotoLogin() {
	    	Intent loginActivity = new Intent(this,LoginActivity.class);
	    	loginActivity.putExtra("login_type", LoginActivity.LoginType.LOGIN_TYPE_WEIBO);
	    	loginActivity.putExtra("login_url", "https://api.example/account/verify_credentials.json");
	    	// The FINISH action is sent here, unlike the SHARE action plus content URI that
	    	// ReviewMovieActivity sends to the same LoginActivity.
	    	loginActivity.putExtra("login_action", LoginActivity.LoginAction.LOGIN_ACTION_FINISH);
	    	startActivity(loginActivity);
	    }

	    /**
	     * Asks for confirmation before exitApp; the cancel listener is empty, so cancelling only
	     * closes the dialog.
	     */
	    public void gotoExit() {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.tishi))
					.setMessage(getResources().getString(R.string.ask_for_exit_app))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								    exitApp();
									
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		}
	    protected  void exitApp() {
	    	// Config.exit runs first, then the home screen is launched and this activity finishes.
	    	Config.exit();
	    	Intent intentHome = new Intent(Intent.ACTION_MAIN);
	    	intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intentHome.addCategory(Intent.CATEGORY_HOME);
	      startActivity(intentHome);
	      finish();
	    }
	    
	    
	    /**
	     * Clears the shared list and asks for a garbage collection so the dropped bitmaps can be
	     * reclaimed; if the list is null it is recreated instead, so addToMultiBitmapList keeps
	     * working afterwards.
	     */
	    public static void removeAllMultiBitmapList(){
	    	System.out.println("remove all >>>>> ");
	    	if(mMultiBitmapList != null){
	    		mMultiBitmapList.clear();
	    		System.gc();
	    	}else {
				mMultiBitmapList = new ArrayList<Bitmap>();
			}
	    }
	    
	    public static void addToMultiBitmapList(Bitmap bm){
	    	mMultiBitmapList.add(bm);
	    }
	    /**
	     * The int argument selects ArrayList.remove(int), so this removes by index; a position
	     * outside 0 to size-1 throws IndexOutOfBoundsException.
	     */
	    public static void removeMultiBitmap(int position){
	    	mMultiBitmapList.remove(position);
	    }
	    public static void setSingleBitmap(Bitmap bm){
	    	mSingleBitmap = bm;
	    }
	    public static Bitmap getSingleBitmap(){
	    	return mSingleBitmap;
	    }
	    public static void clearSingleBitmap(){
	    	mSingleBitmap = null;
	    }
	  
	    /**
	     * The broadcast URI is the external storage root, so the whole volume is the scan target
	     * rather than one file.
	     */
	    protected void scanPictureStorage(){
	    	// Ask the media scanner to rescan external storage
           sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                   Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	    }
	    protected void showStorageErrorAndFinish() {
            // The application context is used, so the toast is not tied to this activity, which
            // exitApp then finishes.
            Toast.makeText(getApplicationContext(), R.string.storage_eject, TOAST_TIME).show();
            exitApp();
	    }
}
