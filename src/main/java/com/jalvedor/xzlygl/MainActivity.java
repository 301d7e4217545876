/*
 * Hosts a web app in a full-screen WebView and adds a native slide-out menu, ad banners and a
 * script bridge that lets the page open dialogs, launch or download apps, create home-screen
 * shortcuts and show ads. onCreate binds the views, builds the menu (a category grid and a paged
 * app list, both filled by ServerRequest calls), sets up the ads and configures the WebView before
 * loading the start URL. The activity itself is registered as the page's "WebAppBox" object, so
 * each @JavascriptInterface method here can be called from page script, and most view changes they
 * make are posted with runOnUiThread. The back and menu buttons swap visibility as the WebView
 * history changes, and the menu stays disabled until the page calls showSlider.
 */
package com.jalvedor.xzlygl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.jalvedor.xzlygl.libs.LeftSliderLayout;
import com.jalvedor.xzlygl.network.ImageLoader;
import com.jalvedor.xzlygl.network.ServerRequest;
import com.jalvedor.xzlygl.services.DownloadService;
import com.jalvedor.xzlygl.utils.MD5;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.youmi.android.AdManager;
import net.youmi.android.diy.DiyManager;
import net.youmi.android.diy.banner.DiyAdSize;
import net.youmi.android.diy.banner.DiyBanner;
import net.youmi.android.smart.SmartBannerManager;
import net.youmi.android.spot.SpotManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for the slider's open/close state, but only once showSlider has
 * registered it.
 */
public class MainActivity extends Activity implements LeftSliderLayout.OnLeftSliderLayoutStateListener {
	/* Constants */
	private final int MAX_MORE_APPS_COUNT = 1000000;
	/**
	 * Window in milliseconds in which a second back press exits, as checked in onKeyDown.
	 */
	private final long MAX_EXIT_WAIT_TIME = 2000;
	/**
	 * SharedPreferences file in which createUrlShortcut records which shortcuts it has already
	 * created.
	 */
	private final String PREFS_NAME = "appbox_prefs";

	/**
	 * Cached on each app row through setTag, so a recycled row keeps its own image loader and
	 * child views and does not look them up again.
	 */
	private static class AppViewHolder {
		private ImageLoader mImageLoader;
		private ImageView mIcon;
		private TextView mName;
		private TextView mDesc;
	}

	private WebView mWeb;
	private ImageButton mMenuBtn;
	private ImageButton mBackBtn;
	private ProgressBar mContentLoading;
	private LeftSliderLayout mLeftSliderLayout;
	private LinearLayout mMenu;
	private LinearLayout mMenuLoading;
	private GridView mCategoriesGrid;
	private SimpleAdapter mCategoriesGridAdapter;
	private ArrayList<HashMap<String, Object>> mCategoriesData;
	private ListView mAppsList;
	private BaseAdapter mAppsListAdapter;
	private ArrayList<HashMap<String, Object>> mAppsData;
	private View mAppLoading;
	private Button mMoreAdBtn;
	private RelativeLayout mAdContainer;
	private DomobAdView mAdViewFooter;
	/**
	 * Adapter position of the last visible row, counting the loading footer; written by onScroll
	 * and read by onScrollStateChanged.
	 */
	private int mLastItem;
	/**
	 * Time of the back press that showed the exit toast; 0 means none yet, so the first press
	 * always shows the toast.
	 */
	private long mTouchTime = 0;
	/**
	 * MD5 keys of the script dialogs marked "show once" that have already been shown; it is kept
	 * only in memory.
	 */
	private HashSet<String> mShowDialog = new HashSet<String>();
	/**
	 * One flag per list offset: index n is true once a page starting at offset n has been
	 * requested, so the same page is not asked for twice.
	 */
	private boolean[] mStartLoading = new boolean[MAX_MORE_APPS_COUNT];
	/**
	 * Set by showSlider; until then the back-button logic never shows or hides the menu button.
	 */
	private boolean mShowMenuBtn = false;
	/**
	 * Set from page script; onDestroy then shows the recommend wall.
	 */
	private boolean mShowMoreAppsAdOnDestroy = false;
	private boolean mShowSpotAdOnDestroy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Has to run before the init calls below, because they use the view fields it assigns.
		findViews();
		for(int i = 0; i < MAX_MORE_APPS_COUNT; ++i) {
			mStartLoading[i] = false;
		}
		ImageLoader.init();
		initSliderLayout();
		initAd();
		initWebview();

