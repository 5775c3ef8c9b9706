/*
 * Collects the server endpoints, request parameter names, JSON keys, action names and fragment
 * tags shared across the app as static strings and ints.
 */
package com.melvarex.model;

public class GenericConst {
    /**
     * Changing this at run time does not move the URLs below: they are concatenated once, when the
     * class is initialised.
     */
    public static String SERVER_NAME = "api.kiosk.example";

    public static String APP_PARAMS_URL = "http://" + SERVER_NAME + "/v1.1/fetchAppInfos";
    public static String MAIN_MENU_URL = "http://" + SERVER_NAME + "/v1.1/evolutiveMenu";
    public static String FETCH_CONTENTS_URL = "http://" + SERVER_NAME + "/v1.1/fetchContent";
    public static final String REGISTER_TO_PUSH_URL = "http://" + SERVER_NAME + "/v1.1/registerAndroid";
    public static final String UNREGISTER_FROM_PUSH_URL = "http://" + SERVER_NAME + "/v1.1/unregisterAndroid";
    /**
     * Not final, unlike the push and update URLs, so it can be reassigned after start-up.
     */
    public static String GOOGLE_BILLING_URL = "http://" + SERVER_NAME + "/v1.1/purchaseProductAndroid";

    public static final String CHECK_CONTENT_UPDATE_URL = "http://" + SERVER_NAME + "/v1.1/checkContentUpdate";
    public static String LOGIN_TO_KIOSQUE_URL = "https://" + SERVER_NAME + "/v1.1/loginToKiosk";
    public static final String ASSOCIATED_APPLICATIONS_URL = "http://" + SERVER_NAME + "/v1.1/getAssociatedApplications";

    public static String LOGIN_TO_EDITOR_URL = "https://" + SERVER_NAME + "/v1.1/loginToEditor";
    /**
     * Unlike the endpoints above, this address does not depend on SERVER_NAME.
     */
    public static String FCAD_SERVER_URL = "http://media.ads.example/FCAdsV2/";

    /**
     * Final, so every reader and writer of these entries uses the same key.
     */
    public static final String DOWNLOADED_ISSUE_DESCRIPTION = "downloaded_issue_description";
    public static final String CURRENT_ISSUE_DOWNLOAD_PREFS = "current_issue_download";
    public static final String DOCUMENT_ENQUEUE = "document_enqueue";
    public static final String ENRICHEMENTS_ENQUEUE = "enrichements_enqueue";




    /**
     * Request parameter names; these are not final, so an assignment anywhere changes the value
     * every later read sees.
     */
    public static String APP_ID_PARAM = "appId";
    public static String UUID = "uuId";
    public static String OS = "os";
    public static String VERSION = "version";
    public static String DEVICE_TYPE = "deviceType";
    public static String TIMESTAMP = "timestamp";
    public static String LOCALE = "locale";
    public static String TOKEN = "token";
    public static String RANDOM = "random";
    public static String CURRENT_TIMESTAMP = "currentTs";
    public static String REGISTRATION_ID_PARAM = "regId";
    public static String KIOSQUE_LOGIN = "kiosqueLogin";
    public static String KIOSQUE_PASSWORD_NO_MD5 = "kiosquePasswordNoMD5";
    public static String KIOSQUE_ID = "kiosqueId";
    public static String ITEM_TYPE = "itemType";
    public static String ORDER_ID = "orderId";
    public static String PURCHASE_TOKEN = "purchaseToken";
    public static String PRODUCT_ID = "productId";

    /**
     * Editor login parameter names, final unlike the request names above.
     */
    public static final String EDITOR_LOGIN = "login";
    public static final String EDITOR_PASSWORD = "password";
    public static final String EDITOR_KEY = "key";
    public static final String EDITOR_SECRET = "secret";


    /**
     * Pattern Issue uses to parse publicationDate, e.g. "2021-04-07"; strings in this form also
     * sort in calendar order when compared as text.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";


    public static String OPEN_CONTENT_ACTION = "openContentByCategory";
    public static String OPEN_KIOSK_ACTION = "openKioskByName";
    public static String OPEN_LIBRARY_ACTION = "openLibrary";
    public static String OPEN_SUBSCRIPTION_ACTION = "openEditorSubscription";
    public static String OPEN_ASSOCIATED_APPS_ACTION = "openAssociatedApps";
    public static String OPEN_SETTINGS_ACTION = "openSettings";
    public static String OPEN_CREDITS_ACTION = "openCredits";

    public static String SPLASH_SCREEN_FRAGMENT_TAG = "splash_screen_fragment";
    public static String MAIN_SCREEN_FRAGMENT_TAG = "main_screen_fragment";
    public static String MENU_SCREEN_FRAGMENT_TAG = "menu_screen_fragment";
    public static String MAG_SCREEN_FRAGMENT_TAG = "mag_screen_fragment_tag";
    public static String CORPORATE_SCREEN_FRAGMENT_TAG = "mag_screen_fragment_tag";
    public static String INTERSTITIEL_FRAGMENT_TAG = "interstitiel_fragment";

    public static final int PURCHASE_TYPE_INAPP = 1;
    public static final int PURCHASE_TYPE_SUBSCRIBTION = 2;
    /**
     * Keys for server JSON replies; PERIODICITY is the key Issue reads, and "m1" and "y1" are its
     * one-month and one-year values.
     */
    public static final String STATUS = "status";
    public static final String ERROR_CODE = "errorCode";
    public static final String EXTRA_MESSAGE = "message";
    public static final String ALERT_TITLE = "alertTitle";
    public static final String ALERT_MESSAGE = "alertMsg";
    public static final String ISSUES = "issues";
    public static final String SPECIAL_ISSUES = "specialIssues";
    public static final String ASSOCIATED_MENUS = "associatedMenus";
    public static final String PERIODICITY = "periodicity";
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String PERIODICITY_ONE_YEAR = "y1";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PRICES_LIST_FILE_NAME = "pricesList";



}
