/*
 * Sets up the used-car price inquiry screen, with its title set in code. Tapping the brand row
 * opens ChoseList with input "brand".
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class PriceActivity extends Activity {
	private String mobile,password;
	private ProgressDialog pDialog;
	private HttpDownloader httpdownloader = new HttpDownloader();
	
	/**
	 * Shows any string passed in msg.obj as a message on the main thread.
	 */
	private Handler outmsgHandler = new Handler() {  
		public void handleMessage(Message msg) {   
			String outmsg = (String)(msg.obj);
			BstUtil.outMessage(outmsg,PriceActivity.this);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置窗口无标题
		this.setContentView(R.layout.price);
		TextView titletop = (TextView)findViewById(R.id.title_top);
		titletop.setText("二手车询价");
		pDialog = new ProgressDialog(this);
		View brand = this.findViewById(R.id.brand);
		brand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
				intent.putExtra("input", "brand");
				intent.setClass(PriceActivity.this,ChoseList.class);
				PriceActivity.this.startActivity(intent);
            }
        });
	}
}
