// Stand-in for the iFlytek speech SDK (not served by any registry reached here): a recognition error.
package com.iflytek.speech;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeechError(String msg) {
		super(msg);
	}
}
