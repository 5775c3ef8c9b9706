/*
 * Registers the device for push messages and reports its registration id to the publisher's
 * server, recording on the registrar whether the server accepted it. Constructing the handler runs
 * the whole check-and-register sequence. GCMIntentService reuses the static reporting method when
 * the id arrives later.
 */
package com.melvarex.los;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GCMHandler {

	private Context context;
	private String registrationId;

	public GCMHandler(Context context){
		this.context = context;

		// Must run after context is set, since every registrar call uses it.
		initialize();
	}

	private void initialize(){



		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		// Once the server has confirmed a registration, nothing further runs, so building the
		// handler again does no network work.
		if (!GCMRegistrar.isRegisteredOnServer(context)) {

			GCMRegistrar.register(context, AppParameters.PUSH_ID);
			// Right after register the id may still be empty, in which case registerDeviceToServer
			// sends nothing and the id is reported later from GCMIntentService.
			registrationId = GCMRegistrar.getRegistrationId(context);
			registerDeviceToServer(context, registrationId, webserviceProxyCallback);		
		}
	}

	/**
	 * Send the registration id to our server in order to be able to send push messages to the device.
	 * GCMIntentService sends it too, once the push service delivers it.
	 */
	static void registerDeviceToServer(Context context, String registrationId, WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback) {	

		// An empty id skips the request, while a null id would throw here.
		if(!registrationId.isEmpty()) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(GenericConst.REGISTRATION_ID_PARAM, registrationId));

			WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, "http://api.publisher.example/v1.1/registerAndroid")
			.withParameters(nameValuePairs)
			.responseCallback(webserviceProxyCallback)
			.build();

			webserviceProxy.callWebservice();
		}
	}

	/**
	 * An instance callback, so it can use this handler's context for the registrar flag.
	 */
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
			GCMRegistrar.setRegisteredOnServer(context, true);			
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
			// On a server error the flag is cleared and the device is unregistered from push, so
			// the next GCMHandler starts the registration over.
			GCMRegistrar.setRegisteredOnServer(context, false);
			unregister();

		}
	};

	/**
	 * Unregister the device 
	 */
	public void unregister(){
		GCMRegistrar.unregister(context);
		GCMRegistrar.onDestroy(context);	
	}	
}
