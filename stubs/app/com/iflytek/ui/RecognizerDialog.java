// Stand-in for the iFlytek speech SDK (not served by any registry reached here): there is no speech
// engine, so the dialog takes the "recognized" text typed into its box and hands it to the listener.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig.RATE;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
	private RecognizerDialogListener listener;
	private EditText input;
	private Button done;

	public RecognizerDialog(Context context, String params) {
		super(context);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(RATE rate) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout lyt = new LinearLayout(getContext());
		lyt.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(getContext());
		done = new Button(getContext());
		input.setId(android.R.id.edit);
		done.setId(android.R.id.button1);
		done.setText(android.R.string.ok);
		lyt.addView(input);
		lyt.addView(done);
		setContentView(lyt);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(new RecognizerResult(input.getText().toString()));
				dismiss();
				if (listener != null) {
					listener.onResults(results, true);
					listener.onEnd(null);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		input.setText("");
	}
}
