/*
 * Shows the issues of one menu entry, chosen by a menu action string, and handles a banner ad's
 * callbacks. The action arrives through the constructor, is written to the saved state and read
 * back in onCreateContentView when one exists, because the platform recreates a fragment through
 * its no-argument constructor. onCreateContentView takes the entry, title, header flag and issue
 * list from the shared GenericMagDataHolder; fillAllIssueViewAdaptersWithDataFromModel turns each
 * issue into an adapter for the view. Banner clicks go either to an in-app page or to an outside
 * URL.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.BannerManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.MagContentsView;

/**
 * 
 * Screen to show a list of issues (Contents type) Used by the many menus for
 * the magazine, for creating the fragment
 */
public class MagContentsScreenFragment extends
		ContentsScreenFragmentTemplate implements FCAdViewListener {

	private MagContentsView contentsView;

	private String menuAction;

	/**
	 * Leaves menuAction null until onCreateContentView restores it from saved state.
	 */
	public MagContentsScreenFragment() {
	}

	public MagContentsScreenFragment(String menuAction) {
		this.menuAction = menuAction;
	}

	@Override
	public ContentsTemplateView onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		contentsView = (MagContentsView) inflater.inflate(
				R.layout.mag_contents_list_layout, container, false);
		contentsView.setContentsViewCallback(this);
		// restore the menu action after the fragment is recreated
		if (savedInstanceState != null) {
			menuAction = savedInstanceState.getString("menuAction");
		}

		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder
				.getSharedInstance();

		menuEntry = genericMagDataHolder.getMenuEntryByAction(menuAction);
		contentsView.showALaUneHeader = menuEntry.isALaUneMenu;
		contentsView.setViewTitle(menuEntry.entryName);
		contentsView.setShareButtonCallback(shareButtonCallback);

		// The issue count given to the view comes from this list as the entry returns it.
		issuesArrayList = menuEntry.getIssuesArrayList();

		contentsView.setTotalNumberOfIssuesToShow(issuesArrayList.size());

		return contentsView;
	}

	@Override
	void fillAllIssueViewAdaptersWithDataFromModel() {

		// Cleared first so repeated fills replace the adapters instead of appending a second set.
		if (!contentsView.issueViewAdaptersListFromModel.isEmpty()) {
			contentsView.issueViewAdaptersListFromModel.clear();
		}

		for (int index = 0; index < issuesArrayList.size(); index++) {
			// Every issue gets the download path on each fill, before its adapter is built.
			issuesArrayList.get(index).setDownloadPath(
					AppParameters.ISSUE_FILES_PATH);
			IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
			// Both branches make the same call with the same arguments, so each adapter is filled
			// alike whether or not the header is shown.
			if (contentsView.showALaUneHeader
					&& contentsView.issueViewAdaptersListFromModel.isEmpty()) {
				fillOneIssueAdapterFromIssueModel(issueViewAdapter,
						issuesArrayList.get(index), index);
			} else {
				fillOneIssueAdapterFromIssueModel(issueViewAdapter,
						issuesArrayList.get(index), index);
			}

			contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
		}

		contentsView
				.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateContentView.
		outState.putString("menuAction", menuAction);
	}

	@Override
	public void onFCAdClick(String action) {
		// Handle in app
		String appHttpPrefix = "http://";
		String appOptionPage = "page=";
		String appOptionAssociated = "option=";

		if (action.contains(appHttpPrefix + appOptionPage)) {
			String[] valuesSplited = action.substring(appHttpPrefix.length())
					.split("&");
			String appPageName = valuesSplited[0].substring(appOptionPage
					.length());
			String associatedArticle = "";
			if (valuesSplited.length > 1) {
				associatedArticle = valuesSplited[1]
						.substring(appOptionAssociated.length());
			}

			// The drawer is closed under a banner: waiting for it to close would show nothing.
			BannerManager.showMenuItemWithActionName(getActivity(),
					appPageName, false, associatedArticle);
		} else {
			// Any other action is opened as a view intent; any exception, such as no app able to
			// handle the URI, ends in a toast.
			try {
				// Handle action (url)
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(action));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error: url format error",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onFCAdEnd() {
	}

	@Override
	public void onFCADJSONReceived(boolean hasCampaign) {
		// Runs on the UI thread from whatever thread calls it; a detached fragment or a view not
		// yet created is skipped.
		if (hasCampaign) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (contentsView != null) {
							contentsView.setBannerVisibilityToVisible();
						}
					}
				});
			}
		}
	}

	@Override
	public void onFCAdReadyToDisplay() {
		// Calls the view directly, so it relies on onCreateContentView having run.
		contentsView.displayBannerViewWithAnimation();
	}
}
