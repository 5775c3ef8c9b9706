/*
 * Connects an issue details screen to the download queue, the store billing and statistics tagging
 * for one selected issue and its optional supplement. fillIssueDetailsViewWithData must run first:
 * it sets selectedIssue, which every other method reads, and it registers a billing callback for
 * that issue. A button click reaches the view callback, which branches on the button's state. That
 * state leads to a connection check and a queued download, a cancel, opening the reader, or the
 * purchase popup. A successful purchase returns through the billing callback, which hides the
 * popup and queues the download. showProgressBarsAndSetButtonState rebuilds every button and
 * progress bar from ownership and the download manager's state.
 */
package com.melvarex.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingManager.PurchaseItemType;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.SubscriptionCommand.SubscriptionSection;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AppParameters.SubscriptionType;
import com.melvarex.model.Issue;
import com.melvarex.model.Issue.PartToDownload;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.StoreSubscription.Periodicity;
import com.melvarex.utils.AbstractBillingManagerPurchaseCallback;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.ConnectionChecker.ConnectionCheckerCallback;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.DownloadIssueManager.DownloadPriority;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.Utils;
import com.melvarex.views.BuyIssuePopup;
import com.melvarex.views.BuyIssuePopup.BuyIssuePopupBuilder;
import com.melvarex.views.BuyIssuePopup.BuyIssuePopupCallback;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.views.IssueDetailsView.IssueDetailsViewAdapter;
import com.melvarex.views.IssueDetailsView.IssueDetailsViewCallback;
import com.melvarex.views.IssueDetailsView.IssueState;
import com.melvarex.views.IssueDetailsView.IssueType;

/**
 * Holds the selected issue and the popup between a click and the billing answer, so that one
 * instance serves one details view.
 */
public class IssueDetailsViewController {
	
	/**
	 * Both layouts (issueLayout, supplementLayout) and the adapter reached through this view get
	 * their bars, overlays and button states from this class.
	 */
	private IssueDetailsView issueDetailsView;
	
	/**
	 * Null until showPurchasePopup builds one; each later call replaces it, and the billing
	 * callback hides the most recent one.
	 */
	private BuyIssuePopup buyIssuePopup;
	/** The field keeps the command, whose answer callback the web service holds weakly, until the answer has come. */
	private ReadIssueCommand readIssueCommand;
	
	/**
	 * Shared singletons fetched once in the constructor; the queue, ownership checks and prices
	 * all go through them.
	 */
	private DownloadIssueManager fileManager;
	private GenericMagDataHolder genericMagDataHolder;
	private BillingManager billingManager;
	private SecureDataHandler secureDataHandler;
	
	/**
	 * Replaced on each fill with one bound to the newly shown issue, so purchase results apply to
	 * the issue on screen.
	 */
	private ConcreteBillingManagerPurchaseCallback concreteBillingManagerPurchaseCallback; 
	
	private Issue selectedIssue;
	/**
	 * Read only by showPurchasePopup, where index 0 is the one case that also offers subscription
	 * prices.
	 */
	private int selectedIssueIndex;
	
	/**
	 * Instance field initializers run before this body, so issueDetailsViewCallback is already
	 * built when it is handed to the view here.
	 */
	public IssueDetailsViewController(IssueDetailsView issueDetailsView){
		this.issueDetailsView = issueDetailsView;
		issueDetailsView.setIssueDetailsViewCallback(issueDetailsViewCallback);
		
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		
		fileManager = DownloadIssueManager.getFileManagerSharedInstance();
		billingManager = genericMagDataHolder.getBillingManager();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
	}
	
