/*
 * Loads images into ImageViews off the UI thread, with a memory cache bounded in bytes in front of
 * a file cache named after each URL's last segment. DisplayImage records the URL each view wants,
 * shows something at once and queues an ImageLoader on a three-thread pool. The loader refreshes
 * the file if it is older than the caller's timestamp, decodes it or reuses the memory copy, and
 * posts the bitmap through a main-looper Handler. The view-to-URL map is checked both before the
 * load and on the UI thread before the set.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide loader for covers and icons. DisplayImage shows the placeholder at once, then
 * loads the image on its own threads from memory, from the disk cache in
 * AppParameters.COVERS_FILES_PATH, or from the network, and sets it on the UI thread if the view
 * still asks for that URL.
 */
public class LazyImageLoader {

	/**
	 * At most three loads run at once; further requests wait in the pool's queue.
	 */
	private static final int THREAD_POOL_SIZE = 3;
	/**
	 * Connect and read timeouts for image downloads, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private static LazyImageLoader lazyImageLoaderSharedInstance;

	/**
	 * Holds a decoded image with the modification date of the file it came from, so a file that
	 * was replaced or deleted is not served from memory.
	 */
	private static class CachedImage {
		Bitmap bitmap;
		/**
		 * Compared in getBitmap with the file's current lastModified; a mismatch forces a fresh
		 * decode.
		 */
		long fileLastModified;

		CachedImage(Bitmap bitmap, long fileLastModified) {
			this.bitmap = bitmap;
			this.fileLastModified = fileLastModified;
		}
	}

	private LruCache<String, CachedImage> memoryCache;
	/**
	 * The URL each view asks for last; views are recycled by lists and grids.
	 */
	private Map<ImageView, String> imageViewsUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	// Its own threads: AsyncTask's serial executor carries the web-service calls.
	private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	/**
	 * Runs results on the main thread, where ImageView may be touched.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The context is not kept: the cache folder comes from AppParameters.
	 */
	public static synchronized LazyImageLoader getLazyImageLoaderSharedInstance(Context context) {
		if (lazyImageLoaderSharedInstance == null) {
			lazyImageLoaderSharedInstance = new LazyImageLoader();
		}
		return lazyImageLoaderSharedInstance;
	}

