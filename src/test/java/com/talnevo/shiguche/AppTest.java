/*
 * Base for the Robolectric tests. Before each test it starts a fresh Backend on a free port from
 * the data file and points BstUtil.BaseUrl at it, and it stops the backend afterwards. Helpers
 * build a WebActivity for a page type, find its WebView, store a user in shiguche_data, read the
 * latest toast, and wait until work from background threads reaches the main looper.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs each test against its own backend stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;
	protected Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startBackend() throws Exception {
		backend = new Backend(new File("stubs/backend/data.txt"));
		// Port 0 asks for any free port, and the port returned becomes part of BaseUrl. Since
		// BaseUrl is static, it must be set before any activity reads it.
		BstUtil.BaseUrl = "http://localhost:" + backend.start(0);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected void storeUser(String id, String token) {
		BstUtil.setShareData("shiguche_data", "user_id", id, app);
		BstUtil.setShareData("shiguche_data", "user_token", token, app);
	}

	/** Runs the main looper, its clock going with real time, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 25 ms looper time plus 25 ms real sleep, about ten seconds in all,
		// before the test fails.
		for (int i = 0; i < 200; i++) {
			// Advancing the looper clock lets delayed posts fire, and the sleep gives background
			// threads real time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** The next activity that the activity starts, waiting for it. */
	protected static Intent nextStarted(Activity activity) throws Exception {
		// A one-element array lets the lambda pass out the intent it found.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// Runs whatever is still queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return next[0];
	}

	protected static WebActivity web(String pagetype) {
		return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("pagetype", pagetype)).setup().get();
	}

	protected static WebView webView(Activity activity) {
		// The page's WebView is the first child of helpView.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.helpView)).getChildAt(0);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
