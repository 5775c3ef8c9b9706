/*
 * Abstract base for screens that list issues as covers and open a detail panel for a selected
 * issue. onCreateView fetches the shared data holder, download manager and secure data handler,
 * lets the subclass build the view, builds one cover adapter per entry of issuesArrayList, and
 * restores an open detail panel. Download progress flows from the shared download manager through
 * fileManagerCallback. A start event schedules a repeating task that posts to the view's thread to
 * update the cover and the detail progress bars. Completion or error stops that task, sends
 * statistic tags and refreshes the cover. Back presses close the detail panel first and otherwise
 * fall through to the base two-press toast.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.IssueInstallationService;
import com.melvarex.los.R;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ContentsScreenFragmentTemplate extends ContentBaseFragment implements ContentsTemplateView.ContentsTemplateViewCallback {

    private ContentsTemplateView contentsView;
    protected GenericMagDataHolder genericMagDataHolder;
    /**
     * A shared instance, so registering a callback here replaces whatever callback another screen
     * had set.
     */
    DownloadIssueManager fileManager;
    private SecureDataHandler secureDataHandler;
    /**
     * Not assigned in this class; it must be set before onCreateView, which iterates it. Its order
     * defines the indices used by the adapter list, the cover views and the saved selection.
     */
    List<Issue> issuesArrayList;
    /**
     * Read only when the list is non-empty: for the first cover's header check and as the category
     * of the edition tag.
     */
    MenuEntry menuEntry;

    private IssueDetailsViewController issueDetailsViewController;
    /**
     * Created either in onCreateView or on a download start event; each creation overwrites this
     * single reference.
     */
    private ScheduledExecutorService scheduler;
    private LazyImageLoader lazyImageLoader;

    /**
     * -1 means the current download does not belong to this list.
     */
    private int downloadingIssuePosition = -1;
    /**
     * -1 means no issue is selected, and the detail panel is not to be restored.
     */
    private int selectedIssuePosition = -1;

    @Override
    public void onDestroyView() {
        // onCreateView sets the callback and polling again when the view comes back
        if (scheduler != null) {
            // Stops further polling ticks, since the views they update are being destroyed.
            scheduler.shutdown();
        }
        // The callback is cleared only if it is still this fragment's, so a callback registered
        // since then by another screen on the shared manager stays in place.
        if (fileManager.getFileManagerCallback() == fileManagerCallback) {
            fileManager.setFileManagerCallback(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        fileManager = DownloadIssueManager.getFileManagerSharedInstance();
        fileManager.setFileManagerCallback(fileManagerCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        contentsView = onCreateContentView(inflater, container, savedInstanceState);
        // Must follow onCreateContentView because it fills the adapter list that contentsView
        // owns.
        fillAllIssueViewAdaptersWithDataFromModel();

        issueDetailsViewController = new IssueDetailsViewController(contentsView.getIssueDetailsView());
        contentsView.getIssueDetailsView().setBackButtonCallback(this);
        // A download already in progress when the view is (re)created gets polling right away,
        // every 100 ms, without waiting for a start event.
        if (fileManager.getCurrentlyDownloadedIssue() != null) {
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(downloadProgressRunnable, 0, 100, TimeUnit.MILLISECONDS);
        }
        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getActivity());

        // onSaveInstanceState stores the position only while the detail panel is showing, so any
        // value other than -1 reopens the panel for that issue; this assumes issuesArrayList has
        // the same order as before.
        if (savedInstanceState != null) {
            selectedIssuePosition = savedInstanceState.getInt("selectedIssuePosition", -1);
            if (selectedIssuePosition != -1) {
                issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(selectedIssuePosition), selectedIssuePosition);
                contentsView.showDetailsView();
            }
        }

        return contentsView;
    }

    /**
     * Subclasses return the view that every other method here reads through contentsView.
     */
    public abstract ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void fillAllIssueViewAdaptersWithDataFromModel() {
        // Clearing first keeps adapter index i aligned with issuesArrayList index i when the list
        // is rebuilt.
        if (!contentsView.issueViewAdaptersListFromModel.isEmpty()) {
            contentsView.issueViewAdaptersListFromModel.clear();
        }
        for (int i = 0; i < issuesArrayList.size(); i++) {
            IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
            fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);
            contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
        }
        contentsView.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);
    }

    protected void fillOneIssueAdapterFromIssueModel(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int position) {
        issueViewAdapter.description = issue.description;
        // Only the first issue of the "à la une" menu gets the HD cover, and only when the list
        // holds at least the minimum number of issues given by the resource. For example, with a
        // minimum of 3 and two issues, the first cover uses coverURL.
        if (position == 0 && menuEntry.isALaUneMenu && issuesArrayList.size() >= getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header)) {
            // TextUtils.isEmpty is true for both null and "", so either one falls back to the
            // regular cover.
            if (!TextUtils.isEmpty(issue.coverURLHD)) {
                issueViewAdapter.coverURL = issue.coverURLHD;
            } else {
                issueViewAdapter.coverURL = issue.coverURL;
            }
        } else {
            issueViewAdapter.coverURL = issue.coverURL;
        }
        issueViewAdapter.coverTimestamp = issue.coverTimestamp;
        // Disabled issues are drawn blurred.
        issueViewAdapter.isIssueBlurred = !issue.isEnabled;
        // A cover counts as in progress when the issue or its supplement is queued or downloading,
        // so a supplement download shows on its main issue's cover.
        issueViewAdapter.isInProgress = fileManager.isIssueInPendingQueue(issue)
                || fileManager.isIssueDownloading(issue)
                || (issue.supplement != null
                && (fileManager.isIssueInPendingQueue(issue.supplement)
                || fileManager.isIssueDownloading(issue.supplement)));

        putIssueStateInViewAdapter(issueViewAdapter, issue);

        // Downloading takes precedence over queued: a download shows a progress bar with the
        // loading message, while a queued issue shows the waiting message without a bar.
        if (fileManager.isIssueDownloading(issue)
                || (issue.supplement != null && fileManager.isIssueDownloading(issue.supplement))) {
            issueViewAdapter.showProgressBar = true;
            issueViewAdapter.progressMessage = getResources().getString(R.string.loading_in_progress);
        } else if (fileManager.isIssueInPendingQueue(issue)
                || (issue.supplement != null && fileManager.isIssueInPendingQueue(issue.supplement))) {
            issueViewAdapter.showProgressBar = false;
            issueViewAdapter.progressMessage = getResources().getString(R.string.loading_waiting);
        }
    }

    /**
     * Put issue state value (one string) in an issue view adapter, based on following priorities.
     * <p>1) If issue is on the device, put value "Read".
     * <p>2) Else, if issue is free, put value "Free".
     * <p>3) Else, if the issue is owned, put value "Download".
     * <p>4) Finally, in other cases, put price of the issue.
     *
     * @param issueViewAdapter the issue adapter which the state will be put into
     * @param issue            the issue for which we want to move state/button value in the issue adapter
     */
    private void putIssueStateInViewAdapter(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue) {
        if (fileManager.isIssueOnDevice(issue)) {
            issueViewAdapter.issueState = getString(R.string.read);
        } else if (issue.isFree) {
            issueViewAdapter.issueState = getString(R.string.free);
        } else if (secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue)) {
            issueViewAdapter.issueState = getString(R.string.download);
        } else {
            // An unowned paid issue shows its price string, looked up by product id.
            issueViewAdapter.issueState = secureDataHandler.getPriceForProductId(issue.productId);
        }
    }


    @Override
    public void onIssueClicked(int position) {
        // Kept so that onSaveInstanceState and the back handler know which cover the detail panel
        // belongs to.
        selectedIssuePosition = position;
        issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(position), position);
        contentsView.showDetailsView();
        // Two tags for the same event: the first carries only the content name, while the second
        // also carries the menu entry action as its category.
        StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.EDITION)
                        .withContentName(issuesArrayList.get(position).contentName),
                StatisticConstants.StatisticType.FLURRY
        );
        StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.EDITION)
                        .withCategoryName(menuEntry.entryAction)
                        .withContentName(issuesArrayList.get(position).contentName),
                StatisticConstants.StatisticType.XITI
        );

    }

    /**
     * Get index of an issue, if the parameter is a supplement, the same index of its 'main' issue will be returned
     *
     * @param issue whose index (in issue models list) is wanted
     * @return -1 if can't find a match , else the number of issue position starting from 0, e.g 0 for first
     */
    private int getIssueIndex(Issue issue) {
        boolean getIssueIndexFromIssueOrSupplement;
        for (int i = 0; i < issuesArrayList.size(); i++) {
            // An issue matches entry i by its own contentId or by the contentId of entry i's
            // supplement, and the first match wins. For example, a supplement attached to the
            // issue at index 2 yields 2. TextUtils.equals treats two nulls as equal.
            getIssueIndexFromIssueOrSupplement =
                    TextUtils.equals(issue.contentId, issuesArrayList.get(i).contentId)
                            || (issuesArrayList.get(i).supplement != null
                            && TextUtils.equals(issue.contentId, issuesArrayList.get(i).supplement.contentId));
            if (getIssueIndexFromIssueOrSupplement) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the scheduler's thread and posts its work to contentsView, so every view update
     * happens on the view's thread. Its fields keep their values from one tick to the next.
     */
    Runnable downloadProgressRunnable = new Runnable() {

        Issue currentDownloadingIssue;
        IssueViewCover downloadingIssueView;
        IssueViewCover.IssueViewAdapter issueViewAdapter;

        double editionProgress;
        double enrichmentsProgress;
        double progressOnCover;

        @Override
        public void run() {
            contentsView.post(new Runnable() {
                @Override
                public void run() {
                    currentDownloadingIssue = fileManager.getCurrentlyDownloadedIssue();

                    if (currentDownloadingIssue != null) {
                        downloadingIssuePosition = getIssueIndex(currentDownloadingIssue);
                        editionProgress = fileManager.getEditionDownloadProgress();
                        // enrichmentsProgress is refreshed only for issues with enrichments;
                        // otherwise the value from an earlier tick (0 at first) is passed to the
                        // detail bars.
                        if (currentDownloadingIssue.hasEnrichments) {
                            enrichmentsProgress = fileManager.getEnrichementsDownloadProgress();
                        }
                        if (issueDetailsViewController.getSelectedIssue() != null) {
                            issueDetailsViewController.updateProgressBars(editionProgress, enrichmentsProgress);
                        }

                        // This can be null, for example when no cover exists at that index; the
                        // check below covers that case.
                        downloadingIssueView = contentsView.getIssueViewAtPosition(getIssueIndex(currentDownloadingIssue));

                        // If there are enrichments, show the average of edition download progress and enrichments download progress.
                        if (!currentDownloadingIssue.hasEnrichments) {
                            progressOnCover = editionProgress;
                        } else {
                            // For example, 80 for the edition and 40 for the enrichments put 60 on
                            // the cover.
                            progressOnCover = (editionProgress + enrichmentsProgress) / 2;
                        }

                        // The update is skipped when there is no cover view, no adapters, or when
                        // the download is not in this list, which also keeps the get() below in
                        // range.
                        if (downloadingIssueView != null && !contentsView.issueViewAdaptersListFromModel.isEmpty() && downloadingIssuePosition != -1) {
                            issueViewAdapter =
                                    contentsView.issueViewAdaptersListFromModel.get(downloadingIssuePosition);
                            // The cast truncates, so 59.5 shows as 59.
                            issueViewAdapter.progress = (int) progressOnCover;
                            downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives download events from the shared manager; issueViewAdapter and issueView are scratch
     * fields reused between calls.
     */
    DownloadIssueManager.FileManagerCallback fileManagerCallback = new DownloadIssueManager.FileManagerCallback() {
        IssueViewCover.IssueViewAdapter issueViewAdapter;
        IssueViewCover issueView;

        @Override
        public void issueStartDownloading() {
            Issue currentlyDownloadingIssue = fileManager.getCurrentlyDownloadedIssue();
            // The position is stored before the cover refresh, which looks its adapter up by
            // downloadingIssuePosition.
            downloadingIssuePosition = getIssueIndex(currentlyDownloadingIssue);
            issueDetailsViewController.showProgressBarsAndSetButtonState();
            fillDownloadedIssueCoverViewWithData(currentlyDownloadingIssue);

            scheduler = Executors.newScheduledThreadPool(1);
            // Polls every 250 ms until completion or error calls shutdown.
            scheduler.scheduleAtFixedRate(downloadProgressRunnable, 0, 250, TimeUnit.MILLISECONDS);
        }

        @Override
        public void issueHasBeenDownloaded(Issue downloadedIssue) {
            // Stops further polling ticks so the final refresh below reflects the finished state.
            if (scheduler != null) {
                scheduler.shutdown();
            }
            // The category comes from the holder's currently selected menu action, not from
            // menuEntry.
            String categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.DOWNLOAD_EDITION_SUCCESS)
                            .withContentName(downloadedIssue.contentName),
                    StatisticConstants.StatisticType.FLURRY
            );
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.DOWNLOAD_EDITION_SUCCESS)
                            .withXitiType(StatisticConstants.XitiType.navigation)
                            .withCategoryName(categoryName)
                            .withContentName(downloadedIssue.contentName),
                    StatisticConstants.StatisticType.XITI
            );
            issueDetailsViewController.showProgressBarsAndSetButtonState();
            fillDownloadedIssueCoverViewWithData(downloadedIssue);
        }

        private void fillDownloadedIssueCoverViewWithData(Issue downloadedIssue) {
            int currentlyDownloadedIssueIndex = getIssueIndex(downloadedIssue);
            // A supplement is shown through the cover of its 'main' issue, when this list holds it
            if (downloadedIssue.isSupplement && currentlyDownloadedIssueIndex != -1) {
                // The cover adapter is rebuilt from the main issue, whose state also covers the
                // supplement.
                downloadedIssue = issuesArrayList.get(currentlyDownloadedIssueIndex);
            }
            issueView = contentsView.
                    getIssueViewAtPosition(currentlyDownloadedIssueIndex);
            if (issueView != null && downloadingIssuePosition != -1) {
                // The adapter is taken at downloadingIssuePosition, the last index stored by the
                // start event or a polling tick, while the view is taken at the index computed
                // above.
                issueViewAdapter =
                        contentsView.issueViewAdaptersListFromModel.get(downloadingIssuePosition);
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, downloadedIssue, currentlyDownloadedIssueIndex);
                issueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
            }
        }

        @Override
        public void issueDownloadError(Issue downloadedIssue, IssueInstallationService.DownloadStatus downloadStatus) {
            if (scheduler != null) {
                scheduler.shutdown();
            }
            String categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.DOWNLOAD_EDITION_FAILURE)
                            .withContentName(downloadedIssue.contentName),
                    StatisticConstants.StatisticType.FLURRY
            );
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.DOWNLOAD_EDITION_FAILURE)
                            .withXitiType(StatisticConstants.XitiType.navigation)
                            .withCategoryName(categoryName)
                            .withContentName(downloadedIssue.contentName),
                    StatisticConstants.StatisticType.XITI
            );
            issueDetailsViewController.showProgressBarsAndSetButtonState();
            fillDownloadedIssueCoverViewWithData(downloadedIssue);
            // Only the FAILED status shows the network toast; other error statuses just refresh
            // the cover and detail state.
            if (downloadStatus == IssueInstallationService.DownloadStatus.FAILED) {
                // The application context is used for the toast rather than the activity.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Index 1 is taken as the detail panel, the same convention the back handler uses;
        // otherwise -1 is saved so a restore leaves the list showing.
        if (contentsView.getShowingViewIndex() == 1) {
            outState.putInt("selectedIssuePosition", selectedIssuePosition);
        } else {
            outState.putInt("selectedIssuePosition", -1);
        }
    }

    @Override
    public boolean onBackButtonPressedEventHandled() {
        boolean eventHandled = true;
        if (contentsView.getShowingViewIndex() == 1) {
            // With the detail panel open, back returns to the list and is reported as handled, so
            // no toast appears.
            contentsView.showPrevious();

            // The selected cover is rebuilt from the model so it reflects any change made while
            // the details were open; a position outside the adapter list is skipped.
            if (selectedIssuePosition < contentsView.issueViewAdaptersListFromModel.size()) {
                IssueViewCover.IssueViewAdapter issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(selectedIssuePosition);
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, issueDetailsViewController.getSelectedIssue(), selectedIssuePosition);

                if (contentsView.getIssueViewAtPosition(selectedIssuePosition) != null) {
                    contentsView.getIssueViewAtPosition(selectedIssuePosition).fillViewWithData(issueViewAdapter,
                            lazyImageLoader);
                }
            }
        } else {
            // With the list showing, the selection is cleared and the base class decides through
            // its two-press toast.
            selectedIssuePosition = -1;
            eventHandled = super.onBackButtonPressedEventHandled();
        }
        return eventHandled;
    }
}
