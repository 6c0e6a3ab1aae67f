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
	private static Activity mActivitys;
	private static UpdateWindow updateWindows;
	public apkUpdate(Activity mActivitys) {
		this.mActivitys = mActivitys;
	}
	//界面销毁时放开它，静态字段不再持有已销毁的界面
	public static void release(Activity activity) {
		if (mActivitys == activity) {
			popupHandler.removeMessages(0);
			mActivitys = null;
			updateWindows = null;
		}
	}
	public static UpdateWindow getUpdateWindows() {
		return updateWindows;
	}
	public static void apkUpdate(String url) {
		updateWindows = new UpdateWindow(mActivitys, url);
		popupHandler.sendEmptyMessageDelayed(0, 100);
	}
	public static int getVersionCode(Context context) {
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
				updateWindows.showAtLocation(
						(View) mActivitys.findViewById(R.id.ll_main_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;

			}
		}
	};
	public static OkHttpClient getClient() {
		return updateWindows.getClient();
	}
}
