/*
 * Represents one downloadable publication parsed from a server JSON object, optionally carrying a
 * nested supplement Issue built the same way. fillObjectFromJSON reads the fields and derives
 * cover, document and enrichment names and URLs from contentId and AppParameters.HTTP_DOMAIN.
 * parseToJSON writes a subset back under the same key names, so a stored issue can be reloaded.
 * Sorting depends on the static sortOption shared by all instances, and equality and hashing use
 * only contentId.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Comparable<Issue> {

    /**
     * Static, so one setting governs every comparison in the process; set it before sorting, since
     * null falls back to publication date.
     */
    public static SortOption sortOption;
    public String contentId;
    public String contentName;
    public String productId;

    public boolean isSupplement;
    /**
     * Private; setDownloadPath copies each new value to the supplement, but fillObjectFromJSON
     * assigns it directly without doing so.
     */
    private String downloadPath;
    public boolean isFree;
    public boolean isEnabled;

    public boolean hasEnrichments;
    public String periodicity;
    public String publicationDate;
    public String onePageMode;
    public String flipPageMode;
    public String description;
    public BillingManager.PurchaseItemType purchaseItemType;
    public String coverURL;
    public String coverURLHD;
    public long coverTimestamp;

    public PartToDownload partToDownload;
    public String documentName;
    public String documentURL;
    public long documentTimestamp;

    public String enrichementsName;
    public String enrichementsURL;
    public long enrichmentsTimestamp;

    public Issue supplement;

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Recurses into the supplement, so a whole chain shares one path.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
        if (supplement != null)
            supplement.setDownloadPath(downloadPath);
    }

    /**
     * On JSONException the exception is only printed, so fields set before it keep their new
     * values and the rest keep their old ones. NumberFormatException from a timestamp and
     * IllegalArgumentException from an unknown partToDownload name are not caught and reach the
     * caller.
     */
    public void fillObjectFromJSON(JSONObject jsonObject) {

        try {
            contentId = jsonObject.getString("contentId");
            if(jsonObject.has("contentName"))
                contentName = jsonObject.getString("contentName");
            else
                contentName = "";

            productId = jsonObject.getString("productId");
            // Free issues are marked by the literal product id "F"; parseToJSON writes the same
            // marker back.
            isFree = TextUtils.equals(productId, "F");
            if(jsonObject.has("enabled")){
                // Only the value 1 enables; 0 or any other int disables, and a missing key means
                // enabled.
                isEnabled = (jsonObject.getInt("enabled") == 1) ? true:false;
            }else 
                isEnabled = true;
            publicationDate = jsonObject.getString("publicationDate");
            onePageMode = jsonObject.getString("onePageMode");
            flipPageMode = jsonObject.getString("flipPageMode");
            coverURL = String.format("%s%s.png", AppParameters.HTTP_DOMAIN, contentId);
            coverURLHD = String.format("%s%s.jpg", AppParameters.HTTP_DOMAIN, contentId);
            documentName = String.format("%s.mz", contentId);

            if (jsonObject.has("partToDownload"))
                partToDownload = PartToDownload.valueOf(jsonObject.getString("partToDownload"));
            if (jsonObject.has("downloadPath"))
                downloadPath = jsonObject.getString("downloadPath");

            // A stored URL overrides the one derived from HTTP_DOMAIN, so a reloaded issue keeps
            // its saved address.
            if (jsonObject.has("documentURL")) {
                documentURL = jsonObject.getString("documentURL");
            } else {
                documentURL = String.format("%s%s.mz", AppParameters.HTTP_DOMAIN, contentId);
            }

            if (jsonObject.has("coverTimestamp"))
                coverTimestamp = Long.parseLong(jsonObject.getString("coverTimestamp"));
            if (jsonObject.has("documentMZDate"))
                documentTimestamp = Long.parseLong(jsonObject.getString("documentMZDate"));

            // Without a description, the publication date is reformatted, e.g. "2021-04-07"
            // becomes "07/04/2021"; if parsing fails, the description keeps its prior value.
            if (jsonObject.has("description")) {
                description = jsonObject.getString("description");
            } else {

                SimpleDateFormat dateFormat = new SimpleDateFormat(GenericConst.DATE_FORMAT);
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");

                try {
                    Date date = dateFormat.parse(publicationDate);
                    description = dateFormat2.format(date);
                } catch (ParseException error) {
                    error.printStackTrace();
                }
            }

            if (jsonObject.has(GenericConst.PERIODICITY))
                periodicity = jsonObject.getString(GenericConst.PERIODICITY);

            // When the key is present, only the exact text "non-consumable" maps to MANAGED and
            // any other type is CONSUMABLE; a missing type defaults to MANAGED.
            if (jsonObject.has("type"))
                purchaseItemType = TextUtils.equals(jsonObject.getString("type"), "non-consumable") ? BillingManager.PurchaseItemType.MANAGED : BillingManager.PurchaseItemType.CONSUMABLE;
            else
                purchaseItemType = BillingManager.PurchaseItemType.MANAGED;
            if (jsonObject.has("enrichmentsDate")) {
                enrichementsName = String.format("%s_1.zip", contentId);
                if (jsonObject.has("enrichementsURL"))
                    enrichementsURL = jsonObject.getString("enrichementsURL");
                else
                    enrichementsURL = String.format("%s%s_1.zip", AppParameters.HTTP_DOMAIN, contentId);
                if (jsonObject.has("enrichmentsDate"))
                    enrichmentsTimestamp = Long.parseLong(jsonObject.getString("enrichmentsDate"));
                hasEnrichments = true;
            }

            // A supplement is built as a fresh Issue and flagged afterwards; setDownloadPath later
            // reaches it through the supplement field.
            if (!isSupplement) {
                if (jsonObject.has("supplement")) {
                    JSONObject issueJSONObject = jsonObject.getJSONObject("supplement");
                    supplement = new Issue();
                    supplement.fillObjectFromJSON(issueJSONObject);
                    supplement.isSupplement = true;
                }
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }

    }

    /**
     * Returns null if the JSONObject rejects a value. The supplement, enabled flag, purchase type
     * and cover timestamp are not written, so reloading this output gives no supplement, enabled
     * true and MANAGED.
     */
    public JSONObject parseToJSON() {
        JSONObject returnJsonObject = new JSONObject();
        try {
            returnJsonObject.put("contentId", contentId);
            if(!contentName.isEmpty())
                returnJsonObject.put("contentName", contentName);
            if(isFree)
                returnJsonObject.put("productId", "F");
            else
                returnJsonObject.put("productId", productId);
            returnJsonObject.put("periodicity", periodicity);
            returnJsonObject.put("description", description);
            returnJsonObject.put("publicationDate", publicationDate);

            if(partToDownload != null)
                returnJsonObject.put("partToDownload", partToDownload);
            returnJsonObject.put("downloadPath", downloadPath);
            returnJsonObject.put("documentURL", documentURL.toString());
            if(hasEnrichments)
                returnJsonObject.put("enrichementsURL", enrichementsURL);
            returnJsonObject.put("onePageMode", onePageMode);
            returnJsonObject.put("flipPageMode", flipPageMode);
            if (documentName != null && documentName != "")
                returnJsonObject.put("documentMZDate", documentTimestamp);
            if (enrichementsName != null && enrichementsName != "")
                returnJsonObject.put("enrichmentsDate", enrichmentsTimestamp);
            return returnJsonObject;
        } catch (JSONException error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("ContentId = %s\nProductId = %s\nDownloadPath = %s\nPurchaseItemType = %s\nPeriodicity = %s\nIsFree = %s\nDescription = %s\nPublicationDate = %s\nOnePageMode = %s\nFlipPageMode = %s",
                contentId, productId, downloadPath, purchaseItemType, periodicity, isFree, description, publicationDate, onePageMode, flipPageMode);
    }

    /**
     * Dates compare as text, which for the yyyy-MM-dd pattern matches calendar order, e.g.
     * "2020-03-01" sorts before "2020-11-15".
     */
    @Override
    public int compareTo(Issue other) {
        return sortOption == SortOption.DESCRIPTION ? description.compareTo(other.description) : publicationDate.compareTo(other.publicationDate);
    }

    /**
     * Identity is contentId alone: issues with the same id are equal whatever their other fields,
     * and two null ids are equal too; hashCode agrees by giving 0 for null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Issue))
            return false;
        return TextUtils.equals(((Issue) o).contentId, contentId);
    }

    @Override
    public int hashCode() {
        return contentId == null ? 0 : contentId.hashCode();
    }

    /**
     * valueOf matches these names exactly when partToDownload is parsed.
     */
    public enum PartToDownload {
        DOCUMENT,
        ENRICHEMENT,
        BOTH
    }

    public enum SortOption {
        DESCRIPTION,
        PUBLICATION_DATE
    }

    public enum IssueFileState {
        DEFAULT,
        PENDING,
        DOWNLOADING,
    }
}
