/*
 * Login screen that clears saved login data on creation and, when the login button is pressed,
 * checks the network and the two input fields, then submits mobile and password on a background
 * thread. The reply's data_code picks the outcome: "1" saves user data and opens MainActivity, "0"
 * shows the server's data_msg, and any other value shows a generic failure text. Messages reach
 * the user through outmsgHandler on the main thread. The register button opens WebActivity with
 * pagetype "register". onResume and onPause report the "loginpage" page to Baidu StatService as a
 * start/end pair.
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
import android.widget.EditText;

import com.baidu.mobstat.StatService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class LoginActivity extends Activity {
	private HttpDownloader httpdownloader = new HttpDownloader();
	/**
	 * Written in the click handler on the UI thread and read later by the submit thread.
	 */
	private String mobile;
	private String password;
	private ProgressDialog pDialog;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		BstUtil.clearShareData("shiguche_data", LoginActivity.this);//清除登陆数据
		
		pDialog = new ProgressDialog(LoginActivity.this);
		
		View login = findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EditText mobile_e = (EditText)findViewById(R.id.mobile);
				EditText password_e = (EditText)findViewById(R.id.password);
				mobile = mobile_e.getText().toString();
				password = password_e.getText().toString();
				
				// The network check comes before field validation, so an offline user gets
				// networkFail even with empty fields.
				if(!BstUtil.ConnectNetwork(LoginActivity.this)){
					BstUtil.outMessage(LoginActivity.this.getApplicationContext().getResources().getString(R.string.networkFail), LoginActivity.this);
					return;
				}
				
				if(mobile.equalsIgnoreCase("")){
					BstUtil.outMessage("请输入手机号/用户名", LoginActivity.this);
				}else if(password.equalsIgnoreCase("")){
					BstUtil.outMessage("请输入登录密码", LoginActivity.this);
				}else{
					pDialog.setMessage("提交中");
					pDialog.show();
					//提交
					new Thread(){
						 public void run(){
							 String url = BstUtil.BaseUrl+"/data/userinfo.php?type=login";
							 // Each value is URL-encoded before joining, so a password such as a&b
							 // is sent as a%26b instead of splitting into an extra parameter.
							 String strjson = httpdownloader.getJsonStr(url, "mobile="+encodeParam(mobile)+"&password="+encodeParam(password));
							 Map<String,String> userinfo = BstUtil.getUserinfo(strjson);
							 // Branch on data_code: "0" is a server-side rejection with its own
							 // message, "1" is success, anything else gets the fixed failure text.
							 if(userinfo.get("data_code").equalsIgnoreCase("0")){
								 Message msg = outmsgHandler.obtainMessage();
								 msg.obj = userinfo.get("data_msg");
								 outmsgHandler.sendMessage(msg);
							 }else if(userinfo.get("data_code").equalsIgnoreCase("1")){
								 BstUtil.setUserData(userinfo,LoginActivity.this);
								 Intent mainAct = new Intent();
						    	 mainAct.setClass(LoginActivity.this, MainActivity.class); 
						    	 // No CLEAR_TOP flag here, unlike IntroActivity; finish alone
						    	 // removes this screen.
						    	 startActivity(mainAct);
						    	 finish();
							 }else{
								 Message msg = outmsgHandler.obtainMessage();
								 msg.obj = "登录失败，请检查网络或重新尝试。";
								 outmsgHandler.sendMessage(msg);
							 }
							 
							 // Runs after every branch, so the progress dialog closes on success
							 // and on failure.
							 if (pDialog != null && pDialog.isShowing())
							      pDialog.dismiss();
						    }
					}.start();
				}
			}
		});
		
		View register = findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("pagetype", "register");
				intent.setClass(LoginActivity.this, WebActivity.class);
				startActivity(intent);
			}
		});
	}
	// 对查询参数进行 URL 编码，避免 & # + 等字符破坏请求
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// value is only a formal path.
			return value;
		}
	}
	private Handler outmsgHandler = new Handler(){
		public void handleMessage(Message msg){
			String outmsg = (String)msg.obj;
			BstUtil.outMessage(outmsg,LoginActivity.this);
		}
	};
	public void onResume(){
		super.onResume();
		// Must pair with onPageEnd in onPause so the statistics service sees matching start and
		// end events for "loginpage".
		StatService.onPageStart(this, "loginpage");
	    }
		public void onPause(){
		super.onPause();
		StatService.onPageEnd(this, "loginpage");
	}
}
