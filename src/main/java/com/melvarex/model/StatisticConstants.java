/*
 * Defines the string keys for statistics events, kept as three parallel groups. The first group
 * holds neutral event keys in upper case. The second holds camelCase names under a FLURRY_ prefix,
 * and the third holds "::"-separated paths under a XITI_ prefix. Constants in different groups are
 * linked only by a shared name stem, and no code here maps one to another. Two enums list the
 * statistic types and the Xiti event kinds. There are no methods, and the class holds no state
 * beyond these static fields.
 */
package com.melvarex.model;

/**
 * Every member is static, so callers read the fields directly through the class name and never
 * need an instance.
 */
public class StatisticConstants {


	/**
	 * The constant names are lower case, so name() returns "action", "navigation" or "exitPage"
	 * exactly as written. Any text compared against them must use that same casing.
	 */
	public static enum XitiType {
		action, 
		navigation, 
		exitPage,
	}

	/**
	 * Lists the three statistic types. The FLURRY_ and XITI_ field groups below correspond to two
	 * of them by prefix, and no field group carries an OJD_ prefix.
	 */
	public static enum StatisticType {
		FLURRY,
		XITI,
		OJD,
	}

	/**
	 * In this neutral group, most values repeat their own field name, so a key like
	 * "APPLICATION_REVIVAL" can be read back as the constant's name.
	 */
	public static String APPLICATION_LAUCHING = "APPLICATION_LAUCHING";
	public static String APPLICATION_REVIVAL = "APPLICATION_REVIVAL";

	public static String CORPORATE_OPEN_SECTION = "CORPORATE_OPEN_SECTION";
	public static String CORPORATE_LOGIN  = "CORPORATE_LOGIN";
	public static String CORPORATE_LOGIN_FAILURE  = "CORPORATE_LOGIN_FAILURE";
	public static String CORPORATE_LOGIN_SUCCESS  = "CORPORATE_LOGIN_SUCCESS";
	public static String CORPORATE_FILTER_BYNAME = "CORPORATE_FILTER_BYNAME";
	public static String CORPORATE_FILTER_BYDATE = "CORPORATE_FILTER_BYDATE";
	public static String CORPORATE_SEARCH = "CORPORATE_SEARCH";
	public static String CORPORATE_SEARCH_CANCEL = "CORPORATE_SEARCH_CANCEL";
	public static String CORPORATE_DECONNEXION = "CORPORATE_DECONNEXION";

	public static String SHARE_APPLICATION = "SHARE_APPLICATION";

	public static String CATEGORY = "CATEGORY";
	public static String EDITION = "EDITION";
	/**
	 * This value drops the EDITION_ prefix, so it is "READ_CONTENT" and not
	 * "EDITION_READ_CONTENT". Code that matches incoming strings must compare against the value,
	 * not the field name.
	 */
	public static String EDITION_READ_CONTENT = "READ_CONTENT";
	public static String EDITION_READ_PAGES = "READ_PAGES";
	public static String EDITION_INTERACTIVITY_DISPLAYED = "INTERACTIVITY_DISPLAYED";
	/**
	 * The value reorders the words to "MENU_EDITION_OPENED", which differs from the field name
	 * EDITION_MENU_OPENED.
	 */
	public static String EDITION_MENU_OPENED = "MENU_EDITION_OPENED";
	public static String EDITION_MENU_NAVIGATION = "MENU_NAVIGATION";
	public static String EDITION_MENU_TUTORIEL_OPENED = "MENU_TUTORIEL_OPENED";
	public static String EDITION_MENU_LUMINOSITY_MODIFICATION = "MENU_LUMINOSITY_MODIFICATION";
	public static String EDITION_READER_EXIT = "READER_EXIT";

	public static String PURCHASE_EDITION  = "PURCHASE_EDITION";
	public static String PURCHASE_EDITION_SUCCESS = "PURCHASE_EDITION_SUCCESS";
	public static String PURCHASE_EDITION_FAILURE = "PURCHASE_EDITION_FAILURE";

	public static String DOWNLOAD_EDITION = "DOWNLOAD_EDITION";
	public static String DOWNLOAD_EDITION_SUCCESS = "DOWNLOAD_EDITION_SUCCESS";
	public static String DOWNLOAD_EDITION_FAILURE = "DOWNLOAD_EDITION_FAILURE";
	public static String DOWNLOAD_EDITION_CANCEL = "DOWNLOAD_EDITION_CANCEL";

	public static String ASSOCIATE_APPLICATION_LAUNCHING = "ASSOCIATE_APPLICATION_LAUNCHING";
	public static String ASSOCIATE_APPLICATION_DOWNLOAD = "ASSOCIATE_APPLICATION_DOWNLOAD";

