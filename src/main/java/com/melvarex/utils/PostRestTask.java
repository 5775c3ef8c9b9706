/*
 * Sends form-encoded parameters by HTTP POST to the URL given as the first execute argument. It
 * hands the body back on the main thread to a callback tagged with the task code.
 * setResponseCallback must be called before execute, since the callback is used without a null
 * check.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class PostRestTask extends AsyncTask<String, Void, String> {

	//////////////////////////
	//  INTERFACE CALLBACK  //
	//////////////////////////
	public interface PostRestResponseCallback {
		public void onRequestSuccess(int taskCode, String response);
		public void onRequestError(int taskCode);
	}
	
	//////////////////////
	//MEMBERS VARIABLES//
	//////////////////////
	private PostRestResponseCallback responseCallback;
	private int taskCode;
	private List<NameValuePair> parameters;
	private Context context;
	
	
	///////////////////////
	//GETTERS AND SETTERS//
	///////////////////////
	public void setResponseCallback(PostRestResponseCallback responseCallback){
		this.responseCallback = responseCallback;
	}
	
	
	//////////////////////////
	//ASYNC TASK OVERRIDDEN//
	//////////////////////////
	public PostRestTask(Context context, List<NameValuePair> parameters, int taskCode){
		this.context = context;
		this.parameters = parameters;
		this.taskCode = taskCode;
	}
	
	@Override
	protected void onPreExecute() {
		// With no network, the error is reported at once and the task is canceled, so
		// onPostExecute is not called and the error is not reported twice.
		if(!Utils.isNetworkReachable(this.context)) {
		    responseCallback.onRequestError(taskCode);
			this.cancel(true);
	    }
	}
	
	@Override
	protected String doInBackground(String... urlString) {
		HttpURLConnection connection = null;
		String response = "";
		Scanner inStream = null;
		
		try {		
			URL url = new URL(urlString[0]);			
			// Form encoding yields only ASCII characters, so the byte length declared below
			// matches what is written.
			String paramString = URLEncodedUtils.format(parameters, "UTF-8");
			connection = (HttpURLConnection) url.openConnection();
			// Waits up to 3 seconds to connect and 5 seconds between reads.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setFixedLengthStreamingMode(paramString.getBytes().length);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setRequestProperty("connection", "close");
			connection.connect();
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(paramString);
			out.close();

			// A non-200 status, any exception or a read error in the body leaves the response as "",
			// which onPostExecute reports as an error.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				inStream = new Scanner(connection.getInputStream(), "UTF-8");
				while (inStream.hasNextLine()){
					// Lines are joined with no separator, so a body with the two lines a and b
					// comes back as ab.
					response += (inStream.nextLine());
				}
				// The scanner keeps a read error to itself and ends as if the body were whole.
				if (inStream.ioException() != null) {
					response = "";
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if(!TextUtils.equals(result,"")) {
			// An empty body from a 200 reply is also reported as an error.
			responseCallback.onRequestSuccess(taskCode, result);
		} else {
			responseCallback.onRequestError(taskCode);
		}
	}
}