	/**
	 * Builds a fresh adapter from the issue, passes it to the view, then recomputes button states;
	 * call this before any other method that reads selectedIssue.
	 */
	public void fillIssueDetailsViewWithData(Issue issue,int selectedIssueIndex){
		selectedIssue = issue;
		this.selectedIssueIndex = selectedIssueIndex;
		
		concreteBillingManagerPurchaseCallback = new ConcreteBillingManagerPurchaseCallback(issue);
		// The billing manager keeps one callback at a time, so showing a new issue redirects later
		// purchase answers to it.
		billingManager.setBillingManagerCallback(concreteBillingManagerPurchaseCallback);
		
		IssueDetailsViewAdapter adapter = issueDetailsView.new IssueDetailsViewAdapter();
		adapter.issueDescription = issue.description;
		
		// The HD cover is used unless it is null or empty; for example, coverURLHD "" with
		// coverURL set falls back to coverURL.
		if(issue.coverURLHD != null && !issue.coverURLHD.equals("")){
			adapter.issueCoverURL = issue.coverURLHD;
		}else{
			adapter.issueCoverURL = issue.coverURL;
		}
		
		adapter.issueCoverTimestamp = issue.coverTimestamp;
		
		//manage cancel button ui if an issue is on queue or downloading
		if(fileManager.isIssueInPendingQueue(issue) || fileManager.isIssueDownloading(issue)){
			adapter.issueState = IssueState.CANCEL;
		}
		
		// Without a supplement, none of the supplement fields are set.
		adapter.showSupplement = (issue.supplement!=null);
		if(adapter.showSupplement){
			
			adapter.supplementDescription = issue.supplement.description;
			
			if(issue.supplement.coverURLHD != null && !issue.supplement.coverURLHD.equals("")){
				adapter.supplementCoverURL = issue.supplement.coverURLHD;
			}else{
				adapter.supplementCoverURL = issue.supplement.coverURL;
			}
			
			adapter.supplementCoverTimestamp = issue.supplement.coverTimestamp;
			
			//manage cancel button ui if an supplement is on queue or downloading
			if(fileManager.isIssueInPendingQueue(issue.supplement) || fileManager.isIssueDownloading(issue.supplement)){
				adapter.supplementState = IssueState.CANCEL;
			}
		}
		
		issueDetailsView.fillIssueDetailsViewWithData(adapter);
		// Runs after the view is filled so the state changes land on the content just shown.
		showProgressBarsAndSetButtonState();
	}
	
	public Issue getSelectedIssue(){
		return selectedIssue;
	}
	
	
	/**
	 * Both values are truncated to int, so 42.9 shows as 42. The same pair feeds the supplement's
	 * bars whenever the supplement is downloading. The secondary bar is touched only for content
	 * with enrichments.
	 */
	public void updateProgressBars(double editionProgress,double enrichmentsProgress){
		
		if(fileManager.isIssueDownloading(selectedIssue)){
			issueDetailsView.issueLayout.setIssuePrimaryProgressBarProgress((int)editionProgress);
			if(selectedIssue.hasEnrichments){
				issueDetailsView.issueLayout.setIssueSecondaryProgressBarProgress((int)enrichmentsProgress);
			}
		}
		
		if(selectedIssue.supplement!=null && fileManager.isIssueDownloading(selectedIssue.supplement)){
			issueDetailsView.supplementLayout.setIssuePrimaryProgressBarProgress((int)editionProgress);
			if(selectedIssue.supplement.hasEnrichments){
				issueDetailsView.supplementLayout.setIssueSecondaryProgressBarProgress((int)enrichmentsProgress);
			}
		}
	}
	
