/*
 * Tagged log helpers: debug output is gated by IS_LOG, which is false, while info always logs.
 */
package com.jaldanex.dmx;

import android.util.Log;

public class Logger {

	public static final boolean IS_LOG = false;
	private static final boolean IS_LOG_INFO = true;
	public static final boolean ENABLE_TIME = false;

	private static final String TAG = "DMX";

	public static final void debug(String pMessage, Object ...pArgs) {
		if (IS_LOG) {
			// With no arguments the message is logged as it is, so a literal % never goes through
			// String.format.
			if (pArgs.length > 0) {
				Log.d(TAG, String.format(pMessage, pArgs));
			} else {
				Log.d(TAG, pMessage);
			}
		}
		
	}
	
	public static final void info(String pMessage, Object ...pArgs) {
		Log.i(TAG, String.format(pMessage, pArgs));
	}
}
