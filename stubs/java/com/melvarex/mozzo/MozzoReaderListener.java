// Stand-in for the Mozzo page-reader library: receives every page the reader shows (the first
// one included) through MozzoReaderController.didChangePageTo.
package com.melvarex.mozzo;

public interface MozzoReaderListener {
	void didChangePageTo(int page);
}
