/*
 * A screen where the user types feedback and sends it. The send button posts the text through
 * TaskManager, and the reply comes back to feedback with this activity as the callback.
 */
package com.sohu.t.dante;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;
import com.sohu.t.dante.view.NewToast;

import java.util.HashMap;

/**
 * 意见反馈：把用户写的内容发给服务端
 */
public class FeedbackActivity extends BaseActivity implements SimpleTaskCallback {

	public static final String FEEDBACK_URL = "http://api.example/paike/feedback.json";

	private EditText edtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		edtContent = (EditText) findViewById(R.id.send_text);
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		// Whitespace-only text counts as empty, and nothing is sent without a network.
		String content = edtContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			NewToast.makeText(this, R.string.input_empty, Toast.LENGTH_SHORT, true).show();
			return;
		}
		if (!App.getInstance().checkNet()) {
			NewToast.makeText(this, R.string.dis_connected, Toast.LENGTH_SHORT, true).show();
			return;
		}
		HashMap<String, String> msg = new HashMap<String, String>();
		msg.put("content", content);
		// The content goes in the post body, with an empty parameter map.
		TaskManager.postSimpleHttpTask(RequestData.getMBlogPostRequest(FEEDBACK_URL, new HashMap<String, String>(), msg), this, false);
	}

	@Override
	public void feedback(Object data) {
		HttpResponseData httpData = (HttpResponseData) data;
		// A null body becomes the string "null" before parsing.
		String failMsg = JsonHandler.getFailMsg(httpData.data + "");
		// The screen closes only when the request succeeded and there is no failure message.
		// Otherwise the server's message is shown, or the network error if the request itself
		// failed.
		if (httpData.isSuccess() && TextUtils.isEmpty(failMsg)) {
			NewToast.makeText(this, R.string.send_seccess, Toast.LENGTH_SHORT, false).show();
			finish();
		} else if (httpData.isSuccess()) {
			NewToast.makeText(this, failMsg, Toast.LENGTH_SHORT, true).show();
		} else {
			NewToast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT, true).show();
		}
	}
}
