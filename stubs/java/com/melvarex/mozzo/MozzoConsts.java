// Stand-in for the Mozzo page-reader library: resource ids the host app hands to the reader.
// The RES_* layout/view ids are those the library would use for full-screen web and video
// content, which the image-only .mz container of this stand-in never has; they are kept as given.
package com.melvarex.mozzo;

public class MozzoConsts {
	/** Drawable drawn behind the pages. 0 means no background (getFromResources(0) gives null). */
	public static int RES_DRAW_BACKGROUND = 0;

	public static int RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT;
	public static int RES_ID_FULLSCREEN_WEBVIEW;
	public static int RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON;
	public static int RES_ID_FULLSCREEN_WEBVIEW_LOADER;
}
