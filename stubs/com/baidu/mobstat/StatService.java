// Stand-in for Baidu Mobile Statistics (analytics): its service can't be reached here,
// so the page calls that the app makes are accepted and dropped.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onPageStart(Context context, String pageName) {
	}
	public static void onPageEnd(Context context, String pageName) {
	}
}
