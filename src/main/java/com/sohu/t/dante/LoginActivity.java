/*
 * Shows a passport/password form and logs in in two chained requests: the click handler posts an
 * authorization request to the URL passed in the intent, loginCallback checks it and posts a
 * binding request, and bindingCallback stores the returned account bindings in Config, saves them
 * and closes or navigates. The progress dialog is the shared gate: both callbacks drop their
 * response once it is no longer showing, so cancelling it abandons the login. The intent's type
 * and action extras choose which account fields change and where the user goes afterwards.
 */
package com.sohu.t.dante;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;
import com.sohu.t.dante.view.NewToast;

import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

public class LoginActivity extends BaseActivity {
	
	/**
	 * Intent extra keys: LOGIN_TYPE and LOGIN_ACTION carry enum values as Serializable extras,
	 * LOGIN_URL the authorization URL, and LOGIN_CONTENT_TYPE a MaintainStatusData.FileType read
	 * only for the share action.
	 */
	public static final String LOGIN_TYPE = "login_type";
	public static final String LOGIN_ACTION = "login_action";
	public static final String LOGIN_URL = "login_url";
	public static final String LOGIN_CONTENT_TYPE = "login_content_type";
	
	private LoginType loginType;
	private LoginAction loginAction;
	private String loginUrl;
	/**
	 * Trimmed credentials captured on click; loginCallback reads them later to fill Config and the
	 * binding request.
	 */
	private String passport;
	private String password;
	
	Vector<String> s = new Vector<String>();
	
	/**
	 * Only WEIBO replaces the whole account in loginCallback; XIANGCE also changes the screen
	 * title, and XIANGCE or BOKE each fill their own slot in the binding request.
	 */
	public enum LoginType {
		LOGIN_TYPE_WEIBO,
		LOGIN_TYPE_XIANGCE,
		LOGIN_TYPE_BOKE
	}
	
	/**
	 * Chooses what follows a successful weibo login, and whether the back key also opens
	 * CameraActivity.
	 */
	public enum LoginAction {
		LOGIN_ACTION_FINISH,
		LOGIN_ACTION_SHARE,
		LOGIN_ACTION_MAIN
	}

