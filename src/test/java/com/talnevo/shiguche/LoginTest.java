/*
 * Fills in and submits the LoginActivity form, then checks the outcome against the backend. Empty
 * fields give a toast at once, while a wrong password or an unreachable server shows its message
 * once the background request returns. A correct password stores the user and opens MainActivity.
 * That last test also records every URL requested, to show that the password stays out of them.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LoginTest extends AppTest {
	private LoginActivity login(String mobile, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	@Test
	public void emptyFieldsAreAskedFor() {
		// The empty-field checks run before any request, so the toast is there without waiting.
		login("", "123456");
		assertEquals("请输入手机号/用户名", toast());
		login("13800000000", "");
		assertEquals("请输入登录密码", toast());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		LoginActivity activity = login("13800000000", "654321");
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertEquals("", BstUtil.getShareData("shiguche_data", "user_id", "", app));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unreachableServerShowsFailure() throws Exception {
		// With the backend stopped the request fails, and the message expected below matches the
		// default data_msg from getUserinfo.
		backend.stop();
		login("13800000000", "123456");
		waitFor(() -> "登录失败，请检查网络或重新尝试。".equals(toast()));
	}

	@Test
	public void rightPasswordStoresUserAndOpensHome() throws Exception {
		List<URI> urls = new ArrayList<URI>();
		ProxySelector direct = ProxySelector.getDefault();
		// URLConnection asks the default ProxySelector about each URL it opens, so this records
		// every requested URI and then connects as before.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				urls.add(uri);
				return direct.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Intent next;
		try {
			next = nextStarted(login("13800000000", "123456"));
		} finally {
			// Restored in finally, so later tests get the original selector even if the wait
			// fails.
			ProxySelector.setDefault(direct);
		}
		// The request must name type=login and must never carry the password in its URL.
		assertTrue(urls.toString(), urls.toString().contains("type=login") && !urls.toString().contains("123456"));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", BstUtil.getShareData("shiguche_data", "user_id", "", app));
		String token = BstUtil.getShareData("shiguche_data", "user_token", "", app);
		// A later start through IntroActivity must reach MainActivity and leave the stored token
		// unchanged.
		Intent start = nextStarted(Robolectric.buildActivity(IntroActivity.class).setup().get());
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(token, BstUtil.getShareData("shiguche_data", "user_token", "", app));
	}

	@Test
	public void registerOpensRegisterPage() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.register).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("register", next.getStringExtra("pagetype"));
	}
}
