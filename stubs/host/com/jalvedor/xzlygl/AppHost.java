/* The start: Robolectric stands in for the phone. It starts the app-server stand-in, points
 * ServerRequest at it, launches MainActivity from the manifest as the launcher does, prints what the
 * screen holds and draws the window into target/screen.png. Run it with mvn -q test -Dtest=AppHost. */
package com.jalvedor.xzlygl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedor.xzlygl.network.ServerRequest;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {
	/** Starts the launcher activity that the manifest names, as a phone's launcher does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper, as the phone would, until done answers true or ten seconds pass. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); ++i) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Whether the row's icon is the one ImageLoader brought rather than the loading placeholder. */
	public static boolean iconArrived(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.app_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.loading_app_icon;
	}

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer();
		ServerRequest.sServerUrl = server.getUrl() + "api/";
		final MainActivity activity = AppHost.<MainActivity>launch().get();
		final GridView categories = (GridView) activity.findViewById(R.id.grid_view_more_app_categories);
		final ListView apps = (ListView) activity.findViewById(R.id.list_view_more_apps);
		idleUntil(() -> {
			for (int i = 0; i < apps.getChildCount() - 1; ++i) {
				if (!iconArrived(apps.getChildAt(i))) {
					return false;
				}
			}
			return categories.getCount() > 0 && apps.getChildCount() > 1;
		});

		System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.webapp)).getLastLoadedUrl());
		for (int id : new int[] { R.id.btn_menu, R.id.btn_back, R.id.btn_more_ad, R.id.ad_container }) {
			View view = activity.findViewById(id);
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		for (int i = 0; i < categories.getCount(); ++i) {
			System.out.println("category: " + ((TextView) categories.getChildAt(i)).getText());
		}
		for (int i = 0; i < apps.getChildCount(); ++i) {
			View row = apps.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.app_name);
			if (name != null) {
				TextView desc = (TextView) row.findViewById(R.id.app_desc);
				System.out.println("app: " + name.getText() + " | " + desc.getText() + " | icon " + (iconArrived(row) ? "loaded" : "missing"));
			}
		}

		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		FileOutputStream fos = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("screen: target/screen.png");
		server.stop();
	}
}
