/*
 * Opens the corporate contents screen for one menu entry after fetching its content from a web
 * service. Timing against the sliding menu matches the other menu commands: landscape fetches at
 * once, and portrait closes the menu and fetches either now or from onClosed, with
 * contentIsAlreadyShown blocking a second run. showContent builds the request and stores the
 * fragment tag in a field. The web service callback later reads that tag and the entry to put a
 * CorporateContentsScreenFragment into the contents frame, on success and on error alike.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.WebserviceProxy;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CorporateCommand implements SlidingMenu.OnClosedListener {

	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	private MenuEntry menuEntry;
	/**
	 * Set by showContent before the request goes out; the callbacks read it when they replace the
	 * frame.
	 */
	private String tag;
	Context context;
	private BillingManager billingManager;
	private SecureDataHandler secureDataHandler;

	/**
	 * Both outcomes end with the corporate screen shown; only the error path adds a toast.
	 */
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int taskCode,
				JSONObject responseJsonObject) {

			FetchContentJSONParser.parseJson(responseJsonObject);

			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.contents_frame,
							new CorporateContentsScreenFragment(
									menuEntry.entryAction), tag).commit();
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode,
				int errorCode) {
			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.contents_frame,
							new CorporateContentsScreenFragment(
									menuEntry.entryAction), tag).commit();
			// The screen is still shown on failure, and the toast tells the user the content could
			// not be opened.
			Toast.makeText(context.getApplicationContext(),
					context.getString(R.string.failed_to_open_kiosque),
					Toast.LENGTH_LONG).show();
		}
	};

	BillingManager.BillingManagerRequestPricesCallback billingManagerRequestPricesCallback = new BillingManager.BillingManagerRequestPricesCallback() {

		@Override
		public void onPricesQueryFinished(Map<String, String> pricesMap) {
			secureDataHandler.addPricesToMap(pricesMap);
			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.contents_frame,
							new CorporateContentsScreenFragment(
									menuEntry.entryAction), tag).commit();
		}
	};

	public CorporateCommand(Context context, MenuEntry menuEntry) {
		super();
		this.context = context;
		this.menuEntry = menuEntry;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}

		billingManager = GenericMagDataHolder.getSharedInstance()
				.getBillingManager();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
	}

	/**
	 * In portrait, true defers the fetch to onClosed; false fetches right away and sets the flag,
	 * so the later onClosed does nothing.
	 */
	public void executeAfterMenuCloded(boolean waitTillMenuClosed) {
		if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			showContent();
		} else if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			}
			if (!waitTillMenuClosed) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	@Override
	public void onClosed() {
		if (!contentIsAlreadyShown) {
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	private void showContent() {
		tag = GenericConst.CORPORATE_SCREEN_FRAGMENT_TAG
				+ menuEntry.entryAction;

		// The request carries one parameter, the kiosque id, which is taken from the entry's
		// action.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID,
				menuEntry.entryAction));

		// The proxy delivers either the JSON object or the error to webserviceProxyCallback, which
		// then builds the screen.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context,
				GenericConst.FETCH_CONTENTS_URL)
				.withParameters(nameValuePairs)
				.responseIsToBeSavedLocally(true)
				.responseCallback(webserviceProxyCallback).build();
		webserviceProxy.callWebservice();
	}

	private void getPricesOfIssuesAndSubscriptions() {
		ArrayList<String> issuesProductIds = new ArrayList<String>();
		for (Issue issue : menuEntry.getIssuesArrayList()) {
			issuesProductIds.add(issue.productId);
		}
		billingManager.requestPricesFromGooglePlayByProductIds(
				issuesProductIds, "inapp",
				billingManagerRequestPricesCallback);
	}

}
