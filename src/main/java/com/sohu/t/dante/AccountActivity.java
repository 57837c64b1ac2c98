/*
 * Shows the third-party account list held by AccountManager and lets the user unbind or bind each
 * entry. Entries with status "0" are offered for unbinding through AccountManager.cancelBinding.
 * Other entries open WebActivity on a URL built from the entry's request_url, and its OK result
 * redraws the list. On first visit, the list is fetched through AccountManager behind a progress
 * dialog, and both operations report back through feedback, which closes that dialog.
 */
package com.sohu.t.dante;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.http.AccountData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.view.AccountListViewAdapter;
import com.sohu.t.dante.view.NewToast;

import java.util.HashMap;

public class AccountActivity extends BaseActivity implements SimpleTaskCallback {

	private ListView listAccount;
	private AccountListViewAdapter adapter;
	/**
	 * Holds whichever progress dialog is current, the initial load or an unbind; feedback
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	private String addName;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		listAccount = (ListView) findViewById(R.id.account_list);
		adapter = new AccountListViewAdapter(this);
		listAccount.setAdapter(adapter);
		listAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
				final AccountData data = (AccountData)listAccount.getItemAtPosition(pos);
				// Status "0" marks a bound account, the same test AccountManager uses when
				// counting bindings.
				if (data.status.equals("0")) {
					new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.tishi)
					.setMessage(String.format(getString(R.string.unbind_confirm), data.nick))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Not cancelable, so the dialog stays up until feedback arrives for
							// this unbind.
							progressDialog = new ProgressDialog(AccountActivity.this);
							progressDialog.setTitle(R.string.tishi);
							progressDialog.setMessage(getResources().getString(R.string.waiting));	
							progressDialog.setCancelable(false);
							progressDialog.show();
							AccountManager.getInstance().cancelBinding(AccountActivity.this, pos);
						}
					}).setNegativeButton(R.string.cancel, null).show();
				} else {
					// appId, the authorization value and key are appended to the entry's
					// request_url; idx tells WebActivity which list position it is handling.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("appId", data.id);
					params.put("imei", Config.getAuthorization());
					params.put("key", Config.getKey());
					String url = RequestData.joinUrlAndParams(data.request_url, params);
					Intent intent = new Intent(AccountActivity.this, WebActivity.class);
					intent.setData(Uri.parse(url));
					intent.putExtra("idx", pos);
					addName = AccountManager.getInstance().getAccountList().get(pos).name;
					startActivityForResult(intent, WebActivity.REQUEST_CODE);
				}
			}
		});

		// isRefreshed is set only after a non-empty list loads, so a failed or empty load is
		// attempted again on the next visit.
		if (!AccountManager.getInstance().isRefreshed) {
			Task task =  AccountManager.getInstance().refreshAccountList(this);
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.tishi);
			progressDialog.setMessage(getResources().getString(R.string.waiting));	
			// Cancelling first detaches this screen as AccountManager's callback, then stops the
			// task, so a later reply is not passed to this activity.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AccountManager.getInstance().setCallback(null);
					task.cancelTask();
				}
			});
			progressDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The message extra is shown whatever the result code; the list is redrawn only for an OK
		// return from WebActivity.
		if (data != null) {
			if (requestCode == WebActivity.REQUEST_CODE && resultCode == RESULT_OK) {
				adapter.notifyDataSetChanged();
			}
			String message = data.getStringExtra("message");
			if (!TextUtils.isEmpty(message)) {
				NewToast.makeText(this, data.getStringExtra("message"), Toast.LENGTH_SHORT, false).show();
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// AccountManager outlives this screen: it must not keep it as its callback.
		AccountManager.getInstance().removeCallback();
	}

	@Override
	public void feedback(Object data) {
		progressDialog.dismiss();
		if (((String)data).equals(AccountManager.RESULT_SUCCESS)) {
			adapter.notifyDataSetChanged();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.tishi)
			.setMessage("加载失败，请检查网络设置")
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}
			}).show();
		}
	}
}
