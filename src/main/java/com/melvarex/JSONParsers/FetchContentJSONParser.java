/*
 * Refreshes the issue lists of existing menu entries and the shared subscription list from one
 * content response. Each element of "Categories" is looked up by its name through
 * getMenuEntryByAction. The matched entry's issues are replaced by Issue objects built from
 * "categoryContents". Afterwards the "Subscription" array replaces the holder's subscriptions.
 */
package com.melvarex.JSONParsers;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {

	public static void parseJson(JSONObject jsonObjet) {
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		JSONArray categoriesJSONArray;
		JSONArray currentCategoryIssuesJSONArray;
		JSONObject currentCategoryJSONObject;
		JSONObject currentIssueJSONObject;

		String currentCategoryName;

		Issue currentIssue;

		try {

			categoriesJSONArray = jsonObjet.getJSONArray("Categories");

			for (int i = 0; i < categoriesJSONArray.length(); i++) {

				currentCategoryJSONObject = categoriesJSONArray.getJSONObject(i);

				currentCategoryName = currentCategoryJSONObject.getString("categoryName");
				currentCategoryIssuesJSONArray = currentCategoryJSONObject.getJSONArray("categoryContents");

				MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction(currentCategoryName);

				if (null == menuEntry) {
					// An unmatched category is skipped. Later categories and the Subscription
					// array are still processed.
					continue;
				}

				// Old issues are dropped only for matched categories; an empty categoryContents
				// array leaves the entry with no issues.
				if (!menuEntry.getIssuesArrayList().isEmpty()) {
					menuEntry.getIssuesArrayList().clear();
				}

				for (int j = 0; j < currentCategoryIssuesJSONArray.length(); j++) {

					// A malformed issue is logged and skipped, so its siblings are still added.
					try {
						currentIssueJSONObject = currentCategoryIssuesJSONArray.getJSONObject(j);

						currentIssue = new Issue();
						currentIssue.fillObjectFromJSON(currentIssueJSONObject);

						menuEntry.getIssuesArrayList().add(currentIssue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// If any category lacks categoryName or categoryContents, control jumps past this
			// point, so subscriptions are neither cleared nor refilled.
			JSONArray subscriptionJsonArray = jsonObjet.getJSONArray("Subscription");

			if (!genericMagDataHolder.subscriptionsList.isEmpty()) {
				genericMagDataHolder.subscriptionsList.clear();
			}

			for (int i = 0; i < subscriptionJsonArray.length(); i++) {
				StoreSubscription subscription = new StoreSubscription();
				subscription.fillObjectFromJSON(subscriptionJsonArray.getJSONObject(i));
				genericMagDataHolder.subscriptionsList.add(subscription);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
