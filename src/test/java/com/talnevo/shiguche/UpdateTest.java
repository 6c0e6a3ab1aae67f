/*
 * Checks the update flow that MainActivity starts, reading the current window through
 * apkUpdate.getUpdateWindow(). A higher server version shows UpdateWindow, and Yes downloads the
 * file byte for byte into bstlicai and starts the installer. Destroying the home screen drops the
 * window, and a matching version shows none.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppTest {
	@Before
	public void sdCard() {
		// Grants the storage permission, mounts external storage and gives it free blocks, so the
		// storage check behind Yes passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		storeUser("1", "token1");
	}

	@Test
	public void higherVersionIsDownloadedAndInstalled() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The version check runs in the background, so the test waits until the window is actually
		// showing.
		waitFor(() -> apkUpdate.getUpdateWindow() != null && apkUpdate.getUpdateWindow().isShowing());
		UpdateWindow window = apkUpdate.getUpdateWindow();
		window.getContentView().findViewById(R.id.update_yes).performClick();

		Intent install = nextStarted(activity);
		// The name shiguche.apk is the last segment of the download URL.
		File apk = new File(Environment.getExternalStorageDirectory(), "bstlicai/shiguche.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved bytes must equal the file in the backend's data folder.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/shiguche.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// The final progress callback reports the full length, so the bar ends at 100.
		assertEquals(100, ((ProgressBar) window.getContentView().findViewById(R.id.update_progress)).getProgress());
	}

	@Test
	public void destroyedHomeIsReleased() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the window belongs to this home screen rather than to one from an earlier
		// test.
		waitFor(() -> apkUpdate.getUpdateWindow() != null && apkUpdate.getUpdateWindow().getContentView().getContext() == home.get());
		home.pause().stop().destroy();
		// Destroying the home screen must clear the window.
		assertNull(apkUpdate.getUpdateWindow());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		// Raises the installed versionCode to 2, the case this test treats as the same version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(MainActivity.class).setup();
		// There is no condition to wait for, so a fixed second gives the background check time
		// before the looper is drained.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(apkUpdate.getUpdateWindow() == null || !apkUpdate.getUpdateWindow().isShowing());
	}
}
