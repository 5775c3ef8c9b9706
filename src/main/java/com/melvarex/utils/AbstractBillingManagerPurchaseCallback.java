/*
 * Turns billing results into statistic tags and stored purchase records, then hands control to
 * hooks a subclass must implement. Both constructors call init, so each callback fetches the
 * shared data holder and the secure data handler once, when it is built. The issue given to the
 * constructor supplies the content name, content id, product id and item type used for single-item
 * purchases. On success the tags are sent first, then the purchase is recorded, and the subclass
 * hook runs last; a subscription result updates the matching store subscriptions before
 * subscribedForAPeriod runs.
 */
package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StoreSubscription;

public abstract class AbstractBillingManagerPurchaseCallback implements BillingManager.BillingManagerPurchaseCallback {

	// *********************************************************
	// ATTRIBUTES
	// *********************************************************

	private SecureDataHandler secureDataHandler;
	private GenericMagDataHolder genericMagDataHolder;
	private Issue issue;
	
	// *********************************************************
	// CONSTRUCTORS
	// *********************************************************
	
	public AbstractBillingManagerPurchaseCallback() {
		super();
		init();
	}
	
	public AbstractBillingManagerPurchaseCallback(Issue issue) {
		super();
		this.issue = issue;
		init();
	}
	
	// *********************************************************
	// INITIALIZATION
	// *********************************************************

	private void init() {
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();	
	}	
	
	// *********************************************************
	// CLASS METHODS
	// *********************************************************

	@Override
	public void onPurchaseFailedWithMessage(BillingManager.PurchaseItemType purchaseItemType, String message) {
		// Consumable and managed failures are reported as an edition purchase failure with the
		// issue's content name; any other item type besides subscription, including null, sends
		// nothing.
		if (purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE || purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
			// Category is the menu action last stored in the shared holder, such as the one
			// BannerManager records when a category entry is shown.
			String categoryEntryAction = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction ;
			// Two separate tags are built so that only the second statistic type carries the
			// navigation type and the category name.
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.PURCHASE_EDITION_FAILURE)
					.withContentName(issue.contentName),
					StatisticConstants.StatisticType.FLURRY) ;
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.PURCHASE_EDITION_FAILURE)
					.withXitiType(StatisticConstants.XitiType.navigation)
					.withCategoryName(categoryEntryAction)
					.withContentName(issue.contentName),
					StatisticConstants.StatisticType.XITI) ;
		} else if (purchaseItemType == BillingManager.PurchaseItemType.SUBSCRIPTION) {
			// A subscription failure has no content or category, so a single builder is sent to
			// both statistic types.
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_FAILURE).withXitiType(StatisticConstants.XitiType.navigation), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) ;
		}

	}
	
	@Override
	public void onSingleItemPurchaseSucceded() {

		String categoryEntryAction = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction ;
		StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.PURCHASE_EDITION_SUCCESS)
			.withContentName(issue.contentName),
			StatisticConstants.StatisticType.FLURRY) ;
		StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.PURCHASE_EDITION_SUCCESS)
			.withXitiType(StatisticConstants.XitiType.navigation)
			.withCategoryName(categoryEntryAction)
			.withContentName(issue.contentName),
			StatisticConstants.StatisticType.XITI) ;

		// Consumables are recorded by content id and managed products by product id; a
		// subscription item type records nothing here.
		if (issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
			secureDataHandler.addConsumableProductContentId(issue.contentId);
		} else if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
			secureDataHandler.addManagedProductContentId(issue.productId);
		}

		// The subclass hook runs only after the purchase has been recorded.
		singleItemPurchaseSucceded();

	}

	@Override
	public void onSubscribedForAPeriod(String subscriptionProductId, String subscribedOnDateString, String subscriptionEndStringDate) {

		// Stays empty when a matching subscription is neither monthly nor yearly, so its tag then
		// carries an empty subscription type.
		String subsType = "";

		// Every subscription whose product id matches is updated, so duplicates each get the
		// dates, each get stored and each send a tag; TextUtils.equals also matches two null ids.
		for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {

			if (TextUtils.equals(subscription.productId, subscriptionProductId)) {

				subscription.startDate = subscribedOnDateString;
				subscription.endDate = subscriptionEndStringDate;

				if (subscription.periodicity == StoreSubscription.Periodicity.MONTHLY) {
					secureDataHandler.setMonthlySubscription(subscription);
					subsType = StoreSubscription.Periodicity.MONTHLY.toString() ;
				} else if (subscription.periodicity == StoreSubscription.Periodicity.YEARLY) {
					secureDataHandler.setYearlySubscription(subscription);
					subsType = StoreSubscription.Periodicity.YEARLY.toString() ;
				}

				// Sent once per matching subscription; with no match, no success tag is sent.
				StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_SUCCESS)
						.withXitiType(StatisticConstants.XitiType.navigation)
						.withSubscriptionType(subsType),
						StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) ;
			}
		}

		// Called even when no subscription in the list matched.
		subscribedForAPeriod(subscribedOnDateString, subscriptionEndStringDate);
	}	
	
	public abstract void singleItemPurchaseSucceded();
	
	public abstract void subscribedForAPeriod(String startDateString, String endDateString);
}
