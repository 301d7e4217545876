package com.jalvedor.xzlygl.network;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;

import com.jalvedor.xzlygl.AppHost;
import com.jalvedor.xzlygl.AppServer;
import com.jalvedor.xzlygl.AppTestCase;
import com.jalvedor.xzlygl.utils.MD5;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageLoaderTest extends AppTestCase {
	private static class Result implements ImageLoader.OnLoadCompleteListener {
		volatile Drawable mDrawable;
		volatile boolean mError;
		volatile boolean mErrorOnUiThread;

		@Override
		public void onLoadComplete(Drawable result) {
			mDrawable = result;
		}

		@Override
		public void onError() {
			mError = true;
			mErrorOnUiThread = Looper.getMainLooper().isCurrentThread();
		}
	}

	private Result load(ImageLoader loader, String url, int cacheLevel) {
		Result result = new Result();
		loader.loadImage(RuntimeEnvironment.getApplication(), url, cacheLevel, result);
		return result;
	}

	@Test
	public void loadsSubsampledAndCachesByLevel() throws Exception {
		ImageLoader.init();
		String blue = mServer.getUrl() + "files/icon_blue.png";
		ImageLoader loader = new ImageLoader();
		loader.setMaxSize(48, 48);
		final Result remote = load(loader, blue, ImageLoader.CACHE_LEVEL_MEMORY);
		AppHost.idleUntil(() -> remote.mDrawable != null);
		assertEquals(48, ((BitmapDrawable) remote.mDrawable).getBitmap().getWidth());

		ImageLoader again = new ImageLoader();
		again.setMaxSize(48, 48);
		assertSame(remote.mDrawable, load(again, blue, ImageLoader.CACHE_LEVEL_MEMORY).mDrawable);

		String red = mServer.getUrl() + "files/icon_red.png";
		final Result disk = load(new ImageLoader(), red, ImageLoader.CACHE_LEVEL_DISK);
		AppHost.idleUntil(() -> disk.mDrawable != null);
		File cacheDir = new File(Environment.getExternalStorageDirectory(), "WebAppBox/images");
		File cached = new File(cacheDir, MD5.encode(red + "00") + ".png");
		assertTrue(cached.exists());
		// a URL that the server lacks is read from its cache file
		String gone = mServer.getUrl() + "files/gone.png";
		Files.copy(cached.toPath(), new File(cacheDir, MD5.encode(gone + "00") + ".png").toPath());
		assertEquals(48, load(new ImageLoader(), gone, ImageLoader.CACHE_LEVEL_DISK).mDrawable.getIntrinsicWidth());

		// a cache file that doesn't decode is downloaded again
		ImageLoader reloader = new ImageLoader();
		reloader.setMaxSize(200, 200);
		Files.write(new File(cacheDir, MD5.encode(blue + "200200") + ".png").toPath(), new byte[] { 1, 2, 3 });
		final Result reloaded = load(reloader, blue, ImageLoader.CACHE_LEVEL_DISK);
		AppHost.idleUntil(() -> reloaded.mDrawable != null);
		assertNotNull(reloaded.mDrawable);
		// bytes that are no image leave no cache file behind
		String apk = mServer.getUrl() + "files/sample.apk";
		final Result notImage = load(new ImageLoader(), apk, ImageLoader.CACHE_LEVEL_DISK);
		AppHost.idleUntil(() -> notImage.mError);
		assertTrue(notImage.mError);
		assertFalse(new File(cacheDir, MD5.encode(apk + "00") + ".png").exists());
	}

	@Test
	public void failuresCallOnError() throws Exception {
		AppServer closed = new AppServer();
		String refusedUrl = closed.getUrl() + "files/icon_red.png";
		closed.stop();
		final Result missing = load(new ImageLoader(), mServer.getUrl() + "files/missing.png", ImageLoader.CACHE_LEVEL_NONE);
		final Result refused = load(new ImageLoader(), refusedUrl, ImageLoader.CACHE_LEVEL_NONE);
		AppHost.idleUntil(() -> missing.mError && refused.mError);
		assertTrue(missing.mError && refused.mError);
		assertTrue(missing.mErrorOnUiThread && refused.mErrorOnUiThread);
		assertNull(missing.mDrawable);
	}

	@Test
	public void aNewRequestTakesTheLoaderOver() throws Exception {
		final String blue = mServer.getUrl() + "files/icon_blue.png";
		final Result cached = load(new ImageLoader(), blue, ImageLoader.CACHE_LEVEL_MEMORY);
		AppHost.idleUntil(() -> cached.mDrawable != null);
		// the loader is asked for the cached blue icon while its red download is finishing
		final ImageLoader loader = new ImageLoader();
		Context finishing = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				if (!Looper.getMainLooper().isCurrentThread()) {
					load(loader, blue, ImageLoader.CACHE_LEVEL_MEMORY);
				}
				return super.getResources();
			}
		};
		loader.loadImage(finishing, mServer.getUrl() + "files/icon_red.png", ImageLoader.CACHE_LEVEL_MEMORY, new Result());
		// tasks run one at a time, so this one ends after the red one
		final Result after = load(new ImageLoader(), mServer.getUrl() + "files/missing.png", ImageLoader.CACHE_LEVEL_NONE);
		AppHost.idleUntil(() -> after.mError);
		assertEquals(96, ((BitmapDrawable) load(new ImageLoader(), blue, ImageLoader.CACHE_LEVEL_MEMORY).mDrawable).getBitmap().getWidth());
	}
}
