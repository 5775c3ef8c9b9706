/*
 * Hosts the full-screen reader for one content issue: onCreate reads the issue id, view modes,
 * document root and display names from the launching intent, then prepares the shared bitmap
 * budget, the file proxy directory and the bookmarks store before building the reader controller
 * and its menu overlay. The controller becomes the content view, and later lifecycle callbacks use
 * it to resume, release bitmaps and tear down. Bookmarks are loaded in onCreate and written back
 * in onStop. Every exit goes through finish, so the closing animation always plays.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.los.R;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.widget.readerMenu.FCReaderMenuView;

import java.lang.ref.WeakReference;

public class FCReadActivity extends Activity implements
		MozzoExternalRuleListener {

	/**
	 * Public static and never assigned here, so any value comes from other code.
	 */
	public static String RSAKeyDir = null;

	private String categoryName;
	private String contentName;
	private String contentDate;

	private BookmarksManager bookmarksManager;
	public MozzoReaderController controller;

	private String documentRootDir = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The DOCROOTDIR extra must be present, because the split below runs on it without a null
		// check.
		Bundle bundle = getIntent().getExtras();

		String contentId = bundle.getString("CONTENT_ID");
		String slideMode = bundle.getString("SLIDEMODE");
		String scrollMode = bundle.getString("SCROLLMODE");
		documentRootDir = bundle.getString("DOCROOTDIR");
		categoryName = bundle.getString("CATEGORY_NAME");
		contentName = bundle.getString("CONTENT_NAME");
		contentDate = bundle.getString("CONTENT_DATE");

		boolean bSlideMode = false;
		boolean bScrollMode = false;

		// The bitmap budget is the heap limit minus 8,000,000 bytes; for example, a
		// 67,108,864-byte heap gives 59,108,864. The budget starts fully available.
		MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime()
				.maxMemory() - 8000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;
		MozzoFileProxy.overloadedDir = documentRootDir;
		// Only the strings "1" and "2" turn a mode on. Any other value, or a missing extra, leaves
		// it off.
		if (scrollMode != null
				&& (scrollMode.equals("1") || scrollMode.equals("2"))) {
			bScrollMode = true;
		}
		if (slideMode != null
				&& (slideMode.equals("1") || slideMode.equals("2"))) {
			bSlideMode = true;
			if (slideMode.equals("1")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (slideMode.equals("2")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		controller = new MozzoReaderController(this);

		bookmarksManager = BookmarksManager.getBookmarksManager();

		String publicNodeName = BookmarksManager.PUBLIC;

		// The account node is the part of the document root after "files"
		String[] splitedString = documentRootDir.split("files");
		if (splitedString.length == 2) {
			publicNodeName = splitedString[1].replaceFirst("/", "");
		}

		// The account node and issue id are set before the stored bookmarks are loaded.
		bookmarksManager.setAccountNodeName(publicNodeName);
		bookmarksManager.setCurrentIssueContentId(contentId);
		bookmarksManager.loadBookmarksFromStorage();
		controller.init(contentId, null, null, null, this, true, bSlideMode,
				bScrollMode);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FCReaderMenuView readerMenuView = (FCReaderMenuView) inflater
				.inflate(R.layout.reader_menu_view, null);
		// The menu holds the controller only weakly, so the menu does not keep the controller
		// reachable.
		readerMenuView.controller = new WeakReference<MozzoReaderController>(
				controller);
		readerMenuView.slideMode = bSlideMode;

		// These layout and id values are written into static fields before the controller is
		// shown, so the reader's full-screen web and video views can find this app's resources.
		MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW = R.layout.fullscreen_web_layout;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN = R.layout.full_screen_web_video;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT = R.id.main_content;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT = R.id.fullscreen_custom_content;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW = R.id.fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON = R.id.close_fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER = R.id.progressBar1;

		controller.listener = readerMenuView;
		controller.addExtraComponent(readerMenuView);
		setContentView(controller);
		overridePendingTransition(R.anim.open_translate,	R.anim.close_scale);
	}

	protected void onResume() {
		super.onResume();

		// The proxy directory is a static field shared by every reader instance, so it is set
		// again on each resume.
		MozzoFileProxy.overloadedDir = documentRootDir;
		try {
			// A failure while freeing bitmaps is only printed and does not stop the resume.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (controller != null) {
			if (controller.magView != null) {
				if (controller.magView.mzFile != null) {
					controller.magView.mzFile.resume();
				}
				controller.magView.autostartComponent(true);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// The gesture filter sees every touch first and its result is ignored, so normal dispatch
		// to child views still happens.
		if (controller != null && controller.magView != null
				&& controller.magView.gestureFilter != null) {
			controller.magView.gestureFilter.onTouchEvent(e);
		}
		return super.dispatchTouchEvent(e);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Bookmarks changed during reading are saved here, before the superclass stop runs.
		bookmarksManager.saveBookmarksData();

		super.onStop();
	}

	protected void onDestroy() {
		controller.destroy();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		// Dialog 1021 cannot be cancelled. Its only button returns RESULT_OK and closes the
		// reader.
		case 1021:
			builder.setMessage(R.string.error_loading_mz)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(R.string.error_loading_mz_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									FCReadActivity.this.setResult(RESULT_OK);
									FCReadActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getContentName() {
		return contentName;
	}

	public String getContentDate() {
		return contentDate;
	}

	@Override
	public void evaluateRule(String rule) {
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Every exit path (back, the error dialog) ends here, so the reverse of the opening transition
	 * is always applied.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.open_scale,	R.anim.close_translate);
	}
}
