/*
 * Sends app analytics events to up to three backends: Flurry, the Xiti tag library, and an OJD
 * counter reached by a plain HTTP GET. startSession enables each backend whose settings in
 * AppParameters are present, and builds the map that turns shared event keys from
 * StatisticConstants into that backend's own event strings. sendTag takes a TagBuilder, resolves
 * its key through buildMessage, and sends the result to each requested backend that startSession
 * enabled. All state is static and shared by every caller: the enabled flags, the two maps and the
 * ATTag handle. startSession must run before sendTag or requestOJD, or those calls send nothing.
 */
package com.melvarex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.at.ATParams;
import com.at.ATParams.clicType;
import com.at.ATTag;
import com.flurry.android.FlurryAgent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatisticManager {
	/**
	 * Maps each shared event key to the Flurry event name. It stays null until startSession
	 * enables Flurry, and each such call replaces it with a fresh map.
	 */
	private static Map<String, String> FlurryTag;
	/**
	 * Maps each shared event key to the Xiti string. buildMessage treats certain words inside
	 * these values as placeholders and fills them from the tag.
	 */
	private static Map<String, String> XitiTag;
	
	/**
	 * These flags are set only in startSession, and only when the backend was requested and its
	 * settings are present. stopSession reads them but does not clear them. sendTag and requestOJD
	 * do nothing for a backend whose flag is false.
	 */
	private static boolean isFlurryUsed = false;
    private static boolean isXitiUsed = false;
    private static boolean isOJDUsed = false;
	
    /**
     * Holds the instance returned by ATTag.init in startSession. It stays null until Xiti is
     * enabled.
     */
    private static ATTag attag = null;
    
	/**
	 * Each requested type is checked on its own against its settings. If a setting is missing,
	 * that backend stays disabled with no error, and later sendTag calls for it are skipped. For
	 * example, startSession(ctx, FLURRY, OJD) with FLURRY_KEY_ANDROID null and OJD_URL_Amazon set
	 * enables only OJD. Repeating a type, or calling this again, starts another Flurry session and
	 * rebuilds the map.
	 */
	public static void startSession(Context context, StatisticType ... statisticType) {
		for (StatisticType currentStatisticType : statisticType) {
			if ((currentStatisticType == StatisticType.FLURRY) && (AppParameters.FLURRY_KEY_ANDROID != null)) {
				FlurryAgent.onStartSession(context, AppParameters.FLURRY_KEY_ANDROID);
				isFlurryUsed = true;
				// The map is built here, so FlurryTag exists whenever isFlurryUsed is true.
				initFlurryMap();
			}
			// Xiti needs both the subdomain and the site id to be non-null. If either is missing,
			// neither the handle nor the map is created.
			if ((currentStatisticType == StatisticType.XITI)
					&& (AppParameters.XITI_SUBDOMAIN != null)
					&& (AppParameters.XITI_SITEID != null)) {
				attag  = ATTag.init(context, AppParameters.XITI_SUBDOMAIN, AppParameters.XITI_SITEID, "");
				isXitiUsed = true;
				initXitiMap();
			}
			// Either URL is enough to enable OJD. requestOJD chooses between the two URLs when it
			// sends the request.
			if ((currentStatisticType == StatisticType.OJD)
					&& ((AppParameters.OJD_URL_Android != null) || (AppParameters.OJD_URL_Amazon != null))) {
				isOJDUsed = true;
			}
		}
	}
	
	/**
	 * FlurryAgent.onEndSession is called only when startSession began a Flurry session, so the
	 * start and end calls stay paired.
	 */
	public static void stopSession(Context context) {
		if (isFlurryUsed) {
			FlurryAgent.onEndSession(context);
		}
		if (isXitiUsed) {
			
		}
		if (isOJDUsed) {
			
		}
	}
	
	/**
	 * Pairs every shared key with its Flurry counterpart. A key missing here makes FlurryTag.get
	 * return null in buildMessage. A new event therefore needs an entry here and in initXitiMap.
	 */
	private static void initFlurryMap() {
		FlurryTag = new HashMap<String, String>();
		
		FlurryTag.put(StatisticConstants.APPLICATION_LAUCHING, StatisticConstants.FLURRY_APPLICATION_LAUCHING);
		FlurryTag.put(StatisticConstants.APPLICATION_REVIVAL, StatisticConstants.FLURRY_APPLICATION_REVIVAL);
		
		FlurryTag.put(StatisticConstants.CORPORATE_OPEN_SECTION, StatisticConstants.FLURRY_CORPORATE_OPEN_SECTION);
		FlurryTag.put(StatisticConstants.CORPORATE_LOGIN, StatisticConstants.FLURRY_CORPORATE_LOGIN);
		FlurryTag.put(StatisticConstants.CORPORATE_LOGIN_FAILURE, StatisticConstants.FLURRY_CORPORATE_LOGIN_FAILURE);
		FlurryTag.put(StatisticConstants.CORPORATE_LOGIN_SUCCESS, StatisticConstants.FLURRY_CORPORATE_LOGIN_SUCCESS);
		
		FlurryTag.put(StatisticConstants.CORPORATE_FILTER_BYNAME, StatisticConstants.FLURRY_CORPORATE_FILTER_BYNAME);
		FlurryTag.put(StatisticConstants.CORPORATE_FILTER_BYDATE, StatisticConstants.FLURRY_CORPORATE_FILTER_BYDATE);
		FlurryTag.put(StatisticConstants.CORPORATE_SEARCH, StatisticConstants.FLURRY_CORPORATE_SEARCH);
		FlurryTag.put(StatisticConstants.CORPORATE_SEARCH_CANCEL, StatisticConstants.FLURRY_CORPORATE_SEARCH_CANCEL);
		FlurryTag.put(StatisticConstants.CORPORATE_DECONNEXION, StatisticConstants.FLURRY_CORPORATE_DECONNEXION);
		
		FlurryTag.put(StatisticConstants.SHARE_APPLICATION, StatisticConstants.FLURRY_SHARE_APPLICATION);
		
		FlurryTag.put(StatisticConstants.CATEGORY, StatisticConstants.FLURRY_CATEGORY);
		FlurryTag.put(StatisticConstants.EDITION, StatisticConstants.FLURRY_EDITION);
		
		FlurryTag.put(StatisticConstants.EDITION_READ_CONTENT, StatisticConstants.FLURRY_EDITION_READ_CONTENT);
		FlurryTag.put(StatisticConstants.EDITION_READ_PAGES, StatisticConstants.FLURRY_EDITION_READ_PAGES);
		FlurryTag.put(StatisticConstants.EDITION_INTERACTIVITY_DISPLAYED, StatisticConstants.FLURRY_EDITION_INTERACTIVITY_DISPLAYED);
		FlurryTag.put(StatisticConstants.EDITION_MENU_OPENED, StatisticConstants.FLURRY_EDITION_MENU_OPENED);
		FlurryTag.put(StatisticConstants.EDITION_MENU_NAVIGATION, StatisticConstants.FLURRY_EDITION_MENU_NAVIGATION);
		FlurryTag.put(StatisticConstants.EDITION_MENU_TUTORIEL_OPENED, StatisticConstants.FLURRY_EDITION_MENU_TUTORIEL_OPENED);
		FlurryTag.put(StatisticConstants.EDITION_MENU_LUMINOSITY_MODIFICATION, StatisticConstants.FLURRY_EDITION_MENU_LUMINOSITY_MODIFICATION);
		FlurryTag.put(StatisticConstants.EDITION_READER_EXIT, StatisticConstants.FLURRY_EDITION_READER_EXIT);
				
		FlurryTag.put(StatisticConstants.PURCHASE_EDITION, StatisticConstants.FLURRY_PURCHASE_EDITION);
		FlurryTag.put(StatisticConstants.PURCHASE_EDITION_SUCCESS, StatisticConstants.FLURRY_PURCHASE_EDITION_SUCCESS);
		FlurryTag.put(StatisticConstants.PURCHASE_EDITION_FAILURE, StatisticConstants.FLURRY_PURCHASE_EDITION_FAILURE);
		
		FlurryTag.put(StatisticConstants.DOWNLOAD_EDITION, StatisticConstants.FLURRY_DOWNLOAD_EDITION);
		FlurryTag.put(StatisticConstants.DOWNLOAD_EDITION_SUCCESS, StatisticConstants.FLURRY_DOWNLOAD_EDITION_SUCCESS);
		FlurryTag.put(StatisticConstants.DOWNLOAD_EDITION_FAILURE, StatisticConstants.FLURRY_DOWNLOAD_EDITION_FAILURE);
		FlurryTag.put(StatisticConstants.DOWNLOAD_EDITION_CANCEL, StatisticConstants.FLURRY_DOWNLOAD_EDITION_CANCEL);
		
		FlurryTag.put(StatisticConstants.ASSOCIATE_APPLICATION_LAUNCHING, StatisticConstants.FLURRY_ASSOCIATE_APPLICATION_LAUNCHING);
		FlurryTag.put(StatisticConstants.ASSOCIATE_APPLICATION_DOWNLOAD, StatisticConstants.FLURRY_ASSOCIATE_APPLICATION_DOWNLOAD);
		
		FlurryTag.put(StatisticConstants.SETTINGS_SEND_UUID, StatisticConstants.FLURRY_SEND_UUID);
		
		FlurryTag.put(StatisticConstants.LIBRARY, StatisticConstants.FLURRY_LIBRARY);
		FlurryTag.put(StatisticConstants.LIBRARY_READ, StatisticConstants.FLURRY_LIBRARY_READ);
		FlurryTag.put(StatisticConstants.LIBRARY_DELETE, StatisticConstants.FLURRY_LIBRARY_DELETE);
		FlurryTag.put(StatisticConstants.LIBRARY_DELETE_CANCEL, StatisticConstants.FLURRY_LIBRARY_DELETE_CANCEL);
		FlurryTag.put(StatisticConstants.LIBRARY_DELETE_SUCCESS, StatisticConstants.FLURRY_LIBRARY_DELETE_SUCCESS);
		
		FlurryTag.put(StatisticConstants.SUBSCRIPTION, StatisticConstants.FLURRY_SUBSCRIPTION);
		
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_EDITOR, StatisticConstants.FLURRY_SUBSCRIPTION_EDITOR);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN, StatisticConstants.FLURRY_SUBSCRIPTION_EDITOR_LOGIN);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_SUCCESS, StatisticConstants.FLURRY_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_FAILURE, StatisticConstants.FLURRY_SUBSCRIPTION_EDITOR_LOGIN_FAILURE);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_DECONNEXION, StatisticConstants.FLURRY_SUBSCRIPTION_EDITOR_DECONNEXION);
		
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_STORE, StatisticConstants.FLURRY_SUBSCRIPTION_STORE);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE, StatisticConstants.FLURRY_SUBSCRIPTION_STORE_PURCHASE);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_SUCCESS, StatisticConstants.FLURRY_SUBSCRIPTION_STORE_PURCHASE_SUCESS);
		FlurryTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_FAILURE, StatisticConstants.FLURRY_SUBSCRIPTION_STORE_PURCHASE_FAILURE);
		
		FlurryTag.put(StatisticConstants.ASSOCIATE_APPLICATIONS, StatisticConstants.FLURRY_ASSOCIATE_APPLICATIONS);
		
		FlurryTag.put(StatisticConstants.SETTINGS, StatisticConstants.FLURRY_SETTINGS);
		
		FlurryTag.put(StatisticConstants.CREDITS, StatisticConstants.FLURRY_CREDITS);
	}
	
	/**
	 * Registers the same keys as initFlurryMap, but with Xiti values. Some of those values carry
	 * the placeholder words that buildMessage replaces.
	 */
	private static void initXitiMap() {
		XitiTag = new HashMap<String, String>();
		
		XitiTag.put(StatisticConstants.APPLICATION_LAUCHING, StatisticConstants.XITI_APPLICATION_LAUCHING);
		XitiTag.put(StatisticConstants.APPLICATION_REVIVAL, StatisticConstants.XITI_APPLICATION_REVIVAL);
		
		XitiTag.put(StatisticConstants.CORPORATE_OPEN_SECTION, StatisticConstants.XITI_CORPORATE_OPEN_SECTION);
		XitiTag.put(StatisticConstants.CORPORATE_LOGIN, StatisticConstants.XITI_CORPORATE_LOGIN);
		XitiTag.put(StatisticConstants.CORPORATE_LOGIN_FAILURE, StatisticConstants.XITI_CORPORATE_LOGIN_FAILURE);
		XitiTag.put(StatisticConstants.CORPORATE_LOGIN_SUCCESS, StatisticConstants.XITI_CORPORATE_LOGIN_SUCCESS);
		
		XitiTag.put(StatisticConstants.CORPORATE_FILTER_BYNAME, StatisticConstants.XITI_CORPORATE_FILTER_BYNAME);
		XitiTag.put(StatisticConstants.CORPORATE_FILTER_BYDATE, StatisticConstants.XITI_CORPORATE_FILTER_BYDATE);
		XitiTag.put(StatisticConstants.CORPORATE_SEARCH, StatisticConstants.XITI_CORPORATE_SEARCH);
		XitiTag.put(StatisticConstants.CORPORATE_SEARCH_CANCEL, StatisticConstants.XITI_CORPORATE_SEARCH_CANCEL);
		XitiTag.put(StatisticConstants.CORPORATE_DECONNEXION, StatisticConstants.XITI_CORPORATE_DECONNEXION);
		
		XitiTag.put(StatisticConstants.SHARE_APPLICATION, StatisticConstants.XITI_SHARE_APPLICATION);
		
		XitiTag.put(StatisticConstants.CATEGORY, StatisticConstants.XITI_CATEGORY);
		XitiTag.put(StatisticConstants.EDITION, StatisticConstants.XITI_EDITION);
		
		XitiTag.put(StatisticConstants.EDITION_READ_CONTENT, StatisticConstants.XITI_EDITION_READ_CONTENT);
		XitiTag.put(StatisticConstants.EDITION_READ_PAGES, StatisticConstants.XITI_EDITION_PAGE_NUMBER);
		XitiTag.put(StatisticConstants.EDITION_INTERACTIVITY_DISPLAYED, StatisticConstants.XITI_EDITION_INTERACTIVITY);
		XitiTag.put(StatisticConstants.EDITION_MENU_OPENED, StatisticConstants.XITI_EDITION_MENU);
		XitiTag.put(StatisticConstants.EDITION_MENU_NAVIGATION, StatisticConstants.XITI_EDITION_MENU_NAVIGATION);
		XitiTag.put(StatisticConstants.EDITION_MENU_TUTORIEL_OPENED, StatisticConstants.XITI_EDITION_MENU_TUTORIEL);
		XitiTag.put(StatisticConstants.EDITION_MENU_LUMINOSITY_MODIFICATION, StatisticConstants.XITI_EDITION_MENU_LUMINOSITY);
		XitiTag.put(StatisticConstants.EDITION_READER_EXIT, StatisticConstants.XITI_EDITION_EXIT_READER);
				
		XitiTag.put(StatisticConstants.PURCHASE_EDITION, StatisticConstants.XITI_PURCHASE_EDITION);
		XitiTag.put(StatisticConstants.PURCHASE_EDITION_SUCCESS, StatisticConstants.XITI_PURCHASE_EDITION_SUCCESS);
		XitiTag.put(StatisticConstants.PURCHASE_EDITION_FAILURE, StatisticConstants.XITI_PURCHASE_EDITION_FAILURE);
		
		XitiTag.put(StatisticConstants.DOWNLOAD_EDITION, StatisticConstants.XITI_DOWNLOAD_EDITION);
		XitiTag.put(StatisticConstants.DOWNLOAD_EDITION_SUCCESS, StatisticConstants.XITI_DOWNLOAD_EDITION_SUCCESS);
		XitiTag.put(StatisticConstants.DOWNLOAD_EDITION_FAILURE, StatisticConstants.XITI_DOWNLOAD_EDITION_FAILURE);
		XitiTag.put(StatisticConstants.DOWNLOAD_EDITION_CANCEL, StatisticConstants.XITI_DOWNLOAD_EDITION_CANCEL);
		
		XitiTag.put(StatisticConstants.ASSOCIATE_APPLICATION_LAUNCHING, StatisticConstants.XITI_ASSOCIATE_APPLICATIONS_LAUNCHING);
		XitiTag.put(StatisticConstants.ASSOCIATE_APPLICATION_DOWNLOAD, StatisticConstants.XITI_ASSOCIATE_APPLICATIONS_DOWNLAOD);
		
		XitiTag.put(StatisticConstants.SETTINGS_SEND_UUID, StatisticConstants.XITI_SETTINGS_SEND_UUID);
		
		XitiTag.put(StatisticConstants.LIBRARY, StatisticConstants.XITI_LIBRARY);
		XitiTag.put(StatisticConstants.LIBRARY_READ, StatisticConstants.XITI_LIBRARY_READ);
		XitiTag.put(StatisticConstants.LIBRARY_DELETE, StatisticConstants.XITI_LIBRARY_DELETE);
		XitiTag.put(StatisticConstants.LIBRARY_DELETE_CANCEL, StatisticConstants.XITI_LIBRARY_DELETE_CANCEL);
		XitiTag.put(StatisticConstants.LIBRARY_DELETE_SUCCESS, StatisticConstants.XITI_LIBRARY_DELETE_SUCCESS);
		
		XitiTag.put(StatisticConstants.SUBSCRIPTION, StatisticConstants.XITI_SUBSCRIPTION);
		
		XitiTag.put(StatisticConstants.SUBSCRIPTION_EDITOR, StatisticConstants.XITI_SUBSCRIPTION_EDITOR);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN, StatisticConstants.XITI_SUBSCRIPTION_EDITOR_LOGIN);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_SUCCESS, StatisticConstants.XITI_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_LOGIN_FAILURE, StatisticConstants.XITI_SUBSCRIPTION_EDITOR_LOGIN_FAILURE);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_EDITOR_DECONNEXION, StatisticConstants.XITI_SUBSCRIPTION_EDITOR_DECONNEXION);
		
		XitiTag.put(StatisticConstants.SUBSCRIPTION_STORE, StatisticConstants.XITI_SUBSCRIPTION_STORE);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE, StatisticConstants.XITI_SUBSCRIPTION_STORE_PURCHASE);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_SUCCESS, StatisticConstants.XITI_SUBSCRIPTION_STORE_PURCHASE_SUCCESS);
		XitiTag.put(StatisticConstants.SUBSCRIPTION_STORE_PURCHASE_FAILURE, StatisticConstants.XITI_SUBSCRIPTION_STORE_PURCHASE_FAILURE);
		
		XitiTag.put(StatisticConstants.ASSOCIATE_APPLICATIONS, StatisticConstants.XITI_ASSOCIATE_APPLICATIONS);
		
		XitiTag.put(StatisticConstants.SETTINGS, StatisticConstants.XITI_SETTINGS);
		
		XitiTag.put(StatisticConstants.CREDITS, StatisticConstants.XITI_CREDITS);
	}
	
	/**
	 * For Flurry, returns the mapped name unchanged. For Xiti, takes the mapped string and
	 * replaces every occurrence of each placeholder word with the matching tag field. A field that
	 * is null or empty leaves its word in place. For example, with a hypothetical value
	 * "edition::categoryName" and category "Sport", the result is "edition::Sport". Replacements
	 * run in the order written, so a field value that contains a later placeholder word is itself
	 * rewritten. Any other type returns "".
	 */
	private static String buildMessage(TagBuilder tag, StatisticType type) {
		String message = "";
		
		if (type == StatisticType.FLURRY) {
			message = FlurryTag.get(tag.getMessage());
		} else if (type == StatisticType.XITI) {
			message = XitiTag.get(tag.getMessage());
			
			// The placeholder words contentPubName and interactivityPubName differ from the Flurry
			// parameter keys contentName and interactivityName used in getFlurryParams.
			if ((tag.getCategoryName() != null) && (!tag.getCategoryName().isEmpty()))
				message = message.replace("categoryName", tag.getCategoryName());
			
			if ((tag.getContentName() != null) && (!tag.getContentName().isEmpty()))
	        	message = message.replace("contentPubName", tag.getContentName());
	        
	        if ((tag.getContentDate() != null) && (!tag.getContentDate().isEmpty()))
	        	message = message.replace("contentPubDate", tag.getContentDate());
	        
	        if ((tag.getPageNumber() != null) && (!tag.getPageNumber().isEmpty()))
	        	message = message.replace("pageNumber", tag.getPageNumber());
	        
	        if ((tag.getInteractivityName() != null) && (!tag.getInteractivityName().isEmpty()))
	        	message = message.replace("interactivityPubName", tag.getInteractivityName());

	        if ((tag.getBundleId() != null) && (!tag.getBundleId().isEmpty()))
	        	message = message.replace("bundleID", tag.getBundleId());

	        if ((tag.getSubsciptionType() != null) && (!tag.getSubsciptionType().isEmpty()))
	        	message = message.replace("subscriptionType", tag.getSubsciptionType());
		}		
		
		return message;
	}
	
	/**
	 * Collects each non-null, non-empty tag field under a fixed key. If no field is set, the map
	 * is empty, and sendTag then falls back to the overload of logEvent that takes no parameters.
	 */
	private static Map<String, String> getFlurryParams(TagBuilder tag) {
		Map<String, String> params = new HashMap<String, String>();
		
		if ((tag.getCategoryName() != null) && (!tag.getCategoryName().isEmpty()))
			params.put("categoryName", tag.getCategoryName());
		
		if ((tag.getContentName() != null) && (!tag.getContentName().isEmpty()))
        	params.put("contentName", tag.getContentName());
        
        if ((tag.getContentDate() != null) && (!tag.getContentDate().isEmpty()))
        	params.put("contentDate", tag.getContentDate());
        
        if ((tag.getPageNumber() != null) && (!tag.getPageNumber().isEmpty()))
        	params.put("pageNumber", tag.getPageNumber());
        
        if ((tag.getInteractivityName() != null) && (!tag.getInteractivityName().isEmpty()))
        	params.put("interactivityName", tag.getInteractivityName());

        if ((tag.getBundleId() != null) && (!tag.getBundleId().isEmpty()))
        	params.put("bundleID", tag.getBundleId());

        if ((tag.getSubsciptionType() != null) && (!tag.getSubsciptionType().isEmpty()))
        	params.put("subscriptionType", tag.getSubsciptionType());
        
		return params;
	}
		
	/**
	 * Dispatches once for each listed type. A backend not enabled by startSession is skipped
	 * silently, and repeating a type sends the event twice. The Flurry path sends the mapped name
	 * plus the field parameters. The Xiti path sends one string with its placeholders already
	 * filled in.
	 */
	public static void sendTag(TagBuilder tag, StatisticType... statisticType) {
		for (StatisticType currentStatisticType : statisticType) {			
			if (currentStatisticType == StatisticType.FLURRY && isFlurryUsed) {
				String message = buildMessage(tag, StatisticType.FLURRY);				
				Map<String, String> params = getFlurryParams(tag);
				// FlurryAgent.logEvent is called with parameters only when at least one tag field
				// was set.
				if (params.size() > 0) {
					FlurryAgent.logEvent(message, params);
				} else {
					FlurryAgent.logEvent(message);
				}
			}
			
			if (currentStatisticType == StatisticType.XITI && isXitiUsed) {
				String message = buildMessage(tag, StatisticType.XITI);
				ATParams atp = new ATParams();
				
				// The XitiType chosen in the builder decides between a click hit of the matching
				// clicType and a page hit. A tag built without withXitiType has a null type and is
				// sent as a page.
				if (tag.getXitiType() == XitiType.action) {
					atp.xt_click("1", message, clicType.action);
				} else if (tag.getXitiType() == XitiType.navigation) {
					atp.xt_click("1", message, clicType.navigation);
				} else if (tag.getXitiType() == XitiType.exitPage) {
					atp.xt_click("1", message, clicType.exitPage);
				} else {
					// A page hit needs the page name set on ATParams before xt_sendTag sends it.
					atp.setPage(message);
					atp.xt_sendTag();
				}
			}
		}
	}
	
	/**
	 * A fluent holder for one event. The constructor sets only the event key, and every other
	 * field stays null until its with method sets it. Each with method returns this so calls can
	 * be chained, for example new
	 * TagBuilder(StatisticConstants.EDITION).withCategoryName("Sport").withXitiType(XitiType.navigation).
	 */
	public static class TagBuilder {
		private String message;
		private String categoryName;
		private String contentName;
		private String contentDate;
		private String pageNumber;
		private String interactivityName;
		private String bundleId;
		private String subscriptionType;
		private XitiType xitiType;
		
		/**
		 * The message is used as the lookup key into FlurryTag and XitiTag, so it should be one of
		 * the StatisticConstants keys registered in both init methods.
		 */
		public TagBuilder(String message) {
			this.message = message;
		}
		
		public TagBuilder withXitiType(XitiType type) {
			this.xitiType = type;
			return this;
		}
		
		public TagBuilder withCategoryName(String categoryName) {
			this.categoryName = categoryName;
			return this;
		}
		
		public TagBuilder withContentName(String contentName) {
			this.contentName = contentName;
			return this;
		}
		
		public TagBuilder withContentDate(String contentDate) {
			this.contentDate = contentDate;
			return this;
		}
		
		public TagBuilder withPageNumber(String pageNumber) {
			this.pageNumber = pageNumber;
			return this;
		}
		
		public TagBuilder withInteractivityName(String interactivityName) {
			this.interactivityName = interactivityName;
			return this;
		}
		
		public TagBuilder withBundleId(String bundleId) {
			this.bundleId = bundleId;
			return this;
		}

		public TagBuilder withSubscriptionType(String subscriptionType) {
			this.subscriptionType = subscriptionType;
			return this;
		}

		public String getMessage() {
			return message;
		}
		
		public XitiType getXitiType() {
			return xitiType;
		}
		
		public String getCategoryName() {
			return categoryName;
		}
		
		public String getContentName() {
			return contentName;
		}
		
		public String getContentDate() {
			return contentDate;
		}
		
		public String getPageNumber() {
			return pageNumber;
		}

		public String getInteractivityName() {
			return interactivityName;
		}
		
		public String getBundleId() {
			return bundleId;
		}

		public String getSubsciptionType() {
			return subscriptionType;
		}
	}
	
	/**
	 * Does nothing unless startSession enabled OJD. The request URL is the configured base
	 * followed by &cible= and the issue's contentId, then &n= and the publicationDate with every
	 * hyphen removed, so a-b-c becomes abc. Because parameters are appended with &, the base URL
	 * is expected to carry a query string already. The GET runs on the calling thread, and URI,
	 * protocol and IO errors are printed rather than thrown.
	 */
	public static void requestOJD(Issue issue) {
		URI ojd_uri;
		
		if (isOJDUsed) {
			HttpClient client = new DefaultHttpClient();
			
			try {			
				// TextUtils.isEmpty treats null and "" alike. A non-empty Android URL always wins,
				// and otherwise the Amazon URL is used, even if it is null.
				if (!TextUtils.isEmpty(AppParameters.OJD_URL_Android)) {
					ojd_uri = new URI(AppParameters.OJD_URL_Android + "&cible=" + issue.contentId 
							+ "&n=" + issue.publicationDate.replaceAll("-", ""));
				} else {
					ojd_uri = new URI(AppParameters.OJD_URL_Amazon + "&cible=" + issue.contentId 
							+ "&n=" + issue.publicationDate.replaceAll("-", ""));
				}
	
				// The request is built without a URI and given one afterwards with setURI.
				// client.execute blocks until the response arrives.
				HttpGet request = new HttpGet();
				request.setURI(ojd_uri);
				HttpResponse response;
				response = client.execute(request);
				
				response.getStatusLine().getStatusCode();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