	/**
	 * The stored key is "SEND_UUID", without the SETTINGS_ part of the field name.
	 */
	public static String SETTINGS_SEND_UUID = "SEND_UUID";

	public static String LIBRARY = "LIBRARY";
	public static String LIBRARY_READ = "LIBRARY_READ";
	public static String LIBRARY_DELETE = "LIBRARY_DELETE";
	public static String LIBRARY_DELETE_CANCEL = "LIBRARY_DELETE_CANCEL";
	public static String LIBRARY_DELETE_SUCCESS = "LIBRARY_DELETE_SUCCESS";

	public static String SUBSCRIPTION = "SUBSCRIPTION";
	public static String SUBSCRIPTION_EDITOR = "SUBSCRIPTION_EDITOR";
	public static String SUBSCRIPTION_EDITOR_LOGIN = "SUBSCRIPTION_EDITOR_LOGIN";
	public static String SUBSCRIPTION_EDITOR_LOGIN_SUCCESS = "SUBSCRIPTION_EDITOR_LOGIN_SUCCESS";
	public static String SUBSCRIPTION_EDITOR_LOGIN_FAILURE = "SUBSCRIPTION_EDITOR_LOGIN_FAILURE";
	public static String SUBSCRIPTION_EDITOR_DECONNEXION = "SUBSCRIPTION_EDITOR_DECONNEXION";
	public static String SUBSCRIPTION_STORE = "SUBSCRIPTION_STORE";
	public static String SUBSCRIPTION_STORE_PURCHASE="SUBSCRIPTION_STORE_PURCHASE";
	public static String SUBSCRIPTION_STORE_PURCHASE_SUCCESS="SUBSCRIPTION_STORE_PURCHASE_SUCESS";
	public static String SUBSCRIPTION_STORE_PURCHASE_FAILURE="SUBSCRIPTION_STORE_PURCHASE_FAILURE";

	public static String ASSOCIATE_APPLICATIONS = "ASSOCIATE_APPLICATIONS";

	public static String SETTINGS = "SETTINGS";

	public static String CREDITS = "CREDITS";

