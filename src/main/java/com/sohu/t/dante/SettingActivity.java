/*
 * Settings screen with two toggle buttons and an update check. The buttons' selected state mirrors
 * Config.onlyUploadInWifi and Config.isAutoLoc; each toggle copies both states back to Config and
 * to shared preferences. The update button posts a version request, and its callback lets Config
 * record whether an update is needed and show the update dialog.
 */
package com.sohu.t.dante;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.view.NewToast;

import java.util.HashMap;

import org.apache.http.client.methods.HttpRequestBase;

public class SettingActivity extends BaseActivity {

	private Button btnWifiCheck;
	private Button btnAutoloc;
    private Button btnUpdate;

	/**
	 * Created on each update check; the callback returns early once it has been dismissed, for
	 * example by a cancel.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		btnWifiCheck = (Button) findViewById(R.id.wifi_check_btn);
	    btnAutoloc = (Button) findViewById(R.id.auto_loc_btn);
	    btnUpdate = (Button) findViewById(R.id.btn_update);
	    		
	    // The selected state of each button is the on-screen copy of its Config flag.
	    btnWifiCheck.setSelected(Config.onlyUploadInWifi);
	    btnAutoloc.setSelected(Config.isAutoLoc);
	}

	public void onClick(View v) {
		if(v == btnUpdate){
            gotoCheckUpdate();
        } else {
            // Any view other than the update button is toggled, then both flags are read back from
            // the buttons so Config matches the screen.
            if(v.isSelected()){
                v.setSelected(false);
            } else {
                v.setSelected(true);
            }
            
            Config.onlyUploadInWifi = btnWifiCheck.isSelected();
            Config.isAutoLoc = btnAutoloc.isSelected();
            
            // Both flags are written in one commit under setting_wifi and setting_auto_loc.
            SharedPreferences sp = App.getInstance().getSharedPreferences("com.sohu.t.dante.config.help", MODE_PRIVATE);
            sp.edit().putBoolean("setting_wifi", Config.onlyUploadInWifi).
                    putBoolean("setting_auto_loc", Config.isAutoLoc).
                    commit();
            
            // Turning wifi-only off lets waiting upload tasks resume at once; turning it on stops
            // nothing here.
            if (!Config.onlyUploadInWifi) {
                TaskManager.tryResumeMaintainTask();
            }
        }
	}
	
	private void gotoCheckUpdate() {
        HashMap<String, String> headerParams = new HashMap<String, String>();
        HttpRequestBase req = RequestData.getMBlogBasicRequest("https://inner.mtc.sohu.com/paike/version.json", Http.HttpMethod.GET, headerParams, null);
        TaskManager.postSimpleHttpTask(req, checkUpdateCallback, false);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.tishi);
        progressDialog.setMessage(getResources().getString(R.string.waiting));
        progressDialog.show();
    }
	
	private SimpleTaskCallback checkUpdateCallback = new SimpleTaskCallback() {
        
        @Override
        public void feedback(Object data) {
            if (!progressDialog.isShowing()) return;
            
            progressDialog.dismiss();
            
            HttpResponseData hrb = (HttpResponseData) data;
            String responseText = hrb.data + "";
            System.out.println("----------->" + responseText);
            
            if (hrb.isSuccess()) {
                Config.checkUpdateNeeded(responseText);
                Config.showNeedUpdateDialog(SettingActivity.this, true);
            } else {
                // On failure with a network, the raw response text is shown; without one, a
                // disconnected message is shown.
                if (App.getInstance().checkNet()) {
                    NewToast.makeText(SettingActivity.this, responseText, Toast.LENGTH_SHORT, false).show();
                } else {
                    NewToast.makeText(SettingActivity.this, R.string.dis_connected, Toast.LENGTH_SHORT, false).show();
                }
            }
        }
    };
}
