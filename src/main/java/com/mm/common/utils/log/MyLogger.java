/*
 * Writes a debug log line; when a class is given, its simple name and a colon come before the
 * message, e.g. "HttpUtils: sent".
 */
package com.mm.common.utils.log;

import android.util.Log;

/**
 * Debug logging for the app and the update SDK. The class, when given, prefixes the message.
 */
public class MyLogger {

	public static void debug(String tag, Class clazz, String msg) {
		Log.d(tag, clazz == null ? msg : clazz.getSimpleName() + ": " + msg);
	}
}