	//Flurry
	public static String FLURRY_APPLICATION_LAUCHING = "applicationLaunching";
	/**
	 * Flurry names are single camelCase tokens with no separators. Launching and revival use the
	 * same strings as their XITI_ counterparts, so the string alone does not tell which group it
	 * came from.
	 */
	public static String FLURRY_APPLICATION_REVIVAL = "applicationRevival";
	public static String FLURRY_CORPORATE_OPEN_SECTION = "openCorporateSection";
	public static String FLURRY_CORPORATE_LOGIN  = "corporateLogin";
	public static String FLURRY_CORPORATE_LOGIN_FAILURE  = "corporateLoginFailure";
	public static String FLURRY_CORPORATE_LOGIN_SUCCESS  = "corporateLoginSuccess";
	public static String FLURRY_CORPORATE_FILTER_BYNAME = "corporateFilterByName";
	public static String FLURRY_CORPORATE_FILTER_BYDATE = "corporateFilterByDate";
	public static String FLURRY_CORPORATE_SEARCH = "corporateSearch";
	public static String FLURRY_CORPORATE_SEARCH_CANCEL = "corporateSearchCancel";
	public static String FLURRY_SHARE_APPLICATION = "shareApplication";
	public static String FLURRY_CATEGORY = "category";
	public static String FLURRY_EDITION = "edition";
	public static String FLURRY_EDITION_READ_CONTENT = "readContent";
	/**
	 * The Xiti group has no READ_PAGES stem for this event; its nearest entry is
	 * XITI_EDITION_PAGE_NUMBER, so a lookup by stem alone finds no Xiti entry here.
	 */
	public static String FLURRY_EDITION_READ_PAGES = "readPages";
	public static String FLURRY_EDITION_INTERACTIVITY_DISPLAYED = "interactivityDisplayed";
	public static String FLURRY_EDITION_MENU_OPENED = "openMenuEdition";
	public static String FLURRY_EDITION_MENU_NAVIGATION = "navigationMenu";
	public static String FLURRY_EDITION_MENU_TUTORIEL_OPENED="openMenuTutoriel";	
	public static String FLURRY_EDITION_MENU_LUMINOSITY_MODIFICATION="menuLuminosityModification";	
	public static String FLURRY_EDITION_READER_EXIT = "exitReader";
	public static String FLURRY_PURCHASE_EDITION = "purchaseContent";
	public static String FLURRY_PURCHASE_EDITION_SUCCESS = "purchaseContentSuccess";
	public static String FLURRY_PURCHASE_EDITION_FAILURE = "purchaseContentFailure";
	public static String FLURRY_DOWNLOAD_EDITION = "downloadContent";
	public static String FLURRY_DOWNLOAD_EDITION_SUCCESS = "editionDownloadSuccess";
	public static String FLURRY_DOWNLOAD_EDITION_FAILURE = "editionDownloadFailure";
	public static String FLURRY_DOWNLOAD_EDITION_CANCEL = "editionDownloadCancel";
	public static String FLURRY_ASSOCIATE_APPLICATION_LAUNCHING ="associateApplication";
	public static String FLURRY_ASSOCIATE_APPLICATION_DOWNLOAD ="downloadApplication";
	public static String FLURRY_SEND_UUID = "sendUUID";
	public static String FLURRY_LIBRARY_READ = "readLibrary";
	public static String FLURRY_LIBRARY_DELETE = "deleteLibrary";
	public static String FLURRY_LIBRARY_DELETE_CANCEL = "libraryCancelRemoval";
	public static String FLURRY_LIBRARY_DELETE_SUCCESS = "deleteLibraryActionSuccess";
	public static String FLURRY_SUBSCRIPTION_EDITOR="editorSubscription";
	public static String FLURRY_SUBSCRIPTION_EDITOR_LOGIN="editorSubscriptionLogin";
	public static String FLURRY_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS="editorSubscriptionLoginSuccess";
	public static String FLURRY_SUBSCRIPTION_EDITOR_LOGIN_FAILURE="editorSubscriptionLoginFailure";
	public static String FLURRY_SUBSCRIPTION_EDITOR_DECONNEXION = "editorSubscriptionDeconnexion";
	public static String FLURRY_SUBSCRIPTION_STORE="storeSubscription";
	public static String FLURRY_SUBSCRIPTION_STORE_PURCHASE="storeSubscriptionPurchase";
	public static String FLURRY_SUBSCRIPTION_STORE_PURCHASE_SUCESS="storeSubscriptionPurchaseSuccess";
	public static String FLURRY_SUBSCRIPTION_STORE_PURCHASE_FAILURE="storeSubscriptionPurchaseFailure";
	public static String FLURRY_CORPORATE_DECONNEXION = "coporateDeconnexion";
	public static String FLURRY_ASSOCIATE_APPLICATIONS = "associateApplications";
	public static String FLURRY_SETTINGS = "settings";
	public static String FLURRY_LIBRARY = "library";
	public static String FLURRY_SUBSCRIPTION="subscription";
	public static String FLURRY_CREDITS ="credits";

	//Xiti 
	public static String XITI_APPLICATION_LAUCHING = "applicationLaunching";
	public static String XITI_APPLICATION_REVIVAL = "applicationRevival";
	/**
	 * Xiti values form paths in which each deeper level appends "::" and a segment to its parent.
	 * For example, "corporate" extends to "corporate::login" and then to
	 * "corporate::login::failure". Splitting on "::" therefore yields the levels in order.
	 */
	public static String XITI_CORPORATE_OPEN_SECTION = "corporate";

	public static String XITI_CORPORATE_LOGIN  = "corporate::login";
	public static String XITI_CORPORATE_LOGIN_FAILURE  = "corporate::login::failure";
	public static String XITI_CORPORATE_LOGIN_SUCCESS  = "corporate::login::success";

	/**
	 * These two search values are single tokens, not paths under "corporate", so grouping by the
	 * "corporate" prefix does not include them.
	 */
	public static String XITI_CORPORATE_SEARCH = "corporateSearch";
	public static String XITI_CORPORATE_SEARCH_CANCEL = "corporateSearchCancel";
	public static String XITI_CORPORATE_FILTER_BYNAME = "coporateFilter::name";
	public static String XITI_CORPORATE_FILTER_BYDATE = "corporateFilter::date";

	public static String XITI_SHARE_APPLICATION = "shareApplication";
	public static String XITI_CATEGORY = "categoryName";
	/**
	 * Segments such as categoryName and contentPubName appear as literal text in these values.
	 * Nothing in this class replaces them with real names, so any substitution has to happen
	 * wherever these strings are used.
	 */
	public static String XITI_EDITION = "categoryName::contentPubName::edition";
	public static String XITI_EDITION_READ_CONTENT = "categoryName::contentPubName::readContent";
	public static String XITI_EDITION_PAGE_NUMBER = "categoryName::contentPubName::pageNumber";
	/**
	 * This path begins at contentPubName and has no categoryName level, unlike the edition paths
	 * around it.
	 */
	public static String XITI_EDITION_INTERACTIVITY = "contentPubName::interactivityPubName";

