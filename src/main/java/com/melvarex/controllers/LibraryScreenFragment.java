/*
 * Lists the issues stored on the device and those waiting in the download queue, opens a stored
 * one for reading and removes or cancels the ones the user marks. onCreateContentView inflates the
 * view, registers this fragment and libraryViewCallback as its callbacks, and builds
 * issuesArrayList through fillLibraryArrayListWithIssues. Clicks and the deletion list refer to
 * positions in that list. In deletion mode, clicks toggle positions in issuesToBeDeletedPositions,
 * and the delete button leads through a confirmation dialog to deleteSelectedIssues, which acts on
 * each marked issue, rebuilds the list and adapters, then clears the marks.
 */
package com.melvarex.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.LibraryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LibraryScreenFragment extends ContentsScreenFragmentTemplate {

	LibraryView libraryView;
	/**
	 * Indexes into issuesArrayList as it stood at the last fill, so the positions only mean
	 * something until the list is rebuilt; deleteSelectedIssues reads every one of them before
	 * refilling.
	 */
	private List<Integer> issuesToBeDeletedPositions;
	private GenericMagDataHolder genericMagDataHolder;
	/** The field keeps the command, whose answer callback the web service holds weakly, until the answer has come. */
	private ReadIssueCommand readIssueCommand;

	@Override
	public ContentsTemplateView onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		libraryView = (LibraryView) inflater.inflate(R.layout.library_layout,
				container, false);
		libraryView.setContentsViewCallback(this);
		libraryView.setLibraryViewCallback(libraryViewCallback);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		fillLibraryArrayListWithIssues();
		issuesToBeDeletedPositions = new ArrayList<Integer>();

		menuEntry = genericMagDataHolder
				.getMenuEntryByAction(GenericConst.OPEN_LIBRARY_ACTION);

		libraryView.setViewTitle(menuEntry.entryName);

		return libraryView;
	}

	private void fillLibraryArrayListWithIssues() {
		// Downloaded issues first, then the ones waiting in the download queue
		Map<String, Issue> issuesOnDevice = fileManager
				.getDownloadedIssuesMap();
		List<Issue> issuesOnQueue = fileManager.getPendingIssuesList();

		// Capacity is the sum of both sources, e.g. 3 stored plus 2 queued gives room for 5; no
		// step removes an issue returned by both, so such an issue would be listed twice.
		issuesArrayList = new ArrayList<Issue>(issuesOnDevice.size()
				+ issuesOnQueue.size());

		for (Iterator<Map.Entry<String, Issue>> iterator = issuesOnDevice
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Issue> entry = iterator.next();
			issuesArrayList.add(entry.getValue());
		}
		issuesArrayList.addAll(issuesOnQueue);
		// sortOption is a static setting on Issue that the sort's comparison reads, so it must be
		// set before Collections.sort and it stays set for any later sort of Issue objects.
		Issue.sortOption = Issue.SortOption.DESCRIPTION;
		Collections.sort(issuesArrayList);

		for (Issue issue : issuesArrayList) {
			// The list holds the same Issue references the file manager returned, so the null is
			// written on those objects.
			issue.supplement = null;
		}
	}

	@Override
	protected void fillOneIssueAdapterFromIssueModel(
			IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int index) {

		// Set before delegating, so the adapter reaches the parent's fill with the issue state
		// turned off.
		issueViewAdapter.showIssueState = false;
		super.fillOneIssueAdapterFromIssueModel(issueViewAdapter, issue, index);
	}

	/**
	 * The Issue clicked here are clicked by the user
	 */
	@Override
	public void onIssueClicked(int position) {

		boolean isIssueOnDevice = fileManager
				.isIssueOnDevice(issuesArrayList.get(position));
		boolean isIssueBeingUpdated = false;
		// An issue counts as being updated while it is queued or downloading; such an issue is not
		// opened even if a copy is already on the device.
		if (fileManager
				.isIssueInPendingQueue(issuesArrayList.get(position)) || fileManager
				.isIssueDownloading(issuesArrayList.get(position))) {

			isIssueBeingUpdated = true;
		}

		// In deletion mode a click only toggles the mark; nothing is opened or downloaded.
		if (libraryView.isInDelitionMode()) {
			// Get the clicked IssueView and check the boolean
			IssueViewCover issueView = libraryView
					.getIssueViewAtPosition(position);
			if (issueView.isDeletionCheckShown()) {
				issueView.showDeletionCheck(false);
				// Removes every entry equal to the position; since a position is added only when
				// its check was hidden, it normally appears once.
				removePositionFromDeletionList(position);
			} else {
				issueView.showDeletionCheck(true);
				issuesToBeDeletedPositions.add(position);
			}
			// The button follows the mark count: e.g. marking position 4 then unmarking it leaves
			// the list empty and turns the button back to CANCEL.
			if (!issuesToBeDeletedPositions.isEmpty()) {
				libraryView.setDelitionButtonState(LibraryView.DelitionState.DELETE);
			} else {
				libraryView.setDelitionButtonState(LibraryView.DelitionState.CANCEL);
			}
		} else {
			// if the issue is on the device, then open it for reading
			if (isIssueOnDevice && !isIssueBeingUpdated) {

				StatisticManager
						.sendTag(new StatisticManager.TagBuilder(
								StatisticConstants.LIBRARY_READ).withXitiType(
								StatisticConstants.XitiType.navigation).withContentName(
								issuesArrayList.get(position).contentName),
								StatisticConstants.StatisticType.FLURRY,
								StatisticConstants.StatisticType.XITI);
				// Each read replaces the stored command with a new one built on the view's
				// context.
				readIssueCommand = new ReadIssueCommand(
						libraryView.getContext());
				readIssueCommand.execute(issuesArrayList.get(position));
			} else {
				super.onIssueClicked(position);
			}
		}
	}

	private void removePositionFromDeletionList(int position) {
		for (Iterator<Integer> iterator = issuesToBeDeletedPositions.iterator(); iterator
				.hasNext();) {
			Integer value = iterator.next();
			// value is an Integer and position an int, so == unboxes and compares numbers, not
			// object identity; removal goes through the iterator so the list can shrink during the
			// loop.
			if (value == position) {
				iterator.remove();
			}
		}
	}

	// Callbacks (actually, only one callback so far) for the LibraryView
	LibraryView.LibraryViewCallback libraryViewCallback = new LibraryView.LibraryViewCallback() {

		@Override
		public void onDeleteSelectedIssuesButtonClicked() {
			showConfirmDeletionPopup();

		}
	};

	/**
	 * The plural resource is picked by the mark count and the same count fills its format
	 * argument, e.g. 3 marks give the plural form showing 3.
	 */
	private void showConfirmDeletionPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.popup_title));
		String delitionMessage = getResources().getQuantityString(
				R.plurals.popup_message, issuesToBeDeletedPositions.size(),
				issuesToBeDeletedPositions.size());
		builder.setMessage(delitionMessage);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(getString(R.string.validate_delition),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion runs before the mode is left; the negative button only
						// dismisses, keeping the marks and the mode as they were.
						deleteSelectedIssues();
						libraryView.hideDelitionViewMode();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	private void deleteSelectedIssues() {
		// The statistic names the content: more than one mark gives the count as text, e.g. "3";
		// exactly one gives that issue's description; with none it stays empty.
		String contentName = "";
		if (issuesToBeDeletedPositions.size() > 1) {
			contentName = String.valueOf(issuesToBeDeletedPositions.size());
		} else if (issuesToBeDeletedPositions.size() == 1) {
			contentName = issuesArrayList.get(issuesToBeDeletedPositions.get(0))
					.description;
		}
		StatisticManager.sendTag(new StatisticManager.TagBuilder(
				StatisticConstants.LIBRARY_DELETE_SUCCESS).withXitiType(
				StatisticConstants.XitiType.action).withContentName(contentName),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);
		Issue issueToBeDeleted;
		// Every position is read against the list in its pre-deletion order, since the list is
		// rebuilt only after the loop; stored issues are deleted, others have their download
		// cancelled.
		for (Integer issueToBeDeletedPosition : issuesToBeDeletedPositions) {
			issueToBeDeleted = issuesArrayList.get(issueToBeDeletedPosition);
			if (fileManager.isIssueOnDevice(issueToBeDeleted)) {
				fileManager.deleteOnDeviceIssue(issueToBeDeleted);
			} else {
				fileManager.cancelDownload(issueToBeDeleted);
			}
		}
		// The list and adapters are rebuilt so the view shows what remains; the old positions are
		// then cleared because they refer to the previous list.
		fillLibraryArrayListWithIssues();
		fillAllIssueViewAdaptersWithDataFromModel();
		if (!issuesToBeDeletedPositions.isEmpty()) {
			issuesToBeDeletedPositions.clear();
		}
	}

	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean eventHanled;
		// Back in deletion mode is consumed: marks are dropped, the mode is left and a cancel tag
		// is sent.
		if (libraryView.isInDelitionMode()) {
			issuesToBeDeletedPositions.clear();
			libraryView.hideDelitionViewMode();
			eventHanled = true;
			StatisticManager
					.sendTag(new StatisticManager.TagBuilder(
							StatisticConstants.LIBRARY_DELETE_CANCEL)
							.withXitiType(StatisticConstants.XitiType.navigation),
							StatisticConstants.StatisticType.FLURRY,
							StatisticConstants.StatisticType.XITI);
		} else {
			eventHanled = super.onBackButtonPressedEventHandled();
			// The list is refreshed whatever the parent returned, and the parent's result is what
			// this method returns.
			fillLibraryArrayListWithIssues();
			fillAllIssueViewAdaptersWithDataFromModel();
		}
		return eventHanled;
	}
}
