/*
 * Builds and shows a purchase dialog offering a single-issue price, optional monthly and yearly
 * subscriptions and an optional already-member link. A nested builder collects the parent view,
 * price strings, flag and callback, and build() copies them into the popup. showBuyIssuePopup
 * inflates the layout, wires each button to one shared click listener that tells buttons apart by
 * their string tags, then shows a Dialog that hidePopup later dismisses. Clicks reach the callback
 * through a weak reference, so the popup does not keep the callback object alive.
 */
package com.melvarex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.los.R;

import java.lang.ref.WeakReference;

public class BuyIssuePopup {

	/**
	 * Held weakly so the popup never keeps the receiver reachable; every click checks get() before
	 * calling back, and a cleared reference makes the click do nothing.
	 */
	private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

	private View parentView;
	private Dialog alertDialog;

	private RelativeLayout singleIssuePriceButton;
	private TextView singleIssuePriceTextView;
	private RelativeLayout subscriptionOneMonthButton;
	private TextView subscriptionOneMonthPriceTextView;
	private RelativeLayout subscriptionOneYearButton;
	private TextView subscriptionOneYearPriceTextView;
	private TextView alreadyMemberButton;
	private LinearLayout alreadyMemberButtonLayout;

	/**
	 * Price strings are shown exactly as given. A null monthly or yearly price hides that button,
	 * while oneUnitPrice is always written to its text view.
	 */
	private String oneUnitPrice;
	private String monthlySubscriptionPrice;
	private String yearlySubscriptionPrice;
	private boolean showAlreadyMemeberButton;

	/**
	 * Each tag is set together with the listener on its button, so every view that reaches
	 * onClickListener carries one of these strings.
	 */
	private static final String SINGLE_ISSUE_PRICE_BUTTON_TAG = "single_issue_price_button";
	private static final String SUBSCRIPTION_ONE_MONTH_BUTTON_TAG = "subscription_one_month_button";
	private static final String SUBSCRIPTION_ONE_YEAR_BUTTON_TAG = "subscription_one_year_button";
	private static final String ALREADY_MEMBER_BUTTON_TAG = "already_member_button";

	/**
	 * Routes a click by the view's tag. Only the already-member click dismisses the dialog itself,
	 * and it does so before notifying. Purchase clicks leave the dialog open, so the caller closes
	 * it with hidePopup.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (buyIssuePopupCallbackWeakReference.get() != null) {
				if (TextUtils.equals(v.getTag().toString(), SINGLE_ISSUE_PRICE_BUTTON_TAG)) {
					buyIssuePopupCallbackWeakReference.get().onBuySingleItemClicked();
				} else if (TextUtils.equals(v.getTag().toString(), SUBSCRIPTION_ONE_MONTH_BUTTON_TAG)) {
					buyIssuePopupCallbackWeakReference.get().onOneMonthSubscribeClicked();
				} else if (TextUtils.equals(v.getTag().toString(), SUBSCRIPTION_ONE_YEAR_BUTTON_TAG)) {
					buyIssuePopupCallbackWeakReference.get().onOneYearSubscribeClicked();
				} else if (TextUtils.equals(v.getTag().toString(), ALREADY_MEMBER_BUTTON_TAG)) {
					alertDialog.dismiss();
					buyIssuePopupCallbackWeakReference.get().onAlreadyMemberButtonClicked();
				}
			}
		}
	};

	private BuyIssuePopup(BuyIssuePopupBuilder buyIssuePopupBuilder) {
		this.parentView = buyIssuePopupBuilder.parentView;
		this.oneUnitPrice = buyIssuePopupBuilder.oneUnitPrice;
		this.monthlySubscriptionPrice = buyIssuePopupBuilder.monthlySubscriptionPrice;
		this.yearlySubscriptionPrice = buyIssuePopupBuilder.yearlySubscriptionPrice;
		this.showAlreadyMemeberButton = buyIssuePopupBuilder.showAlreadyMemeberButton;
		this.buyIssuePopupCallbackWeakReference = buyIssuePopupBuilder.buyIssuePopupCallbackWeakReference;
	}

	/**
	 * Each call inflates a fresh layout and creates a new Dialog that replaces alertDialog, so
	 * hidePopup acts only on the latest one. The view is inflated without a parent because the
	 * Dialog supplies its own window.
	 */
	public void showBuyIssuePopup() {
		View buyIssuePopupView = ((LayoutInflater) parentView.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.buy_issue_popup_layout, null);

		if (buyIssuePopupView != null) {
			configureSingleIssuePriceButton(buyIssuePopupView);
			configureSubscriptionOneMonthButton(buyIssuePopupView);
			configureSubscriptionOneYearButton(buyIssuePopupView);
			configureAlreadyMemberButton(buyIssuePopupView);

			alertDialog = new Dialog(parentView.getContext());
			alertDialog.getWindow().setWindowAnimations(R.style.BuyIssuePopupAnim);
			// The title feature is requested before setContentView because Android rejects window
			// feature requests once content has been set.
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setContentView(buyIssuePopupView);
			// A transparent window background lets the layout's own shape show in place of the
			// default dialog frame.
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertDialog.show();
		}
	}

