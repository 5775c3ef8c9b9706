/*
 * Rebuilds the shared holder's list of associated applications from the "applications" array,
 * turning each element into an AssociatedApplication with five string fields.
 */
package com.melvarex.JSONParsers;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.AssociatedApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplicationsJSONParser {

    public static void parseJson(JSONObject jsonObjet) {

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        JSONArray associatedApplicationsArray;

        AssociatedApplication associatedApplication;

        try {
            // If this array is missing, the exception is thrown before the clear below, so the
            // previous list is left intact.
            associatedApplicationsArray = jsonObjet.getJSONArray("applications");

            if (!genericMagDataHolder.associatedApplicationsList.isEmpty()) {
                genericMagDataHolder.associatedApplicationsList.clear();
            }

            // Every field is required. An element lacking one aborts the loop and leaves the list
            // holding only the entries parsed before it.
            for (int i = 0; i < associatedApplicationsArray.length(); i++) {
                JSONObject currentApplicationJSONObject = associatedApplicationsArray.getJSONObject(i);
                associatedApplication = new AssociatedApplication();

                associatedApplication.label = currentApplicationJSONObject.getString("label");
                associatedApplication.iconURL = currentApplicationJSONObject.getString("iconUrl");
                associatedApplication.linkInStore = currentApplicationJSONObject.getString("applicationLinkInStore");
                associatedApplication.urlScheme =  currentApplicationJSONObject.getString("urlScheme");
                associatedApplication.packageName = currentApplicationJSONObject.getString("packageName");

                // Entries keep the order of the JSON array.
                genericMagDataHolder.associatedApplicationsList.add(associatedApplication);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
