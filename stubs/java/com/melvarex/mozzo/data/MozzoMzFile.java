// Stand-in for the Mozzo page-reader library: one magazine file.
//
// The ".mz" container of this stand-in is a plain zip of page images (any format BitmapFactory
// decodes): every file entry is one page, pages ordered by entry name, page 0 being the cover.
// One optional entry, "pagenav.txt", is not a page: it gives the page-navigation scheme, one line
// per column, each line the page numbers (0-based, comma separated) of that column from top to
// bottom, e.g. "0", "1,2,3", "4". Without it pageNavScheme is null.
// "<contentId>.mz" is looked up through MozzoFileProxy (its overloadedDir).
package com.melvarex.mozzo.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoMzFile {
	/** Name of the optional entry holding the page-navigation scheme. */
	private static final String PAGE_NAV_ENTRY = "pagenav.txt";
	/** Longest side, in pixels, a mini thumbnail is decoded to at least. */
	private static final int MINI_THUMB_SIZE = 256;

	/** Number of pages. */
	public int nbPages;
	/** Columns of page numbers (row 0 on top), or null without a scheme. */
	public List<List<Integer>> pageNavScheme;
	/** The content id, or "raw-<resId>" for an embedded file; keys the saved last page. */
	public final String contentId;

	private final int rawResId;
	private File file;
	private ZipFile zip;
	private final List<String> pageEntries = new ArrayList<String>();

	public MozzoMzFile(String contentId, String domain, String name, String pubDate) {
		this.contentId = contentId;
		this.rawResId = 0;
	}

	public MozzoMzFile(int rawResId, boolean hasInteractiveActivity) {
		this.contentId = "raw-" + rawResId;
		this.rawResId = rawResId;
	}

	/** Opens the file; throws when it is missing, not a zip, has no page, or its cover does not decode. */
	public void load(Context context) throws IOException {
		if (rawResId != 0) {
			file = new File(context.getCacheDir(), contentId + ".mz");
			InputStream in = context.getResources().openRawResource(rawResId);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} else {
			file = MozzoFileProxy.getFile(contentId + ".mz");
		}
		if (!file.isFile()) {
			throw new IOException("mz file not found: " + file);
		}
		zip = new ZipFile(file);

		pageEntries.clear();
		boolean hasScheme = false;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			if (e.isDirectory()) {
				continue;
			}
			if (e.getName().equals(PAGE_NAV_ENTRY)) {
				hasScheme = true;
			} else {
				pageEntries.add(e.getName());
			}
		}
		Collections.sort(pageEntries);
		nbPages = pageEntries.size();
		if (nbPages == 0) {
			throw new IOException("mz file has no page: " + file);
		}
		pageNavScheme = hasScheme ? readScheme() : null;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(0, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("mz file cover is not an image: " + file);
		}
	}

	private List<List<Integer>> readScheme() throws IOException {
		List<List<Integer>> scheme = new ArrayList<List<Integer>>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				zip.getInputStream(zip.getEntry(PAGE_NAV_ENTRY)), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.trim().isEmpty()) {
					continue;
				}
				List<Integer> column = new ArrayList<Integer>();
				for (String item : line.split(",")) {
					int page;
					try {
						page = Integer.parseInt(item.trim());
					} catch (NumberFormatException e) {
						throw new IOException("bad page number in " + PAGE_NAV_ENTRY + ": " + line);
					}
					if (page < 0 || page >= nbPages) {
						throw new IOException("page out of range in " + PAGE_NAV_ENTRY + ": " + line);
					}
					column.add(page);
				}
				scheme.add(column);
			}
		} finally {
			reader.close();
		}
		return scheme;
	}

	/** Reopens the zip if destroy() closed it. */
	public void resume() {
		if (zip == null && file != null) {
			try {
				zip = new ZipFile(file);
			} catch (IOException e) {
				// getPage reports the closed file.
			}
		}
	}

	/** Closes the zip. */
	public void destroy() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				// nothing left to release
			}
			zip = null;
		}
	}

	public Page getPage(int pageIndex) throws IOException {
		if (pageIndex < 0 || pageIndex >= nbPages) {
			throw new IOException("no page " + pageIndex + " (" + nbPages + " pages)");
		}
		return new Page(pageIndex);
	}

	/** The page at row (0 = top) of column in pageNavScheme. */
	public int getPageInScheme(int row, int column) {
		return pageNavScheme.get(column).get(row);
	}

	/** The column of pageNavScheme holding page; else the last column starting before it (0 if none). */
	public int getColumnForPage(int page) {
		int found = 0;
		for (int c = 0; c < pageNavScheme.size(); c++) {
			List<Integer> column = pageNavScheme.get(c);
			if (column.contains(page)) {
				return c;
			}
			if (!column.isEmpty() && column.get(0) <= page) {
				found = c;
			}
		}
		return found;
	}

	private Bitmap decode(int pageIndex, BitmapFactory.Options options) throws IOException {
		ZipFile z = zip;
		if (z == null) {
			throw new IOException("mz file is closed");
		}
		InputStream in = z.getInputStream(z.getEntry(pageEntries.get(pageIndex)));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** One page of the file. */
	public class Page {
		private final int index;

		Page(int index) {
			this.index = index;
		}

		/** A small image of the page, locked, from MozzoBitmapManager. */
		public MozzoBitmap getMiniThumb() throws IOException {
			return getImage(MINI_THUMB_SIZE, MINI_THUMB_SIZE);
		}

		/**
		 * The page image decoded with the largest power-of-two reduction that keeps it at least
		 * reqWidth wide or reqHeight high, locked, from MozzoBitmapManager.
		 */
		public MozzoBitmap getImage(int reqWidth, int reqHeight) throws IOException {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(index, bounds);
			int sample = 1;
			while (bounds.outWidth / (sample * 2) >= reqWidth || bounds.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
			String key = file.getAbsolutePath() + "@" + file.lastModified() + "#" + index + "/" + sample;
			MozzoBitmapManager manager = MozzoBitmapManager.instance;
			MozzoBitmap cached = manager.getCached(key);
			if (cached != null) {
				return cached;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bmp = decode(index, options);
			if (bmp == null) {
				throw new IOException("page " + index + " is not an image");
			}
			return manager.store(key, bmp, MozzoMzFile.this);
		}
	}
}