	/**
	 * Order matters: showPriceIfissueNotOwned first sets BUY or DOWNLOAD, then the download checks
	 * may override it. Example: an owned issue already on the device goes DOWNLOAD, then READ. An
	 * unowned issue that is not queued keeps BUY. Nothing happens while no issue is selected.
	 */
	public void showProgressBarsAndSetButtonState(){
		
		if(selectedIssue!=null){
			
				showPriceIfissueNotOwned();
				
				// Cleared first so that only the pending-queue branch turns the overlay back on.
				issueDetailsView.issueLayout.setWaitingToDownloadOverlay(false);
				
				// Downloading is tested before pending and on-device, so an active download always
				// shows CANCEL with visible bars.
				if(fileManager.isIssueDownloading(selectedIssue)){
					issueDetailsView.issueLayout.showIssuePrimaryProgressBar(true);
					if(selectedIssue.hasEnrichments){
						issueDetailsView.issueLayout.showIssueSecondaryProgressBar(true);
					}
					issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.CANCEL);
					
				}else if(fileManager.isIssueInPendingQueue(selectedIssue)){
					issueDetailsView.issueLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.issueLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.issueLayout.setWaitingToDownloadOverlay(true);
					
					issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.CANCEL);
				}else if(fileManager.isIssueOnDevice(selectedIssue)){
					issueDetailsView.issueLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.issueLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.READ);
				}else{
					issueDetailsView.issueLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.issueLayout.showIssueSecondaryProgressBar(false);
					
				}
		
			// The supplement tests whether it is on the device before it tests downloading, the
			// reverse of the issue's order.
			if(selectedIssue.supplement != null){
				
				issueDetailsView.supplementLayout.setWaitingToDownloadOverlay(false);
				
				if(fileManager.isIssueOnDevice(selectedIssue.supplement)){
					issueDetailsView.supplementLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.supplementLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.READ);
				}else if(fileManager.isIssueDownloading(selectedIssue.supplement)){
					issueDetailsView.supplementLayout.showIssuePrimaryProgressBar(true);
					if(selectedIssue.supplement.hasEnrichments){
						issueDetailsView.supplementLayout.showIssueSecondaryProgressBar(true);
					}
					issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.CANCEL);
				}else if(fileManager.isIssueInPendingQueue(selectedIssue.supplement)){
					issueDetailsView.supplementLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.supplementLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.supplementLayout.setWaitingToDownloadOverlay(true);
					issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.CANCEL);
				}else{
					issueDetailsView.supplementLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.supplementLayout.showIssueSecondaryProgressBar(false);
				}
			}
		}
	}
	
	/**
	 * A paid issue on a non-free device that is not owned under the current menu action gets BUY
	 * with its store price, and the supplement state is left as it was. Every other case sets
	 * DOWNLOAD on both buttons.
	 */
	private void showPriceIfissueNotOwned() {
		
		if(!AppParameters.IS_FREE_DEVICE && !selectedIssue.isFree){
			if(!secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, selectedIssue)){
				issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.BUY,secureDataHandler.getPriceForProductId(selectedIssue.productId));
			}else{
				issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.DOWNLOAD);
				issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.DOWNLOAD);
			}
		}else{
			issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.DOWNLOAD);
			issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.DOWNLOAD);
		}
	}
	
	
	/**
	 * Branches on the state of the clicked button. getCurrentIssueType decides whether the issue
	 * or its supplement is the target.
	 */
	IssueDetailsViewCallback issueDetailsViewCallback = new IssueDetailsViewCallback() {
		
		@Override
		public void onButtonClicked(IssueState issueState) {
			if(issueState == IssueState.BUY){
				showPurchasePopup();
			}else if(issueState == IssueState.DOWNLOAD){
				// A connection check runs before the download. Both outcomes queue it; the
				// disconnected path also shows the no-network toast.
				ConnectionChecker connectionChecker = new ConnectionChecker(issueDetailsView.getContext());
				connectionChecker.setConnectionCheckerCallback(new ConnectionCheckerCallback() {
					
					@Override
					public void deviceIsDisconnected() {
						launchIssueDownload();
						Toast.makeText(issueDetailsView.getContext().getApplicationContext(),issueDetailsView.getContext().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void deviceIsConnected() {
						launchIssueDownload();
					}
				});
				connectionChecker.execute();
			}else if(issueState == IssueState.CANCEL){
				
				// Cancel tags statistics only for the main issue. Both branches cancel, hide the
				// bars and overlay, and return the button to DOWNLOAD.
				if(issueDetailsView.getCurrentIssueType() == IssueType.ISSUE){
					
					//Statistics
					String win = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
					// One event is sent twice: once to Flurry with the content name, and once to
					// XITI with the menu action as category.
					StatisticManager.sendTag
					 	(
					 		new TagBuilder(StatisticConstants.DOWNLOAD_EDITION_CANCEL)
					 			.withContentName(selectedIssue.contentName),
					 		StatisticConstants.StatisticType.FLURRY
					 	);
					
					StatisticManager.sendTag
				 	(
				 		new TagBuilder(StatisticConstants.DOWNLOAD_EDITION_CANCEL)
				 			.withXitiType(XitiType.navigation)
				 			.withCategoryName(win)
				 			.withContentName(selectedIssue.contentName),
				 		StatisticConstants.StatisticType.XITI
				 	);
					
					fileManager.cancelDownload(selectedIssue);
					issueDetailsView.issueLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.issueLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.issueLayout.setWaitingToDownloadOverlay(false);
					
					issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.DOWNLOAD);
				}else{
					fileManager.cancelDownload(selectedIssue.supplement);
					
					issueDetailsView.supplementLayout.showIssuePrimaryProgressBar(false);
					issueDetailsView.supplementLayout.showIssueSecondaryProgressBar(false);
					issueDetailsView.supplementLayout.setWaitingToDownloadOverlay(false);
					
					issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.DOWNLOAD);
				}
			}else if(issueState == IssueState.READ){
				
				//Statistics
				String win = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
				// The Flurry tag also carries the publication date; the XITI tag carries the menu
				// action instead.
				StatisticManager.sendTag
			 	(
			 		new TagBuilder(StatisticConstants.EDITION_READ_CONTENT)
			 			.withContentName(selectedIssue.contentName)
			 			.withContentDate(selectedIssue.publicationDate),
			 		StatisticConstants.StatisticType.FLURRY
			 	);
				
				StatisticManager.sendTag
			 	(
			 		new TagBuilder(StatisticConstants.EDITION_READ_CONTENT)
			 			.withXitiType(XitiType.action)
			 			.withCategoryName(win)
			 			.withContentName(selectedIssue.contentName),
			 		StatisticConstants.StatisticType.XITI
			 	);
				
				
				// A new command is built on each READ click and opens either the issue or its
				// supplement, depending on the current tab.
				readIssueCommand = new ReadIssueCommand(issueDetailsView.getContext());
				if(issueDetailsView.getCurrentIssueType() == IssueType.ISSUE){
					readIssueCommand.execute(selectedIssue);
				}else{
					readIssueCommand.execute(selectedIssue.supplement);
				}
			}
		}

		// Queues the selected content and ends by recomputing all states through
		// showProgressBarsAndSetButtonState.
		private void launchIssueDownload() {
			if(issueDetailsView.getCurrentIssueType() == IssueType.ISSUE){
				
				//Statistics
				String win = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
				StatisticManager.sendTag
			 	(
			 		new TagBuilder(StatisticConstants.DOWNLOAD_EDITION)
					 	.withContentName(selectedIssue.contentName)
					 	.withContentDate(selectedIssue.publicationDate),
			 		StatisticConstants.StatisticType.FLURRY
			 	);
				StatisticManager.sendTag
			 	(
			 		new TagBuilder(StatisticConstants.DOWNLOAD_EDITION) 
			 			.withXitiType(XitiType.action)
				 		.withCategoryName(win)
				 		.withContentName(selectedIssue.contentName),
			 		StatisticConstants.StatisticType.XITI
			 	);
				
				// Both edition and enrichments are requested. A false return shows the
				// download-manager activation popup, yet the button still moves to CANCEL.
				if( !fileManager.addIssueToDownloadQueue(selectedIssue, DownloadPriority.NORMAL,PartToDownload.BOTH)){
					Utils.showDownloadManagerActivationPopup(issueDetailsView.getContext());
				}
				
				issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.CANCEL);
			}else if(issueDetailsView.getCurrentIssueType() == IssueType.SUPPLEMENT){
				
				// A supplement is downloadable only under the same terms as its parent issue: a
				// free device, a free issue, or an owned issue.
				if(AppParameters.IS_FREE_DEVICE  || selectedIssue.isFree
						|| secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, selectedIssue)){
					if( !fileManager.addIssueToDownloadQueue(selectedIssue.supplement, DownloadPriority.NORMAL,PartToDownload.BOTH)){
						Utils.showDownloadManagerActivationPopup(issueDetailsView.getContext());
					}
					issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.CANCEL);
				}else{
					
					// Otherwise a dialog asks the user to buy the issue, and its OK button opens
					// the purchase popup.
					AlertDialog.Builder popUpBuilder = new AlertDialog.Builder(issueDetailsView.getContext());
					popUpBuilder.setTitle(issueDetailsView.getContext().getString(R.string.app_name));
					popUpBuilder.setMessage(issueDetailsView.getContext().getString(R.string.buy_issue_to_access_supplement));
					popUpBuilder.setIcon(R.drawable.ic_launcher);
					popUpBuilder.setPositiveButton(issueDetailsView.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPurchasePopup();
						}
					});
					popUpBuilder.show();
				}
			}
			showProgressBarsAndSetButtonState();
		}

		// Shows the unit price and, for the item at index 0 when subscriptions exist, the monthly
		// and yearly prices. If several subscriptions share a periodicity, the last one in the
		// list sets the price.
		private void showPurchasePopup() {
			BuyIssuePopupBuilder buyIssuePopupBuilder = new BuyIssuePopupBuilder(issueDetailsView);
			
			buyIssuePopupBuilder.oneUnitPrice(secureDataHandler.getPriceForProductId(selectedIssue.productId));
			buyIssuePopupBuilder.buyIssuePopupCallback(buyIssuePopupCallback);
			
			if(selectedIssueIndex == 0 && !genericMagDataHolder.subscriptionsList.isEmpty()){
				for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList){
					if(subscription.periodicity == Periodicity.MONTHLY){
						buyIssuePopupBuilder.monthlySubscriptionPrice(secureDataHandler.getPriceForProductId(subscription.productId));
					}else if(subscription.periodicity == Periodicity.YEARLY){
						buyIssuePopupBuilder.yearlySubscriptionPrice(secureDataHandler.getPriceForProductId(subscription.productId));
					}
				}
			}
			
			// The already-member button appears only when the app's subscription type is EDITOR.
			buyIssuePopupBuilder.showAlreadyMemeberButton(AppParameters.SUBSCRIPTION_TYPE==SubscriptionType.EDITOR);
			
			buyIssuePopup = buyIssuePopupBuilder.build();
			buyIssuePopup.showBuyIssuePopup();
		}
	};
	
	/**
	 * The popup's actions start store purchases; their results arrive at
	 * ConcreteBillingManagerPurchaseCallback.
	 */
	BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupCallback() {
		
		// Every YEARLY entry in the list starts a purchase and a tag, and an empty list or no
		// yearly entry does nothing.
		@Override
		public void onOneYearSubscribeClicked() {
			for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList){
				if(subscription.periodicity == Periodicity.YEARLY){
					billingManager.purchaseItem(subscription.productId,PurchaseItemType.SUBSCRIPTION);
					
					StatisticManager.sendTag
				 	(
				 		new TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE) 
					 		.withXitiType(XitiType.action),
				 		StatisticConstants.StatisticType.FLURRY, 
				 		StatisticConstants.StatisticType.XITI
				 	);
				}
			}
		}
		
		// Same as the yearly case, but for each MONTHLY subscription.
		@Override
		public void onOneMonthSubscribeClicked() {
			for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList){
				if(subscription.periodicity == Periodicity.MONTHLY){
					billingManager.purchaseItem(subscription.productId,PurchaseItemType.SUBSCRIPTION);
					
					StatisticManager.sendTag
				 	(
				 		new TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE) 
					 		.withXitiType(XitiType.action),
				 		StatisticConstants.StatisticType.FLURRY,
				 		StatisticConstants.StatisticType.XITI
				 	);
				}
			}
		}
		
		@Override
		public void onBuySingleItemClicked() {
			
			
			// The issue's own purchaseItemType is passed, unlike the subscription buttons, which
			// always pass SUBSCRIPTION.
			billingManager.purchaseItem(selectedIssue.productId, selectedIssue.purchaseItemType);
			
			String win = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
			StatisticManager.sendTag
		 	(
		 		new TagBuilder(StatisticConstants.PURCHASE_EDITION) 
		 			.withContentName(selectedIssue.contentName)
		 			.withContentDate(selectedIssue.publicationDate),
		 		StatisticConstants.StatisticType.FLURRY
		 	);
			
			StatisticManager.sendTag
		 	(
		 		new TagBuilder(StatisticConstants.PURCHASE_EDITION) 
			 		.withXitiType(XitiType.action)
			 		.withCategoryName(win)
			 		.withContentName(selectedIssue.contentName),
		 		StatisticConstants.StatisticType.XITI
		 	);
		}
		
		@Override
		public void onAlreadyMemberButtonClicked() {
			// Opens the EDITOR subscription section through a command built with the view's
			// context.
			SubscriptionCommand subscriptionCommand = new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionSection.EDITOR);
			subscriptionCommand.execute();
		}
	};
	
	/**
	 * Re-checks ownership first, so nothing changes if the store result has not yet marked the
	 * issue as owned. On success, it queues both parts, shows the bars, and sets issue CANCEL and
	 * supplement DOWNLOAD.
	 */
	private void unlockIssueAndStartDownload(){
		
		if(secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, selectedIssue)){
			fileManager.addIssueToDownloadQueue(selectedIssue, DownloadPriority.NORMAL,PartToDownload.BOTH);
			issueDetailsView.issueLayout.showIssuePrimaryProgressBar(true);
			if(selectedIssue.hasEnrichments){
				issueDetailsView.issueLayout.showIssueSecondaryProgressBar(true);
			}
			
			issueDetailsView.issueDetailsViewAdapter.setIssueState(IssueState.CANCEL);
			issueDetailsView.issueDetailsViewAdapter.setSupplementState(IssueState.DOWNLOAD);
		}
	}
	
	/**
	 * Bound through its superclass to the issue shown when it was created. A subscription and a
	 * single purchase both hide the popup and then run unlockIssueAndStartDownload.
	 */
	private class ConcreteBillingManagerPurchaseCallback extends AbstractBillingManagerPurchaseCallback{
		
		public ConcreteBillingManagerPurchaseCallback(Issue _purchasedIssue){
			super(_purchasedIssue);
		}
		
		
		@Override
		public void subscribedForAPeriod(String startDate,String endDate) {
			buyIssuePopup.hidePopup();
			unlockIssueAndStartDownload();
		}

		@Override
		public void singleItemPurchaseSucceded() {
			buyIssuePopup.hidePopup();
			unlockIssueAndStartDownload();
		}
	}

}
