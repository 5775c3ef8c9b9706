/*
 * Adds a store product id and an optional monthly or yearly periodicity to the shared subscription
 * period and menus. The parent's fillObjectFromJSON and parseToJSON call the two hooks here after
 * they handle dates and menus. Validity is checked by formatting today in the stored date pattern
 * and passing it to the parent's inclusive range check.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store (Google Play) subscription product. The dates are those of the user's purchase, if any.
 */
public class StoreSubscription extends Subscription {
    public String productId;
    public Periodicity periodicity;

    @Override
    void fillObjectPropertiesFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws when the product id is missing; the parent catches it, and periodicity
        // keeps its previous value.
        productId = jsonObject.getString(GenericConst.PRODUCT_ID);
        // A value that matches neither constant becomes null through fromValue.
        periodicity = Periodicity.fromValue(jsonObject.optString(GenericConst.PERIODICITY));
    }

    @Override
    void parsePropertiesToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put(GenericConst.PRODUCT_ID, productId);
        // A null periodicity is left out of the JSON rather than written as null.
        if (periodicity != null)
            jsonObject.put(GenericConst.PERIODICITY, periodicity.value);
    }

    /**
     * True if today lies within the subscription period, bounds included.
     */
    public boolean isSubscriptionStillValid() {
        // Today goes through the same pattern as the stored dates, so all three strings parse
        // alike; if the pattern holds no time, the end day itself still counts as valid.
        String today = new SimpleDateFormat(GenericConst.DATE_FORMAT).format(new Date());
        return isPublicationDateDuringSubscription(today);
    }

    public enum Periodicity {
        MONTHLY(GenericConst.PERIODICITY_ONE_MONTH),
        YEARLY(GenericConst.PERIODICITY_ONE_YEAR);

        private final String value;

        Periodicity(String value) {
            this.value = value;
        }

        /**
         * Other periodicities give null.
         */
        static Periodicity fromValue(String value) {
            // Linear scan over the two constants. TextUtils.equals accepts null, so a null input
            // does not throw.
            for (Periodicity periodicity : values()) {
                if (TextUtils.equals(periodicity.value, value))
                    return periodicity;
            }
            return null;
        }
    }
}