	private LazyImageLoader() {
		// An eighth of the heap, counted in bytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, CachedImage>(cacheSize) {
			@Override
			protected int sizeOf(String key, CachedImage cachedImage) {
				// Weighs entries in bytes to match the byte-based limit: a 300x400 ARGB_8888
				// bitmap has 1200-byte rows, so 480000 bytes.
				return cachedImage.bitmap.getRowBytes() * cachedImage.bitmap.getHeight();
			}
		};
	}

	/**
	 * Must be called on the UI thread. lastModifiedTimestamp is in ms: a cached file older than it
	 * is downloaded again. Long.MIN_VALUE accepts any cached copy.
	 */
	public void DisplayImage(String url, long lastModifiedTimestamp, ImageView imageView, int placeholderResId) {
		// Recorded first, even for a null URL, so a loader still working on an older URL for this
		// view sees the change and drops its result.
		imageViewsUrls.put(imageView, url);
		if (url == null) {
			imageView.setImageResource(placeholderResId);
			return;
		}
		// An image already in memory is shown at once instead of the placeholder, so views that
		// are refreshed often (download progress) do not flicker; the loader still checks it is
		// current.
		CachedImage cachedImage = memoryCache.get(url);
		if (cachedImage != null) {
			imageView.setImageBitmap(cachedImage.bitmap);
		} else {
			imageView.setImageResource(placeholderResId);
		}
		// A loader is queued even on a memory hit, so a stale file is still refreshed and
		// re-decoded.
		executorService.submit(new ImageLoader(url, lastModifiedTimestamp, imageView));
	}

	private class ImageLoader implements Runnable {
		private String url;
		private long lastModifiedTimestamp;
		private ImageView imageView;

		ImageLoader(String url, long lastModifiedTimestamp, ImageView imageView) {
			this.url = url;
			this.lastModifiedTimestamp = lastModifiedTimestamp;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Skips all work if the view was given another URL while this task waited in the
			// queue.
			if (imageViewIsReused(imageView, url)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url, lastModifiedTimestamp);
			if (bitmap == null) {
				// Nothing is posted on failure, so the placeholder or the image already shown
				// stays.
				return;
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread, where DisplayImage also runs, so no newer
					// request can come between this check and the set.
					if (!imageViewIsReused(imageView, url)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	private boolean imageViewIsReused(ImageView imageView, String url) {
		String wantedUrl = imageViewsUrls.get(imageView);
		// A null entry, set when DisplayImage gets a null URL, also counts as reused.
		return wantedUrl == null || !wantedUrl.equals(url);
	}

	/**
	 * Runs on a loader thread. Null when there is neither a usable copy nor a download.
	 */
	private Bitmap getBitmap(String url, long lastModifiedTimestamp) {
		File file = getCacheFile(url);
		// With Long.MIN_VALUE any existing file is recent enough.
		boolean fileIsUpToDate = file.exists() && file.lastModified() >= lastModifiedTimestamp;

		if (!fileIsUpToDate && downloadToFile(url, file)) {
			fileIsUpToDate = true;
			// A server date ahead of the device clock would otherwise make every display
			// download again.
			if (file.lastModified() < lastModifiedTimestamp) {
				// For example, a download that finishes at device time 5000 against a timestamp of
				// 9000 is stamped 9000, so the next check passes.
				file.setLastModified(lastModifiedTimestamp);
			}
		}
		// A failed download falls back to the older copy, if any.
		if (!file.exists()) {
			// Also drops a memory copy whose file no longer exists, so DisplayImage stops showing
			// it at once.
			memoryCache.remove(url);
			return null;
		}

		long fileLastModified = file.lastModified();
		CachedImage cachedImage = memoryCache.get(url);
		// The memory copy is reused only if it was decoded from this exact file version.
		if (cachedImage != null && cachedImage.fileLastModified == fileLastModified) {
			return cachedImage.bitmap;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			// Keyed by URL, so a newer version replaces the old entry; LruCache evicts the least
			// recently used entries once the byte limit is passed.
			memoryCache.put(url, new CachedImage(bitmap, fileLastModified));
		} else if (fileIsUpToDate) {
			// Not an image (for example a truncated file): dropped so the next display downloads it.
			file.delete();
		}
		// Null when decoding fails; a stale file that fails to decode is kept on disk.
		return bitmap;
	}

	/**
	 * Named after the last URL segment, "<contentId>.png" or "<contentId>.jpg" for covers, as
	 * ReadIssueCommand and V3MigrationManager expect.
	 */
	private File getCacheFile(String url) {
		// Only the last segment is used, so URLs that end in the same segment map to the same
		// cache file.
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		return new File(AppParameters.COVERS_FILES_PATH, fileName);
	}

	/**
	 * Writes to a temporary file first, so a broken download never replaces the cached copy.
	 */
	private boolean downloadToFile(String url, File file) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		// One temporary name per thread, since two views may load the same URL at once.
		File temporaryFile = new File(file.getParentFile(), file.getName() + "_" + Thread.currentThread().getId() + "_tmp");
		boolean downloaded = false;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// HttpURLConnection follows redirects only when they stay on the same protocol.
			connection.setInstanceFollowRedirects(true);
			// Any other status, 304 or 404 included, leaves downloaded false and the cached file
			// untouched.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				FileProxy.writeStream(inputStream, temporaryFile);
				// downloaded is true only if the rename succeeds; otherwise the temporary file is
				// deleted in finally.
				downloaded = temporaryFile.renameTo(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ignored) {
			}
			if (connection != null) {
				connection.disconnect();
			}
			if (!downloaded) {
				// Removes partial or unrenamed data, so temporary files do not pile up in the
				// covers folder.
				temporaryFile.delete();
			}
		}
		return downloaded;
	}
}
