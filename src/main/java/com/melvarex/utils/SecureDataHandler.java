/*
 * Keeps the app's entitlement and account state in one lazily created singleton backed by an
 * encrypted JSON file. That state covers the store subscriptions, an editor subscription,
 * corporate credentials, bought item ids and cached prices. The private constructor reads the file
 * through FileProxy and fills the inner SecureData holder, and each setter that changes persisted
 * state re-serializes the whole holder and rewrites the file. isIssueOwned combines these pieces:
 * a free device or a recorded purchase decides first, and otherwise editor, store and interstitial
 * periods are checked. The interstitial dates and the kiosque flag are held only in memory.
 */
package com.melvarex.utils;

import android.net.ParseException;
import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureDataHandler {

    /**
     * Created by the first getSecureDataHandler call, and that first call also reads the file.
     */
    private static SecureDataHandler secureDataHandler;
    /**
     * The same name under AppParameters.JSON_FILES_PATH is used for both reading and writing, so
     * every save replaces the whole stored document.
     */
    private final static String SECURE_FILE_NAME = "app_data";

    /**
     * In-memory mirror of the stored file; every persisting setter serializes this entire object,
     * not just the field it changed.
     */
    private SecureData secureData = new SecureData();

    /**
     * fillObjectFromJSON and parseToJSON form a round trip over the same keys; note that the
     * consumable id list is stored under "consumableIssuesList", not its field name.
     */
    private class SecureData {
        StoreSubscription monthlySubscription;
        StoreSubscription yearlySubscription;
        EditorSubscription editorSubscription;

        String corporateLogin;
        String corporatePassword;

        /**
         * parseToJSON does not write this flag, so it is false again whenever the handler is
         * rebuilt from the file.
         */
        boolean isConnectedToKiosque;
        /**
         * These two bounds are not written by parseToJSON either, so the interstitial period lasts
         * only as long as this instance.
         */
        Date interstielDeliryStart;
        Date interstielDeliryEnd;

        List<String> consumableIssuesContentIdsList;
        List<String> managedProductIdsList;
        private Map<String, String> pricesMap;

        /**
         * Starts with empty collections and an editor subscription so lookups and in-place updates
         * work before any file data exists; the monthly and yearly subscriptions stay null until
         * loaded or set.
         */
        public SecureData() {
            consumableIssuesContentIdsList = new ArrayList<>();
            managedProductIdsList = new ArrayList<>();
            pricesMap = new HashMap<>();
            editorSubscription = new EditorSubscription();
        }

        /**
         * Reads only the keys that are present and appends to the existing lists, so it expects a
         * freshly built holder. A JSONException stops processing at that point, and every later
         * section keeps its defaults.
         */
        public void fillObjectFromJSON(JSONObject jsonObject) {

            try {
                // The password is read only when a login key exists; if the login is present but
                // the password is missing, getString throws and all later sections are skipped.
                if (jsonObject.has("corporateLogin")) {
                    corporateLogin = jsonObject.getString("corporateLogin");
                    corporatePassword = jsonObject.getString("corporatePassword");
                }


                if (jsonObject.has("editorSubscription")) {
                    // The editor subscription is filled in place on the object made by the
                    // constructor, not replaced.
                    editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));
                }

                if (jsonObject.has("monthlySubscription")) {
                    monthlySubscription = new StoreSubscription();
                    monthlySubscription.fillObjectFromJSON(jsonObject.getJSONObject("monthlySubscription"));
                }

                if (jsonObject.has("yearlySubscription")) {
                    yearlySubscription = new StoreSubscription();
                    yearlySubscription.fillObjectFromJSON(jsonObject.getJSONObject("yearlySubscription"));
                }

                if (jsonObject.has("consumableIssuesList")) {
                    JSONArray consumableIssuesJSONArray = jsonObject.getJSONArray("consumableIssuesList");
                    for (int i = 0; i < consumableIssuesJSONArray.length(); i++) {
                        consumableIssuesContentIdsList.add((consumableIssuesJSONArray.getString(i)));
                    }
                }

                if (jsonObject.has("managedProductIdsList")) {
                    JSONArray ownedProductIdsJSONArray = jsonObject.getJSONArray("managedProductIdsList");
                    for (int i = 0; i < ownedProductIdsJSONArray.length(); i++) {
                        String currentContentId = ownedProductIdsJSONArray.getString(i);
                        managedProductIdsList.add(currentContentId);
                    }
                }

                if (jsonObject.has("pricesList")) {
                    JSONArray pricesListJSONArray = jsonObject.getJSONArray("pricesList");
                    for (int i = 0; i < pricesListJSONArray.length(); i++) {
                        JSONObject priceJsonObject = pricesListJSONArray.getJSONObject(i);
                        // A repeated productId in the array keeps the last price read.
                        pricesMap.put(priceJsonObject.getString("productId"), priceJsonObject.getString("price"));
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the stored document from the current fields. It returns null if any put throws.
         */
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (monthlySubscription != null) {
                    jsonObject.put("monthlySubscription", monthlySubscription.parseToJSON());
                }

                if (yearlySubscription != null) {
                    jsonObject.put("yearlySubscription", yearlySubscription.parseToJSON());
                }

                if (editorSubscription != null) {
                    jsonObject.put("editorSubscription", editorSubscription.parseToJSON());
                }

                // Empty strings are not written, so an empty login or password comes back as null
                // after a reload.
                if (corporateLogin != null && !corporateLogin.isEmpty()) {
                    jsonObject.put("corporateLogin", corporateLogin);
                }

                if (corporatePassword != null && !corporatePassword.isEmpty()) {
                    jsonObject.put("corporatePassword", corporatePassword);
                }

                if (consumableIssuesContentIdsList != null) {
                    // Lists are always written, even when empty, so a reload yields empty lists
                    // rather than missing keys.
                    jsonObject.put("consumableIssuesList", new JSONArray(consumableIssuesContentIdsList));
                }

                if (managedProductIdsList != null) {
                    jsonObject.put("managedProductIdsList", new JSONArray(managedProductIdsList));
                }

                if (pricesMap != null) {
                    // The map is flattened into an array of {productId, price} objects; the order
                    // follows HashMap iteration and is unspecified.
                    JSONArray pricesJSONArray = new JSONArray();
                    for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
                        JSONObject priceJsonObject = new JSONObject();
                        priceJsonObject.put("productId", entry.getKey());
                        priceJsonObject.put("price", entry.getValue());
                        pricesJSONArray.put(priceJsonObject);
                    }
                    jsonObject.put("pricesList", pricesJSONArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return jsonObject;
        }
    }

    public static SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    /**
     * If reading or parsing throws a JSONException or IOException, secureData keeps the
     * constructor defaults: empty lists, a fresh editor subscription and null store subscriptions.
     */
    private SecureDataHandler() {
        try {
            String data = readJsonDataFromLocalFile();
            secureData.fillObjectFromJSON(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A free device, or a purchase matching the issue's type, settles ownership at once.
     * Consumables are matched by contentId and managed items by productId, and any other purchase
     * type counts as not bought. Example: a MANAGED issue whose productId is absent, with no
     * editor connection, but whose yearly subscription delivers menuAction and covers its date,
     * returns true through the store check.
     */
    public boolean isIssueOwned(String menuAction, Issue issue) {
        boolean issueIsBought = false;
        boolean issueIsDeliveredByEditorSubscription = false;
        boolean issueIsDeliveredByAStoreSubscription = false;
        boolean issueIsDeliveredByInterstitiel = false;

        if (AppParameters.IS_FREE_DEVICE) {
            issueIsBought = true;
        } else {
            if (issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
                issueIsBought = isContentConsumed(issue.contentId);
            } else if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
                issueIsBought = isManagedItemOwned(issue.productId);
            }
        }


        // Once an issue counts as not bought, the editor route needs all of these: a connection,
        // delivery of the menu, and either a date inside the subscription or the content id listed
        // explicitly.
        if (!issueIsBought) {
            //edition issue vérif éditeur:
            issueIsDeliveredByEditorSubscription = isConnectedToEditorSubscription() &&
                    secureData.editorSubscription.isMenuDelivred(menuAction) &&
                    (secureData.editorSubscription.isPublicationDateDuringSubscription(issue.publicationDate) ||
                            secureData.editorSubscription.isContentDelivredByContentId(issue.contentId));

            //vérif store:
            if (!issueIsDeliveredByEditorSubscription) {
                // Store subscriptions are consulted only when the editor route fails.
                issueIsDeliveredByAStoreSubscription = isPublicationDateDuringStoreSubscription(menuAction, issue.publicationDate);
            }
            // The interstitial period is evaluated for every unbought issue, whatever the editor
            // and store results.
            issueIsDeliveredByInterstitiel = isPublicationDateDuringInterstitielDelivryContent(issue.publicationDate);
        }

        return (issueIsBought || issueIsDeliveredByEditorSubscription || issueIsDeliveredByAStoreSubscription || issueIsDeliveredByInterstitiel);
    }

    /**
     * Not saved to the file.
     */
    public void setInterstitielDelivryContentPeriod(Date startDate, Date endDate) {
        secureData.interstielDeliryStart = startDate;
        secureData.interstielDeliryEnd = endDate;
    }

    /**
     * Parses the publication date as yyyy-MM-dd, which gives midnight of that day, and tests it
     * strictly between the bounds. A publication whose midnight equals the start instant is
     * therefore outside. If parsing fails, the comparison uses the current time instead. When
     * either bound is null the result is false.
     */
    private boolean isPublicationDateDuringInterstitielDelivryContent(String date) {
        boolean isPublicationDateDuringInterstitielDelivryContent = false;

        if (secureData.interstielDeliryEnd != null && secureData.interstielDeliryStart != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date publicationDate = new Date();
            try {
                publicationDate = dateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            isPublicationDateDuringInterstitielDelivryContent = publicationDate.after(secureData.interstielDeliryStart) && publicationDate.before(secureData.interstielDeliryEnd);
        } else {
            isPublicationDateDuringInterstitielDelivryContent = false;
        }

        return isPublicationDateDuringInterstitielDelivryContent;
    }

    public boolean isConnectedToKiosque() {
        // Not persisted; see the field.
        return secureData.isConnectedToKiosque;
    }

    public void setConnectedToKiosque(boolean connected) {
        secureData.isConnectedToKiosque = connected;
    }

    public String getCorporateLogin() {
        return secureData.corporateLogin;
    }

    public void setCorporateLogin(String corporateLogin) {
        secureData.corporateLogin = corporateLogin;
        // Persists immediately by rewriting the whole serialized holder.
        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public String getCorporatePassword() {
        return secureData.corporatePassword;
    }

    public void setCorporatePassword(String corporatePassword) {
        secureData.corporatePassword = corporatePassword;
        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public boolean isConnectedToEditorSubscription() {
        // A null editor subscription counts as not connected.
        return (secureData.editorSubscription == null) ? false : secureData.editorSubscription.isConnectedToEditor;
    }

    /**
     * Sets the date-range form of the editor subscription and leaves contentIdsToDeliver
     * untouched, so both forms can be active at once.
     */
    public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> associatedMenus) {

        secureData.editorSubscription.startDate = startDate;
        secureData.editorSubscription.endDate = endDate;
        secureData.editorSubscription.associatedMenus = associatedMenus;
        secureData.editorSubscription.isConnectedToEditor = true;

        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    /**
     * Sets the content-list form and leaves dates and menus untouched.
     */
    public void setConnectedToEditorSubscription(List<String> contentIdsToDeliverArray) {
        secureData.editorSubscription.contentIdsToDeliver = contentIdsToDeliverArray;
        secureData.editorSubscription.isConnectedToEditor = true;

        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    /**
     * Empties the lists in place and blanks the dates, but keeps the stored editor credentials.
     */
    public void setDisconnectedFromEditorSubscription() {
        secureData.editorSubscription.startDate = "";
        secureData.editorSubscription.endDate = "";
        secureData.editorSubscription.contentIdsToDeliver.clear();
        secureData.editorSubscription.associatedMenus.clear();
        secureData.editorSubscription.isConnectedToEditor = false;

        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public void setEditorSubscriptionCredentials(String editorSubscriptionLogin, String editorSubscriptionPassword) {
        // Credentials live inside the editor subscription, so they are written as part of its
        // JSON.
        secureData.editorSubscription.editorSubscriptionLogin = editorSubscriptionLogin;
        secureData.editorSubscription.editorSubscriptionPassword = editorSubscriptionPassword;
        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public String getEditorSubscriptionLogin() {
        // The empty string is returned only when the editor subscription is null; otherwise the
        // stored value is returned, which may itself be null.
        return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionLogin;
    }

    public String getEditorSubscriptionPassword() {
        return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionPassword;
    }

    public void setMonthlySubscription(StoreSubscription monthlySubscription) {
        this.secureData.monthlySubscription = monthlySubscription;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public void setYearlySubscription(StoreSubscription yearlySubscription) {
        secureData.yearlySubscription = yearlySubscription;
        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public boolean isYearlySubscriptionStillValid() {
        // A null subscription, meaning one never set or loaded, counts as invalid.
        return (secureData.yearlySubscription == null) ? false : secureData.yearlySubscription.isSubscriptionStillValid();
    }

    public boolean isMonthlySubscriptionStillValid() {
        return (secureData.monthlySubscription == null) ? false : secureData.monthlySubscription.isSubscriptionStillValid();
    }

    /**
     * A store subscription counts only if it delivers this menu and covers the publication date;
     * either yearly or monthly is enough.
     */
    private boolean isPublicationDateDuringStoreSubscription(String menuAction, String publicationDate) {
        boolean isPublicationDateDuringYearlySubscription = false;
        boolean isPublicationDateDuringMonthlySubscription = false;

        if (secureData.yearlySubscription != null && secureData.yearlySubscription.isMenuDelivred(menuAction)) {
            isPublicationDateDuringYearlySubscription = secureData.yearlySubscription.isPublicationDateDuringSubscription(publicationDate);
        }

        if (secureData.monthlySubscription != null && secureData.monthlySubscription.isMenuDelivred(menuAction)) {
            isPublicationDateDuringMonthlySubscription = secureData.monthlySubscription.isPublicationDateDuringSubscription(publicationDate);
        }

        return isPublicationDateDuringYearlySubscription || isPublicationDateDuringMonthlySubscription;
    }

    // ****** In-App parts ******

    public void addPricesToMap(Map<String, String> pricesMap) {
        // Merges the new prices: ids already cached but absent from the argument keep their price,
        // and ids present in both take the new value.
        this.secureData.pricesMap.putAll(pricesMap);
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public String getPriceForProductId(String productId) {
        String price = this.secureData.pricesMap.get(productId);

        // Unknown product ids yield an empty string rather than null.
        if (price == null) {
            price = "";
        }

        return price;
    }


    public void setAllOwnedProductIds(List<String> ownedProductIdsList) {
        // Stores the caller's list itself, so a later addManagedProductContentId appends to that
        // same list.
        this.secureData.managedProductIdsList = ownedProductIdsList;

        saveResponseInLocalFile(secureData.parseToJSON().toString());
    }

    public void addManagedProductContentId(String contentId) {
        // Duplicates are not filtered; the lookup stops at the first match anyway.
        this.secureData.managedProductIdsList.add(contentId);
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public boolean isManagedItemOwned(String productId) {
        boolean owned = false;
        for (String ownedSku : secureData.managedProductIdsList) {
            // TextUtils.equals treats two nulls as equal, so a null productId matches a null
            // entry.
            if (TextUtils.equals(ownedSku, productId)) {
                owned = true;
                break;
            }
        }

        return owned;
    }

    public boolean isContentConsumed(String consumableContentId) {
        boolean consumed = false;
        for (String contentId : secureData.consumableIssuesContentIdsList) {
            // Linear scan with the same null-equal comparison as isManagedItemOwned.
            if (TextUtils.equals(consumableContentId, contentId)) {
                consumed = true;
                break;
            }
        }

        return consumed;
    }

    public void addConsumableProductContentId(String consumableContentId) {
        this.secureData.consumableIssuesContentIdsList.add(consumableContentId);
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    // ****** local File parts ******

    private synchronized void saveResponseInLocalFile(String jsonResponse) {
        // Synchronized on the handler instance so concurrent setters do not write the file at the
        // same time; FileProxy encrypts the JSON before storing it.
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH,
                SECURE_FILE_NAME, jsonResponse);
    }

    /**
     * Shares the same lock as the save, so a read never overlaps a write from this instance.
     */
    private synchronized String readJsonDataFromLocalFile() throws IOException {
        String data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH,
                SECURE_FILE_NAME);
        return data;
    }
}
