/*
 * Shows an update popup over one activity, holding both the activity and the popup in static
 * fields. The constructor records the activity; apkUpdate(url) then builds the UpdateWindow and
 * posts a message that, about 100 ms later, shows it at the bottom centre of that activity's
 * ll_main_layout. The constructor must run before apkUpdate(url), and getClient or getUpdateWindow
 * return data only after apkUpdate(url). release detaches everything only when given the same
 * activity that was recorded.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import okhttp3.OkHttpClient;

public class apkUpdate {
	private static Activity mActivity;
	private static UpdateWindow updateWindow;
	public apkUpdate(Activity mActivity) {
		this.mActivity = mActivity;
	}
	//界面销毁时放开它，静态字段不再持有已销毁的界面
	public static void release(Activity activity) {
		// Removing the pending message first stops the delayed handler from using the fields just
		// set to null.
		if (mActivity == activity) {
			popupHandler.removeMessages(0);
			mActivity = null;
			updateWindow = null;
		}
	}
	public static UpdateWindow getUpdateWindow() {
		return updateWindow;
	}
	public static void apkUpdate(String url) {
		updateWindow = new UpdateWindow(mActivity, url);
		// The popup is shown from a delayed message, not here, so showAtLocation runs about 100 ms
		// later.
		popupHandler.sendEmptyMessageDelayed(0, 100);
	}
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int i = 0;
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			i = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}
	private static Handler popupHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateWindow.showAtLocation(
						(View) mActivity.findViewById(R.id.ll_main_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;

			}
		}
	};
	public static OkHttpClient getClient() {
		// Hands back the client owned by the current update window.
		return updateWindow.getClient();
	}
}
