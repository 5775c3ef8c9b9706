/*
 * Holds a subscription period as two date strings plus the menu actions it grants, and converts it
 * to and from JSON. fillObjectFromJSON and parseToJSON handle the shared keys and then call the
 * subclass hooks, so a subclass only reads and writes its own fields. The two check methods answer
 * access questions from this state and expect associatedMenus to be non-null and the dates to be
 * in GenericConst.DATE_FORMAT.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the editor and store subscriptions: a period in GenericConst.DATE_FORMAT and the
 * menu actions it covers. Subclasses read and write their own keys in the two hooks.
 */
public abstract class Subscription {
    /**
     * Empty strings rather than null, so the date check on an unfilled object ends in a
     * ParseException and returns false.
     */
    public String startDate = "";
    public String endDate = "";
    public List<String> associatedMenus = new ArrayList<>();

    abstract void fillObjectPropertiesFromJSON(JSONObject jsonObject) throws JSONException;

    abstract void parsePropertiesToJSON(JSONObject jsonObject) throws JSONException;

    /**
     * Missing dates or menus leave them empty. A JSONException stops parsing at that point.
     */
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            startDate = jsonObject.optString(GenericConst.START_DATE);
            endDate = jsonObject.optString(GenericConst.END_DATE);
            // The list is replaced before reading, so menus from an earlier fill do not carry
            // over; a missing key leaves it empty, which isMenuDelivred treats as all menus.
            associatedMenus = new ArrayList<>();
            if (jsonObject.has(GenericConst.ASSOCIATED_MENUS)) {
                JSONArray associatedMenusJsonArray = jsonObject.getJSONArray(GenericConst.ASSOCIATED_MENUS);
                for (int i = 0; i < associatedMenusJsonArray.length(); i++) {
                    associatedMenus.add(associatedMenusJsonArray.getString(i));
                }
            }
            // The subclass hook runs last, so if it throws, the shared fields are already filled.
            fillObjectPropertiesFromJSON(jsonObject);
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    /**
     * Returns null if any put fails.
     */
    public JSONObject parseToJSON() {
        JSONObject returnJsonObject = new JSONObject();
        try {
            returnJsonObject.put(GenericConst.START_DATE, startDate);
            returnJsonObject.put(GenericConst.END_DATE, endDate);
            // A null list is left out instead of being written as an empty array.
            if (associatedMenus != null)
                returnJsonObject.put(GenericConst.ASSOCIATED_MENUS, new JSONArray(associatedMenus));
            // Subclass keys are put after the shared ones and would overwrite a shared key of the
            // same name.
            parsePropertiesToJSON(returnJsonObject);
            return returnJsonObject;
        } catch (JSONException error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * An empty menu list covers every menu: the editor login by issues sets no menus.
     */
    public boolean isMenuDelivred(String menuAction) {
        // For example, menus ["a","b"] give true for "b" and false for "c"; an empty list gives
        // true for any action.
        if (associatedMenus.isEmpty())
            return true;
        for (String associatedMenu : associatedMenus) {
            if (TextUtils.equals(associatedMenu, menuAction))
                return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive. Empty or unparseable dates give false.
     */
    public boolean isPublicationDateDuringSubscription(String date) {
        // A new formatter on every call, so no formatter state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(GenericConst.DATE_FORMAT);
        try {
            Date publicationDate = dateFormat.parse(date);
            Date subscriptionStartDate = dateFormat.parse(startDate);
            Date subscriptionEndDate = dateFormat.parse(endDate);
            // Written as not-before and not-after so that a date equal to the start or the end
            // returns true.
            return !publicationDate.before(subscriptionStartDate) && !publicationDate.after(subscriptionEndDate);
        } catch (ParseException error) {
            // If any of the three strings fails to parse, including an empty startDate or endDate,
            // the result is false.
            return false;
        }
    }
}
