/*
 * Tests DownloadService by driving it the way the app does: each test calls download, which has
 * MainActivity.downloadUrl start the service, builds that service under Robolectric and runs the
 * main looper until the service stops itself. Afterwards the tests read what Robolectric's shadows
 * recorded, such as toasts, started activities, notifications, broadcasts and files on external
 * storage. The app() and notifications() helpers read from mActivity, so a test must call download
 * before using them.
 */
package com.jalvedor.xzlygl.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.jalvedor.xzlygl.AppHost;
import com.jalvedor.xzlygl.AppTestCase;
import com.jalvedor.xzlygl.MainActivity;
import com.jalvedor.xzlygl.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class DownloadServiceTest extends AppTestCase {
	private MainActivity mActivity;

	/** Runs DownloadService on the intent that MainActivity.downloadUrl sends, until it stops itself. */
	private void download(String url, boolean overwrite, boolean createShortcut, String shortcutIcon) throws Exception {
		// The activity is launched once and reused by later download calls in the same test, so
		// the intents recorded by its application pile up and can be read in order.
		if (mActivity == null) {
			mActivity = AppHost.<MainActivity>launch().get();
		}
		mActivity.downloadUrl("App 1", "Sample", url, "Downloading App 1", overwrite, true, createShortcut, "com.example.app1", shortcutIcon);
		// This takes the next started-service intent not yet consumed, which is the one
		// downloadUrl just sent.
		Intent intent = app().getNextStartedService();
		final DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		// idleUntil gives up after 200 rounds of 50 ms, about ten seconds, without failing, so a
		// service that never stops only shows up through the assertions that follow.
		AppHost.idleUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	private ShadowApplication app() {
		return shadowOf(mActivity.getApplication());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private byte[] sampleApk() throws Exception {
		// The path is relative to the working directory.
		return Files.readAllBytes(new File("stubs/data/sample.apk").toPath());
	}

	@Test
	public void downloadsTheApkAndOpensTheInstaller() throws Exception {
		download(mServer.getUrl() + "files/sample.apk", false, false, null);
		assertEquals("Downloading App 1", ShadowToast.getTextOfLatestToast());
		Intent install = app().getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file that the installer intent points to must match the served APK byte for byte.
		assertArrayEquals(sampleApk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		Notification done = notifications().get(0);
		assertEquals("App 1", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(mActivity.getString(R.string.download_tips), done.extras.getString(Notification.EXTRA_SUB_TEXT));
	}

	@Test
	public void anExistingFileIsKeptUnlessOverwrite() throws Exception {
		String url = mServer.getUrl() + "files/sample.apk";
		download(url, false, false, null);
		// Consuming the first installer intent gives the saved file's path; writing "old" into it
		// lets the next two downloads show whether the file was kept or replaced.
		File apk = new File(app().getNextStartedActivity().getData().getPath());
		Files.write(apk.toPath(), "old".getBytes());
		download(url, false, false, null);
		assertEquals("old", new String(Files.readAllBytes(apk.toPath())));
		download(url, true, false, null);
		assertArrayEquals(sampleApk(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void shortcutLaunchesThePackageWithItsIcon() throws Exception {
		download(mServer.getUrl() + "files/sample.apk", false, true, null);
		// Broadcasts accumulate, so index 0 is this first download's shortcut, which carries an
		// icon resource because shortcutIcon is null.
		Intent shortcut = app().getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("App 1", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("com.example.app1", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getPackage());
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

		download(mServer.getUrl() + "files/sample.apk", false, true, mServer.getUrl() + "files/icon_red.png");
		// With an icon URL, the second broadcast is expected to carry a bitmap icon
		// (EXTRA_SHORTCUT_ICON), so the test idles until a second broadcast is recorded.
		AppHost.idleUntil(() -> app().getBroadcastIntents().size() == 2);
		assertNotNull(app().getBroadcastIntents().get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
	}

	@Test
	public void aFailedDownloadLeavesNothing() throws Exception {
		download(mServer.getUrl() + "files/missing.apk", false, false, null);
		// A missing file makes the server answer 404, and zero entries here means no partial APK
		// was left in the download folder.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "WebAppBox/apks").list().length);
		assertTrue(notifications().isEmpty());
		// Null means no installer activity was started.
		assertNull(app().getNextStartedActivity());
	}
}
