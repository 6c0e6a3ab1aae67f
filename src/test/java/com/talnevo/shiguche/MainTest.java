/*
 * Checks MainActivity with a stored user against the backend. Banner images are fetched, and their
 * update mark is saved, so a second home screen shows both at once. The banners turn after three
 * seconds and open their link on tap. The counts come from the server, and each tile, the phone
 * button, back and the bottom menu start the expected screen or dialog.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainTest extends AppTest {
	/**
	 * Stores a user before building the home screen, since the bottom menu refuses to open pages
	 * without one.
	 */
	private MainActivity home() {
		storeUser("1", "token1");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static SlideShowView banner(MainActivity activity) {
		// The banner is the first child of indexban.
		return (SlideShowView) ((ViewGroup) activity.findViewById(R.id.indexban)).getChildAt(0);
	}

	@Test
	public void bannersAreLoadedKeptTurnedAndOpened() throws Exception {
		MainActivity first = home();
		// Both children present and the second image decoded means the background loads have
		// finished.
		waitFor(() -> banner(first).getChildCount() == 2
				&& ((ImageView) banner(first).getChildAt(1)).getDrawable() != null);
		// The update mark sent by the server is kept in shiguche_banner.
		assertEquals("20260801", BstUtil.getShareData("shiguche_banner", "banner_updatetime", "", app));

		// A second home screen must show both banners right away, without any wait.
		SlideShowView again = banner(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(2, again.getChildCount());
		// Three seconds of looper time fires the first turn, which hides the first image and shows
		// the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, again.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, again.getChildAt(1).getVisibility());
		again.getChildAt(1).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8080/", link.getDataString());
	}

	@Test
	public void countsComeFromServer() throws Exception {
		MainActivity activity = home();
		// The counts arrive asynchronously, so the test waits for the first before checking the
		// second.
		waitFor(() -> ((TextView) activity.findViewById(R.id.gstotal)).getText().toString().equals("当前公示2辆"));
		assertEquals("当前可拍3辆", ((TextView) activity.findViewById(R.id.pmhtotal)).getText().toString());
	}

	@Test
	public void tilesOpenTheirPages() {
		MainActivity activity = home();
		int[] ids = {R.id.paimaihui, R.id.gongshi, R.id.guanzhu, R.id.customer, R.id.shand, R.id.msgshow};
		String[] pages = {"paimaihui", "gongshi", "userfav", "user", "price", "newlist"};
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only its own tap.
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(pages[i], next.getStringExtra("pagetype"));
		}
	}

	@Test
	public void phoneButtonDials() {
		MainActivity activity = home();
		activity.findViewById(R.id.phone).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		assertEquals("tel:4001234567", next.getDataString());
	}

	@Test
	public void backAsksAndYesClosesTheApp() {
		MainActivity activity = home();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the click before checking the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bottomMenuOpensItsPages() {
		MainActivity activity = home();
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.bstmenu);
		// The first menu item is the home screen itself and starts nothing, so its slot holds
		// null.
		String[] pages = {null, "paimai", "geren", "shezhi"};
		menu.getChildAt(0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		for (int i = 1; i < 4; i++) {
			menu.getChildAt(i).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(pages[i], next.getStringExtra("pagetype"));
		}
		// With the stored user cleared, a menu page is refused with a toast and nothing starts.
		BstUtil.clearShareData("shiguche_data", app);
		menu.getChildAt(1).performClick();
		assertEquals("您尚未登录。", toast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