	private void configureSingleIssuePriceButton(View buyIssuePopupView) {
		singleIssuePriceButton = (RelativeLayout) buyIssuePopupView.findViewById(R.id.single_issue_price_button);
		singleIssuePriceButton.setTag(SINGLE_ISSUE_PRICE_BUTTON_TAG);
		singleIssuePriceButton.setOnClickListener(onClickListener);
		singleIssuePriceTextView = (TextView) singleIssuePriceButton.findViewById(R.id.single_issue_price_text_view);
		singleIssuePriceTextView.setText(oneUnitPrice);
	}

	private void configureSubscriptionOneMonthButton(View buyIssuePopupView) {
		subscriptionOneMonthButton = (RelativeLayout) buyIssuePopupView
				.findViewById(R.id.subscription_one_month_button);
		// A null price sets the button GONE, which removes its space. It also leaves the button
		// untagged and without a listener, so it cannot send a click.
		if (monthlySubscriptionPrice != null) {
			subscriptionOneMonthButton.setTag(SUBSCRIPTION_ONE_MONTH_BUTTON_TAG);
			subscriptionOneMonthButton.setOnClickListener(onClickListener);
			subscriptionOneMonthPriceTextView = (TextView) subscriptionOneMonthButton
					.findViewById(R.id.subscription_one_month_price_text_view);
			subscriptionOneMonthButton.setVisibility(View.VISIBLE);
			subscriptionOneMonthPriceTextView.setText(monthlySubscriptionPrice);
		} else {
			subscriptionOneMonthButton.setVisibility(View.GONE);
		}
	}

	private void configureSubscriptionOneYearButton(View buyIssuePopupView) {
		subscriptionOneYearButton = (RelativeLayout) buyIssuePopupView.findViewById(R.id.subscription_one_year_button);
		if (yearlySubscriptionPrice != null) {
			subscriptionOneYearButton.setTag(SUBSCRIPTION_ONE_YEAR_BUTTON_TAG);
			subscriptionOneYearButton.setOnClickListener(onClickListener);
			subscriptionOneYearPriceTextView = (TextView) subscriptionOneYearButton
					.findViewById(R.id.subscription_one_year_price_text_view);
			subscriptionOneYearButton.setVisibility(View.VISIBLE);
			subscriptionOneYearPriceTextView.setText(yearlySubscriptionPrice);
		} else {
			subscriptionOneYearButton.setVisibility(View.GONE);
		}
	}

	private void configureAlreadyMemberButton(View buyIssuePopupView) {
		alreadyMemberButton = (TextView) buyIssuePopupView.findViewById(R.id.already_member_button);
		if (showAlreadyMemeberButton) {
			alreadyMemberButton.setTag(ALREADY_MEMBER_BUTTON_TAG);
			alreadyMemberButton.setOnClickListener(onClickListener);
		} else {
			// When hidden, the whole surrounding layout is set GONE rather than only the text, so
			// its space disappears too.
			alreadyMemberButtonLayout = (LinearLayout) buyIssuePopupView.findViewById(R.id.already_member_button_layout);
			alreadyMemberButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * alertDialog is assigned only in showBuyIssuePopup, so this must follow a show call.
	 */
	public void hidePopup() {
		alertDialog.dismiss();
	}

	public interface BuyIssuePopupCallback {
		void onBuySingleItemClicked();

		void onOneMonthSubscribeClicked();

		void onOneYearSubscribeClicked();

		void onAlreadyMemberButtonClicked();
	}

	/**
	 * Unset fields stay null or false, which means no monthly or yearly button and no
	 * already-member row. A callback must be supplied, because onClickListener reads the weak
	 * reference without a null check on the reference itself.
	 */
	public static class BuyIssuePopupBuilder {
		private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

		private View parentView;

		private String oneUnitPrice;
		private String monthlySubscriptionPrice;
		private String yearlySubscriptionPrice;
		private boolean showAlreadyMemeberButton;

		public BuyIssuePopupBuilder(View parentView) {
			this.parentView = parentView;
		}

		public BuyIssuePopupBuilder oneUnitPrice(String oneUnitPrice) {
			this.oneUnitPrice = oneUnitPrice;
			return this;
		}

		public BuyIssuePopupBuilder monthlySubscriptionPrice(String monthlySubscriptionPrice) {
			this.monthlySubscriptionPrice = monthlySubscriptionPrice;
			return this;
		}

		public BuyIssuePopupBuilder yearlySubscriptionPrice(String yearlySubscriptionPrice) {
			this.yearlySubscriptionPrice = yearlySubscriptionPrice;
			return this;
		}

		public BuyIssuePopupBuilder showAlreadyMemeberButton(boolean showAlreadyMemeberButton) {
			this.showAlreadyMemeberButton = showAlreadyMemeberButton;
			return this;
		}

		public BuyIssuePopupBuilder buyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
			// Wraps the callback weakly, so the caller must keep its own strong reference for
			// clicks to be delivered.
			this.buyIssuePopupCallbackWeakReference = new WeakReference<BuyIssuePopupCallback>(buyIssuePopupCallback);
			return this;
		}

		public BuyIssuePopup build() {
			return new BuyIssuePopup(this);
		}
	}
}
