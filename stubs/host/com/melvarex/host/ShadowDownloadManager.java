/*
 * Stand-in for the device's DownloadManager service (the host's part that Robolectric lacks:
 * its own ShadowDownloadManager only records requests). Each enqueued request is downloaded
 * with HttpURLConnection on a background thread to the request's destination file, its
 * progress and outcome are answered by query(), and ACTION_DOWNLOAD_COMPLETE is broadcast to
 * the application on the main looper when it ends (successfully or not). remove() cancels.
 * Registered in src/test/resources/robolectric.properties (shadows=...), which makes it take
 * the place of Robolectric's shadow for android.app.DownloadManager. Robolectric calls @Resetter
 * methods only of shadows its annotation processor listed, so the state is also reset when a new
 * test (a new application) first uses it.
 */
package com.melvarex.host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {

	private static class Download {
		long id;
		String uri;
		String title;
		File file;
		volatile int status = DownloadManager.STATUS_PENDING;
		volatile int reason;
		volatile long bytesSoFar;
		volatile long totalSize = -1;
		volatile boolean cancelled;
	}

	private static final Map<Long, Download> downloads = new ConcurrentSkipListMap<Long, Download>();
	private static long nextId = 1;
	private static volatile Application owner;	// the application of the test the downloads belong to

	@Resetter
	public static void reset() {
		for (Download d : downloads.values()) {
			d.cancelled = true;
		}
		downloads.clear();
		nextId = 1;
		owner = null;
	}

	private static Map<Long, Download> downloads() {
		if (owner != RuntimeEnvironment.getApplication()) {
			reset();
			owner = RuntimeEnvironment.getApplication();
		}
		return downloads;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		Map<Long, Download> all = downloads();
		final Download d = new Download();
		d.id = nextId++;
		d.uri = Shadows.shadowOf(request).getUri().toString();
		CharSequence title = Shadows.shadowOf(request).getTitle();
		d.title = title == null ? null : title.toString();
		// setDestinationInExternalFilesDir records a file:// URI of <getExternalFilesDir(type)>/<name>.
		// Robolectric keeps that folder apart from external storage; on a device it is
		// <external storage>/Android/data/<package>/files, where the app looks for the file.
		String path = Shadows.shadowOf(request).getDestination().getPath();
		String filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
		if (path.startsWith(filesDir)) {
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/files" + path.substring(filesDir.length());
		}
		d.file = new File(path);
		all.put(d.id, d);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download(d);
			}
		}, "download-" + d.id);
		thread.setDaemon(true);
		thread.start();
		return d.id;
	}

	private static void download(final Download d) {
		d.status = DownloadManager.STATUS_RUNNING;
		HttpURLConnection connection = null;
		try {
			// Headers added with Request.addRequestHeader are not sent here, unlike
			// DownloadManager, which sends them with its request.
			connection = (HttpURLConnection) new URL(d.uri).openConnection();
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				d.reason = code;
				d.status = DownloadManager.STATUS_FAILED;
			} else {
				d.totalSize = connection.getContentLengthLong();
				d.file.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(d.file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while (!d.cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						d.bytesSoFar += n;
					}
				} finally {
					out.close();
					in.close();
				}
				if (!d.cancelled) {
					d.totalSize = d.bytesSoFar;
					d.status = DownloadManager.STATUS_SUCCESSFUL;
				}
			}
		} catch (IOException e) {
			// Any IOException fails the download at once, whereas DownloadManager pauses a
			// download on network errors and retries it.
			d.reason = DownloadManager.ERROR_UNKNOWN;
			d.status = DownloadManager.STATUS_FAILED;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (d.cancelled || d.status == DownloadManager.STATUS_FAILED) {
			d.file.delete();
		}
		if (d.cancelled) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Removed downloads, and those of an earlier test, send nothing.
				if (owner == RuntimeEnvironment.getApplication() && downloads.get(d.id) == d) {
					Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id);
					owner.sendBroadcast(intent);
				}
			}
		});
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] {
				DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
				DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE });
		// Only the id filter is applied. A status filter from setFilterByStatus is ignored, unlike
		// DownloadManager, which returns only rows with those statuses.
		long[] ids = Shadows.shadowOf(query).getIds();
		for (Download d : downloads().values()) {
			if (ids != null && !contains(ids, d.id)) {
				continue;
			}
			int status = d.status;
			String localUri = status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(d.file).toString() : null;
			cursor.addRow(new Object[] { d.id, status, d.reason, d.bytesSoFar, d.totalSize, localUri, d.uri, d.title });
		}
		return cursor;
	}

	private static boolean contains(long[] ids, long id) {
		for (long each : ids) {
			if (each == id) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected int remove(long... ids) {
		int count = 0;
		for (long id : ids) {
			Download d = downloads().remove(id);
			if (d != null) {
				// A running download stops and deletes its file; a finished one's file goes too.
				d.cancelled = true;
				d.file.delete();
				count++;
			}
		}
		return count;
	}
}
