/*
 * Opens the URL passed as intent data in a full-screen WebView and watches each navigation for
 * URLs starting with URL_PRE. On a match, checkResult shows a non-cancelable progress dialog and
 * posts that URL as a GET through TaskManager, and the WebView is removed and destroyed. feedback
 * parses the response with JsonHandler. On success it writes the returned nick and status "0" into
 * the account at the intent's idx and returns RESULT_OK; otherwise it returns RESULT_CANCELED,
 * both with a MESSAGE extra, and then finishes. onDestroy releases the WebView and clears all
 * cookies.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.AccountData;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;

import java.io.File;

public class WebActivity extends Activity implements SimpleTaskCallback{

	private WebView mWebView = null;
	private LinearLayout webContainer = null;
	private ProgressDialog progressDialog;
	/**
	 * Any navigation whose URL starts with this prefix is handed to checkResult instead of being
	 * shown.
	 */
	public static final String URL_PRE = "http://service.example/thirdparty/callback";
	public static final String MESSAGE = "message";
	public static final String IDX = "idx";
	private boolean isActive;
	private int idx;
	public static final int REQUEST_CODE = 11;
	  
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.web);
	    setTitle("");
	    final Intent intent = getIntent();
	    Uri data = intent.getData();
	    // -1 when the caller sends no index; feedback reads idx only on a successful binding.
	    idx = intent.getIntExtra(IDX, -1);
	    
	    WebView.enablePlatformNotifications();
	    mWebView = (WebView) findViewById(R.id.webview);
	    webContainer = (LinearLayout)findViewById(R.id.web_container);
	    
	    WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// No app cache, cache mode or saved form data and passwords, so each visit loads from the
		// network.
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0-100 while the window progress bar expects 0-10000, hence the
				// factor: 45 becomes 4500.
				setProgress(progress * 100);
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient(){
			 @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				    System.out.println("1----------->" + url);
			        
				    // The dialog check stops a second match from posting another request while one
				    // is pending; after posting, the view is removed and destroyed, so mWebView is
				    // null from then on.
				    if(url.startsWith(URL_PRE) && (progressDialog == null || !progressDialog.isShowing()))
				    { 
				    	checkResult(url);
				    	webContainer.removeAllViews(); 
				    	mWebView.clearCache(true); 
				    	mWebView.destroy();  
				    	mWebView = null; 
				    }else{
				    	super.onPageStarted(view, url, favicon);
				    }
			    }  
			
			 @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    System.out.println("2----------->" + url);
				    
				    // Returning true for every URL keeps all navigation inside this client;
				    // non-matching URLs are loaded into the same view.
				    if(url.startsWith(URL_PRE) && (progressDialog == null || !progressDialog.isShowing()))
				    {
				    	checkResult(url);
				    	webContainer.removeAllViews();
				    	mWebView.clearCache(true);
				    	mWebView.destroy();  
				    	mWebView = null; 
				    }
				    else{
				    	view.loadUrl(url);
				    }
			        return true;
			    }
			 
			 @Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			        super.onReceivedError(view, errorCode, description, failingUrl);
			        System.out.println("description----------->" + description);
			    }
			 
			 @Override
			 public void onReceivedSslError(WebView view,
					 SslErrorHandler handler, SslError error) {
				System.out.println("----------->ssl error " + error.toString());
				// Any certificate error stops the load instead of proceeding.
				handler.cancel();
			 }

		});
		mWebView.loadUrl(data.toString());
		
		isActive = true;
	  }
	 
	 /** 
	  * 打印给定目录下的所有文件 
	  *  
	  * @param filePath 
	  */ 
	 public static void showFiles(String filePath) {  
	     File f = new File(filePath);  
	     if (f.exists()) {  
	         if (f.isDirectory()) {  
	             System.out.println("目录----------->" + f.getName());  
	             File files[] = f.listFiles();  
	             // listFiles can return null, which is counted as zero entries so the recursion
	             // simply stops.
	             int counts = files == null ? 0 : files.length;  
	             for (int i = 0; i < counts; i++) {  
	                 File file = files[i];  
	                 showFiles(file.getAbsolutePath());  
	             }  
	         } else {  
			     System.out.println("文件----------->" + f.getName());  
	         }  
	     }  
	 } 
	 
	 private void checkResult(String url){
    	// isActive is false after onDestroy, so a match arriving then posts nothing.
    	if(isActive){
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.tishi);
			progressDialog.setMessage(getResources().getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
    	    // This activity is the callback, so the response arrives in feedback, which dismisses
    	    // the dialog shown above.
    	    TaskManager.postSimpleHttpTask(RequestData.getMBlogBasicRequest(url, Http.HttpMethod.GET, null, null), this, false);
    	}
	 }
	 
	@Override
	public void feedback(Object data) {
			progressDialog.dismiss();
		    HttpResponseData response = (HttpResponseData)data;
			Intent intent = new Intent();
		    if(response.isSuccess()){
				String result = response.data.toString();
				System.out.println("result----------->" + result);
				// strBack[0] holds the status and strBack[1] the nick; anything but status
				// "success" with a non-empty nick counts as failure.
				String[] strBack = JsonHandler.getBindingResult(result);
				String nick = strBack[1];
				if(TextUtils.isEmpty(strBack[0]) || !strBack[0].equals("success") || TextUtils.isEmpty(nick))
				{
					intent.putExtra(MESSAGE, getString(R.string.binding_fail));
					setResult(Activity.RESULT_CANCELED, intent);			
				}
				else{
					// Updates the shared account object in place, so the caller sees the new nick
					// and status when it gets the result.
					AccountData account = AccountManager.getInstance().getAccountList().elementAt(idx);
					account.nick = nick;
					account.status = "0";
					intent.putExtra(MESSAGE, getString(R.string.binding_seccess));
					setResult(Activity.RESULT_OK, intent);			
				}
			}else{
				intent.putExtra(MESSAGE, getString(R.string.binding_fail));
				setResult(Activity.RESULT_CANCELED, intent);	
			}
			
			finish();
			
	}
	
	private void clearCookies(){
		CookieManager cm = CookieManager.getInstance();
		// Removes every WebView cookie, so the next visit starts without cookies from this one.
		cm.removeAllCookie();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView.disablePlatformNotifications();
		isActive = false;
		// A pending request still ends in feedback, which finds the dialog gone.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// Null when a callback match already destroyed the view.
		if(mWebView != null)
		{
			mWebView.clearCache(true);
			mWebView.destroy();  
			mWebView = null; 
		}
	    clearCookies();
	}
}
