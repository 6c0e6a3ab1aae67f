/*
 * A popup built from the update layout. No dismisses it. Yes calls SDCardUtils.isSdCard, shows a
 * toast and stops when that returns false, and otherwise shows the progress bar and downloads url
 * on a background thread. The body is saved under bstlicai on external storage, and the package
 * installer is then started for that file on the main thread. Progress reaches the bar through an
 * OkHttp network interceptor that wraps each response body in ProgressResponseBody, with every
 * callback reposted to the Handler.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.talnevo.update.ProgressListener;
import com.talnevo.update.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//软件更新弹窗：确认后下载APK到SD卡并安装
public class UpdateWindow extends PopupWindow {
	private final Activity activity;
	private final String url;
	private final ProgressBar progress;
	/**
	 * Bound to the thread that builds the window, so download results and progress posted here run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Built lazily by getClient and reused afterwards.
	 */
	private OkHttpClient client;

	public UpdateWindow(final Activity activity, String url) {
		super(activity.getLayoutInflater().inflate(R.layout.update, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.activity = activity;
		this.url = url;
		View view = getContentView();
		progress = (ProgressBar)view.findViewById(R.id.update_progress);
		view.findViewById(R.id.update_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.update_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!SDCardUtils.isSdCard()) {
					BstUtil.outMessage("SD卡不可用或空间不足", activity);
					return;
				}
				progress.setVisibility(View.VISIBLE);
				download();
			}
		});
	}
	public OkHttpClient getClient() {
		if (client == null) {
			final ProgressListener listener = new ProgressListener() {
				public void onProgress(final long current, final long total, boolean done) {
					handler.post(new Runnable() {
						public void run() {
							progress.setMax(100);
							// Percent of the known length: 512 of 2048 bytes gives 25. An unknown
							// length, which OkHttp reports as -1, shows 0.
							progress.setProgress(total > 0 ? (int)(current * 100 / total) : 0);
						}
					});
				}
			};
			// A network interceptor sees the raw body before the caller does, so every byte that
			// download reads passes through ProgressResponseBody.
			client = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
				public Response intercept(Chain chain) throws IOException {
					Response response = chain.proceed(chain.request());
					return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
				}
			}).build();
		}
		return client;
	}
	private void download() {
		new Thread() {
			public void run() {
				// The file name is the text after the last slash, so a URL ending in /shiguche.apk
				// saves shiguche.apk. With no slash, lastIndexOf gives -1 and the whole url is
				// used.
				final File file = new File(Environment.getExternalStorageDirectory() + "/bstlicai",
						url.substring(url.lastIndexOf('/') + 1));
				try {
					Response response = getClient().newCall(new Request.Builder().url(url).build()).execute();
					InputStream in = response.body().byteStream();
					// If the bstlicai folder does not exist, this throws FileNotFoundException, an
					// IOException, which ends in the failure toast below.
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
					out.close();
					response.close();
					handler.post(new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// The installer is started as a new task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
							dismiss();
						}
					});
				} catch (IOException e) {
					// Any I/O failure during the request or the copy is reported on the main
					// thread. The popup stays open, so Yes can be pressed again.
					handler.post(new Runnable() {
						public void run() {
							BstUtil.outMessage("下载失败，请重新尝试。", activity);
						}
					});
				}
			}
		}.start();
	}
}
