// Stand-in for the Mozzo page-reader library: the reader's bitmap cache. Cached bitmaps are kept
// under MAX_SIZE bytes; to make room the least recently used unlocked ones are dropped (those of
// files other than mzFile first). A locked bitmap is never dropped. Dropped bitmaps are only
// forgotten, not recycled, since a view may still show them.
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvarex.mozzo.data.MozzoMzFile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MozzoBitmapManager {
	public static MozzoBitmapManager instance = new MozzoBitmapManager();

	/** Byte budget of the cache. */
	public int MAX_SIZE = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4);
	/** Bytes left in the budget; recomputed from the cache on every change. */
	public int available = MAX_SIZE;
	/** Used to decode resources. */
	public Context context;
	/** The file being read; its bitmaps are dropped last. */
	public MozzoMzFile mzFile;

	private final LinkedHashMap<String, Entry> cache = new LinkedHashMap<String, Entry>(16, 0.75f, true);
	private long used;

	private static class Entry {
		final MozzoBitmap bitmap;
		final Object owner;
		final int size;

		Entry(MozzoBitmap bitmap, Object owner) {
			this.bitmap = bitmap;
			this.owner = owner;
			this.size = bitmap.bmp.getByteCount();
		}
	}

	/** Decodes a drawable resource (cached). Returns it locked, or null when resId is 0 or not a bitmap. */
	public synchronized MozzoBitmap getFromResources(int resId) {
		if (resId == 0 || context == null) {
			return null;
		}
		String key = "res:" + resId;
		MozzoBitmap cached = getCached(key);
		if (cached != null) {
			return cached;
		}
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		return bmp == null ? null : store(key, bmp, null);
	}

	/** Frees unlocked bitmaps until the given number of bytes is available; -1 frees all of them. */
	public synchronized void freeUpSomeBmpSync(int bytes) {
		makeRoom(bytes < 0 ? Long.MAX_VALUE : bytes);
	}

	/** The cached bitmap for key, locked, or null. */
	public synchronized MozzoBitmap getCached(String key) {
		Entry e = cache.get(key);
		if (e == null) {
			return null;
		}
		e.bitmap.lock = true;
		return e.bitmap;
	}

	/**
	 * Caches bmp under key for owner (the MozzoMzFile it comes from, or null) and returns it locked.
	 * When room cannot be made because the rest is locked, it is returned without being cached.
	 */
	public synchronized MozzoBitmap store(String key, Bitmap bmp, Object owner) {
		MozzoBitmap mb = new MozzoBitmap(bmp);
		mb.lock = true;
		Entry entry = new Entry(mb, owner);
		Entry old = cache.remove(key);
		if (old != null) {
			used -= old.size;
		}
		makeRoom(entry.size);
		if (MAX_SIZE - used >= entry.size) {
			cache.put(key, entry);
			used += entry.size;
		}
		available = (int) (MAX_SIZE - used);
		return mb;
	}

	private void makeRoom(long bytes) {
		for (int pass = 0; pass < 2 && MAX_SIZE - used < bytes; pass++) {
			Iterator<Map.Entry<String, Entry>> it = cache.entrySet().iterator();
			while (it.hasNext() && MAX_SIZE - used < bytes) {
				Entry e = it.next().getValue();
				// First pass: only bitmaps that do not belong to the file being read.
				if (e.bitmap.lock || (pass == 0 && mzFile != null && e.owner == mzFile)) {
					continue;
				}
				used -= e.size;
				it.remove();
			}
		}
		available = (int) (MAX_SIZE - used);
	}
}
