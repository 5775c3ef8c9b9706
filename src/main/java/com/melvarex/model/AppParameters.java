/*
 * Holds process-wide settings as mutable static fields, so every reader sees the same value and
 * each field stays null, or false for the flags, until some code assigns it. Issue puts
 * HTTP_DOMAIN directly in front of a contentId to build cover, document and enrichment URLs, so it
 * must be set before issues are parsed and must end with its own separator.
 */
package com.melvarex.model;

public class AppParameters {

    // URLs

    public static String HTTP_DOMAIN;
    public static String OJD_URL_Android;
    public static String OJD_URL_Amazon;


    public static String MOZZO_DIR;

    public static String JSON_FILES_PATH;
    public static String ISSUE_FILES_PATH;
    public static String COVERS_FILES_PATH;

    public static String V3_OLD_FILE_PATH;

    public static String SAS_SITE_ID_ANDROID;
    public static String SAS_PAGE_ID_ANDROID;
    public static String SAS_FORMAT_ID_ANDROID;

    // site params
    public static boolean IS_MOZZO_READER_DEVICE;
    public static boolean IS_FREE_DEVICE;
    public static boolean HAS_PRIVATE_KIOSQUE;
    public static String AD_INTERSTITIAL_SYSTEM_ANDROID;
    public static String FCAD_ID_BANNER;
    public static String FCAD_ID_INTERSTITIEL;
    public static String BASE_64_ENCODED_PUBLIC_KEY;
    public static String KEWEGO_KEY;
    public static String APP_ID;
    public static String APP_NAME;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String PRIMARY_COLOR;
    public static String XITI_SITEID;
    public static String XITI_SUBDOMAIN;
    public static String FLURRY_KEY_ANDROID;
    public static String PUSH_ID;
    public static String SHARE_APP_URL;



    /**
     * Null until assigned; no default among the enum values is applied.
     */
    public static SubscriptionType SUBSCRIPTION_TYPE;

    public enum SubscriptionType {
        NONE,
        EDITOR,
        WEBVIEW,
    }

}
