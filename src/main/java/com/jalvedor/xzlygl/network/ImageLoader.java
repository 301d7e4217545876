/*
 * Loads a remote image as a Drawable and hands it to a listener. It tries a shared in-memory map
 * of soft references first, then a PNG file in a directory on external storage, and only then
 * downloads it over HTTP on an AsyncTask. All three use one key: the MD5 of the URL plus the size
 * limits. The cache level passed to loadImage decides whether a downloaded image is kept in
 * memory, on disk, or both. Each loader runs at most one download task, and a new loadImage call
 * cancels the previous one.
 */
package com.jalvedor.xzlygl.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jalvedor.xzlygl.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
    private final static String TAG = "ImageLoader";

    /**
     * The levels add up, because the checks use >=: CACHE_LEVEL_DISK also stores the image in
     * memory.
     */
    public static final int CACHE_LEVEL_NONE = 0;
    public static final int CACHE_LEVEL_MEMORY = 1;
    public static final int CACHE_LEVEL_DISK = 2;
    
    private static boolean sInited = false;
    
    private static final String IMAGE_DIRECTORY = "/WebAppBox/images";
    private static File sCacheDir;
    /**
     * This map is shared by every loader and synchronized, because background tasks write to it
     * while the UI thread reads it; soft references let the garbage collector drop entries when
     * memory runs low.
     */
    private static Map<String, SoftReference<Drawable>> sImageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;
    private int mCacheLevel = CACHE_LEVEL_NONE;
    private String mImageName;
    private Context mContext;
    private ImageLoadTask mImageLoadTask;
    private File mImageFile;
    private OnLoadCompleteListener mListener;
    
    /**
     * Must run before loadImage, which builds cache file paths from sCacheDir; repeated calls do
     * nothing.
     */
    public static void init() {
        if (sInited) return;
        sCacheDir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIRECTORY);
        if (!sCacheDir.exists()) {
            sCacheDir.mkdirs();
        }
        sInited = true;
    }
    
    /**
     * The larger of the two rounded ratios is used so both decoded dimensions fit roughly within
     * the limits; for example, a 1600x1200 image with limits of 400x400 gives ratios 4 and 3, so
     * 4, which decodes at about 400x300. A zero for either limit keeps 1, which means full size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth != 0 && reqHeight != 0) {
            final int width = options.outWidth;
            final int height = options.outHeight;

            final int widthRatio = Math.round((float) width / (float) reqWidth);
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            
            inSampleSize = Math.max(widthRatio, heightRatio);
        }

        return inSampleSize;
    }
    
    public interface OnLoadCompleteListener {
        void onLoadComplete(Drawable result);
        void onError();
    }
    
    /**
     * Zero for either dimension turns off downsampling; the same values are also part of the cache
     * key.
     */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }
    
    public void loadImage(Context context, String url, int cacheLevel, OnLoadCompleteListener listener) {
        mContext = context;
        // Adding the size limits to the hashed key means the same URL loaded at different sizes is
        // cached as separate entries.
        mImageName = MD5.encode(url + String.valueOf(mMaxWidth)
                + String.valueOf(mMaxHeight));
        mCacheLevel = cacheLevel;
        mListener = listener;
        // The old task is cancelled before the cache lookups, so it can't deliver a stale image
        // after a cache hit is reported here; AsyncTask skips onPostExecute for a cancelled task.
        if (mImageLoadTask != null) {
            mImageLoadTask.cancel(true);
        }
        Drawable d = null;
        SoftReference<Drawable> p = sImageCache.get(mImageName);
        if (p != null) {
            d = p.get();
        }

        if (d != null) {
            // On a cache hit the listener is called synchronously, on the caller's thread, before
            // loadImage returns.
            mListener.onLoadComplete(d);
            return;
        }
        mImageFile = new File(sCacheDir, mImageName + ".png");
        // A file that exists but fails to decode is downloaded again.
        if (mImageFile.exists()) {
            Drawable drawable = null;
            try {
                FileInputStream fis = new FileInputStream(mImageFile);
                drawable = Drawable.createFromStream(fis, null);
                fis.close();
            } catch (IOException e) {
            }
            if (drawable != null) {
                // An image read from disk is promoted to the memory cache only when the cache
                // level allows it.
                if (mCacheLevel >= CACHE_LEVEL_MEMORY) {
                    sImageCache.put(mImageName, new SoftReference<Drawable>(drawable));
                }
                mListener.onLoadComplete(drawable);
                return;
            }
        }
        // A miss in both caches starts a download; the request fields are assigned above this
        // point so the new task's field initializers capture them.
        mImageLoadTask = new ImageLoadTask();
        mImageLoadTask.execute(url);
    }

    public class ImageLoadTask extends AsyncTask<String, Integer, Drawable> {
        // The request is copied when the task is made, so a later loadImage on this loader can't
        // redirect its result.
        private final String mImageName = ImageLoader.this.mImageName;
        private final File mImageFile = ImageLoader.this.mImageFile;
        private final int mCacheLevel = ImageLoader.this.mCacheLevel;
        private final OnLoadCompleteListener mListener = ImageLoader.this.mListener;
        /**
         * This flag is set on every failure path and read by onPostExecute, because doInBackground
         * can't call the listener from its background thread.
         */
        private boolean mError = false;

        @Override
        protected Drawable doInBackground(String... params) {
            try {
                String imageURI = params[0];
                Drawable drawable;
                Bitmap bitmap;
                Log.d(TAG, "Load from remote server: " + imageURI);
                HttpGet httpGet = null;
                try {
                    httpGet = new HttpGet(imageURI);
                } catch (IllegalArgumentException e) {
                }
                if (httpGet == null) {
                    return null;
                }
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                
                bitmap = null;
                if (is != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The body is read in 128-byte chunks, and isCancelled is checked between
                    // reads, so a cancelled download stops after at most one more chunk.
                    byte[] buf = new byte[128];
                    while (true) {
                        int i = is.read(buf);
                        if (i == -1 || isCancelled())
                            break;
                        baos.write(buf, 0, i);
                    }
                    is.close();
                    // Each task creates its own client, and shutting down its connection manager
                    // releases that connection.
                    httpClient.getConnectionManager().shutdown();
                    if (isCancelled()) {
                        return null;
                    }
                    byte[] img_bytes = baos.toByteArray();
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the header to fill outWidth and outHeight
                    // without allocating pixels; the second decode uses the sample size computed
                    // from them.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length, options);
                    // The size limits are read from the enclosing loader when this line runs, not
                    // copied with the request.
                    options.inSampleSize = calculateInSampleSize(options, mMaxWidth, mMaxHeight);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length, options);
                }
                // The bitmap stays null when there is no content stream or when the bytes don't
                // decode as an image.
                drawable = bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
                
                if (mCacheLevel >= CACHE_LEVEL_MEMORY) {
                    sImageCache.put(mImageName, new SoftReference<Drawable>(drawable));
                }
                if (mCacheLevel >= CACHE_LEVEL_DISK) {
                    FileOutputStream fos = null;
                    try {
                        // The image is saved as PNG, which is lossless, so the quality argument of
                        // 100 has no effect, and loadImage's disk step finds the file under the
                        // same key name.
                        fos = new FileOutputStream(mImageFile);
                        // compress reports a failed write by its result, not by an exception.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("Can't write " + mImageFile);
                        fos.close();
                    } catch (Exception e) {
                        // A broken file would be read back as the cached image, so it is dropped.
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e2) {
                        }
                        mImageFile.delete();
                    }
                }
                if (drawable != null) {
                    return drawable;
                }
                // Errors reach the listener from onPostExecute, on the UI thread like onLoadComplete.
                mError = true;
            } catch (MalformedURLException e) {
                // String.valueOf turns a null exception message into the text "null" before
                // logging it.
                Log.d(TAG, String.valueOf(e.getMessage()));
                mError = true;
            } catch (IOException e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
                mError = true;
            } catch (RuntimeException e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
                mError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // This runs on the UI thread, and only for a task that was not cancelled.
            if (result != null) {
                mListener.onLoadComplete(result);
            } else if (mError) {
                mListener.onError();
            }
            super.onPostExecute(result);
        }
    }
}
