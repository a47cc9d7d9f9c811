/*
 * Serves each request from the shared memory cache, or else from a pool worker that reads the disk
 * file, downloading it first if absent, and decodes it. The result comes back through a
 * main-looper Handler, where the view's tag decides whether it is shown. download must be called
 * on the main thread, since it touches the view directly.
 */
package com.elrenia.photofeed.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the UI thread. Bitmaps are kept in a memory cache
 * shared by every instance and, as files, in getCacheDir()/cacheName. The view's tag holds the URL
 * it wants; a bitmap that arrives for an older URL is dropped.
 */
public class ImageDownloader {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * Shared by all instances, so at most three loads run at once in the process.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	// An eighth of the heap, counted in KB
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Cost in KB to match the limit: a 480 by 480 ARGB_8888 bitmap has 1920 row bytes,
			// 921600 bytes in all, so 900.
			return value.getRowBytes() * value.getHeight() / 1024;
		}
	};

	private File mCacheDir;
	private Handler mHandler;

	public ImageDownloader(Context context, String cacheName) {
		mHandler = new Handler(Looper.getMainLooper());
		mCacheDir = new File(context.getCacheDir(), cacheName);
		mCacheDir.mkdirs();
	}

	public void download(String url, ImageView imageView) {
		download(url, imageView, null);
	}

	/**
	 * A null URL clears the view and fails at once.
	 */
	public void download(final String url, final ImageView imageView, final ImageLoadingListener listener) {
		// Set before anything else, so a pending load for the view's previous URL sees a mismatch
		// and cancels.
		imageView.setTag(url);

		if (url == null) {
			imageView.setImageDrawable(null);
			if (listener != null) listener.onLoadingFailed();
			return;
		}

		if (listener != null) listener.onLoadingStarted();

		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (listener != null) listener.onLoadingComplete();
			return;
		}

		// A recycled view must not show the picture of its previous row meanwhile
		imageView.setImageDrawable(null);

		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				// LruCache is synchronized, so workers add to it directly; a failed load caches
				// nothing and the next request tries again.
				if (loaded != null) sMemoryCache.put(url, loaded);

				mHandler.post(new Runnable() {
					public void run() {
						// The view has been handed another URL since this load began.
						if (!url.equals(imageView.getTag())) {
							if (listener != null) listener.onLoadingCancelled();
						} else if (loaded == null) {
							if (listener != null) listener.onLoadingFailed();
						} else {
							imageView.setImageBitmap(loaded);
							if (listener != null) listener.onLoadingComplete();
						}
					}
				});
			}
		});
	}

	/**
	 * Disk cache first, then the network. Null when the image cannot be had or decoded.
	 */
	private Bitmap load(String url) {
		File file = new File(mCacheDir, fileName(url));
		try {
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				try {
					// Any status other than 200 returns before a file is created, so nothing is
					// cached.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

					// Written aside and renamed, so no one reads a half file
					File tmp = new File(mCacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					tmp.renameTo(file);
				} finally {
					conn.disconnect();
				}
			}

			InputStream in = new BufferedInputStream(new FileInputStream(file));
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// Not an image: drop the file so a later call tries again
			if (bitmap == null) file.delete();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lowercase hex MD5 of the URL, 32 characters, so any URL maps to a valid file name; the mask
	 * turns a byte -1 into 255 and so "ff".
	 */
	private static String fileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Falls back to the URL's hash code should MD5 or UTF-8 be unavailable.
			return String.valueOf(url.hashCode());
		}
	}
}
