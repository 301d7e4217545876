package com.jalvedor.xzlygl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedor.xzlygl.libs.LeftSliderLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.domob.android.ads.DomobAdView;
import net.youmi.android.diy.banner.DiyBanner;

public class MainActivityTest extends AppTestCase {
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private WebView mWeb;

	private void start() throws Exception {
		mController = AppHost.launch();
		mActivity = mController.get();
		mWeb = (WebView) mActivity.findViewById(R.id.webapp);
	}

	private ShadowApplication app() {
		return shadowOf(mActivity.getApplication());
	}

	private boolean shown(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean logged(String tag, String call) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(call));
	}

	@Test
	public void startShowsTheWebAppWithAds() throws Exception {
		start();
		assertTrue(mActivity.findViewById(R.id.left_slider) instanceof LeftSliderLayout);
		assertEquals("http://appstore.studio.example/", shadowOf(mWeb).getLastLoadedUrl());
		assertSame(mActivity, shadowOf(mWeb).getJavascriptInterface("WebAppBox"));
		assertTrue(((ViewGroup) mActivity.findViewById(R.id.ad_container)).getChildAt(0) instanceof DomobAdView);
		assertTrue(((ViewGroup) mActivity.findViewById(R.id.AdLayout)).getChildAt(0) instanceof DiyBanner);
		assertTrue(logged("AdManager", "init(") && logged("SpotManager", "loadSpotAds"));
	}

	@Test
	public void progressShowsSpinnerAndBackButton() throws Exception {
		start();
		shadowOf(mWeb).getWebChromeClient().onProgressChanged(mWeb, 40);
		assertTrue(shown(R.id.content_loading));
		shadowOf(mWeb).pushEntryToHistory("http://appstore.studio.example/");
		shadowOf(mWeb).pushEntryToHistory("http://appstore.studio.example/a");
		shadowOf(mWeb).getWebChromeClient().onProgressChanged(mWeb, 100);
		assertFalse(shown(R.id.content_loading));
		assertTrue(shown(R.id.btn_back));
	}

	@Test
	public void backGoesBackThenAsksBeforeExit() throws Exception {
		start();
		ShadowWebView web = shadowOf(mWeb);
		web.pushEntryToHistory("http://appstore.studio.example/");
		web.pushEntryToHistory("http://appstore.studio.example/a");
		web.pushEntryToHistory("http://appstore.studio.example/b");
		mActivity.findViewById(R.id.btn_back).performClick();
		pressBack();
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(mWeb.canGoBack());
		assertFalse(shown(R.id.btn_back));

		pressBack();
		assertEquals(mActivity.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		pressBack();
		assertTrue(mActivity.isFinishing());
	}

	private void pressBack() {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void linksLoadInPlaceAndDownloadsOpenTheBrowser() throws Exception {
		start();
		assertTrue(shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, "http://appstore.studio.example/b"));
		assertEquals("http://appstore.studio.example/b", shadowOf(mWeb).getLastLoadedUrl());
		// another site's page must not reach the WebAppBox interface
		assertTrue(shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, "http://example.com/page"));
		assertEquals("http://appstore.studio.example/b", shadowOf(mWeb).getLastLoadedUrl());
		assertEquals("http://example.com/page", app().getNextStartedActivity().getDataString());

		shadowOf(mWeb).getDownloadListener().onDownloadStart("http://example.com/f.zip", "", "", "application/zip", 10);
		Intent view = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/f.zip", view.getDataString());
	}

	@Test
	public void hostLookupErrorGoesBackAndWarns() throws Exception {
		start();
		shadowOf(mWeb).pushEntryToHistory("http://appstore.studio.example/");
		shadowOf(mWeb).pushEntryToHistory("http://appstore.studio.example/a");
		shadowOf(mWeb).getWebViewClient().onReceivedError(mWeb, WebViewClient.ERROR_HOST_LOOKUP, "", "http://appstore.studio.example/a");
		assertEquals(1, shadowOf(mWeb).getGoBackInvocations());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.title_network_error_dialog), shadowOf(dialog).getTitle());
	}

	@Test
	public void openPackageLaunchesInstalledAppsOnly() throws Exception {
		start();
		ComponentName launcher = new ComponentName("com.example.installed", "com.example.installed.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		assertTrue(mActivity.openPackage("com.example.installed"));
		assertEquals(launcher, app().getNextStartedActivity().getComponent());
		assertFalse(mActivity.openPackage("com.example.none"));

		mActivity.downloadAndOpenApk("com.example.none", "None", "desc", "http://example.com/n.apk", "", false, false, null);
		Intent download = app().getNextStartedService();
		assertEquals("http://example.com/n.apk", download.getStringExtra("url"));
		assertTrue(download.getBooleanExtra("auto_open", false));
		assertNull(app().getNextStartedActivity());
	}

	private void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the page's interface as the WebView does, on a thread of its own. */
	private void fromPage(Runnable call) throws Exception {
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsShowOnceAndActOnOk() throws Exception {
		start();
		fromPage(() -> mActivity.openUrlByBrowserDialog("Title", "Message", "http://example.com/b", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		clickOk(dialog);
		assertEquals("http://example.com/b", app().getNextStartedActivity().getDataString());
		fromPage(() -> mActivity.openUrlByBrowserDialog("Title", "Message", "http://example.com/b", true));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		fromPage(() -> mActivity.openUrlByAppDialog("Title", "Message", "http://example.com/a", false));
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("http://example.com/a", shadowOf(mWeb).getLastLoadedUrl());

		fromPage(() -> mActivity.downloadDialog("T", "M", "com.example.none", "None", "d", "http://example.com/n.apk", "", false, false, null, false));
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("http://example.com/n.apk", app().getNextStartedService().getStringExtra("url"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		fromPage(() -> mActivity.downloadDialog("T", "M", mActivity.getPackageName(), "Me", "d", "http://example.com/m.apk", "", false, false, null, false));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void urlShortcutIsMadeOnceWithItsIcon() throws Exception {
		start();
		mActivity.createUrlShortcut(null, "Site", "http://example.com/s", true);
		mActivity.createUrlShortcut(null, "Site", "http://example.com/s", true);
		assertEquals(1, app().getBroadcastIntents().size());
		Intent shortcut = app().getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Site", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("http://example.com/s", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
		assertEquals("ic_url_shortcut", ((Intent.ShortcutIconResource) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName.replaceAll(".*/", ""));

		mActivity.createUrlShortcut(mServer.getUrl() + "files/icon_red.png", "Red", "http://example.com/r", false);
		AppHost.idleUntil(() -> app().getBroadcastIntents().size() == 2);
		assertNotNull(app().getBroadcastIntents().get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
	}

	@Test
	public void adsShowWhenThePageAsks() throws Exception {
		start();
		mActivity.showWallAd();
		mActivity.showDomobAd();
		assertTrue(shown(R.id.ad_container));
		mActivity.findViewById(R.id.btn_more_ad).performClick();
		assertTrue(logged("DiyManager", "showRecommendWall"));
		mActivity.showSmartBannerAd();
		assertTrue(logged("SmartBannerManager", "show"));

		mActivity.showSpotAdOnDestroy();
		assertFalse(logged("SpotManager", "showSpotAds"));
		mController.pause().stop().destroy();
		assertTrue(logged("SpotManager", "showSpotAds"));
	}
}
