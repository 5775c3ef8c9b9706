/*
 * Downloads one ad's JSON in doInBackground and hands the text, or an error, to an
 * FCAdGetterListener.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;

import com.melvarex.utils.FCHttpClient;
import com.melvarex.utils.FCHttpResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FCAdGetter extends AsyncTask<Void, Void, Void>
{
	private String				mAdId;
	private String				mAdUrl;
	public String				mAdJSON;

	private FCAdGetterListener	mAdListener;
	
	private FCAdData				data;


	public FCAdGetter(String a_sAdId, String a_sFCAdUrl, FCAdGetterListener a_oListener)
	{
		mAdId = a_sAdId;
		mAdUrl = a_sFCAdUrl;
		mAdListener = a_oListener;
		mAdJSON = "";
		
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		data = FCAdData.getInstance(mAdId);
	}

	@Override
	protected synchronized Void doInBackground(Void... params)
	{
		// The request URL joins the base URL, the ad id and .fcad with no separator, so the base
		// X/ and the id 7 give X/7.fcad.
		FCHttpClient.sendRequest(new HttpGet(mAdUrl + mAdId + ".fcad"), new FCHttpResponseListener()
		{
			@Override
			public void onResponseReceived(HttpResponse a_oResponse, boolean a_bError)
			{
				// A null response or a set error flag reports onError and reads nothing.
				if (a_oResponse == null || a_bError)
				{
					if (mAdListener != null)
					{
						mAdListener.onError();
					}
					return;
				}
				else
				{
					HttpEntity oEntity = a_oResponse.getEntity();
					InputStream oInputStream;
					try
					{
						oInputStream = oEntity.getContent();

						BufferedReader oReader = new BufferedReader(new InputStreamReader(oInputStream));
	
						StringBuilder sBuilder = new StringBuilder();
						String sLine;
						// readLine drops line breaks and the lines are joined directly, so the
						// JSON arrives as a single line.
						while ((sLine = oReader.readLine()) != null)
						{
							sBuilder.append(sLine);
						}
	
						oInputStream.close();
						// mAdJSON is set only on success and otherwise stays empty.
						mAdJSON = sBuilder.toString();
						
						if (mAdListener != null)
						{
							mAdListener.onJSONReceived(mAdJSON);
						}
					}
					catch (IOException e)
					{
						// A read failure also reports onError, and onJSONReceived is then not
						// called.
						if (mAdListener != null)
						{
							mAdListener.onError();
						}
		
					}
				}
			}
		}, false);

		return null;
	}
}
