package com.tordemex.konotor.asynctask.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.config.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from http(s) or file URLs into ImageViews off the UI thread, through the shared
 * {@link ImageCache} (memory, then disk, then network). Bitmaps are scaled down so that neither
 * edge is much larger than the size given to the constructor; a size of 0 or less keeps the full
 * picture.
 */
public class ImageLoader {

	private static final int TIMEOUT_MILLIS = 15000;

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** The URL each view waits for, so a recycled row does not get an older row's picture. */
	private static final Map<ImageView, String> pendingUrls = new WeakHashMap<ImageView, String>();

	private final Context context;
	private final int imageSize;
	private Bitmap loadingBitmap;
	private boolean cacheReady = false;

	public ImageLoader(Context context, int imageSize) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.imageSize = imageSize;
	}

	/**
	 * The picture shown while the real one loads.
	 */
	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Joins the process-wide cache and opens its disk part on a worker thread; disk reads wait
	 * until it is open.
	 */
	public void setImageCache(ImageCache.ImageCacheParams params) {
		ImageCache.getInstance(params);
		cacheReady = true;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ImageCache.initDiskCache();
				} catch (Exception e) {
					CommonUtils.logException(e);
				}
			}
		});
	}

	/**
	 * Shows the picture at url in imageView. Call it on the UI thread.
	 */
	public void loadImage(final String url, final ImageView imageView) {
		if (url == null || imageView == null) {
			return;
		}
		final String key = cacheKey(url);
		Bitmap cached = cacheReady ? ImageCache.getBitmapFromMemCache(key) : null;
		if (cached != null) {
			synchronized (pendingUrls) {
				pendingUrls.remove(imageView);
			}
			imageView.setImageBitmap(cached);
			return;
		}
		synchronized (pendingUrls) {
			pendingUrls.put(imageView, url);
		}
		if (loadingBitmap != null) {
			imageView.setImageBitmap(loadingBitmap);
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url, key);
				if (bitmap == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (pendingUrls) {
							if (!url.equals(pendingUrls.get(imageView))) {
								return;
							}
							pendingUrls.remove(imageView);
						}
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap fetch(String url, String key) {
		try {
			Bitmap bitmap = null;
			if (cacheReady) {
				bitmap = ImageCache.getBitmapFromDiskCache(key);
			}
			if (bitmap == null) {
				bitmap = decode(readAll(url), imageSize);
				if (bitmap != null && cacheReady) {
					ImageCache.addBitmapToCache(key, bitmap);
				}
			}
			return bitmap;
		} catch (Exception e) {
			CommonUtils.logException(e);
			return null;
		}
	}

	private String cacheKey(String url) {
		return imageSize > 0 ? url + "#" + imageSize : url;
	}

	/**
	 * Downloads and decodes a picture on the calling thread, for example for a notification. The
	 * download goes to a temporary file named uniqueId in the cache directory, which is deleted
	 * afterwards. The picture is scaled to about the screen width. Returns null on any failure.
	 */
	public static Bitmap loadBitmap(Context context, String url, String uniqueId) {
		if (url == null) {
			return null;
		}
		File file = new File(context.getCacheDir(), uniqueId != null ? uniqueId : String.valueOf(System.nanoTime()));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = openStream(url);
			out = new FileOutputStream(file);
			copy(in, out);
			out.close();
			out = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int maxEdge = context.getResources().getDisplayMetrics().widthPixels;
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxEdge);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			CommonUtils.logException(e);
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			file.delete();
		}
	}

	private static Bitmap decode(byte[] data, int maxEdge) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxEdge);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps both edges at or above maxEdge; 1 when maxEdge is 0 or
	 * less.
	 */
	private static int sampleSize(int width, int height, int maxEdge) {
		int sample = 1;
		if (maxEdge <= 0 || width <= 0 || height <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= maxEdge && height / (sample * 2) >= maxEdge) {
			sample *= 2;
		}
		return sample;
	}

	private static byte[] readAll(String url) throws IOException {
		InputStream in = null;
		try {
			in = openStream(url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			closeQuietly(in);
		}
	}

	private static InputStream openStream(String url) throws IOException {
		URLConnection connection = new URL(url.replace(" ", "%20")).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}
}
