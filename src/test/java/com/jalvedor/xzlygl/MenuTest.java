package com.jalvedor.xzlygl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.jalvedor.xzlygl.libs.LeftSliderLayout;
import com.jalvedor.xzlygl.network.ServerRequest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MenuTest extends AppTestCase {
	private MainActivity mActivity;
	private LeftSliderLayout mSlider;

	private void start() throws Exception {
		mActivity = AppHost.<MainActivity>launch().get();
		mSlider = (LeftSliderLayout) mActivity.findViewById(R.id.left_slider);
	}

	private boolean shown(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void categoriesFillTheGridAndOpenTheirPage() throws Exception {
		start();
		final GridView grid = (GridView) mActivity.findViewById(R.id.grid_view_more_app_categories);
		AppHost.idleUntil(() -> grid.getCount() == 3);
		assertEquals(3, grid.getCount());
		assertTrue(shown(R.id.menu));
		assertFalse(shown(R.id.menu_loading));

		mSlider.open();
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertFalse(mSlider.isOpen());
		assertEquals("http://appstore.studio.example/?category=2", shadowOf((WebView) mActivity.findViewById(R.id.webapp)).getLastLoadedUrl());
	}

	@Test
	public void appsLoadTenAPageUntilThePageIsEmpty() throws Exception {
		start();
		final ListView list = (ListView) mActivity.findViewById(R.id.list_view_more_apps);
		AppHost.idleUntil(() -> list.getCount() == 11 && AppHost.iconArrived(list.getChildAt(0)));
		assertEquals(10 + 1, list.getCount());
		assertTrue(AppHost.iconArrived(list.getChildAt(0)));

		// a tap on the loading footer is no app's tap
		list.setSelection(10);
		AppHost.idleUntil(() -> list.getLastVisiblePosition() == 10);
		int y = list.getChildAt(10 - list.getFirstVisiblePosition()).getTop() + 5;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(mActivity.getApplication()).getNextStartedService());

		// scrolled to the loading footer at the end, as MainActivity's scroll listener sees it
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
		scroll.onScroll(list, 5, 6, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.idleUntil(() -> list.getCount() == 13);
		assertEquals(12 + 1, list.getCount());
		scroll.onScroll(list, 7, 6, 13);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.idleUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(12, list.getCount());

		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent download = shadowOf(mActivity.getApplication()).getNextStartedService();
		assertEquals("App 3", download.getStringExtra("name"));
		assertEquals(mServer.getUrl() + "files/sample.apk", download.getStringExtra("url"));
		assertTrue(download.getBooleanExtra("overwrite", false));
	}

	@Test
	public void menuButtonTogglesTheSliderAndTheFooter() throws Exception {
		start();
		mActivity.showSlider();
		assertTrue(shown(R.id.btn_menu));
		mActivity.findViewById(R.id.btn_menu).performClick();
		assertTrue(mSlider.isOpen());
		assertFalse(shown(R.id.ad_container));
		mActivity.findViewById(R.id.btn_menu).performClick();
		assertFalse(mSlider.isOpen());
		assertTrue(shown(R.id.ad_container));

		// at the web root the back key opens the menu
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mSlider.isOpen());
	}

	private void drag(float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		mSlider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 4; ++i) {
			mSlider.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 300, 0));
		}
		mSlider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void dragOpensTheMenuOnlyWhenSlideIsOn() throws Exception {
		start();
		drag(10, 300);
		assertFalse(mSlider.isOpen());
		mActivity.showSlider();
		drag(10, 300);
		assertTrue(mSlider.isOpen());
		drag(300, 200);
		assertTrue(mSlider.isOpen());
		drag(300, 10);
		assertFalse(mSlider.isOpen());
	}

	@Test
	public void serverRequestErrorsReachOnError() throws Exception {
		final List<String> answers = new ArrayList<String>();
		ServerRequest.OnRequestCompleteListener listener = new ServerRequest.OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(JSONObject response) {
				answers.add("complete");
			}
			@Override
			public void onError() {
				answers.add("error");
			}
		};
		ServerRequest unknown = new ServerRequest("unknown_action", false);
		unknown.setOnRequestCompleteListener(listener);
		unknown.execute();
		AppHost.idleUntil(() -> answers.size() == 1);
		ServerRequest.sServerUrl = mServer.getUrl() + "files/";
		ServerRequest notJson = new ServerRequest("icon_red.png", false);
		notJson.setOnRequestCompleteListener(listener);
		notJson.execute();
		AppHost.idleUntil(() -> answers.size() == 2);
		assertEquals("[error, error]", answers.toString());
	}
}
