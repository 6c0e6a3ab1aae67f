/*
 * Keeps one shared stack of open activities so that AppExit can finish them all at once.
 * Activities enter and leave it only through addActivity and removeActivity.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}
	//结束全部Activity，退出应用
	public void AppExit(Context context) {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		// Clearing the stack after finishing drops the references to the finished activities.
		activityStack.clear();
	}
}
