/*
 * Logs a user into the corporate kiosk account and, on success, loads the corporate menu from the
 * server's response. connectToCorporateAccount keeps the credentials in fields and posts them to
 * the login webservice. The shared webserviceProxyCallback then picks a path. On a response, an
 * asynchronous connectivity check decides whether to save the new credentials (online) or to
 * require them to match the saved ones (offline). On an error, code 1 is a rejected login, and
 * code -1 falls back to the saved credentials. Every path ends by calling the optional
 * CorporateAccessManagerCallback, so it should be set before connecting.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CorporateAccessManager {
	
	/* ---- Attributes ---- */
	
	private Context context;
	
	
	/* ---- General Code ---- */
	
	private String login;
	/**
	 * login and password hold the attempt in progress and are read later by the asynchronous
	 * callbacks, so a second call before the first answer arrives changes what those callbacks
	 * compare and store.
	 */
	private String password;
	
	private SecureDataHandler secureDataHandler;
	
	/* ---- Callback ---- */
	
	public interface CorporateAccessManagerCallback {
		public void connecetdToCorporateAccount();
		public void failedToConnectWithMessage(String connectionFailedMessage);
	}
	
	private CorporateAccessManagerCallback corporateAccessManagerCallback;
	
	public void setCorporateAccessManagerCallback(CorporateAccessManagerCallback corporateAccessManagerCallback) {
		this.corporateAccessManagerCallback = corporateAccessManagerCallback;
	}
	
	
	/* ---- Constructors ---- */
	
	public CorporateAccessManager(Context context) {
		this.context = context;
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
	}
	
	
	/* ---- Main Code ---- */
	
	public void connectToCorporateAccount(String login, String password) {
		// The field keeps the lower-cased login, and that form is what deviceIsConnected stores
		// and what later comparisons use; the request itself sends the login as given.
		this.login = login.toLowerCase(Locale.getDefault());
		this.password = password;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_LOGIN, login));
		nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_PASSWORD_NO_MD5, password));
		StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_LOGIN)
				.withXitiType(StatisticConstants.XitiType.action),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);
		
		// The response is kept locally by the proxy, and every outcome is delivered to
		// webserviceProxyCallback rather than returned here.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.LOGIN_TO_KIOSQUE_URL)
				.withParameters(nameValuePairs)
				.responseIsToBeSavedLocally(true)
				.responseCallback(webserviceProxyCallback)
				.build();
		webserviceProxy.callWebservice();
	}
	
	/**
	 * Both login and password must equal the pair stored by an earlier online login; this gates
	 * both offline paths.
	 */
	private boolean areCredentialsTheSameAsStoredLocally() {
		boolean isSameLogin = TextUtils.equals(login, secureDataHandler.getCorporateLogin());
		boolean isSamePassword = TextUtils.equals(password, secureDataHandler.getCorporatePassword());
		return isSameLogin && isSamePassword;
	}
	
	
	/* ---- Database/JSON Parsers ---- */
	
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		
		@Override
		public void onJSONObjectReturned(int taskCode, final JSONObject responseJsonObject) {
			// Connectivity is tested asynchronously before the response is trusted, so
			// fillMenuWithCorporateEntries runs only after execute completes its check.
			ConnectionChecker connectionChecker = new ConnectionChecker(context);
			connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
				
				@Override
				public void deviceIsDisconnected() {
					if (areCredentialsTheSameAsStoredLocally()) {
						secureDataHandler.setConnectedToKiosque(true);
						fillMenuWithCorporateEntries(responseJsonObject);
					} else if (corporateAccessManagerCallback != null) {
						corporateAccessManagerCallback.failedToConnectWithMessage(context.getResources().getString(R.string.login_failed));
					}
				}
				
				@Override
				public void deviceIsConnected() {
					// When online, the credentials are stored first, so a later offline attempt
					// with the same pair is accepted.
					secureDataHandler.setCorporateLogin(login);
					secureDataHandler.setCorporatePassword(password);
					secureDataHandler.setConnectedToKiosque(true);
					fillMenuWithCorporateEntries(responseJsonObject);
				}
			});
			connectionChecker.execute();
		}
		
		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
			String errorMessage = "";
			// Code 1 means the server refused the login; codes other than 1 and -1 keep the
			// initial message.
			if (errorCode == 1) {
				errorMessage = context.getResources().getString(R.string.login_failed);
			} else if (errorCode == -1) {
				// No network: accept the login if it matches the credentials saved locally
				if (areCredentialsTheSameAsStoredLocally()) {
					// This offline path reports success directly, without parsing a menu, setting
					// the kiosk flag or sending the success tag.
					if (corporateAccessManagerCallback != null) {
						corporateAccessManagerCallback.connecetdToCorporateAccount();
					}
					return;
				}
				errorMessage = context.getResources().getString(R.string.error_no_network);
			}
			// The failure tag is sent for a refused login, for an offline mismatch and for any
			// other error code.
			StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_LOGIN_FAILURE)
					.withXitiType(StatisticConstants.XitiType.navigation),
					StatisticConstants.StatisticType.FLURRY,
					StatisticConstants.StatisticType.XITI);
			if (corporateAccessManagerCallback != null) {
				corporateAccessManagerCallback.failedToConnectWithMessage(errorMessage);
			}
		}
	};

	/**
	 * The menu is parsed and the success tag sent before the callback, so the listener sees the
	 * corporate entries already in place.
	 */
	private void fillMenuWithCorporateEntries(JSONObject jsonObject) {
		MenuJSONParser.parseJson(jsonObject);
			
		StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CORPORATE_LOGIN_SUCCESS)
	 	.withXitiType(StatisticConstants.XitiType.navigation),
	 	StatisticConstants.StatisticType.FLURRY,
	 	StatisticConstants.StatisticType.XITI);
		
		if (corporateAccessManagerCallback != null) {
			corporateAccessManagerCallback.connecetdToCorporateAccount();
		}
	}
	

}
