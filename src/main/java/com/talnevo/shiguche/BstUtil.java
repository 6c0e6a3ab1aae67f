/*
 * Static helpers for the app's screens: string preferences read and written by file name, a
 * network check, parsing and storing of the user reply from the backend, a toast, an exit dialog,
 * a WebView that calls back into its activity, and dp-to-pixel conversion. BaseUrl is mutable
 * global state, and getWV copies it into shiguche_data each time a page is built.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BstUtil {
	//后台地址，默认指向本机的后台替身
	public static String BaseUrl = "http://localhost:8080";

	public static String getShareData(String name, String key, String default_v, Context context) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, default_v);
	}
	public static void setShareData(String name, String key, String value, Context context) {
		// commit() writes to disk before it returns, unlike apply().
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	public static void clearShareData(String name, Context context) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}
	public static boolean ConnectNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as offline.
		return info != null && info.isConnected();
	}
	//解析用户信息，返回值总有data_code和data_msg
	public static Map<String,String> getUserinfo(String strjson) {
		Map<String,String> userinfo = new HashMap<String,String>();
		userinfo.put("data_code", "");
		userinfo.put("data_msg", "登录失败，请检查网络或重新尝试。");
		try {
			// An empty reply, which HttpDownloader returns on failure, throws JSONException here,
			// so the two defaults and their failure message are kept.
			JSONObject obj = new JSONObject(strjson);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Reply keys named data_code or data_msg replace the defaults set above.
				userinfo.put(key, obj.getString(key));
			}
		} catch (JSONException e) {
		}
		return userinfo;
	}
	public static void setUserData(Map<String,String> userinfo, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("shiguche_data", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String,String> item : userinfo.entrySet()) {
			// Keys starting with data_, such as the status pair added by getUserinfo, are not
			// stored. Every other key, for example user_id or user_token, is written to
			// shiguche_data.
			if (!item.getKey().startsWith("data_")) {
				editor.putString(item.getKey(), item.getValue());
			}
		}
		editor.commit();
	}
	public static void outMessage(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	public static Dialog createExitDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.ic_menu_question)
				.setMessage("确定要退出吗？")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes finishes every activity registered with AppManager. No only closes
						// the dialog.
						AppManager.getAppManager().AppExit(activity);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
	//页面从shiguche_data的baseurl读取后台地址
	public static WebView getWV(String url, Activity activity, ProgressDialog pDialog) {
		// Written before the page loads, so a BaseUrl changed at run time reaches the next page.
		setShareData("shiguche_data", "baseurl", BaseUrl, activity);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the activity's methods through the object named bst.
		webView.addJavascriptInterface(activity, "bst");
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return webView;
	}
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5, where plain truncation would give 4.
		return (int)(dpValue * scale + 0.5f);
	}
}
