/*
 * Starts IntroActivity and checks where it sends the user. With no stored user, a refused token or
 * no network it opens login, and the last two cases also show a toast. With an accepted token it
 * opens home and stores the mobile number sent by the server.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	private Intent start() throws Exception {
		return nextStarted(Robolectric.buildActivity(IntroActivity.class).setup().get());
	}

	@Test
	public void noStoredUserOpensLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void acceptedTokenOpensHome() throws Exception {
		storeUser("1", "token1");
		assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
		assertEquals("13800000000", BstUtil.getShareData("shiguche_data", "mobile", "", app));
		// An accepted token shows no toast at all.
		assertNull(toast());
	}

	@Test
	public void refusedTokenShowsMessageAndLogin() throws Exception {
		// The backend refuses this token, unlike token1.
		storeUser("1", "stale");
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
		assertEquals("登录已过期，请重新登录", toast());
	}

	@Test
	public void noNetworkShowsMessageAndLogin() throws Exception {
		storeUser("1", "token1");
		// A null active network makes BstUtil.ConnectNetwork report offline.
		shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
		assertEquals("未检测到网络连接，请在设置中打开网络。", toast());
	}
}
