package com.jalvedor.xzlygl.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalvedor.xzlygl.R;
import com.jalvedor.xzlygl.network.ImageLoader;
import com.jalvedor.xzlygl.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads an app's APK beside ImageLoader's image cache, with a progress notification, then
 * opens the installer and makes the home-screen shortcut when asked.
 */
public class DownloadService extends Service {
	private final static String TAG = "DownloadService";

	private static final String APK_DIRECTORY = "/WebAppBox/apks";
	private File mApkDir;
	private NotificationManager mNotificationManager;
	private int mRunning = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.init();
		mApkDir = new File(Environment.getExternalStorageDirectory(), APK_DIRECTORY);
		mApkDir.mkdirs();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "start".equals(intent.getStringExtra("action"))) {
			String toast = intent.getStringExtra("toast");
			if (toast != null && toast.length() > 0) {
				Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
			}
			mRunning++;
			new DownloadTask(intent).execute();
		} else if (mRunning == 0) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void createShortcut(String name, String packageName, String icon) {
		final Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra("duplicate", false);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setPackage(packageName);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);

		ImageLoader.OnLoadCompleteListener listener = new ImageLoader.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(Drawable result) {
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) result).getBitmap());
				sendBroadcast(shortcut);
			}
			@Override
			public void onError() {
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(DownloadService.this, R.drawable.ic_url_shortcut);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
				sendBroadcast(shortcut);
			}
		};
		if (icon == null || icon.length() == 0) {
			listener.onError();
		} else {
			new ImageLoader().loadImage(this, icon, ImageLoader.CACHE_LEVEL_NONE, listener);
		}
	}

	private class DownloadTask extends AsyncTask<Void, Integer, File> {
		private Intent mIntent;
		private String mUrl;
		private int mNotificationId;
		private Notification.Builder mBuilder;

		public DownloadTask(Intent intent) {
			mIntent = intent;
			mUrl = intent.getStringExtra("url");
			mNotificationId = mUrl.hashCode();
			mBuilder = new Notification.Builder(DownloadService.this)
			.setSmallIcon(R.drawable.ic_action_download)
			.setContentTitle(intent.getStringExtra("name"))
			.setContentText(intent.getStringExtra("desc"))
			.setOngoing(true);
			onProgressUpdate(0);
		}

		@Override
		protected File doInBackground(Void... params) {
			File file = new File(mApkDir, MD5.encode(mUrl) + ".apk");
			if (file.exists() && !mIntent.getBooleanExtra("overwrite", false)) {
				return file;
			}
			// The download goes to a part file, so a failure never leaves a partial APK.
			File part = new File(file.getPath() + ".part");
			try {
				HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(mUrl));
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(httpResponse.getStatusLine().toString());
				}
				HttpEntity httpEntity = httpResponse.getEntity();
				long length = httpEntity.getContentLength();
				InputStream is = httpEntity.getContent();
				FileOutputStream fos = new FileOutputStream(part);
				try {
					byte[] buf = new byte[4096];
					long done = 0;
					int percent = 0;
					int i;
					while ((i = is.read(buf)) != -1) {
						fos.write(buf, 0, i);
						done += i;
						if (length > 0 && done * 100 / length != percent) {
							percent = (int) (done * 100 / length);
							publishProgress(percent);
						}
					}
				} finally {
					fos.close();
					is.close();
				}
				if (part.renameTo(file)) {
					return file;
				}
			} catch (IOException e) {
				Log.d(TAG, mUrl + ": " + e);
			} catch (RuntimeException e) {
				Log.d(TAG, mUrl + ": " + e);
			}
			part.delete();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mBuilder.setProgress(100, values[0], false)
			.setSubText(getString(R.string.download_process, values[0]));
			mNotificationManager.notify(mNotificationId, mBuilder.build());
		}

		@Override
		protected void onPostExecute(File result) {
			if (result == null) {
				mNotificationManager.cancel(mNotificationId);
			} else {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mBuilder.setProgress(0, 0, false)
				.setSubText(getString(R.string.download_tips))
				.setContentIntent(PendingIntent.getActivity(DownloadService.this, mNotificationId, installIntent, 0))
				.setOngoing(false)
				.setAutoCancel(true);
				mNotificationManager.notify(mNotificationId, mBuilder.build());

				if (mIntent.getBooleanExtra("auto_open", false)) {
					startActivity(installIntent);
				}
				if (mIntent.getBooleanExtra("create_shortcut", false)) {
					createShortcut(mIntent.getStringExtra("name"), mIntent.getStringExtra("shortcut_package"), mIntent.getStringExtra("shortcut_icon"));
				}
			}
			if (--mRunning == 0) {
				stopSelf();
			}
		}
	}
}
