/*
 * Runs the home screen: it sizes and fills a banner slideshow, shows vehicle counts, checks for an
 * app update, and opens other screens when tiles are tapped. Each network check runs on its own
 * background thread. The thread parses JSON from the server, then passes the result to a Handler,
 * so the views are updated on the main thread. Banner data is kept in shared preferences as
 * strings joined by "---". The banner handler reads those stored strings rather than the message
 * contents. Tiles share a press animation built fresh on each touch.
 */
package com.talnevo.shiguche;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;

import java.io.StringReader;
import java.util.HashMap;

public class MainActivity extends PathMenu {
	//handler加载animation动画代码
	private Handler anmHandler = new Handler();
	/**
	 * Both animators are rebuilt by init on every touch-down and target the most recently pressed
	 * view; the touch runnables read them, so init must run before either is started.
	 */
	private Animator anim1, anim2;
	//图片轮播获取
	private HttpDownloader httpdownloader = new HttpDownloader();
	private SlideShowView sview;
	private LinearLayout indexban;
	/**
	 * Sent with an empty message only after checkBanner has saved changed data, so it rebuilds the
	 * slideshow from preferences and replaces whatever bannerShow added.
	 */
	private Handler bannerHandler = new Handler() {   
        public void handleMessage(Message msg) { 
        	String[] gourl = BstUtil.getShareData("shiguche_banner", "banner_gourl", "", MainActivity.this).split("---");
        	String[] imgpath = BstUtil.getShareData("shiguche_banner", "banner_imgpath", "", MainActivity.this).split("---");
        	sview = new SlideShowView(MainActivity.this,null,0, gourl, imgpath, new String[]{});
    		
    		//创建布局管理
            ViewGroup.LayoutParams sp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            sview.setLayoutParams(sp);
            indexban.removeAllViews();
            indexban.addView(sview);
        }        
	};
	/**
	 * Expects msg.obj in the form "gs_pmh" built by checkCount, e.g. "12_3" shows 12 listed and 3
	 * auctionable.
	 */
	private Handler countHandler = new Handler() {   
        public void handleMessage(Message msg) { 
        	//更新拍卖车和公示车数量
        	String[] arr = ((String)(msg.obj)).split("_");
        	TextView gstotal = (TextView)MainActivity.this.findViewById(R.id.gstotal);
        	gstotal.setText("当前公示"+arr[0]+"辆");
        	TextView pmhtotal = (TextView)MainActivity.this.findViewById(R.id.pmhtotal);
        	pmhtotal.setText("当前可拍"+arr[1]+"辆");
        }        
	};
	/**
	 * Expects msg.obj as "version___url"; the installed versionCode stays 0 if the package lookup
	 * fails.
	 */
	private Handler updateHandler = new Handler() {   
        public void handleMessage(Message msg) { 
            //返回数据赋值
        	String[] arr = ((String)(msg.obj)).split("___");
        	PackageManager manager;
        	PackageInfo info = null;
        	manager = MainActivity.this.getPackageManager();
            int versionCode = 0;
    		try {
    			info = manager.getPackageInfo("com.talnevo.shiguche", 0);
    			versionCode = info.versionCode;
    		} catch (PackageManager.NameNotFoundException e) {
    			
    		}
    		
        	// Example: server "5" against installed 4 gives 5 > 4, so an update starts; the
        	// fallback "-1" from checkupdate never exceeds an installed code of 0 or more.
        	int serviceCode = Integer.valueOf(arr[0]);
        	if (serviceCode > versionCode) {
        		//执行更新
        		new apkUpdate(MainActivity.this);
        		apkUpdate.apkUpdate(arr[1]);
        	}
        }        
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置窗口无标题
		this.setContentView(R.layout.activity_main);
		AppManager.getAppManager().addActivity(this);
		// Menu index 0 is highlighted and closeif 0 means tapping the home item here does nothing
		// and the screen is never finished by the menu.
		buildCustomLayout(this, R.id.ll_main_layout, 0, 0);
		
		//APP推送
		JPushInterface.setDebugMode(true);
        JPushInterface.init(getApplicationContext());
        //首页轮播banner
        indexban = (LinearLayout)findViewById(R.id.indexban);
        DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		// Keeps a 3:2 banner, e.g. a 1080-pixel-wide screen gives a 720-pixel-high banner.
		int mheight = widthPixels*320/480;
		ViewGroup.LayoutParams para = indexban.getLayoutParams();
		para.width = widthPixels;
		para.height = mheight;
		indexban.setLayoutParams(para);
		
        // Runs after the banner container is sized; each of these calls returns at once and does
        // its network work on a background thread.
        this.bannerShow();
        //获取车辆数量
        this.checkCount();
        //检查更新
        this.checkupdate();
        //端口链接
        LinearLayout paimaihui = (LinearLayout)this.findViewById(R.id.paimaihui);
        LinearLayout gongshi = (LinearLayout)this.findViewById(R.id.gongshi);
        RelativeLayout userfav = (RelativeLayout)this.findViewById(R.id.guanzhu);
        RelativeLayout customer = (RelativeLayout)this.findViewById(R.id.customer);
        RelativeLayout shand = (RelativeLayout)this.findViewById(R.id.shand);
        // The listener returns false, so the click listeners set below still receive the tap after
        // the press animation.
        paimaihui.setOnTouchListener(new animOnTouchListener(){});
        gongshi.setOnTouchListener(new animOnTouchListener(){});
        userfav.setOnTouchListener(new animOnTouchListener(){});
        customer.setOnTouchListener(new animOnTouchListener(){});
        shand.setOnTouchListener(new animOnTouchListener(){});
        paimaihui.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
    			intent.putExtra("pagetype", "paimaihui");
    			intent.setClass(MainActivity.this,WebActivity.class);
    			MainActivity.this.startActivity(intent);
            }
        });
        gongshi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
    			intent.putExtra("pagetype", "gongshi");
    			intent.setClass(MainActivity.this,WebActivity.class);
    			MainActivity.this.startActivity(intent);
            }
        });
        
        userfav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
    			intent.putExtra("pagetype", "userfav");
    			intent.setClass(MainActivity.this,WebActivity.class);
    			MainActivity.this.startActivity(intent);
            }
        });
        
        customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
    			intent.putExtra("pagetype", "user");
    			intent.setClass(MainActivity.this,WebActivity.class);
    			MainActivity.this.startActivity(intent);
            }
        });
        
        shand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
				intent.putExtra("pagetype", "price");
				intent.setClass(MainActivity.this,WebActivity.class);
				MainActivity.this.startActivity(intent);
            }
        });
        
        this.findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_DIAL);
        		Uri data = Uri.parse("tel:4001234567");
        		intent.setData(data);
        		MainActivity.this.startActivity(intent);
            }
        });
        
        //平台消息
        this.findViewById(R.id.msgshow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.putExtra("pagetype", "newlist");
            	intent.setClass(MainActivity.this,WebActivity.class);
        		MainActivity.this.startActivity(intent);
            }
        });
	}
	
	/**
	 * Shows cached banners at once, or the default slideshow when no update time is stored, then
	 * hands the cached time to checkBanner so the server copy replaces it only if it differs.
	 */
	private void bannerShow() {
		indexban.removeAllViews();
		String update_local = BstUtil.getShareData("shiguche_banner","banner_updatetime", "", MainActivity.this);
		//如果本地数据为空，进行数据实时获取
		if (update_local.equals("")) {
			sview = new SlideShowView(this);
		} else {
			String[] gourl = BstUtil.getShareData("shiguche_banner", "banner_gourl", "", MainActivity.this).split("---");
        	String[] imgpath = BstUtil.getShareData("shiguche_banner", "banner_imgpath", "", MainActivity.this).split("---");
			sview = new SlideShowView(MainActivity.this,null,0, gourl, imgpath, new String[]{});
    	}
		
		//创建布局管理
        ViewGroup.LayoutParams sp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        sview.setLayoutParams(sp);
        indexban.addView(sview);
        this.checkBanner(update_local);
	}
	// 检测Banner数据
	private void checkBanner(final String updateLocal) {
		if (BstUtil.ConnectNetwork(this)) {
			new Thread() { //加载需要时间，开启线程
				public void run() {
					final String url = BstUtil.BaseUrl + "/data/appimg.php";
					String strjson = httpdownloader.getJsonStr(url);
					//格式化全部数据
					String updatetime = "";
					String gourl = "";
					String imgpath = "";
					JsonReader reader = new JsonReader(new StringReader(strjson));
					try {
						reader.beginObject();
						String name1 = "";
						while (reader.hasNext()){
							name1 = reader.nextName();
							if(name1.equals("update")) {
								updatetime = reader.nextString();
							} else if (name1.equals("list")) {
								//遍历名为list对应的全部数据
								reader.beginArray();
								while (reader.hasNext()){
									reader.beginObject();
									while (reader.hasNext()){
										String name2 = reader.nextName();
										if(name2.equals("description")){
											// Each entry adds a trailing separator, e.g. two items
											// give "a---b---", trimmed when saved.
											gourl = gourl + reader.nextString()+"---";
										} else if (name2.equals("value")) {
											imgpath = imgpath + reader.nextString()+"---";
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch(Exception e) {
						// A parse or network failure leaves the stored banner untouched and sends
						// no message.
						return;
					}
					//如果更新时间有更新，则更新本地轮播
					if(!updateLocal.equals(updatetime)) {
						//对应更新时间、轮播连接、轮播图片链接
						BstUtil.setShareData("shiguche_banner","banner_updatetime", updatetime, MainActivity.this);
						// The anchored pattern removes only the last separator, so "a---b---" is
						// stored as "a---b".
						BstUtil.setShareData("shiguche_banner","banner_gourl", gourl.replaceAll("---$", ""), MainActivity.this);
						BstUtil.setShareData("shiguche_banner","banner_imgpath", imgpath.replaceAll("---$", ""), MainActivity.this);
						Message msg = bannerHandler.obtainMessage();
				        bannerHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}
	
	// 检测车辆数据
	private void checkCount() {
		if (BstUtil.ConnectNetwork(this)) {
			new Thread() { //加载需要时间，开启线程
				public void run() {
					final String url = BstUtil.BaseUrl + "/data/indexc.php";
					String strjson = httpdownloader.getJsonStr(url);
					//格式化全部数据
					int gstotal = 0;
					int pmhtotal = 0;
					JsonReader reader = new JsonReader(new StringReader(strjson));
					try {
						reader.beginObject();
						String name1 = "";
						while (reader.hasNext()){
							name1 = reader.nextName();
							if(name1.equals("gstotal")) {
								gstotal = reader.nextInt();
							} else if (name1.equals("pmhtotal")) {
								pmhtotal = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch(Exception e) {
						return;
					}
					//数量刷新
					Message msg = countHandler.obtainMessage();
					// Joined with "_" to match the split in countHandler.
					msg.obj = gstotal+"_"+pmhtotal;
			        countHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	
	//检测软件更新
	private void checkupdate() {
		if (BstUtil.ConnectNetwork(this)){
			
			// Without write-storage permission the check stops here and no thread is started.
			if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
				return ;
            }
			new Thread() { //加载需要时间，开启线程
				public void run() {
					HashMap<String, String> mHashMap = new HashMap<String, String>();
					String url = BstUtil.BaseUrl + "/data/version.php?type=apk";
					String strjson = httpdownloader.getJsonStr(url);
					JsonReader reader = new JsonReader(new StringReader(strjson));
					try {
						reader.beginObject();
						String name = "";
						while (reader.hasNext()){
							name = reader.nextName();
							if(name.equals("version")) {
								mHashMap.put("version", reader.nextString());
							} else if (name.equals("name")) {
								mHashMap.put("name", reader.nextString());
							} else if (name.equals("url")){
								mHashMap.put("url", reader.nextString());
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch(Exception e) {
						e.printStackTrace();
						// The fallback version "-1" keeps updateHandler from starting an update
						// after a parse failure.
						mHashMap.put("version", "-1");
						mHashMap.put("url", "");
					}
					Message msg = updateHandler.obtainMessage();
					// Joined with "___" to match the split in updateHandler.
					msg.obj = mHashMap.get("version") + "___"+mHashMap.get("url");
			        updateHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	//重写返回键
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean returnval = true;
		// Back opens the exit dialog instead of passing the key to the superclass; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			BstUtil.createExitDialog(MainActivity.this).show();
			returnval = false;
		} else {
			returnval = super.onKeyDown(keyCode, event);
		}
		return returnval;
     } 

	/**
	 * Creates a shrink to 95% and a restore to 100%, each 100 ms and linear on both axes; calling
	 * it again discards the previous pair.
	 */
	private void init(View v){
		//缩小至0.95倍
		PropertyValuesHolder valueHolder_1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.95f);
		PropertyValuesHolder valuesHolder_2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.95f);
		anim1 = ObjectAnimator.ofPropertyValuesHolder(v, valueHolder_1, valuesHolder_2);
		//设置播放动画的时长为100毫秒
		anim1.setDuration(100);
		anim1.setInterpolator(new LinearInterpolator());// 设置是线性变化 
		//恢复正常比例
		PropertyValuesHolder valueHolder_3 = PropertyValuesHolder.ofFloat("scaleX", 0.95f, 1f);
		PropertyValuesHolder valuesHolder_4 = PropertyValuesHolder.ofFloat("scaleY",  0.95f, 1f);
		anim2 = ObjectAnimator.ofPropertyValuesHolder(v, valueHolder_3, valuesHolder_4);
		//设置播放动画的时长为100毫秒
		anim2.setDuration(100);
		anim2.setInterpolator(new LinearInterpolator());// 设置是线性变化 
	}
	
	public void onResume()
    {
        super.onResume();
        // Paired with onPageEnd under the same page name, so time on this screen is recorded per
        // visit.
        StatService.onPageStart(this, "mainpage");
    }

    public void onPause()
    {
        super.onPause();
        StatService.onPageEnd(this, "mainpage");
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Removes this activity from the tracker it joined in onCreate, then passes it to
        // apkUpdate.release.
        AppManager.getAppManager().removeActivity(this);
        apkUpdate.release(this);
    }
    
	/**
	 * On touch-down it rebuilds the animators and shrinks the view, ending any restore still
	 * running. On touch-up it ends the shrink and restores the view. Both are posted to
	 * anmHandler, so they run on the main thread after the current touch event. It returns false
	 * so the view's click listener still fires.
	 */
	public class animOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v,
				MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				MainActivity.this.init(v);
				MainActivity.this.anmHandler.post(new Runnable() {
					public void run() {
						if (MainActivity.this.anim2.isStarted() || MainActivity.this.anim2.isRunning())
						{
							MainActivity.this.anim2.end();
						}
						MainActivity.this.anim1.start();
					}
				});
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				MainActivity.this.anmHandler.post(new Runnable() {
					public void run() {
						if (MainActivity.this.anim1.isStarted() || MainActivity.this.anim1.isRunning())
						{
							MainActivity.this.anim1.end();
						}
						MainActivity.this.anim2.start();
					}
				});
				
			}
			return false;
		}
	}
}
