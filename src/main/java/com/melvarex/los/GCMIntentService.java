/*
 * Push-message service built on GCMBaseIntentService: it reports registration and unregistration
 * of this device to the publisher's server and turns each incoming message into a system
 * notification that opens MainActivity. Registration goes through
 * GCMHandler.registerDeviceToServer with a static callback that marks the device registered on the
 * application-wide instance. Unregistration sends the id together with the device's ANDROID_ID.
 * The incoming extras are rewritten into a JSON array and parsed for a title, body, ticker and id.
 */
package com.melvarex.los;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService  extends GCMBaseIntentService{

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// Passes the push sender id to the base class.
		super(AppParameters.PUSH_ID);
	}
	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		// The id comes only now, after GCMHandler asked for it, so it is sent to our server here
		GCMHandler.registerDeviceToServer(context, registrationId, registrationCallback);
	}

	// Static: the web service holds its callback weakly, and this service may be gone before the answer
	private static final WebserviceProxy.WebserviceProxyCallback registrationCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
			// Uses the application instance, because the static callback holds no context of its
			// own.
			GCMRegistrar.setRegisteredOnServer(GenericMagDataHolder.getSharedInstance(), true);
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
		}
	};

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		unregisterDeviceFromServer(context, registrationId);
	}

	private void unregisterDeviceFromServer(Context context, String registrationId) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(GenericConst.REGISTRATION_ID_PARAM, registrationId));
		// ANDROID_ID identifies this device to the server apart from the push registration id.
		nameValuePairs.add(new BasicNameValuePair(GenericConst.UUID, Secure.getString(context.getContentResolver(), Secure.ANDROID_ID)));

		// No response callback is set, so the result of this call is not acted on.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, "http://api.publisher.example/v1.1/unregisterAndroid")
			.withParameters(nameValuePairs)
			.build();

		webserviceProxy.callWebservice();
	}

	/**
	 * Method called on Receiving a new message from GCM server
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("Received message", intent.getExtras().toString());
		// The whole extras Bundle is passed in its toString form, which generateNotification
		// reshapes into JSON.
		generateNotification(context, intent.getExtras().toString());
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	@SuppressLint("NewApi")
	private static void generateNotification(Context context, String result) {

		//-Start Parsing Message
		try {
			// Replace of the "~" with quotation marks to match with the JSON
			String newResult = result.replaceAll("~", "\"");
			// Strip the "Bundle" prefix of the extras' string form
			newResult= newResult.replaceAll("Bundle", "");

			// After the replacements the text must parse as a JSON array whose first element holds
			// a "message" object; anything else throws, is printed by the catch, and no
			// notification is shown.
			JSONArray jsonRoot = new JSONArray(newResult);
			// Keys that are missing keep these defaults, so a message without Title shows an empty
			// title and one without Id is posted under id 0 on the older branch.
			String title = "";
			String messageBody="";
			String messageTicker="";
			int messageId=0;

			JSONObject jo = jsonRoot.getJSONObject(0);
			JSONObject messageObj = jo.getJSONObject("message");

			if(messageObj.has("Title")){
				title = messageObj.getString("Title"); 
			}
			if(messageObj.has("Body")){
				messageBody = messageObj.getString("Body"); 
			}
			if(messageObj.has("Ticker")){
				messageTicker = messageObj.getString("Ticker"); 
			}
			if(messageObj.has("Id")){
				messageId = messageObj.getInt("Id"); 
			}

			//-Build Notification content
			long when = System.currentTimeMillis();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task instead
			// of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Set intent
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			// Give a notification supporting deep stack navigation for Jelly Bean and later devices
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

				NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
				builder.setContentTitle(title);
				builder.setContentText(messageBody);
				builder.setTicker(messageTicker);
				builder.setSmallIcon(R.drawable.ic_launcher);

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(MainActivity.class);

				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(notificationIntent);
				// FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with request
				// code 0 instead of creating a second one.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0 , PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(resultPendingIntent);
				// The id is always 0 here, so each new message replaces the previous notification;
				// messageId is used only by the older branch.
				notificationManager.notify(0,  builder.build());
			}
			else {
				Notification notification = new Notification(R.drawable.ic_launcher, messageTicker, when);
				notification.setLatestEventInfo(context, title, messageBody, intent) ;
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Posted under the message's own id, so messages with different ids appear side by
				// side and equal ids replace each other.
				notificationManager.notify(messageId, notification);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
