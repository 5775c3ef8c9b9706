/*
 * Sends a POST request through PostRestTask and turns the JSON reply into calls on a
 * WebserviceProxyCallback that is held weakly. A caller sets up an instance with
 * WebserviceProxyBuilder and then calls callWebservice. That method appends fixed device and app
 * parameters, a per-call random number with an MD5 token and, when local saving is on, the cached
 * file's modification time. The reply arrives in restPostResponseCallback. Status 0 is passed on
 * and, with saving on, written encrypted to a file under JSON_FILES_PATH. A DATA_UP_TO_DATE error
 * or a failed request serves that file instead. jsonFileName and errorCode are set during a call
 * and read later, when the reply comes back.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.MainActivity;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceProxy {
	/**
	 * SYSTEM_ERROR is what this class reports when a request or its reply cannot be used.
	 * DATA_UP_TO_DATE is the value compared with a reply's ERROR_CODE field.
	 */
	public static final int SYSTEM_ERROR = -1;
	public static final int DATA_UP_TO_DATE = 0;
	public static final int BAD_CREDENTIALS = 1;
	public static final int TOKEN_ERROR = 2;
	private List<NameValuePair> parameters;
	private Context context;
	private String urlString;
	private boolean responseIsToBeSavedLocally;
	/**
	 * Set only by constructJSONFileName, so it has a value only when responseIsToBeSavedLocally is
	 * true. The reply handlers read it later to save or load the cached reply.
	 */
	private String jsonFileName;
	private int taskCode = 99;
	/**
	 * Weak, so a pending request does not keep the callback alive. If the callback has been
	 * collected, or none was set, every result is dropped without any call.
	 */
	private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
	/**
	 * Stays 99 when a status-1 reply carries no ERROR_CODE field.
	 */
	private int errorCode = 99;

	public interface WebserviceProxyCallback {
		public void onJSONObjectReturned(int taskCode, JSONObject jsonObject);

		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode);
	}

	PostRestTask.PostRestResponseCallback restPostResponseCallback = new PostRestTask.PostRestResponseCallback() {
		@Override
		public void onRequestSuccess(int taskCode, String responseString) {
			if ((webserviceProxyCallbackWeakReference != null) && (webserviceProxyCallbackWeakReference.get() != null)) {
				try {

					// A reply that is not JSON, or that lacks STATUS, throws JSONException and
					// goes to onRequestError. With saving on, that method falls back to the cached
					// file.
					JSONObject responseJSONObject = new JSONObject(responseString);
					int status = responseJSONObject.getInt(GenericConst.STATUS);
					if (status == 0) {
						webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, responseJSONObject);
						// The reply is written only after the callback has been handed the fresh
						// data, so the file holds the last status-0 reply.
						if (responseIsToBeSavedLocally) {
							FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName, responseString);
						}
					} else if (status == 1) {
						if (responseJSONObject.has(GenericConst.ERROR_CODE)) {
							errorCode = responseJSONObject.getInt(GenericConst.ERROR_CODE);
						}
						// When the reply carries DATA_UP_TO_DATE and caching is on, the saved copy
						// is decoded and returned as a normal result. If reading the file fails,
						// the server's reply is passed to onError with that code.
						if ((errorCode == DATA_UP_TO_DATE) && responseIsToBeSavedLocally) {
							try {
								String jsonDataFromFile = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
								webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(jsonDataFromFile));
							} catch (IOException e) {
								e.printStackTrace();
								webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
							}
						} else {
							webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onRequestError(taskCode);
				}
			}
		}

		@Override
		public void onRequestError(int taskCode) {
			if ((webserviceProxyCallbackWeakReference != null) && (webserviceProxyCallbackWeakReference.get() != null)) {
				// Without caching, the caller gets a built {"error":"SYSTEM_ERROR"} object. With
				// caching, the last saved reply is returned instead. onError then gets a null
				// object only if that file can't be read or parsed.
				if (!responseIsToBeSavedLocally) {
					try {
						JSONObject errorJsonObject = new JSONObject();
						errorJsonObject.put("error", "SYSTEM_ERROR");
						webserviceProxyCallbackWeakReference.get().onError(errorJsonObject, taskCode, SYSTEM_ERROR);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						String responseFromLocalStorage = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
						webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(responseFromLocalStorage));
					} catch (Exception e) {
						e.printStackTrace();
						webserviceProxyCallbackWeakReference.get().onError(null, taskCode, SYSTEM_ERROR);
					}
				}
			}
		}
	};

	public static class WebserviceProxyBuilder {
		private Context context;
		private String urlString;
		private boolean responseIsToBeSavedLocally;
		private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
		private List<NameValuePair> parameters;
		/**
		 * -1 unless withTaskCode is called. The value is given to PostRestTask, and the callback
		 * methods receive the task code that PostRestTask reports back.
		 */
		private int taskCode = -1;

		public WebserviceProxyBuilder(Context context, String urlString) {
			this.context = context;
			this.urlString = urlString;
		}

		public WebserviceProxyBuilder withParameters(List<NameValuePair> parameters) {
			this.parameters = parameters;
			return this;
		}

		public WebserviceProxyBuilder responseIsToBeSavedLocally(boolean responseIsToBeSavedLocally) {
			this.responseIsToBeSavedLocally = responseIsToBeSavedLocally;
			return this;
		}

		public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
			this.webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxy.WebserviceProxyCallback>(webserviceProxyCallback);
			return this;
		}

		public WebserviceProxyBuilder withTaskCode(int taskCode) {
			this.taskCode = taskCode;
			return this;
		}

		public WebserviceProxy build() {
			return new WebserviceProxy(this);
		}
	}

	private WebserviceProxy(WebserviceProxyBuilder webserviceProxyBuilder) {
		// The Context used for the device ID and the app version comes from GenericMagDataHolder's
		// shared instance.
		this.context = GenericMagDataHolder.getSharedInstance();
		this.urlString = webserviceProxyBuilder.urlString;
		this.responseIsToBeSavedLocally = webserviceProxyBuilder.responseIsToBeSavedLocally;
		// The builder's list is kept as is, not copied, so the entries that callWebservice adds
		// also appear in the caller's list.
		if (webserviceProxyBuilder.parameters == null) {
			this.parameters = new ArrayList<NameValuePair>();
		} else {
			this.parameters = webserviceProxyBuilder.parameters;
		}
		this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
		this.taskCode = webserviceProxyBuilder.taskCode;
	}

	/**
	 * Every step appends to the same parameters list, so the list should hold only the caller's
	 * entries when this runs. KIOSQUE_ID must already be among them to be used in the cache file
	 * name.
	 */
	public void callWebservice() {
		parameters.add(new BasicNameValuePair(GenericConst.APP_ID_PARAM, AppParameters.APP_ID));
		int timestamp = 0;
		if (responseIsToBeSavedLocally) {
			// Sends the cache file's modification time in seconds. It is 0 when caching is off or
			// when no file exists yet.
			timestamp = constructJSONFileName(parameters);
		}
		parameters.add(new BasicNameValuePair(GenericConst.TIMESTAMP, String.format(Locale.US, "%d", timestamp)));
		parameters.add(new BasicNameValuePair(GenericConst.LOCALE, Locale.getDefault().getLanguage()));
		parameters.add(new BasicNameValuePair(GenericConst.OS, "ANDROID"));
		String deviceType;
		if (MainActivity.DEVICE_IS_A_TABLET) {
			deviceType = "T";
		} else {
			deviceType = "S";
		}
		parameters.add(new BasicNameValuePair(GenericConst.DEVICE_TYPE, deviceType));
		parameters.add(new BasicNameValuePair(GenericConst.UUID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		parameters.add(new BasicNameValuePair(GenericConst.VERSION, Utils.getAppVersionNameFromManifest(context)));

		addSecurisationParams();
		PostRestTask postRestTask = new PostRestTask(context, parameters, taskCode);
		postRestTask.setResponseCallback(restPostResponseCallback);
		// SERIAL_EXECUTOR runs queued AsyncTasks one at a time in submission order, so requests
		// sent this way never run in parallel.
		postRestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urlString);
	}

	/**
	 * Adds RANDOM, CURRENT_TIMESTAMP (seconds since the epoch) and TOKEN, which is the MD5 of
	 * url|seconds|APP_ID|random. For example, random 42 and seconds s hash "url|s|APP_ID|42". The
	 * same number and seconds string are both sent and hashed, so they must stay in step.
	 */
	private void addSecurisationParams() {
		Random random = new Random();
		int randomNumber = random.nextInt();
		parameters.add(new BasicNameValuePair(GenericConst.RANDOM, Integer.toString(randomNumber)));

		long currentTimeMillis = System.currentTimeMillis();
		String timestamp = Long.toString(currentTimeMillis / 1000);
		parameters.add(new BasicNameValuePair(GenericConst.CURRENT_TIMESTAMP, timestamp));

		String token = String.format(Locale.US, "%s|%s|%s|%d", urlString, timestamp, AppParameters.APP_ID, randomNumber);
		parameters.add(new BasicNameValuePair(GenericConst.TOKEN, Utils.md5(token)));
	}

	/**
	 * Constructs the name of the file used to hold the data and returns the last modification date of the file
	 * 
	 * @param parameters
	 *            the list of parameters to consider
	 * @return the last modification date of the corresponding file
	 */
	private int constructJSONFileName(List<NameValuePair> parameters) {
		// Only the last path segment of the URL is used. A URL ending in /news gives news, or
		// news_7 when KIOSQUE_ID is 7. lastModified is in milliseconds, and dividing by 1000 gives
		// seconds; the result is 0 when the file is absent.
		String[] parsedURL = urlString.split("/");
		String staticFileName = parsedURL[parsedURL.length - 1];
		jsonFileName = String.format("%s", staticFileName);
		for (NameValuePair parameter : parameters) {
			if (parameter.getName().equals(GenericConst.KIOSQUE_ID)) {
				jsonFileName = String.format("%s_%s", staticFileName, parameter.getValue().toString());
				break;
			}
		}
		File file = new File(AppParameters.JSON_FILES_PATH + File.separatorChar + jsonFileName);
		int timestamp = 0;
		if (file.exists()) {
			timestamp = (int) (file.lastModified() / 1000);
		}
		return timestamp;
	}
}
