/*
 * Copies the app's remote configuration from a JSON object into static fields of AppParameters,
 * which act as shared global state. Keys are read one after another inside a single try block. A
 * value of the wrong type therefore stops the run at that key: fields set before it keep their new
 * values, and fields after it keep whatever they already held.
 */
package com.melvarex.JSONParsers;

import com.melvarex.model.AppParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParametersJSONParser {

    /**
     * Absent keys are handled in two ways. The flags and the share URL below are reset to false or
     * an empty string. Every other field keeps its previous value, so a second call with a
     * different object can leave values from the first call in place.
     */
    public static void parseJson(JSONObject jsonObjet) {
        try {
            if (jsonObjet.has("HTTPDomain")) {
                AppParameters.HTTP_DOMAIN = jsonObjet.getString("HTTPDomain");
            }

            if (jsonObjet.has("isFreeDevice")) {
                // Only the integer 1 turns the flag on; 0, 2 or any other number gives false.
                AppParameters.IS_FREE_DEVICE = jsonObjet.getInt("isFreeDevice") == 1;
            } else {
                AppParameters.IS_FREE_DEVICE = false;
            }

            if (jsonObjet.has("AppShareURL")) {
                AppParameters.SHARE_APP_URL = jsonObjet.getString("AppShareURL");
            } else {
                AppParameters.SHARE_APP_URL = "";
            }

            if (jsonObjet.has("isMozzoReaderDevice")) {
                AppParameters.IS_MOZZO_READER_DEVICE = jsonObjet.getInt("isMozzoReaderDevice") == 1;
            } else {
                AppParameters.IS_MOZZO_READER_DEVICE = false;
            }

            if (jsonObjet.has("hasPrivateKiosk")) {
                AppParameters.HAS_PRIVATE_KIOSQUE = jsonObjet.getInt("hasPrivateKiosk") == 1;
            } else {
                AppParameters.HAS_PRIVATE_KIOSQUE = false;
            }

            if (jsonObjet.has("AndroidPushKey")) {
                AppParameters.PUSH_ID = jsonObjet.getString("AndroidPushKey");
            }
			
			if (jsonObjet.has("KewegoKey")) {
                AppParameters.KEWEGO_KEY = jsonObjet.getString("KewegoKey");
            }

            // Code 1 maps to EDITOR and code 2 to WEBVIEW. Any other code leaves SUBSCRIPTION_TYPE
            // unchanged, and the editor URL is read only for code 1.
            if (jsonObjet.has("SubscriptionType")) {
                int subType = jsonObjet.getInt("SubscriptionType");

                if (1 == subType) {
                    AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.EDITOR;

                    if (jsonObjet.has("SubscribeToEditorURL")) {
                        AppParameters.EDITOR_SUBSCRIPTION_URL = jsonObjet.getString("SubscribeToEditorURL");
                    }
                } else if (2 == subType) {
                    AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.WEBVIEW;
                }
            }

            if (jsonObjet.has("AdInterstitialSystem_Android")) {
                AppParameters.AD_INTERSTITIAL_SYSTEM_ANDROID = jsonObjet.getString("AdInterstitialSystem_Android");
            }

            if (jsonObjet.has("FCAdID_B_androidT")) {
                AppParameters.FCAD_ID_BANNER = jsonObjet.getString("FCAdID_B_androidT");
            }

            if (jsonObjet.has("FCAdID_I_androidT")) {
                AppParameters.FCAD_ID_INTERSTITIEL = jsonObjet.getString("FCAdID_I_androidT");
            }

            // An empty string is ignored, so a blank key in the JSON cannot overwrite a key that
            // is already set.
            if (jsonObjet.has("FlurryKeyAndroid") && !jsonObjet.getString("FlurryKeyAndroid").isEmpty()) {
                AppParameters.FLURRY_KEY_ANDROID = jsonObjet.getString("FlurryKeyAndroid");
            }

            if (jsonObjet.has("XiTiSubDomain_Android")) {
                AppParameters.XITI_SUBDOMAIN = jsonObjet.getString("XiTiSubDomain_Android");
            }

            if (jsonObjet.has("XiTiSiteID_Android")) {
                AppParameters.XITI_SITEID = jsonObjet.getString("XiTiSiteID_Android");
            }

            if (jsonObjet.has("OJD_URL_ANDROID")) {
                AppParameters.OJD_URL_Android = jsonObjet.getString("OJD_URL_ANDROID");
            }

            if (jsonObjet.has("OJD_URL_AMAZON")) {
                AppParameters.OJD_URL_Amazon = jsonObjet.getString("OJD_URL_AMAZON");
            }

            if (jsonObjet.has("SASFormatID_Android")) {
                AppParameters.SAS_FORMAT_ID_ANDROID = jsonObjet.getString("SASFormatID_Android");
            }

            if (jsonObjet.has("SASPageID_Android")) {
                AppParameters.SAS_PAGE_ID_ANDROID = jsonObjet.getString("SASPageID_Android");
            }

            if (jsonObjet.has("SASSiteID_Android")) {
                AppParameters.SAS_SITE_ID_ANDROID = jsonObjet.getString("SASSiteID_Android");
            }

        } catch (JSONException e) {
            // Errors are only logged, so callers get no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

}
