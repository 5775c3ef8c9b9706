// Stand-in for the Mozzo page-reader library: locates the reader's files. overloadedDir is a path
// that starts at "/Android" (e.g. "/Android/data/<pkg>/files"), resolved against external storage.
package com.melvarex.mozzo;

import android.os.Environment;

import java.io.File;

public class MozzoFileProxy {
	/** Directory holding "<contentId>.mz", relative to external storage; null means its root. */
	public static String overloadedDir;

	public static File getFile(String fileName) {
		File root = Environment.getExternalStorageDirectory();
		File dir = overloadedDir == null ? root : new File(root, overloadedDir);
		return new File(dir, fileName);
	}
}
