package com.melvarex.fcad;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;

/**
 * For each enabled entry of the ad, this gets or refreshes a local copy of its creative and hands
 * it to FCAdData. It then notifies the listener on the UI thread.
 */
class FCAdUpdate extends AsyncTask<Void, Void, Void> {

	private FCAdData data=null;
	private OnUpdateListener listener;
    String AdId;
	
	public interface OnUpdateListener {
        void OnUpdateEnd();
    }
	
	public FCAdUpdate(String AdId) {
		this.AdId = AdId;
	}
	
	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.listener = onUpdateListener;
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The instance is fetched on the UI thread before doInBackground reads it.
		data = FCAdData.getInstance(AdId);
	}


	@Override
	protected synchronized  Void doInBackground(Void... params) {
		// Each enabled entry becomes the current entry in turn, so a later enabled entry
		// overwrites what an earlier one set.
		ListIterator<FCAdEntry> iterator =	data.getAllEntries().listIterator(); 
		File file;
		FCAdEntry oCurrent;
		while(iterator.hasNext())  {
			oCurrent = iterator.next();
			if (oCurrent.enabled == true){
                data.setCurrentEntrie(oCurrent);
				
				if (oCurrent.campaignType.equals("interstitial")){
					// orientationLocked may hold both "P" and "L", in which case both files are
					// fetched.
					if (oCurrent.orientationLocked.contains("P")){
						file = getFilePortrait();
						data.setFilePortrait(file);
					}
					if (oCurrent.orientationLocked.contains("L")){
                        file = getFileLandscape();
						data.setFileLandscape(file);
					}
				}
				else if (oCurrent.campaignType.equals("banner")){
                    if(data.getCurrentEntrie().fileType.equals("image")) {
                        // Banner images reuse the portrait file name and the portrait URL.
                        file = getFilePortrait();
                        data.setImageBackground(file);
                    }else if(data.getCurrentEntrie().fileType.equals("webview")) {
                        data.setWebViewUrl(oCurrent.fileURL_Portrait);
                    }
				}
			}
		}
        return null;
	}
	
	private File getFilePortrait(){
		File file = null;
		// This name is fixed per ad, so every entry of one ad shares the same portrait file.
		String filename = "image-portrait-background";
		
		long localfileModificationDate=0;
		long streamFileModificationDate=0;
		
		FCAdEntry currentEntry = data.getCurrentEntrie();
		
		//On commence par rechercher le fichier en local
		file = getLocalFile(filename);
		if (file == null){
			//Le fichier ne se trouve pas en local, il faudrait se le procurer auprès du webservice
            if( currentEntry.fileURL_Portrait != null)
                file = downloadFile( data.getCurrentEntrie().fileURL_Portrait, filename);		
        }
		else
		{
            //Le fichier existe en local, il faut Verifier si le fichier hébergé sur le serveur ne ce trouverait pas plus à jour
			localfileModificationDate = file.lastModified();
			// The server date is parsed in the default time zone, to the minute. If parsing fails
			// the date stays 0, so the local file is kept.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
			
			try {
				Date date = formatter.parse(currentEntry.portraitFileModificationDate);
				streamFileModificationDate = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			//Le fichier hébérge est plus récent, on se le procure écrasera l'ancien fichier
			if (streamFileModificationDate > localfileModificationDate && currentEntry.fileURL_Portrait != null)
				file = downloadFile(data.getCurrentEntrie().fileURL_Portrait, filename);		
		}
		
		return file;
	}


    private File getFileLandscape(){
        File file = null;
        String filename = "image-landscape-background";
		
		long localfileModificationDate=0;
		long streamFileModificationDate=0;
		
		FCAdEntry currentEntry = data.getCurrentEntrie();

		//On commence par rechercher le fichier en local
		file = getLocalFile(filename);
		if (file == null)
		{
            //Le fichier ne se trouve pas en local, il faudrait se le procurer auprès du webservice
            if( currentEntry.fileURL_Landscape != null)
                file = downloadFile( data.getCurrentEntrie().fileURL_Landscape, filename);		
        }
		else
		{	
            //Le fichier existe en local, il faut Verifier si le fichier hébergé sur le serveur ne ce trouverait pas plus à jour
			localfileModificationDate = file.lastModified();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
			
			try {
				Date date = formatter.parse(currentEntry.landscapeFileModificationDate);
				streamFileModificationDate = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			//Le fichier hébérge est plus récent, on se le procure écrasera l'ancien fichier
			if (streamFileModificationDate > localfileModificationDate && currentEntry.fileURL_Landscape != null)
				file = downloadFile(data.getCurrentEntrie().fileURL_Landscape, filename);		
		}
		
		return file;
    }
	
	/**
	 * The path is <external storage>/Android/data/<appPackage>/fcad/<AdId>/<filename>.jpg. Returns
	 * null when nothing is there or the path is a directory.
	 */
	private File getLocalFile (String filename){
		File file = null;
		String filedirectory="";
		
		filedirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		filedirectory +="/Android/data/"+FCAdView.appPackage;
		filedirectory +=("/fcad/"+AdId+"/");
		// ".jpg" is always appended, as in downloadFile, so both name the same file whatever the
		// real image format.
		filedirectory+=filename+".jpg";
		file =  new File(filedirectory);

		if (!file.exists() || file.isDirectory())	
			file = null;	
		return file;
	}

	
	private File downloadFile(String fileurl,String name){
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		File file = null;
		String filedirectory="";

		filedirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		filedirectory +="/Android/data/"+FCAdView.appPackage;
		filedirectory +="/fcad/"+AdId+"/";

		File fileDirectory = new File(filedirectory);
		// The result of mkdirs is not checked. If the directory is missing, opening the
		// FileOutputStream throws and the exception is caught below.
		fileDirectory.mkdirs();
		String filename = name + ".jpg";
		file = new File(fileDirectory, filename);
		try
		{
			URL url = new URL(fileurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// a non-200 response is logged and its body is not saved
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e("FCAD DOWNLOAD", "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				return file;
			}
			// download the file
			input = connection.getInputStream();
			output =  new FileOutputStream(file);

			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1)
			{
				// allow canceling
				if (isCancelled())
				{
					input.close();
					file.delete();
					return null;
				}
				output.write(data, 0, count);
			
			}
		}
		catch (Exception e)
		{
			Log.e("FCAD DOWNLOAD", e.getMessage());
			// A partly written file is dropped, so that it is downloaded again next time
			if (output != null)
			{
				file.delete();
				return null;
			}
			return file;
		}
		finally
		{
			try
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException ignored)
			{
			}

			if (connection != null)
				connection.disconnect();
		}   

		return file;
	}
	
	@Override
	protected void onPostExecute (Void result) {
		super.onPostExecute(result);
		// This runs on the UI thread and fires whether or not any download succeeded.
		if (listener != null)
			listener.OnUpdateEnd();
		
	}
}
