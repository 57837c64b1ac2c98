// Stand-in for the iFlytek speech SDK (not served by any registry reached here): recognizer settings.
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE {
		rate8k, rate16k
	}
}
