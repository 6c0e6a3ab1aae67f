/*
 * Shows one bundled HTML page, chosen by the "pagetype" intent extra, in a WebView under a native
 * title bar, and exposes this activity to the page's script for titles, navigation, date picking,
 * key-value storage, messages and logout. onCreate sets the title and any per-page data, clears
 * the search filter keys, builds the WebView and wires the back, next and filter buttons. Each
 * filter button fills a dropdown through addPop, stores the picked label and id, and reloads the
 * same page so its script reads the new values. settitle and both date pickers pass their results
 * through handlers made on the UI thread, and the back key and back button both end in back_do.
 */
package com.talnevo.shiguche;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity extends Activity {
	/**
	 * Maps each pagetype to its default title text; a pagetype missing from the map gets a null
	 * title until the branches below override it.
	 */
	private Map<String,String> pagename = new HashMap<String,String>();
	private PopupWindow popwindow = null;
	private ListView listview = null;
	private LinearLayout btn_brand = null;
	private TextView txt_brand = null;
	private LinearLayout btn_loss = null;
	private TextView txt_loss = null;
	private LinearLayout btn_area = null;
	private TextView txt_area = null;
	private LayoutInflater inflater;
	private View view;
	private ProgressDialog pDialog;
	private String pagetype;
	private WebView webView;
	/**
	 * The bar's dropdown; addPop replaces it and listview with fresh objects on every filter tap.
	 */
	private final int REQUESTCODE = 101;
	@SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        AppManager.getAppManager().addActivity(this);
        pagename.put("register", "注册用户");
        pagename.put("gongshi", "公示车辆");
        pagename.put("paimaihui", "拍卖会");
        pagename.put("pmhcar", "拍卖会车辆");
        pagename.put("pmh", "拍卖大厅");
        pagename.put("cardetail", "车辆参数");
        pagename.put("imgdetail", "车辆图片");
        pagename.put("userfav", "我关注的车辆");
        pagename.put("userclinch", "我成交的车辆");
        pagename.put("userpoint", "我的积分历史");
        pagename.put("user", "个人中心");
        pagename.put("userinfo", "个人信息");
        pagename.put("completeinfo", "参拍信息完善");
        pagename.put("collection", "缴纳保证金");
        pagename.put("refund", "退还保证金");
        pagename.put("resetpwd", "修改密码");
        pagename.put("article", "新闻中心");
        pagename.put("price", "二手车询价");
        pagename.put("input", "选择列表");
        pagename.put("newlist", "消息中心");
        pagename.put("amount", "保证金");
		Intent mIntent = getIntent();
		pagetype = mIntent.getStringExtra("pagetype");
		TextView title = (TextView) findViewById(R.id.title_top);
		title.setText(pagename.get(pagetype));
		// Every page is a bundled asset named after its pagetype, e.g. pagetype "user" loads
		// user.html.
		String url = "file:///android_asset/"+pagetype+".html";
		if (pagetype.equals("pmhcar")) {
			// The auction car page titles itself with the value stored under pmh_timeshow instead
			// of the mapped name.
			title.setText(getsharedata("pmh_timeshow", ""));
		} else if(pagetype.equals("article")) {
			title.setText("");
			String article = "";
			try {
				article = mIntent.getStringExtra("article");
			} catch(Exception e) {
			}
			// A non-empty article id is kept in shared data so article.html can read it after
			// loading.
			if (!article.equalsIgnoreCase("")) {
				setsharedata("article", article);
			}
		} else if(pagetype.equals("price")) {
			// Opening the price page always starts with brand and city choices emptied.
			setsharedata("search_brand", "");
			setsharedata("search_brand_v", "");
			setsharedata("search_city", "");
			setsharedata("search_city_v", "");
		} else if(pagetype.equals("input")) {
			String inputtype = getsharedata("input", "");
			if (inputtype.equals("brand")) {
				title.setText("选择品牌");
			} else if (inputtype.equals("city")) {
				title.setText("选择城市");
			} else {
				title.setText("选择列表");
			}
		}
		if (pagetype.equals("gongshi") || pagetype.equals("pmhcar")) {
			findViewById(R.id.search).setVisibility(View.VISIBLE);
		}
		// All six filter keys are emptied each time the screen is created, so a new page starts
		// unfiltered and the filter labels and stored values agree.
		setsharedata("search_brand_txt", "");
		setsharedata("search_brand_id", "");
		setsharedata("search_loss_txt", "");
		setsharedata("search_loss_id", "");
		setsharedata("search_area_txt", "");
		setsharedata("search_area_id", "");
        LinearLayout helpView = (LinearLayout) findViewById(R.id.helpView);
		webView = BstUtil.getWV(url, this, pDialog);
		// Caps the WebView app cache at 8 MB (1024*1024*8 bytes) and puts it in the app's cache
		// directory.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
        helpView.addView(webView);
        View gonext = findViewById(R.id.gonext);
        if (pagetype.equals("pmh")) {
            gonext.setVisibility(View.VISIBLE);
            gonext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                	// pmh_next holds three underscore-separated parts; when the second equals the
                	// third a message is shown, otherwise "first_third" becomes the new pmh value
                	// and the page reloads to show that car.
                	String[] nextarr = getsharedata("pmh_next", "").split("_");
                	if (nextarr[1].equals(nextarr[2])) {
                		outmessage("已经是最后一辆车了");
                	} else {
                	setsharedata("pmh", nextarr[0]+"_"+nextarr[2]);
                	webView.loadUrl("file:///android_asset/"+pagetype+".html");
                	}
                }
            });
        }
        View back = findViewById(R.id.back_top);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	back_do();
            }
        });
        btn_brand = (LinearLayout)findViewById(R.id.se_brand);
        // Child 1 of each filter button is the label that shows the chosen text.
        txt_brand = (TextView)btn_brand.getChildAt(1);
        btn_loss = (LinearLayout)findViewById(R.id.se_loss);
        txt_loss = (TextView)btn_loss.getChildAt(1);
        btn_area = (LinearLayout)findViewById(R.id.se_area);
        txt_area = (TextView)btn_area.getChildAt(1);
        btn_brand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				addPop(Data.brand_id, "brand");
				popwindow.showAsDropDown(v);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Stored text and id are rejoined as "text_id" to compare with the tapped
						// "label_id" entry, so choosing the current value again neither rewrites
						// anything nor reloads.
						String now = getsharedata("search_brand_txt", "")+"_"+getsharedata("search_brand_id", "");
						if (!now.equalsIgnoreCase(Data.brand_id[arg2])) {
							// Part 0 of the entry is the shown label and part 1 the id the page
							// filters by.
							String[] arr = (Data.brand_id[arg2]).split("_");
							txt_brand.setText(arr[0]);
							setsharedata("search_brand_txt", arr[0]);
							setsharedata("search_brand_id", arr[1]);
							// Reloading the same file makes the page's script run again and pick
							// up the new filter values from shared data.
							webView.loadUrl("file:///android_asset/"+pagetype+".html");
						}
						popwindow.dismiss();
					}  
				}); 
            }
        });
        btn_loss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Works like the brand filter but on the loss list and keys.
				addPop(Data.loss_id, "loss");
				popwindow.showAsDropDown(v);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						String now = getsharedata("search_loss_txt", "")+"_"+getsharedata("search_loss_id", "");
						if (!now.equalsIgnoreCase(Data.loss_id[arg2])) {
							String[] arr = (Data.loss_id[arg2]).split("_");
							txt_loss.setText(arr[0]);
							setsharedata("search_loss_txt", arr[0]);
							setsharedata("search_loss_id", arr[1]);
							webView.loadUrl("file:///android_asset/"+pagetype+".html");
						}
						popwindow.dismiss();
					}  
				}); 
            }
        });
        btn_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Works like the brand filter but on the area list and keys, and, as with brands,
				// its dropdown may grow up to two thirds of the screen height.
				addPop(Data.area_id, "area");
				popwindow.showAsDropDown(v);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						String now = getsharedata("search_area_txt", "")+"_"+getsharedata("search_area_id", "");
						if (!now.equalsIgnoreCase(Data.area_id[arg2])) {
							String[] arr = (Data.area_id[arg2]).split("_");
							txt_area.setText(arr[0]);
							setsharedata("search_area_txt", arr[0]);
							setsharedata("search_area_id", arr[1]);
							webView.loadUrl("file:///android_asset/"+pagetype+".html");
						}
						popwindow.dismiss();
					}  
				}); 
            }
        });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is consumed here so it follows the same path as the on-screen back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back_do();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * On the list-picking page (input.html) back calls the page's sub_hide() instead of closing;
	 * any other URL, or none yet, finishes the activity.
	 */
	public void back_do() {
		String wvurl = "";
		try {
			wvurl = webView.getUrl();
		} catch (Exception e) {
			finish();
		}
		if (wvurl == null) {
			finish();
		} else if (wvurl.contains("input.html")) {
			webView.loadUrl("javascript:sub_hide()");
		} else {
			finish();
		}
	}
    /**
     * Builds a new dropdown list for items given as "label_id" strings, showing only each label,
     * one third of the screen wide.
     */
    public void addPop(String[] items, String type){  
		inflater = (LayoutInflater) this  
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		view = inflater.inflate(R.layout.popuplist, null);
		listview = (ListView)view.findViewById(R.id.popup_list);  
		// Height is 41 dip per row less 1, capped at 287 dip: 5 items give 204 dip, 10 items give
		// min(287, 410) - 1 = 286 dip.
		int h = BstUtil.dip2px(this, (Math.min(287, (41*items.length)))-1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    //得到屏幕的宽度  
		int widthPixels= dm.widthPixels;  
		int heightPixels= dm.heightPixels; 
		if (type.equals("brand") || type.equals("area")) {
		// Brand and area lists drop the 287 dip cap and use up to two thirds of the screen height,
		// e.g. on a 1920 px tall screen at most 1280 px.
		h= Math.min((heightPixels*2/3), BstUtil.dip2px(this, (41*items.length)-1));
		}
		// The final argument makes the popup focusable, so it takes touches and key events while
		// shown.
		popwindow = new PopupWindow(view, widthPixels/3, h,true);
		BitmapDrawable dw = new BitmapDrawable();
		popwindow.setBackgroundDrawable(dw);  
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
		for(int i=0;i<items.length;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Only the text before the first underscore is shown, e.g. "label_7" shows "label".
			map.put("str", (items[i]).split("_")[0]);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.tuangou_list_set, 
				new String[] { "str" },
				new int[] { R.id.tg_listview });
		listview.setAdapter(adapter);
	}
    /**
     * Built with the activity on the main thread, so handleMessage changes the title view on the
     * UI thread.
     */
    private Handler titleHandler = new Handler() {
        public void handleMessage(Message msg) {
        	String message = (String)msg.obj; 
        	TextView title = (TextView) findViewById(R.id.title_top);
    		title.setText(message);
        }
    };
    /**
     * Script calls arrive on a WebView background thread, so the title text is forwarded to
     * titleHandler instead of touching the view here.
     */
    @JavascriptInterface
	public void settitle(final String value) {
    	new Thread() {
    		public void run() {
    			Message msg = titleHandler.obtainMessage();
    			msg.obj = value;
    			titleHandler.sendMessage(msg);
    		}
    	}.start();
	}
	@JavascriptInterface
	public void userinfo_do(String value) {
		Map<String,String> userinfo = BstUtil.getUserinfo(value);
		// The user data is stored only when the parsed reply's data_code is "1".
		if (userinfo.get("data_code").equalsIgnoreCase("1")) {
			BstUtil.setUserData(userinfo, this);
		}
	}
	/**
	 * Receives "id__date" from the date pickers, splits it and calls the page's showtext(id,
	 * date).
	 */
	private Handler inHandler = new Handler() {
		public void handleMessage(Message msg) {
			String id_datein = (String) msg.obj;
			String id = "";
			String datein = "";
			// Greedy groups split at the last "__": "a__b__c" gives id "a__b" and date "c"; text
			// with no "__" leaves both empty, and showtext is still called.
			Pattern p = Pattern.compile("(.*)__(.*)");
			Matcher m = p.matcher(id_datein);
			if (m.find()) {
				id = m.group(1);
				datein = m.group(2);
			}
			// Both values go through jsString so they cannot end the quoted string literals in the
			// injected script.
			webView.loadUrl("javascript:showtext(\"" + jsString(id) + "\",\"" + jsString(datein)
					+ "\")");
		}
	};
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	public class MonPickerDialog extends DatePickerDialog {

	    @SuppressLint("NewApi")
		public MonPickerDialog(Context context, OnDateSetListener callBack,
	            int year, int monthOfYear, int dayOfMonth) {
	        super(context, callBack, year, monthOfYear, dayOfMonth);
	        // Besides clearing the title, the next line hides the third child of the picker's
	        // inner layout, so only the first two columns can be changed.
	        this.setTitle("");
	        //add this code to hide detail day
	        ((ViewGroup)((ViewGroup)getDatePicker().getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
	    }
	}
	@JavascriptInterface
	public void DateInput(String id) {
		Calendar calendar = Calendar.getInstance();
		String pattern = "00";
		final DecimalFormat df = new DecimalFormat(pattern);
		// The for_paydate field gets a full year-month-day picker; every other id gets the reduced
		// picker and a year-month value.
		if (id.equals("for_paydate")) {
			if (!isFinishing())
				new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker,
									int year, int month, int dayOfMonth) {
								// Month is zero-based in the callback, hence +1, and the "00"
								// format pads to two digits: month index 2 gives "03", day 5 gives
								// "05".
								String datein = year + "-"
										+ df.format(month + 1) + "-"
										+ df.format(dayOfMonth);
								Message msg = new Message();
								// The field id rides along with the value so inHandler knows which
								// page field to fill.
								msg.obj = id + "__" + datein;
								inHandler.sendMessage(msg);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
		} else {
			if (!isFinishing())
				new MonPickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker,
									int year, int month, int dayOfMonth) {
								String datein = year
										+ "-"
										+ df.format(month + 1);
								Message msg = new Message();
								msg.obj = id + "__" + datein;
								inHandler.sendMessage(msg);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	}
	@JavascriptInterface
	public void page_go(String page, String id) {
		Intent intent = new Intent();
		// "mainactivity" stores the id as user_id before opening the main screen, and "logout"
		// goes to logout_do with the id as the logout type.
		if (page.equals("mainactivity")) {
			setsharedata("user_id", id);
			intent.setClass(this, MainActivity.class);
		} else if(page.equals("logout")) {
			logout_do(id);
			return;
		} else {
		intent.putExtra("pagetype", page);
		if (page.equals("article")) {
			intent.putExtra("article", id);
		}
		// Any other page opens a new WebActivity of that type, with the id stored under the page's
		// own name for the new page to read.
		setsharedata(page, id);
		intent.setClass(this, WebActivity.class);
		}
		startActivity(intent);
	}
	@JavascriptInterface
	public void logout_do(String type) {
		// "force" clears the stored data, shows a message and opens the login screen without
		// asking; any other type asks first and does the same only after the user confirms.
		if (type.equals("force")) {
			BstUtil.clearShareData("shiguche_data", this);
			outmessage("登录超时，请重新登录");
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			// AppExit is called after startActivity, once the login screen has been requested.
			AppManager.getAppManager().AppExit(getApplicationContext());
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Resources res = this.getResources();
			builder.setTitle(res.getString(R.string.confirmquit));
			builder.setIcon(R.drawable.ic_menu_question);
			builder.setMessage(res.getString(R.string.confirmquit));
			builder.setPositiveButton(res.getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BstUtil.clearShareData("shiguche_data", WebActivity.this);
							Intent intent = new Intent();
							intent.setClass(WebActivity.this,
									LoginActivity.class);
							startActivity(intent);
							AppManager.getAppManager()
									.AppExit(getApplicationContext());
						}
					});
			builder.setNegativeButton(res.getString(android.R.string.no), null);
			builder.create().show();
		}
	}
	@JavascriptInterface
	public void setsharedata(String key, String value) {
		// Every value goes into the one "shiguche_data" store, which native code and all pages
		// share through these script-callable methods.
		BstUtil.setShareData("shiguche_data", key, value, this);
	}
	@JavascriptInterface
	public String getsharedata(String key, String default_v) {
		return BstUtil.getShareData("shiguche_data", key,
				default_v, this);
	}
	@JavascriptInterface
	public void outmessage(String msg) {
		BstUtil.outMessage(msg, this);
	}
	@JavascriptInterface
	public void exitwebview() {
		finish();
	}
	@JavascriptInterface
	public void showversion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res = this.getResources();
		builder.setTitle("软件版本 "+res.getString(R.string.soft_version));
		builder.setIcon(R.drawable.ic_menu_question);
		builder.setMessage(res.getString(R.string.soft_info));
		builder.setPositiveButton(res.getString(android.R.string.yes),
				null);
		builder.create();
		builder.show();
	}
	public void onResume() {
		String wvurl = "";
		try {
			wvurl = webView.getUrl();
		} catch (Exception e) {
			finish();
		}
		// Only the price page is reloaded when the screen comes back to the front, so its script
		// runs again with the stored data as it now stands.
		if (wvurl == null) {
		} else if (wvurl.contains("price.html")) {
			webView.reload();
		}
		super.onResume();
		// Page views are tracked under "web_" plus the pagetype, started here and ended in
		// onPause.
		StatService.onPageStart(this, "web_" + pagetype);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "web_" + pagetype);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Takes the activity off the list AppManager holds, which onCreate added it to.
		AppManager.getAppManager().removeActivity(this);
	}
}
