/*
 * Logs a user into an editor subscription and records the result through SecureDataHandler.
 * connectToEditor posts the email, password, a random secret and a key derived from the date, app
 * id and secret. webserviceProxyCallback then handles the answer. A success stores either a dated
 * subscription with its menus or a list of content ids, then the credentials. An error clears the
 * subscription. Either way, the optional callback receives a message, preferably the one sent by
 * the server.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.text.format.DateFormat;

import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager {

	private Context context;

	private SecureDataHandler secureDataHandler;
	


	/* ---- General Code ---- */
	
	private String login;
	/**
	 * login and password are kept for onJSONObjectReturned, which stores them only after a
	 * successful answer.
	 */
	private String password;
	
	/* ---- Callbacks ---- */

	public interface EditorSubscriptionManagerCallback {
		void connecetdToEditorSubscriptionWithMessage(String message);
		void failedToConnectWithMessage(String connectionFailedMessage);
	}

	private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;

	public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
		this.editorSubscriptionManagerCallback = editorSubscriptionManagerCallback;
	}

	/* ---- Constructors ---- */

	public EditorSubscriptionManager(Context context) {
		this.context = context;
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
	}

	/* ---- Main Code ---- */

	public void connectToEditor(String editorEmail, String password) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		login = editorEmail;
		this.password = password;
		Random randomIntGenerator = new SecureRandom();
		// nextInt covers the whole int range, so the secret may be negative and is then sent with
		// a minus sign.
		int secretRandomCode = randomIntGenerator.nextInt();
		String currentUtcDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		// The key is the md5 of the yyyy-MM-dd date string, APP_ID and the decimal secret joined
		// in that order. A secret of -42 adds "-42" at the end, and the same values are sent so
		// the server can recompute it.
		String key = Utils.md5(currentUtcDate + AppParameters.APP_ID + Integer.toString(secretRandomCode));
		
		nameValuePairs.add(new BasicNameValuePair("login", editorEmail));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("secret", Integer.toString(secretRandomCode)));
		nameValuePairs.add(new BasicNameValuePair("key", key));

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.LOGIN_TO_EDITOR_URL)
				.withParameters(nameValuePairs)
				.responseCallback(webserviceProxyCallback)
				.build();
		webserviceProxy.callWebservice();

	}
	

	/* ---- Database/JSON Parsers ---- */

	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		@Override
		public void onJSONObjectReturned(int taskCode, final JSONObject jsonObject) {
			
			try {
				JSONObject dataJSONObject = jsonObject.getJSONObject("data");
				// A startDate marks a dated subscription that also needs endDate and
				// associatedMenus; otherwise an issues array lists content ids. With neither key,
				// no subscription state is changed.
				if (dataJSONObject.has("startDate")) {
					String startDate = dataJSONObject.getString("startDate");
					String endDate = dataJSONObject.getString("endDate");
					List<String> associatedMenus = new ArrayList<String>();
					JSONArray associatedMenusJsonArray = dataJSONObject.getJSONArray("associatedMenus");
					for (int i = 0; i < associatedMenusJsonArray.length(); i++) {
						associatedMenus.add(associatedMenusJsonArray.getString(i));
					}
					secureDataHandler.setConnectedToEditorSubscription(startDate, endDate, associatedMenus);
				} else if (dataJSONObject.has("issues")) {
					JSONArray contentIdsJsonArray = dataJSONObject.getJSONArray("issues");
					List<String> contentIdsToDeliverArray = new ArrayList<String>();
					for (int i = 0; i < contentIdsJsonArray.length(); i++) {
						contentIdsToDeliverArray.add(contentIdsJsonArray.getString(i));
					}
					secureDataHandler.setConnectedToEditorSubscription(contentIdsToDeliverArray);
				}
				// A missing data object, alertMsg or required field throws JSONException; it is
				// only printed, so no callback fires and no credentials are stored.
				String alertMessage = dataJSONObject.getString("alertMsg");
				if (alertMessage.isEmpty()) {
					alertMessage = context.getString(R.string.editor_login_successfull);
				}
				// Credentials are saved only after the subscription state is set.
				secureDataHandler.setEditorSubscriptionCredentials(login, password);
				if (editorSubscriptionManagerCallback != null) {
					editorSubscriptionManagerCallback.connecetdToEditorSubscriptionWithMessage(alertMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
			// The subscription is cleared on every error, before the message is chosen.
			secureDataHandler.setDisconnectedFromEditorSubscription();
			String alertMessage;
			if (errorCode == 1) {
				alertMessage = context.getString(R.string.login_failed);
			} else {
				alertMessage = context.getString(R.string.error_no_network);
			}
			
			// Prefer the message sent by the server when there is one
			if (errorJsonObject != null) {
				try {
					// The assignment happens only if both lookups succeed, so a missing data or
					// alertMsg keeps the default chosen from errorCode.
					alertMessage = errorJsonObject.getJSONObject("data").getString("alertMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (editorSubscriptionManagerCallback != null) {
				editorSubscriptionManagerCallback.failedToConnectWithMessage(alertMessage);
			}

		}
	};


}