		// The start page comes from a string resource; later navigation is filtered in
		// shouldOverrideUrlLoading.
		mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWeb.loadUrl(getString(R.string.web_app_url));

		// Toggles the slider; the category-click handler and the back key reuse this through
		// performClick.
		mMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLeftSliderLayout.isOpen()) {
					mLeftSliderLayout.close();
				} else {
					mLeftSliderLayout.open();
				}
			}
		});

		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when there is no history, which is also when progress handling
				// hides this button.
				if (mWeb.canGoBack()) {
					mWeb.goBack();
				}
			}
		});

		mMoreAdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreAppsAd();
			}
		});

		// Swiping stays off until the page calls showSlider.
		mLeftSliderLayout.enableSlide(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Both flags are set only by page script, so any ad it asked for is shown before the
		// activity goes away.
		if(mShowMoreAppsAdOnDestroy)
			showMoreAppsAd();
		
		if(mShowSpotAdOnDestroy)
			showSpotAd();
		
		super.onDestroy();
	}

	private void initAd() {
		// Domob Ad
		mAdViewFooter = new DomobAdView(this, getString(R.string.domob_publisher_id), getString(R.string.domob_inline_ppid), "320x50");
		mAdContainer.addView(mAdViewFooter);

		// Youmi Ad
		AdManager.getInstance(this).init(getString(R.string.youmi_publisher_id), getString(R.string.youmi_key),  false);
		SmartBannerManager.init(this);
		SpotManager.getInstance(this).loadSpotAds();
		
		// DiyAd
		RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.AdLayout);
		// A screen-wide banner 32 units high, placed in its own AdLayout container apart from the
		// footer.
		DiyBanner banner = new DiyBanner(this, DiyAdSize.SIZE_MATCH_SCREENx32);
		adLayout.addView(banner);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebview() {
		mWeb.getSettings().setLoadWithOverviewMode(true);
		mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Any download the page starts goes to an outside app through an ACTION_VIEW intent
		// instead of being saved by the WebView.
		mWeb.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,	String contentDisposition, String mimetype, long contentLength) {
				openURLByWebBrowser(url);	
			}
		});
		mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The spinner shows during loading; at 100 the buttons are set from the history,
				// so the back button appears only when there is a page to return to.
				if (progress < 100) {
					mContentLoading.setVisibility(View.VISIBLE);
				} else {
					mContentLoading.setVisibility(View.INVISIBLE);
					if (mWeb.canGoBack()) {
						// The menu and back buttons share a spot: with history the back button
						// shows, without it the menu button shows, but the menu button is touched
						// only after showSlider.
						if(mShowMenuBtn)
							mMenuBtn.setVisibility(View.INVISIBLE);
						mBackBtn.setVisibility(View.VISIBLE);
					} else {
						if(mShowMenuBtn)
							mMenuBtn.setVisibility(View.VISIBLE);
						mBackBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only DNS lookup failures are handled; the WebView steps back, the buttons are
				// set again from what history is left, and an error dialog is shown.
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					mWeb.goBack();
					if (mWeb.canGoBack()) {
						if(mShowMenuBtn)
							mMenuBtn.setVisibility(View.INVISIBLE);
						mBackBtn.setVisibility(View.VISIBLE);
					} else {
						if(mShowMenuBtn)
							mMenuBtn.setVisibility(View.VISIBLE);
						mBackBtn.setVisibility(View.INVISIBLE);
					}

					new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.title_network_error_dialog)
					.setMessage(R.string.msg_network_error)
					.setPositiveButton(R.string.btn_confirm_text, null)
					.show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the web app's own pages may reach the WebAppBox interface; others open in the browser.
				if (Uri.parse(getString(R.string.web_app_url)).getHost().equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					openURLByWebBrowser(url);
				}
				// Returning true means the WebView never loads a link by itself; same-host pages
				// load through loadUrl and all others leave the app.
				return true;
			}
		});

		// Makes every @JavascriptInterface method of this activity callable from page script as
		// window.WebAppBox.
		mWeb.addJavascriptInterface(this, "WebAppBox");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True means the key was handled here; only the branches that call super give the default
		// result.
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first goes back in the web history and then sets the buttons the same way as
			// onProgressChanged does.
			if (mWeb.canGoBack()) {
				mWeb.goBack();
				if (mWeb.canGoBack()) {
					if(mShowMenuBtn)
						mMenuBtn.setVisibility(View.INVISIBLE);
					mBackBtn.setVisibility(View.VISIBLE);
				} else {
					if(mShowMenuBtn)
						mMenuBtn.setVisibility(View.VISIBLE);
					mBackBtn.setVisibility(View.INVISIBLE);
				}
			} else {
				// With no history and the menu enabled, back opens the closed slider; if it is
				// already open, or the menu is disabled, the double-press exit check runs.
				if(mShowMenuBtn && !mLeftSliderLayout.isOpen()) {
					mMenuBtn.performClick();
				} else {
					long currentTime = System.currentTimeMillis();  
					// Example: a press at t shows the toast and stores t; a press at t+1500 is
					// under 2000, so super handles it; a press at t+2500 shows the toast again and
					// stores the new time.
					if ((currentTime - mTouchTime) >= MAX_EXIT_WAIT_TIME) {  
						Toast.makeText(this, getResources().getString(R.string.exit_tips), Toast.LENGTH_SHORT).show();  
						mTouchTime = currentTime;  
					} else { 
						bRet = super.onKeyDown(keyCode, event);
					}  
				}
			}
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	private void findViews() {
		mAdContainer = (RelativeLayout)findViewById(R.id.ad_container);
		mLeftSliderLayout = (LeftSliderLayout) findViewById(R.id.left_slider);
		mMenu = (LinearLayout) findViewById(R.id.menu);
		mMenuLoading = (LinearLayout) findViewById(R.id.menu_loading);
		mMenuBtn = (ImageButton) findViewById(R.id.btn_menu);
		mBackBtn = (ImageButton) findViewById(R.id.btn_back);
		mContentLoading = (ProgressBar) findViewById(R.id.content_loading);
		mMoreAdBtn = (Button) findViewById(R.id.btn_more_ad);
		mWeb = (WebView) findViewById(R.id.webapp);
		mCategoriesGrid = (GridView) findViewById(R.id.grid_view_more_app_categories);
		mAppsList = (ListView) findViewById(R.id.list_view_more_apps);
	}

	private void initSliderLayout() {
		// Categories Grid
		mCategoriesData = new ArrayList<HashMap<String, Object>>();
		mAppsData = new ArrayList<HashMap<String, Object>>();
		// Maps each category's "name" entry to the row text; the "id" entry is read only by the
		// click handler.
		mCategoriesGridAdapter = new SimpleAdapter(this, mCategoriesData, R.layout.item_type,
				new String[] { "name" },
				new int[] { R.id.type_text_view });


		//Apps List
		mAppsListAdapter = new BaseAdapter(){
			@Override
			public int getCount() {
				// Counts only the app rows; the loading footer is added by the ListView on top of
				// this count.
				return mAppsData.size();
			}
			@Override
			public Object getItem(int position) {
				// Click and row code read mAppsData by position directly, so item and id are not
				// used.
				return null;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AppViewHolder holder;
				if(convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_app, parent, false);	
					holder = new AppViewHolder();
					holder.mImageLoader = new ImageLoader();
					holder.mIcon = (ImageView)convertView.findViewById(R.id.app_icon);
					holder.mName = (TextView)convertView.findViewById(R.id.app_name);
					holder.mDesc = (TextView)convertView.findViewById(R.id.app_desc);
					convertView.setTag(holder);
				} else {
					holder = (AppViewHolder)convertView.getTag();
				}
				final AppViewHolder itemHolder = holder;
				HashMap<String, Object> item = mAppsData.get(position);
				// A placeholder is set first, so a recycled row does not show the previous app's
				// icon while the new one loads.
				holder.mIcon.setImageResource(R.drawable.loading_app_icon);
				holder.mImageLoader.loadImage(MainActivity.this, (String)item.get("icon"), ImageLoader.CACHE_LEVEL_DISK, new ImageLoader.OnLoadCompleteListener(){
					@Override
					public void onLoadComplete(final Drawable icon) {
						// The image is set through the list view's post, so it is applied on the
						// UI thread, wherever the loader calls back.
						mAppsList.post(new Runnable(){
							@Override
							public void run() {
								itemHolder.mIcon.setImageDrawable(icon);
							}
						});
					}
					@Override
					public void onError() {
					}
				});
				// Requires the "name" and "desc" entries that loadMoreApps stores for every app.
				holder.mName.setText(item.get("name").toString());
				holder.mDesc.setText(item.get("desc").toString());
				return convertView;
			}
		};

		// Bind Adapters
		mCategoriesGrid.setAdapter(mCategoriesGridAdapter);
		mCategoriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String categoryId = mCategoriesData.get(position).get("id").toString();
				// Toggles the slider (closing it when it is open) before the category page loads
				// in the WebView.
				mMenuBtn.performClick();
				// The category id is appended to the query string as it was received.
				mWeb.loadUrl("http://appstore.studio.example/?category=" + categoryId);
			}
		});

		// The footer marks that more apps may exist and is added as not selectable; loadMoreApps
		// removes it when the server returns an empty page.
		mAppLoading  = getLayoutInflater().inflate(R.layout.item_app_loading, null);
		mAppsList.addFooterView(mAppLoading, null, false);
		mAppsList.setAdapter(mAppsListAdapter);
		mAppsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer sits at position mAppsData.size(), so this value equals the size
				// exactly when the footer is the last visible row.
				mLastItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 10 apps the footer is at position 10; if rows 3 to 10 are visible
				// (8 rows), mLastItem is 3+8-1=10, so stopping the scroll there asks for the next
				// page.
				if (mLastItem == mAppsData.size() && scrollState == SCROLL_STATE_IDLE) {
					// After the footer is removed for an empty page, no further pages are
					// requested.
					if(mAppsList.getFooterViewsCount() > 0) {
						loadMoreApps();
					}
				}
			}
		});
		mAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pkg = mAppsData.get(position).get("package").toString();
				String name = mAppsData.get(position).get("name").toString();
				String desc = mAppsData.get(position).get("desc").toString();
				String url = mAppsData.get(position).get("download").toString();
				String toast = mAppsData.get(position).get("toast").toString();
				Boolean overwrite = (Boolean)mAppsData.get(position).get("overwrite");

				// No shortcut is made for list clicks; an installed app opens, and otherwise the
				// download starts.
				downloadAndOpenApk(pkg, name, desc, url, toast, overwrite, false, null);
			}
		});

		// Both requests start at once; the second asks for the first page, offset 0.
		loadCategories();
		loadMoreApps();
	}

	/********************************************************************************************************************/
	/* Categories                                                                                                        */
	/********************************************************************************************************************/
	private void loadCategories() {
		// Sends this app's package name, read from the package manager.
		ServerRequest sr = new ServerRequest("get_categories", false);
		try {
			String pkg = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			sr.addParam("package", pkg);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		sr.setOnRequestCompleteListener(new ServerRequest.OnRequestCompleteListener(){
			@Override
			public void onRequestComplete(JSONObject response) {
				// Entries are added to the list the grid shows, and the menu appears whether the
				// request works, fails to parse or errors.
				try {
					JSONArray categories = response.getJSONArray("categories");
					for(int i=0;i<categories.length();i++)
					{
						JSONObject category = (JSONObject)categories.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", category.get("id"));
						map.put("name",category.get("name"));
						mCategoriesData.add(map);
					}
					mCategoriesGridAdapter.notifyDataSetChanged();

					mMenu.setVisibility(View.VISIBLE);
					mMenuLoading.setVisibility(View.GONE);

				} catch (JSONException e) {
					mMenu.setVisibility(View.VISIBLE);
					mMenuLoading.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}

			@Override
			public void onError() {
				mMenu.setVisibility(View.VISIBLE);
				mMenuLoading.setVisibility(View.GONE);
			}
		});
		sr.execute();
	}

	/********************************************************************************************************************/
	/* Apps list                                                                                                                      */
	/********************************************************************************************************************/
	private PackageInfo packageExists(String pkg) {
		// Returns null when the package is not installed; callers use that as the "not installed"
		// test.
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pi;
	}

	/**
	 * Gets the next page of up to 10 apps, starting at the current list size; synchronized because
	 * it can be called from both onCreate and the scroll listener.
	 */
	private synchronized void loadMoreApps() {
		// Example: with 20 apps, flag 20 is set and start=20, count=10 are sent; a second scroll
		// before the reply finds flag 20 set and sends nothing. After 10 more apps arrive the next
		// request uses flag 30.
		if(mStartLoading[mAppsData.size()] == false) {
			mStartLoading[mAppsData.size()] = true;

			ServerRequest sr = new ServerRequest("get_more_apps", false);

			try {
				String pkg = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
				sr.addParam("package", pkg);
				sr.addParam("start", String.valueOf(mAppsData.size()));
				sr.addParam("count", "10");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			sr.setOnRequestCompleteListener(new ServerRequest.OnRequestCompleteListener(){
				@Override
				public void onRequestComplete(JSONObject response) {
					try {
						JSONArray apps = response.getJSONArray("more_apps");
						// An empty page means the list is complete, so the footer goes away, which
						// also stops the scroll trigger.
						if(apps.length() == 0) {
							mAppsList.removeFooterView(mAppLoading);
						}

						for(int i=0;i<apps.length();i++)
						{
							JSONObject app = (JSONObject)apps.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							// getString and getBoolean throw on a missing key, so one bad entry
							// ends the loop and leaves the earlier entries of that page added but
							// not yet shown through notifyDataSetChanged.
							map.put("package", app.getString("package"));
							map.put("icon", app.getString("icon"));
							map.put("name",app.getString("name"));
							map.put("desc",app.getString("desc"));
							map.put("download",app.getString("download"));
							map.put("toast", app.getString("toast"));
							map.put("overwrite", app.getBoolean("overwrite"));
							mAppsData.add(map);
						}
						mAppsListAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						mMenu.setVisibility(View.VISIBLE);
						mMenuLoading.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}

				@Override
				public void onError() {
					// The next scroll to the end asks for this page again.
					mStartLoading[mAppsData.size()] = false;
				}
			});
			sr.execute();
		}
	}

	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		// The footer ad is hidden while the menu is open and shown again when it closes.
		if(bIsOpen) {
			mAdContainer.setVisibility(View.GONE);
		} else {
			mAdContainer.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		// Answers true for every touch event.
		return true;
	}

	/********************************************************************************************************************/
	/* JS Interface                                                                                                                        */
	/********************************************************************************************************************/
	@JavascriptInterface
	public void openUrlByBrowserDialog(String title, String message, final String url, boolean onlyShowOneTime) {
		// With onlyShowOneTime, the key is the MD5 of title, message and url joined together; an
		// equal key seen before ends the call without a dialog.
		if(onlyShowOneTime) {
			String dialog = MD5.encode(title + message + url);
			if(mShowDialog.contains(dialog)) {
				return;
			} else {
				mShowDialog.add(dialog);
			}
		}

		// Bridge calls do not arrive on the UI thread, so the dialog is built and shown through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_open_url_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the URL in an outside app, unlike openUrlByAppDialog, which loads
						// it in this WebView.
						openURLByWebBrowser(url);
					}
				})
				.setNegativeButton(R.string.btn_cancel_text, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.create().show();
			}
		});
	}

	@JavascriptInterface
	public void openUrlByAppDialog(String title, String message, final String url, boolean onlyShowOneTime) {
		if(onlyShowOneTime) {
			String dialog = MD5.encode(title + message + url);
			if(mShowDialog.contains(dialog)) {
				return;
			} else {
				mShowDialog.add(dialog);
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_open_url_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Loads the URL in this WebView, so shouldOverrideUrlLoading does not see
						// it.
						mWeb.loadUrl(url);
					}
				})
				.setNegativeButton(R.string.btn_cancel_text, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.create().show();
			}
		});
	}

	@JavascriptInterface
	public void downloadDialog(String title, String message, final String packageName, final String name, final String desc, final String url, final String toast, final boolean overwrite, final boolean createShortcut, final String shortcutIcon, boolean onlyShowOneTime) {
		if(onlyShowOneTime) {
			// The key also covers the app fields, so the same title and message for a different
			// package counts as a new dialog.
			String dialog = MD5.encode(title + message + packageName + name + desc + url + toast);
			if(mShowDialog.contains(dialog)) {
				return;
			} else {
				mShowDialog.add(dialog);
			}
		}

		// No dialog when the package is already installed; the key is still recorded above, so a
		// show-once dialog is used up anyway.
		if(packageExists(packageName) == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(MainActivity.this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.btn_download_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadAndOpenApk(packageName, name, desc, url, toast, overwrite, createShortcut, shortcutIcon);
						}
					})
					.setNegativeButton(R.string.btn_cancel_text, new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
				}
			});
		}
	}

	@JavascriptInterface
	public void downloadAndOpenApk(final String packageName, final String name, final String desc, final String url, final String toast, final boolean overwrite, final boolean createShortcut, final String shortcutIcon) {
		// An installed package opens and nothing is downloaded; otherwise the download service
		// starts with auto-open on.
		boolean bOpened = openPackage(packageName);
		if(!bOpened)
		{
			downloadUrl(name, desc, url, toast, overwrite, true, createShortcut, packageName, shortcutIcon);
		}
	}

	@JavascriptInterface
	public boolean openPackage(String packageName) {
		boolean opened = false;
		PackageInfo pi = packageExists(packageName);
		// Returns true whenever the package is installed; the launch happens only if a launcher
		// activity is found in it.
		if(pi != null) {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, 0);
			// Takes the first launcher activity the package manager returns and starts it by
			// explicit component.
			ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
			if (ri != null ) {
				String resolvedPackage = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(resolvedPackage, className);
				launchIntent.setComponent(cn);
				startActivity(launchIntent);
			}
			opened = true;
		}

		return opened;
	}

	@JavascriptInterface
	public void downloadUrl(String name, String desc, String url, String toast, boolean overwrite, boolean autoOpen, boolean createShortcut, String shortcutPackageName, String shortcutIcon) { 
		// Hands the download to DownloadService with action "start"; the extras are read under
		// these keys by that service.
		Intent intent = new Intent(MainActivity.this,DownloadService.class);
		intent.putExtra("action", "start");
		intent.putExtra("name", name);
		intent.putExtra("desc", desc);
		intent.putExtra("url", url);
		intent.putExtra("toast", toast);
		intent.putExtra("overwrite", overwrite);
		intent.putExtra("auto_open", autoOpen);
		intent.putExtra("create_shortcut", createShortcut);
		intent.putExtra("shortcut_package", shortcutPackageName);
		intent.putExtra("shortcut_icon", shortcutIcon);
		startService(intent);
	}

	@JavascriptInterface
	public void openURLByWebBrowser(String url) {
		Uri uri = Uri.parse(url);  
		// Leaves the choice of app to the system's ACTION_VIEW intent resolution.
		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(it);
	}

	@JavascriptInterface
	public void createUrlShortcut(final String icon, final String title, final String url, final boolean autoCreate) {
		// With autoCreate, the flag stored under title+url stops a second shortcut for the same
		// pair.
		if ( autoCreate ) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			boolean created = settings.getBoolean(title + url, false);
			if ( created )
				return;
		}

		// The launcher broadcast carries a VIEW intent for the URL as the shortcut's target, with
		// "duplicate" false.
		final Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra("duplicate", false);
		Intent shortcutIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		// With no icon URL the built-in icon is used and the broadcast is sent at once.
		if ( icon == null ) {
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_url_shortcut);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			sendBroadcast(shortcut);

			if (autoCreate) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(title + url, true);
				editor.commit();
			}
		} else {
			// The icon is loaded with no caching, and the broadcast waits for it; the cast assumes
			// the loader returns a BitmapDrawable.
			ImageLoader iconLoader = new ImageLoader();
			iconLoader.loadImage(this, icon, ImageLoader.CACHE_LEVEL_NONE, new ImageLoader.OnLoadCompleteListener(){
				@Override
				public void onLoadComplete(Drawable icon) {
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable)icon).getBitmap());
					sendBroadcast(shortcut);

					if (autoCreate) {
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(title + url, true);
						editor.commit();
					}
				}
				@Override
				public void onError() {
					// On a failed load the built-in icon is used; unlike the success path, no flag
					// is written here, so a later autoCreate call builds the shortcut again.
					Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(MainActivity.this, R.drawable.ic_url_shortcut);
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
					sendBroadcast(shortcut);
				}
			});
		}
	}

	@JavascriptInterface
	public void showSlider() {
		// Turns on swiping and the menu button logic for all later back presses and page loads;
		// only the view changes go through the UI thread.
		mLeftSliderLayout.enableSlide(true);
		mShowMenuBtn = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMenuBtn.setVisibility(View.VISIBLE);
				// Only after this call do slider open/close events reach
				// OnLeftSliderLayoutStateChanged and hide or show the footer ad.
				mLeftSliderLayout.setOnLeftSliderLayoutListener(MainActivity.this);
			}
		});
	}

	@JavascriptInterface
	public void showWallAd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the button whose click opens the recommend wall through showMoreAppsAd.
				mMoreAdBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void showDomobAd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the footer ad container, which is also toggled as the slider opens and
				// closes.
				mAdContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void showSmartBannerAd() {
		SmartBannerManager.show(this);
	}

	@JavascriptInterface
	public void showMoreAppsAd() {
		DiyManager.showRecommendWall(this);
	}

	@JavascriptInterface
	public void showMoreAppsAdOnDestroy() {
		// Only records the request; the wall is shown from onDestroy.
		mShowMoreAppsAdOnDestroy = true;
	}
	@JavascriptInterface
	public void showSpotAd() {		
		// Shows the spot ad preloaded in initAd.
		SpotManager.getInstance(MainActivity.this).showSpotAds(MainActivity.this);
	}
	@JavascriptInterface
	public void showSpotAdOnDestroy() {
		// Only records the request; onDestroy shows the spot ad.
		mShowSpotAdOnDestroy = true;
	}
}