	public static String XITI_EDITION_MENU = "menu";
	public static String XITI_EDITION_MENU_NAVIGATION = "menu::navigationMenu";
	public static String XITI_EDITION_MENU_TUTORIEL = "menu::tutoriel";
	/**
	 * Luminosity sits one level under the tutorial path, at "menu::tutoriel::…", and not directly
	 * under "menu". Prefix matching on "menu::tutoriel" therefore also matches this value.
	 */
	public static String XITI_EDITION_MENU_LUMINOSITY = "menu::tutoriel::menuLuminosityModification";
	public static String XITI_EDITION_EXIT_READER = "menu::exitReader";

	public static String XITI_PURCHASE_EDITION  = "categoryName::contentPubName::editionPurchase";
	public static String XITI_PURCHASE_EDITION_SUCCESS = "categoryName::contentPubName::editiorPurchaseSuccess";
	public static String XITI_PURCHASE_EDITION_FAILURE = "categoryName::contentPubName::editorPurchaseFailure";


	public static String XITI_DOWNLOAD_EDITION = "categoryName::contentPubName::editionDownload";
	public static String XITI_DOWNLOAD_EDITION_SUCCESS = "categoryName::contentPubName::editionDownloadSuccess";
	public static String XITI_DOWNLOAD_EDITION_FAILURE = "categoryName::contentPubName::editionDownloadFailure";
	public static String XITI_DOWNLOAD_EDITION_CANCEL = "categoryName::contentPubName::editionDownloadCancel";

	/**
	 * Both associate-application paths end in a literal bundleID segment; only their middle
	 * segment, launching or download, distinguishes them.
	 */
	public static String XITI_ASSOCIATE_APPLICATIONS_LAUNCHING = "associateApplications::launching::bundleID";
	public static String XITI_ASSOCIATE_APPLICATIONS_DOWNLAOD = "associateApplications::download::bundleID";
	public static String XITI_SETTINGS_SEND_UUID = "settings::sendUUID";
	public static String XITI_LIBRARY_READ = "library::contentPubName::readContent";
	/**
	 * Delete paths start at the top level with "delete" and are not nested under "library". Only
	 * the success path carries the contentPubName segment.
	 */
	public static String XITI_LIBRARY_DELETE = "delete";
	public static String XITI_LIBRARY_DELETE_CANCEL = "delete::cancel";
	public static String XITI_LIBRARY_DELETE_SUCCESS = "delete::contentPubName";
	public static String XITI_SUBSCRIPTION_EDITOR="subscription::editorSubscription";
	public static String XITI_SUBSCRIPTION_EDITOR_LOGIN="subscription::editorSubscription::login";
	public static String XITI_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS="subscription::editorSubscription::editorSubscriptionLoginSuccess";
	public static String XITI_SUBSCRIPTION_EDITOR_LOGIN_FAILURE="subscription::editorSubscription::editorSubscriptionLoginFailure";
	/**
	 * This path has no counterpart in the neutral or FLURRY_ groups above.
	 */
	public static String XITI_SUBSCRIPTION_EDITOR_INFORMATION="subscription::editorSubscription::Informations";	
	public static String XITI_SUBSCRIPTION_EDITOR_DECONNEXION="subscription::editorSubscription::editorSubscriptionDeconnexion";
	public static String XITI_SUBSCRIPTION_STORE="subscription::storeSubscription";
	/**
	 * The store purchase values are not nested under "subscription::storeSubscription", even
	 * though XITI_SUBSCRIPTION_STORE is. The success and failure values extend
	 * "storeSubscriptionPurchase" only in wording, not as a "::" child of it: they append
	 * "Success" or "Failure" and then "::subscriptionType".
	 */
	public static String XITI_SUBSCRIPTION_STORE_PURCHASE="storeSubscriptionPurchase";
	public static String XITI_SUBSCRIPTION_STORE_PURCHASE_SUCCESS="storeSubscriptionPurchaseSuccess::subscriptionType";
	public static String XITI_SUBSCRIPTION_STORE_PURCHASE_FAILURE="storeSubscriptionPurchaseFailure::subscriptionType";
	public static String XITI_CORPORATE_DECONNEXION = "coporateDeconnexion";


	/**
	 * Each of these section values is a single segment and matches its FLURRY_ counterpart string
	 * exactly, for example "settings" in both groups.
	 */
	public static String XITI_ASSOCIATE_APPLICATIONS = "associateApplications";
	public static String XITI_SETTINGS = "settings";
	public static String XITI_LIBRARY = "library";
	public static String XITI_SUBSCRIPTION="subscription";
	public static String XITI_CREDITS ="credits";
}