	/**
	 * Visible while either request is pending; both callbacks return early when it is not showing.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.login_title);
		progressDialog.setMessage(getResources().getString(R.string.waiting));
		// Cancelling does not stop the posted task; it only hides the dialog, which makes the
		// callback ignore the later response.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				NewToast.makeText(LoginActivity.this, R.string.login_cancel, Toast.LENGTH_SHORT, false).show();
			}
		});
		
		final Button btnLogin = (Button)findViewById(R.id.btn_login);
		
		final EditText etPassport = (EditText)findViewById(R.id.passport);
		final EditText etPassword = (EditText)findViewById(R.id.password);
		
		final Button btnClearPassport = (Button)findViewById(R.id.btn_clear_passport);
        final Button btnClearPassword = (Button)findViewById(R.id.btn_clear_password);
        
        // One listener serves both clear buttons and dispatches by the clicked view; focus is
        // requested before clearing so the shared TextWatcher sees this field as focused and hides
        // its button.
        View.OnClickListener clearListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(v.equals(btnClearPassport)){
                    etPassport.requestFocus();
                    etPassport.setText("");
                }else if(v.equals(btnClearPassword)){//密码
                    etPassword.requestFocus();
                    etPassword.setText("");
                }
            }
        };
        btnClearPassport.setOnClickListener(clearListener);
        btnClearPassword.setOnClickListener(clearListener);
        
        // Shared by both fields, so focus decides which clear button to toggle; a change in a
        // field without focus toggles nothing.
        TextWatcher tw = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if(etPassport.isFocused()){
                    btnClearPassport.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
                }else if(etPassword.isFocused()){//密码
                    btnClearPassword.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
                }
            }
        };
        etPassport.addTextChangedListener(tw);
        etPassword.addTextChangedListener(tw);
		
		Intent intent = getIntent();
		// Missing extras give null: a null type takes the non-weibo branches in both callbacks,
		// and a null action leaves the activity open after a weibo login.
		loginType = (LoginType) intent.getSerializableExtra(LOGIN_TYPE);
		loginAction = (LoginAction) intent.getSerializableExtra(LOGIN_ACTION);
		loginUrl = intent.getStringExtra(LOGIN_URL);
		
		if (loginType == LoginType.LOGIN_TYPE_XIANGCE) {
			TextView tv = (TextView) findViewById(R.id.login_title);
			tv.setText(R.string.login_xiangce);
		}
		
		s.addElement("yes1");
		s.addElement("yes2");
		s.addElement("yes3");
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before validation, so it closes even when the input is
				// rejected.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				
				passport = etPassport.getText().toString().trim();
				password = etPassword.getText().toString().trim();
				
				// Passport is checked before password, so only one hint toast shows per click.
				if (TextUtils.isEmpty(passport)) {
					NewToast.makeText(LoginActivity.this, R.string.passport_tishi, Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				if (TextUtils.isEmpty(password)) {
					NewToast.makeText(LoginActivity.this, R.string.password_tishi, Toast.LENGTH_SHORT, true).show();
					return;
				}
				
				TaskManager.postSimpleHttpTask(RequestData.getMBlogAuthorizationRequest(loginUrl, null, Config.getAuthorization(passport, password)), loginCallback, false);
				
				progressDialog.show();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes; for the MAIN action it also starts CameraActivity with CLEAR_TOP,
		// which brings an existing instance forward and removes the activities above it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			
			if (loginAction == LoginAction.LOGIN_ACTION_MAIN) {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	
	private SimpleTaskCallback loginCallback = new SimpleTaskCallback() {
		
		@Override
		public void feedback(Object data) {
			if (!progressDialog.isShowing()) return;
			
			HttpResponseData hrb = (HttpResponseData) data;
			// Appending to an empty string turns a null body into the text "null" instead of
			// throwing.
			String responseText = hrb.data + "";
			
			String failMsg = JsonHandler.getFailMsg(responseText);
			// Success needs both a successful transport result and an empty fail message parsed
			// from the body.
			if (hrb.isSuccess()) {
				if (TextUtils.isEmpty(failMsg)) {//update binding relation
					// A weibo login replaces the whole account: the xiangce and boke credentials
					// are cleared and the authorization reset before the new weibo credentials are
					// stored and a binding request with empty xiangce and boke is sent.
					if (loginType == LoginType.LOGIN_TYPE_WEIBO) {
						Config.passportXiangce = "";
						Config.passwordXiangce = "";
						Config.passportBoke = "";
						Config.passwordBoke = "";
						Config.resetAuthorization();
						
						Config.weiboShow = passport;
						Config.passportWeibo = passport;
						Config.passwordWeibo = password;
						String url = "https://inner.mtc.sohu.com/checkUser/updateRela.json";
						HttpRequestBase req = RequestData.getMBlogBindingRequest(url, "", "");
						TaskManager.postSimpleHttpTask(req, bindingCallback, false);
					} else {
						// Other types keep the stored passports and put the new one in its own
						// slot, e.g. a BOKE login as "abc" with stored xiangce "x" sends ("x",
						// "abc"); no password is stored here.
						String xiangce = Config.passportXiangce;
						String boke = Config.passportBoke;
						if (loginType == LoginType.LOGIN_TYPE_XIANGCE){
							xiangce = passport;
						} else if(loginType == LoginType.LOGIN_TYPE_BOKE) {
							boke = passport;
						}
						
						String url = "https://inner.mtc.sohu.com/checkUser/updateRela.json";
						HttpRequestBase req = RequestData.getMBlogBindingRequest(url, xiangce, boke);
						TaskManager.postSimpleHttpTask(req, bindingCallback, false);
					}
				} else {
					progressDialog.dismiss();
					NewToast.makeText(LoginActivity.this, failMsg, Toast.LENGTH_LONG, true).show();
				}
			} else {
				progressDialog.dismiss();
				NewToast.makeText(LoginActivity.this, R.string.net_error, Toast.LENGTH_LONG, true).show();
			}
		}
	};
	
	/**
	 * Second stage; the dialog is dismissed before parsing, so a repeated response is dropped by
	 * the guard.
	 */
	private SimpleTaskCallback bindingCallback = new SimpleTaskCallback() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void feedback(Object data) {
			if (!progressDialog.isShowing()) return;
			
			progressDialog.dismiss();
			
			HttpResponseData hrb = (HttpResponseData) data;
			String responseText = hrb.data + "";
			System.out.println("----------->responseText: " + responseText);
			
			// getBindingData's array is read by position: weibo, xiangce, boke.
			if (hrb.isSuccess() && JsonHandler.hasId(responseText)) {
				String[] relas = JsonHandler.getBindingData(responseText);
				Config.passportWeibo = relas[0];
				Config.passportXiangce = relas[1];
				Config.passportBoke = relas[2];
				
				// An empty xiangce passport falls back to the weibo one, e.g. ("w", "", "b") gives
				// xiangce "w".
				if (TextUtils.isEmpty(Config.passportXiangce)) {
					Config.passportXiangce = Config.passportWeibo;
				}
				
				if (loginType == LoginType.LOGIN_TYPE_WEIBO) {
					DB.setBindingXiangce(Config.passportWeibo);
					
					// After a weibo login, task processing is re-enabled and the maintained tasks
					// are restored from DB.
					TaskManager.setStopTask(false);
					DB.recoverMaintainTask();
					
					NewToast.makeText(LoginActivity.this, R.string.login_seccess, Toast.LENGTH_SHORT, false).show();
					
					if (loginAction == LoginAction.LOGIN_ACTION_FINISH) {
						finish();
					} else if (loginAction == LoginAction.LOGIN_ACTION_SHARE) {
						finish();
						
						MaintainStatusData.FileType fileType = (MaintainStatusData.FileType) getIntent().getExtras().getSerializable(LOGIN_CONTENT_TYPE);
						Uri uri = getIntent().getData();
						
						// The share screen opens only when both the data URI and the file type
						// were passed in; otherwise the activity just closes.
						if (uri != null && fileType != null) {
							Intent intent = new Intent(LoginActivity.this, ShareActivity.class);
							intent.setData(uri);
							intent.putExtra("share_upload_type", fileType);
							startActivity(intent);
						}
					} else if (loginAction == LoginAction.LOGIN_ACTION_MAIN) {
						Intent intent = new Intent(LoginActivity.this, CameraActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} else {
					// Any non-weibo login marks the binding and closes, whatever the action.
					Config.isBindingXiangce = true;
					NewToast.makeText(LoginActivity.this, R.string.binding_seccess, Toast.LENGTH_LONG, false).show();
					
					finish();
				}
				
				// Runs only after a successful binding, once the Config fields above are set, for
				// both login types.
				DB.saveConfig();
			} else {
				// The failure message depends on checkNet: busy server when connected,
				// disconnected otherwise.
				if (App.getInstance().checkNet()) {
					NewToast.makeText(LoginActivity.this, R.string.net_busy, Toast.LENGTH_LONG, true).show();
				} else {
					NewToast.makeText(LoginActivity.this, R.string.dis_connected, Toast.LENGTH_LONG, true).show();
				}
			}
		}
	};
}
