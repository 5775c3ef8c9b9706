/*
 * Shows the issues of one corporate menu entry, chosen by its menuAction, and lets the user search
 * and sort them. onCreateContentView looks up the entry, copies its issues into
 * searchIssuesArrayList and points the inherited issuesArrayList at that same list. Search and
 * sort handlers rewrite searchIssuesArrayList in place and rebuild every cover adapter from it
 * through fillAllIssueViewAdaptersWithDataFromModel. Because of this, the displayed covers and
 * click positions always follow one list. menuAction survives recreation through the saved-state
 * bundle.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.CorporateContentsView;
import com.melvarex.views.IssueViewCover;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CorporateContentsScreenFragment extends ContentsScreenFragmentTemplate {

	private String menuAction;
	private SecureDataHandler secureDataHandler;

	private CorporateContentsView corporateContentsView;

	private List<Issue> searchIssuesArrayList = null; //contains the issues filtered by the search system (used for filling all adapters)

	/* ---- Constructors ---- */

	public CorporateContentsScreenFragment() {
		searchIssuesArrayList = new ArrayList<Issue>();
	}

	/**
	 * Android recreates fragments with the no-argument constructor, which leaves menuAction null;
	 * onSaveInstanceState and onCreateContentView carry it across recreation.
	 */
	public CorporateContentsScreenFragment(String menuAction) {
		this.menuAction = menuAction;
		searchIssuesArrayList = new ArrayList<Issue>();
	}

	/* ---- Main Code ---- */

	@Override
	public ContentsTemplateView onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Create the contents view that lists all issues found in the MenuEntry
		corporateContentsView = (CorporateContentsView) inflater.inflate(R.layout.corporate_contents_list_layout, container, false);
		corporateContentsView.setContentsViewCallback(this);
		corporateContentsView.setCorporateContentsViewCallback(corporateContentsViewCallback);

		// The saved value replaces any constructor value, so a recreated fragment finds the same
		// menu entry.
		if (savedInstanceState != null) {
			menuAction = savedInstanceState.getString("menuAction");
		}

		// Get the MenuEntry of this contents window
		menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);

		// Get the complete arraylist of issues from this MenuEntry
		issuesArrayList = menuEntry.getIssuesArrayList();
		// The total comes from the entry's full list, so it does not shrink when a search narrows
		// what is shown.
		corporateContentsView.setTotalNumberOfIssuesToShow(issuesArrayList.size());
		
		// Update the search issue arraylist with all issues; a recreated view fills it again
		searchIssuesArrayList.clear();
		for (Issue issue : issuesArrayList) {
			searchIssuesArrayList.add(issue);
		}
		// The covers show the search list, and the base class indexes issuesArrayList on a click.
		issuesArrayList = searchIssuesArrayList;
		
		// secureDataHandler must be assigned here before any fill, since
		// fillAllIssueViewAdaptersWithDataFromModel reads the corporate login from it.
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		corporateContentsView.setViewTitle(menuEntry.entryName);

		return corporateContentsView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("menuAction", menuAction);
	}

	/* ---- Adapter handling ---- */

	/**
	 * Fill an arraylist containing all the content of this contents view that will be used to fill the listview.
	 */
	@Override
	protected void fillAllIssueViewAdaptersWithDataFromModel() {
		// The adapter list is rebuilt from scratch on every fill, so it never keeps covers from a
		// previous search or sort.
		if (!corporateContentsView.issueViewAdaptersListFromModel.isEmpty()) { 
			corporateContentsView.issueViewAdaptersListFromModel.clear();
		}

		// Update all issues's download path according to the current user and fill the issue view adapters
		for (int i = 0; i < searchIssuesArrayList.size(); i++) {
			// Each issue's download folder is the issue files path plus the md5 of the current
			// corporate login, so each login gets its own folder and a different login points the
			// same issue somewhere else.
			searchIssuesArrayList.get(i).setDownloadPath(AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(secureDataHandler.getCorporateLogin()));
			IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
			// The index i is the position in searchIssuesArrayList, which issuesArrayList also
			// refers to, so a click on cover i resolves to the issue shown there.
			fillOneIssueAdapterFromIssueModel(issueViewAdapter, searchIssuesArrayList.get(i), i);

			corporateContentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
		}
		// The view gets the whole rebuilt list in one call after the loop.
		corporateContentsView.fillContentListWithData(corporateContentsView.issueViewAdaptersListFromModel);
	}
	
	/* ---- Search Functionality ---- */

	CorporateContentsView.CorporateContentsViewCallback corporateContentsViewCallback = new CorporateContentsView.CorporateContentsViewCallback() {

		@Override
		public void onSearchTextChanged(String searchText) {
			// Reset the search list
			if (!searchIssuesArrayList.isEmpty()) {
				searchIssuesArrayList.clear();
			}

			// Search for the arraylist of initial issues and add the ones corresponding to the text specified into a new arraylist of issues
			for (Issue issue : menuEntry.getIssuesArrayList()) {
				// Matching is a case-sensitive substring test on the description: searching "Mar"
				// keeps "March issue" but drops "march issue".
				if (issue.description.contains(searchText)) {
					searchIssuesArrayList.add(issue);
				}
			}

			// Refill all the view adapters that will be used to populate the listview
			fillAllIssueViewAdaptersWithDataFromModel();
		}

		@Override
		public void onSearchActivated(boolean searchIsActivated) {

			// Send XITI tags when entering or leaving the search mode. 
			if (searchIsActivated) {
				StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_SEARCH)
				.withXitiType(StatisticConstants.XitiType.navigation),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);
			} else {
				StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_SEARCH_CANCEL)
				.withXitiType(StatisticConstants.XitiType.navigation),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);
			}

			// Empty the previous searchlist
			if (!searchIssuesArrayList.isEmpty()) {
				// Entering or leaving search discards any filter or sort and restores the entry's
				// issues in their original order; the adapters are not rebuilt in this method.
				searchIssuesArrayList.clear();
			}

			// Update the searchlist with the main list of issues.
			for (Issue issue : menuEntry.getIssuesArrayList()) {
				searchIssuesArrayList.add(issue);
			}
		}
		
		
		
		/* ---- Sort Functionality ---- */
		
		@Override
		public void onSortByDateButtonClicked(boolean sortOrderIsReversed) {
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_FILTER_BYDATE)
			.withXitiType(StatisticConstants.XitiType.action),
			StatisticConstants.StatisticType.FLURRY,
			StatisticConstants.StatisticType.XITI);
			// sortOption is a static field of Issue, so it is set before sorting and stays in
			// effect for every Issue afterwards.
			Issue.sortOption = Issue.SortOption.PUBLICATION_DATE;
			if (sortOrderIsReversed) {
				// Collections.reverseOrder inverts the natural ordering of Issue, so the same sort
				// key yields descending order.
				Collections.sort(searchIssuesArrayList, Collections.reverseOrder());
			} else {
				Collections.sort(searchIssuesArrayList);
			}
			fillAllIssueViewAdaptersWithDataFromModel();
		}

		@Override
		public void onSortByNameButtonClicked(boolean sortOrderIsReversed) {
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_FILTER_BYNAME)
			.withXitiType(StatisticConstants.XitiType.action),
			StatisticConstants.StatisticType.FLURRY,
			StatisticConstants.StatisticType.XITI);
			Issue.sortOption = Issue.SortOption.DESCRIPTION;
			if (sortOrderIsReversed) {
				Collections.sort(searchIssuesArrayList, Collections.reverseOrder());
			} else {
				Collections.sort(searchIssuesArrayList);
			}
			fillAllIssueViewAdaptersWithDataFromModel();
		}

	};

	/* ---- Override methods for listview element handling ---- */

	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean backPressedEventIsHandled;
		// The first back press only leaves search mode; it reaches the base class only when search
		// is off.
		if (corporateContentsView.isSearchActivated()) {
			corporateContentsView.disableSearchMode();
			backPressedEventIsHandled = true;
		} else {
			backPressedEventIsHandled = super.onBackButtonPressedEventHandled();
		}
		return backPressedEventIsHandled;
	}
}
