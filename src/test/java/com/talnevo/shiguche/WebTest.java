/*
 * Robolectric tests of WebActivity that drive it the way its page scripts would, through page_go,
 * setsharedata, settitle and its native buttons. They then check the title shown, the asset the
 * WebView loaded, the Intent that was started and the values kept in the "shiguche_data" shared
 * store. Each page is opened through the web helper, and its WebView is read through webView, both
 * inherited from AppTest.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebTest extends AppTest {
	private static String title(WebActivity activity) {
		return ((TextView) activity.findViewById(R.id.title_top)).getText().toString();
	}

	@Test
	public void eachPageLoadsItsAssetUnderItsTitle() throws Exception {
		// The array holds pairs of a page type and the title expected for it, so the loop steps by
		// two. An empty title means the page must show no title text.
		String[] pages = {"register", "注册用户", "gongshi", "公示车辆", "paimaihui", "拍卖会", "pmh", "拍卖大厅",
				"cardetail", "车辆参数", "imgdetail", "车辆图片", "userfav", "我关注的车辆", "userclinch", "我成交的车辆",
				"userpoint", "我的积分历史", "user", "个人中心", "userinfo", "个人信息", "completeinfo", "参拍信息完善",
				"collection", "缴纳保证金", "refund", "退还保证金", "resetpwd", "修改密码", "article", "", "price", "二手车询价",
				"input", "选择列表", "newlist", "消息中心", "amount", "保证金", "paimai", "", "geren", "", "shezhi", ""};
		WebActivity from = web("user");
		for (int i = 0; i < pages.length; i += 2) {
			from.page_go(pages[i], "1");
			// The next activity is built from the Intent that page_go started, so it sees the same
			// extras the app would pass.
			WebActivity activity = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
			assertEquals(pages[i + 1], title(activity));
			assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(webView(activity)).getLastLoadedUrl());
			// Page scripts reach the activity through the JavaScript name "bst", so each page must
			// register the activity itself under that name.
			assertSame(activity, shadowOf(webView(activity)).getJavascriptInterface("bst"));
			// open throws if the page's html is missing from the assets, so every listed page type
			// must have its file.
			app.getAssets().open(pages[i] + ".html").close();
		}
		assertEquals(BstUtil.BaseUrl, BstUtil.getShareData("shiguche_data", "baseurl", "", app));
		BstUtil.setShareData("shiguche_data", "pmh_timeshow", "第1场拍卖会 2026-12-20 10:00", app);
		// The pmhcar page shows the stored pmh_timeshow text as its title, in place of a fixed
		// one.
		assertEquals("第1场拍卖会 2026-12-20 10:00", title(web("pmhcar")));
	}

	@Test
	public void searchBarStoresPickAndReloadsOnlyOnChange() {
		assertEquals(View.VISIBLE, web("pmhcar").findViewById(R.id.search).getVisibility());
		WebActivity activity = web("gongshi");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
		int[] buttons = {R.id.se_brand, R.id.se_loss, R.id.se_area};
		String[] keys = {"brand", "loss", "area"};
		String[][] lists = {Data.brand_id, Data.loss_id, Data.area_id};
		for (int i = 0; i < 3; i++) {
			for (int round = 0; round < 2; round++) {
				// The WebView is blanked first, so a reload of gongshi.html shows up. In round 1
				// the same item is picked again, and about:blank must stay as the last URL, so no
				// reload happens.
				webView(activity).loadUrl("about:blank");
				activity.findViewById(buttons[i]).performClick();
				ListView list = (ListView) shadowOf((Application) app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
				assertEquals(lists[i].length, list.getAdapter().getCount());
				shadowOf(list).performItemClick(2);
				// List entries are "text_id", so the text and the id must each come back from the
				// store under their own key.
				String[] pick = lists[i][2].split("_");
				assertEquals(pick[0], BstUtil.getShareData("shiguche_data", "search_" + keys[i] + "_txt", "", app));
				assertEquals(pick[1], BstUtil.getShareData("shiguche_data", "search_" + keys[i] + "_id", "", app));
				// The button's second child shows the text of the item that was picked.
				assertEquals(pick[0], ((TextView) ((ViewGroup) activity.findViewById(buttons[i])).getChildAt(1)).getText().toString());
				assertEquals(round == 0 ? "file:///android_asset/gongshi.html" : "about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
			}
		}
	}

	@Test
	public void nextCarMovesOnOrSaysLast() {
		BstUtil.setShareData("shiguche_data", "pmh", "1_3", app);
		WebActivity activity = web("pmh");
		View next = activity.findViewById(R.id.gonext);
		assertEquals(View.VISIBLE, next.getVisibility());
		// With "pmh" at "1_3" and pmh_next at "1_3_4", the click sets "pmh" to "1_4" and reloads
		// pmh.html. With "1_4_4", it only toasts and leaves "pmh" as it was.
		activity.setsharedata("pmh_next", "1_3_4");
		webView(activity).loadUrl("about:blank");
		next.performClick();
		assertEquals("1_4", activity.getsharedata("pmh", ""));
		assertEquals("file:///android_asset/pmh.html", shadowOf(webView(activity)).getLastLoadedUrl());
		activity.setsharedata("pmh_next", "1_4_4");
		next.performClick();
		assertEquals("已经是最后一辆车了", toast());
		assertEquals("1_4", activity.getsharedata("pmh", ""));
	}

	@Test
	public void pageGoOpensPageWithItsId() {
		WebActivity activity = web("gongshi");
		activity.page_go("cardetail", "3");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("cardetail", next.getStringExtra("pagetype"));
		// page_go stores the id under the page type as the key, and it names the page in the
		// "pagetype" extra.
		assertEquals("3", activity.getsharedata("cardetail", ""));
	}

	@Test
	public void settitleSetsTheTitle() throws Exception {
		WebActivity activity = web("paimai");
		activity.settitle("拍卖大厅");
		// The title is polled with waitFor rather than read once right after the call.
		waitFor(() -> title(activity).equals("拍卖大厅"));
	}
}
