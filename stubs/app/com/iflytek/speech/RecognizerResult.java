// Stand-in for the iFlytek speech SDK (not served by any registry reached here): one recognized text piece.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
