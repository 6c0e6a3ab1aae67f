/*
 * Shows a splash layout, waits one second on a background HandlerThread, then routes the user
 * according to stored login data. With no stored user id it opens LoginActivity. With an id and a
 * network connection, a further thread rechecks the stored id and token with the server and opens
 * MainActivity or LoginActivity depending on the reply. With no network it shows a notice and
 * opens LoginActivity. Text for the user goes through outmsgHandler, and every navigation sets
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Window;

import java.util.Map;

public class IntroActivity extends Activity {
	private HttpDownloader httpdownloader = new HttpDownloader();
	private final int REQUESTCODE = 101;
	/**
	 * Handler bound to a supplied looper, so posted work runs on the thread that owns that looper
	 * rather than the UI thread.
	 */
	class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
	}
    /**
     * Never started as a thread: it is posted as a Runnable, so run executes on the AppThread
     * looper. Quitting myLooper there stops that HandlerThread once checkLogin returns.
     */
    Thread waitThread = new Thread(){
		public void run(){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkLogin();
			Looper.myLooper().quit();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic1);
		HandlerThread handlerThread = new HandlerThread("AppThread");
		handlerThread.start();
		MyHandler myHandler = new MyHandler(handlerThread.getLooper());
		// The one-second sleep and checkLogin run on AppThread, keeping the splash layout
		// responsive meanwhile.
		myHandler.post(waitThread);
		
	}

	public void checkLogin(){
		try{
		   String uid = BstUtil.getShareData("shiguche_data", "user_id", "", IntroActivity.this);
		   //如果找不到本地信息，直接跳转到登录界面
		   if(uid.equals("")){
			   Intent mainAct = new Intent();
			   mainAct.setClass(IntroActivity.this, LoginActivity.class);
			   mainAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   startActivity(mainAct);
			   finish();
		   }else{
			   //如果能找到本地信息，尝试登录
			   if(BstUtil.ConnectNetwork(IntroActivity.this)){
				   // The server lookup gets its own thread, so AppThread's looper is quit without
				   // waiting for the network reply.
				   new Thread(){
					   public void run(){
						   String token = BstUtil.getShareData("shiguche_data", "user_token", "", IntroActivity.this);
						   // The stored uid and token are appended to the query string exactly as
						   // saved.
						   String url = BstUtil.BaseUrl+"/data/userinfo.php?type=info&from=token&id="+uid+"&token="+token;
						   String strjson = httpdownloader.getJsonStr(url);
						   Map<String,String> userinfo = BstUtil.getUserinfo(strjson);
						   // data_code "1" means the stored id and token were accepted; the
						   // returned user data is saved before MainActivity opens.
						   if(userinfo.get("data_code").equalsIgnoreCase("1")){
							   BstUtil.setUserData(userinfo,IntroActivity.this);
							   Intent mainAct = new Intent();
							   mainAct.setClass(IntroActivity.this, MainActivity.class); 
							   mainAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							   startActivity(mainAct);
							   finish();
						   }else{
							   // Sent to outmsgHandler because this code runs off the thread that
							   // handler belongs to.
							   Message msg = outmsgHandler.obtainMessage();
							   msg.obj = userinfo.get("data_msg");
							   outmsgHandler.sendMessage(msg);
							   Intent mainAct = new Intent();
							   mainAct.setClass(IntroActivity.this, LoginActivity.class); 
							   mainAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							   startActivity(mainAct);
							   finish();
						   }
					     }
					}.start();
			   }else{
				   Message msg = outmsgHandler.obtainMessage();
				   msg.obj = "未检测到网络连接，请在设置中打开网络。";
				   outmsgHandler.sendMessage(msg);
				   Intent mainAct = new Intent();
				   mainAct.setClass(IntroActivity.this, LoginActivity.class); 
				   mainAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   startActivity(mainAct);
				   finish();
			   }
		   }
		}catch(Exception e){
		   e.printStackTrace();
		}
	}
	
	/**
	 * Built during construction on the main thread, so handleMessage displays the message text
	 * there.
	 */
	private Handler outmsgHandler = new Handler(){
		public void handleMessage(Message msg){
			String outmsg = (String)msg.obj;
			BstUtil.outMessage(outmsg,IntroActivity.this);
		}
	};
}
