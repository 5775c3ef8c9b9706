// Stand-in for the Mozzo page-reader library: the manager of the per-content text keys. The
// container format of this stand-in (see MozzoMzFile) has no encrypted text, so it only records
// which content directory ("<contentId>" next to "<contentId>.mz") is being read.
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.File;

public class MozzoTextKeyManager {
	public static MozzoTextKeyManager instance = new MozzoTextKeyManager();

	private File workingDirectory;

	public void setWorkingDirectory(String contentId) {
		workingDirectory = MozzoFileProxy.getFile(contentId);
	}
}
