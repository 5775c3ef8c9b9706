/*
 * Wraps Utils.isNetworkReachable, which runs with the stored context on the AsyncTask worker, and
 * maps its boolean to deviceIsConnected or deviceIsDisconnected in onPostExecute.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Checks the network state off the UI thread and reports exactly one callback on the UI thread.
 * The callback must be set before execute.
 */
public class ConnectionChecker extends AsyncTask<Void, Void, Boolean> {

	//////////////////////////
	//  INTERFACE CALLBACK  //
	//////////////////////////
	public interface ConnectionCheckerCallback {
		public void deviceIsConnected();
		public void deviceIsDisconnected();
	}

	//////////////////////
	//MEMBERS VARIABLES//
	//////////////////////
	private Context context;
	private ConnectionCheckerCallback connectionCheckerCallback;


	public ConnectionChecker(Context context) {
		// The context is held for as long as the task object lives.
		this.context = context;
	}

	///////////////////////
	//GETTERS AND SETTERS//
	///////////////////////
	public void setConnectionCheckerCallback(ConnectionCheckerCallback connectionCheckerCallback) {
		this.connectionCheckerCallback = connectionCheckerCallback;
	}


	//////////////////////////
	//ASYNC TASK OVERRIDDEN//
	//////////////////////////
	@Override
	protected Boolean doInBackground(Void... params) {
		// Only the connectivity state is read; nothing is sent to a server.
		return Utils.isNetworkReachable(context);
	}

	@Override
	protected void onPostExecute(Boolean isConnected) {
		if (isConnected) {
			// Only one branch runs per execution, and AsyncTask skips onPostExecute entirely when
			// the task was cancelled.
			connectionCheckerCallback.deviceIsConnected();
		} else {
			connectionCheckerCallback.deviceIsDisconnected();
		}
	}
}
