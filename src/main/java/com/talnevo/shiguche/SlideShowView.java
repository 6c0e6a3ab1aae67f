/*
 * Stacks one ImageView per image URL and shows one at a time. A Runnable on the main-thread
 * Handler swaps the visible child every 3000 ms and wraps back to the first. Each image is fetched
 * on its own thread, and the bitmap is handed back through the same Handler because views may only
 * be touched on the main thread.
 */
package com.talnevo.shiguche;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

//首页轮播：从网址加载图片，自动翻页，点击打开对应链接
public class SlideShowView extends FrameLayout {
	private Handler handler = new Handler();
	/**
	 * Index of the visible child. Only the turn Runnable changes it.
	 */
	private int current = 0;

	public SlideShowView(Context context) {
		super(context);
	}
	public SlideShowView(final Context context, AttributeSet attrs, int defStyle, String[] gourl, String[] imgpath, String[] titles) {
		super(context, attrs, defStyle);
		for (int i = 0; i < imgpath.length; i++) {
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
			// Images beyond the end of gourl get an empty link.
			final String link = i < gourl.length ? gourl[i] : "";
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			});
			addView(img);
			loadImage(img, imgpath[i]);
		}
		// The first turn comes 3000 ms after construction, and each turn then reposts itself.
		handler.postDelayed(turn, 3000);
	}
	private Runnable turn = new Runnable() {
		public void run() {
			getChildAt(current).setVisibility(View.GONE);
			// The modulo wraps the index: with 2 children, index 1 becomes 0.
			current = (current + 1) % getChildCount();
			getChildAt(current).setVisibility(View.VISIBLE);
			handler.postDelayed(this, 3000);
		}
	};
	private void loadImage(final ImageView img, final String url) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.post(new Runnable() {
						public void run() {
							img.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
				}
			}
		}.start();
	}
}
