/*
 * Calls the page-facing methods of WebActivity directly, against the backend that AppTest starts.
 * It covers storing a register reply, answering the page with a picked date through
 * javascript:showtext, logging out with or without confirmation, and how back, version display and
 * resume behave for different page types.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {
	@Test
	public void registerStoresUserAndOpensHome() throws Exception {
		WebActivity activity = web("register");
		// Fetches a real register reply from the backend and passes the raw text to userinfo_do.
		String reply = new HttpDownloader().getJsonStr(BstUtil.BaseUrl + "/data/userinfo.php?type=register&mobile=13900000000&password=abc");
		activity.userinfo_do(reply);
		activity.page_go("mainactivity", "2");
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", activity.getsharedata("user_id", ""));
		assertEquals("13900000000", activity.getsharedata("mobile", ""));
		// The token is whatever the backend issued, so only its presence is checked.
		assertFalse(activity.getsharedata("user_token", "").isEmpty());
	}

	/**
	 * Opens the date dialog for a field id, sets a date, confirms it and returns the last URL
	 * loaded into the page.
	 */
	private String answer(WebActivity activity, String id) {
		activity.DateInput(id);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 11 appears as 12 in the expected strings.
		dialog.updateDate(2026, 11, 17);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs queued main-thread work, so anything the click posted happens before the URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/**
	 * The zh qualifier fixes the resource locale, and with it the picker's column order used
	 * below.
	 */
	@Test
	@Config(qualifiers = "zh")
	public void dateInputAnswersThroughShowtext() {
		WebActivity activity = web("collection");
		assertEquals("javascript:showtext(\"for_paydate\",\"2026-12-17\")", answer(activity, "for_paydate"));
		// regdate takes only the year and month, so its answer leaves out the day.
		assertEquals("javascript:showtext(\"regdate\",\"2026-12\")", answer(activity, "regdate"));
		// Reaches the picker's inner NumberPickers. In this locale the third one is the day
		// column.
		ViewGroup pickers = (ViewGroup) ((ViewGroup) ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getChildAt(0)).getChildAt(0);
		assertEquals(17, ((NumberPicker) pickers.getChildAt(2)).getValue());
		// For the month-only field the day column keeps its value but is hidden.
		assertEquals(View.GONE, pickers.getChildAt(2).getVisibility());
	}

	@Test
	public void logoutAsksFirstUnlessForced() {
		storeUser("1", "token1");
		WebActivity activity = web("user");
		activity.page_go("logout", "");
		// Without force, logout only shows a confirmation: nothing starts and the user stays
		// stored until Yes is pressed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("1", activity.getsharedata("user_id", ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", activity.getsharedata("user_id", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		storeUser("1", "token1");
		WebActivity forced = web("amount");
		forced.logout_do("force");
		// The latest dialog is still the earlier one, which shows that the forced path opens no
		// dialog.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", forced.getsharedata("user_id", ""));
		assertEquals("登录超时，请重新登录", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(forced).getNextStartedActivity().getComponent().getClassName());
		assertTrue(forced.isFinishing());
	}

	@Test
	public void exitwebviewClosesThePage() {
		WebActivity activity = web("input");
		activity.exitwebview();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showversionShowsTheVersion() {
		web("shezhi").showversion();
		assertEquals("软件版本 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backOnInputCallsSubHideElsewhereCloses() {
		WebActivity input = web("input");
		input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On the input page, back runs the page's sub_hide script instead of closing the activity.
		assertEquals("javascript:sub_hide()", shadowOf(webView(input)).getLastLoadedUrl());
		assertFalse(input.isFinishing());
		WebActivity price = web("price");
		price.findViewById(R.id.back_top).performClick();
		assertTrue(price.isFinishing());
	}

	@Test
	public void priceIsReloadedWhenShownAgain() {
		// Built through a controller rather than web(), so the same activity can be paused and
		// resumed.
		ActivityController<WebActivity> price = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("pagetype", "price")).setup();
		// Counts the reloads after setup, so only the reload caused by resume is measured.
		int reloads = shadowOf(webView(price.get())).getReloadInvocations();
		price.pause().resume();
		assertEquals(reloads + 1, shadowOf(webView(price.get())).getReloadInvocations());
		ActivityController<WebActivity> user = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("pagetype", "user")).setup();
		user.pause().resume();
		// The user page is not reloaded on resume.
		assertEquals(0, shadowOf(webView(user.get())).getReloadInvocations());
	}
}
