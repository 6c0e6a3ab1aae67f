// Stand-in for the JPush push SDK: its push servers can't be reached here,
// so setup calls are accepted and no message ever arrives.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setDebugMode(boolean debug) {
	}
	public static void init(Context context) {
	}
}
