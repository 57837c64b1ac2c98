/*
 * Fills a list with the third-party accounts AccountManager holds, one row per entry of its
 * account list. Each row shows the account's name, then either its bound nickname or a bind
 * prompt, then its icon. Every call reads the list from AccountManager again, so the adapter keeps
 * no copy of it. When an account has no cached icon, the row shows the default icon and posts one
 * HTTP fetch for the icon URL. The callback stores the fetched bytes in AccountManager and calls
 * notifyDataSetChanged, so the rows are drawn again from the cache.
 */
package com.sohu.t.dante.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.t.dante.AccountManager;
import com.sohu.t.dante.R;
import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.AccountData;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;

/**
 * 第三方帐号列表：名称、是否已绑定、图标（取到后显示）
 */
public class AccountListViewAdapter extends BaseAdapter {

	private Context context;

	public AccountListViewAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return AccountManager.getInstance().getAccountList().size();
	}

	@Override
	public Object getItem(int position) {
		return AccountManager.getInstance().getAccountList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.account_list_row, parent, false);
		}
		AccountData data = (AccountData) getItem(position);
		// Bound state is looked up by row position; a bound row shows the nickname and marks its
		// text and arrow selected, and an unbound row shows the bind prompt.
		boolean isBinding = AccountManager.getInstance().isInBindingList(position);
		((TextView) convertView.findViewById(R.id.account_name)).setText(data.name);
		TextView txtState = (TextView) convertView.findViewById(R.id.account_state);
		txtState.setText(isBinding ? data.nick : context.getString(R.string.btn_binding));
		txtState.setSelected(isBinding);
		convertView.findViewById(R.id.account_arrow).setSelected(isBinding);

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.lyt_icon);
		Bitmap icon = AccountManager.getIcon(data.name);
		if (icon == null) {
			icon = AccountManager.getDefaultIcon();
			// The URL check stops a row that is redrawn while its fetch is still queued from
			// posting the same request again; a row with an empty URL keeps the default icon.
			if (!TextUtils.isEmpty(data.icon_url) && !TaskManager.isContainSimpleHttpUrl(data.icon_url)) {
				TaskManager.postSimpleHttpTask(RequestData.getNormalRequest(data.icon_url, null, Http.HttpMethod.GET, null), iconCallback, true);
			}
		}
		imgIcon.setImageBitmap(icon);
		return convertView;
	}

	private SimpleTaskCallback iconCallback = new SimpleTaskCallback() {

		@Override
		public void feedback(Object data) {
			HttpResponseData response = (HttpResponseData) data;
			// A failed fetch stores nothing, so the row keeps the default icon; a later getView
			// can post the request again.
			if (response.isSuccess()) {
				AccountManager.getInstance().saveImgData((byte[]) response.data, response.url);
				// This runs getView again for the visible rows, and they now find the stored icon.
				notifyDataSetChanged();
			}
		}
	};
}
