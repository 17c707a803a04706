/*
 * Writes info logs under the tag "response" as "title:msg", but only while isEnableLog is true.
 */
package com.ralvelix.umarksdk.utils;

import android.util.Log;

public class LogUtils {
	// 是否开启调试日志
	public static boolean isEnableLog = false;

	public static void output(String msgTitle, String msg) {
		if (isEnableLog)
			Log.i("response", msgTitle+":"+msg);
	}	

}
