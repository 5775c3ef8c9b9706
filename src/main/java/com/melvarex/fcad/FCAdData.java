/*
 * Keeps one ad record per ad id, shared by every caller that asks for the same id through
 * getInstance. setJSON stores the campaign text and parses it into an FCAdEntry, which is appended
 * to the entry list. The current entry, the portrait, landscape and background files and the web
 * view URL are set from outside through the setters. FCAdFragment reads the current entry and the
 * image files from here when the ad is shown.
 */
package com.melvarex.fcad;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FCAdData {	
	/**
	 * Static registry from ad id to record; this class only adds to it, so a record lives as long
	 * as the class. A null id is a valid HashMap key and gets its own record.
	 */
	private static Map<String, FCAdData> instanceMap = new HashMap<String,FCAdData>();
	
	private ArrayList<FCAdEntry> mEntries = null;
	private FCAdEntry mCurrentEntrie = null;
	
	private File mFilePortrait = null;
	private File mFileLandScape = null;
	private File mImageBackground = null;
	private String mWebViewUrl = null;
	/**
	 * Starts empty; after setJSON it holds the text with newlines removed, because parseJSON
	 * reassigns it.
	 */
	private String mJson = "";
	
	private FCAdData(){
		mEntries = new ArrayList<FCAdEntry>();
	}
	
	/**
	 * Creates the record on the first request for an id and returns that same object on every
	 * later request.
	 */
	public static FCAdData getInstance(String id){
		FCAdData instanceData;
		if ( !instanceMap.containsKey(id) ){
			instanceData = new FCAdData();
			instanceMap.put(id, instanceData);
		} else {
			instanceData = instanceMap.get(id);
		}
		return instanceData;
		
	}
	
	public void setJSON(String json){
		mJson=json;
		parseJSON();
	}
	
	public String getJSON(){
		return mJson;
	}
	
	
	
    /**
     * Needs top-level objects ad, campaign and media, with every key read below except closeUrl
     * and openUrl. A missing key throws, the exception is only printed, and because the entry is
     * added last nothing is appended. Each successful parse appends one more entry without
     * replacing earlier ones, and it does not set the current entry.
     */
    private void parseJSON()
    {	
    	mJson=mJson.replaceAll("\n","");
    	Log.d("Start Json parsing", mJson);
    	try
        {
            JSONObject oRoot = new JSONObject(mJson);
            JSONObject oAd = oRoot.getJSONObject("ad");
            JSONObject oCampaign = oRoot.getJSONObject("campaign");
            JSONObject oMedia = oRoot.getJSONObject("media");      
                FCAdEntry oAdEntry = new FCAdEntry();
                oAdEntry.campaignType = oAd.getString("Type");
                oAdEntry.deviceType = oAd.getString("device");
                
                oAdEntry.startDate = oCampaign.getString("startDate");
                oAdEntry.endDate = oCampaign.getString("endDate");
                
                oAdEntry.deliverContentStartDate = oCampaign.getString("deliverStartDate");
                oAdEntry.deliverContentEndDate = oCampaign.getString("deliverEndDate");
                // These flags are true only for the exact string 1; any other value, such as true
                // or 0, gives false. The same holds for enable and openUrl, and a missing openUrl
                // gives false.
                oAdEntry.deliverContentDuringAdActivationPeriod = TextUtils.equals(oCampaign.getString("deliverContent"),"1")?true:false;
                
                oAdEntry.enabled = oMedia.getString("enable").equals("1");
                oAdEntry.orientationLocked = oMedia.getString("OrientationLocked");
                oAdEntry.portraitFileModificationDate = oMedia.getString("ModificationDate-Portrait");
                oAdEntry.landscapeFileModificationDate = oMedia.getString("ModificationDate-Landscape");
                oAdEntry.fileURL_Portrait = oMedia.getString("FileURL-Portrait");
                oAdEntry.fileURL_Landscape = oMedia.getString("FileURL-Landscape");
                oAdEntry.fileType = oMedia.getString("Type");
                oAdEntry.duration = oMedia.getInt("Duration");
                oAdEntry.clickURL = oMedia.getString("clickURL");
               
            	// A missing or empty closeUrl is stored as null, so readers only need to test for
            	// null.
            	if ( oMedia.has("closeUrl") && oMedia.getString("closeUrl").length()>0){
            		oAdEntry.closeUrl = oMedia.getString("closeUrl");
            	} else {
            		oAdEntry.closeUrl=null;
            	}
            
          	
            	if ( oMedia.has("openUrl")){
            		oAdEntry.openURL = oMedia.getString("openUrl").equals("1");
            	} else {
            		oAdEntry.openURL = false;
            	}
                mEntries.add(oAdEntry);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns the list itself, not a copy, so changes made by the caller change this record.
     */
    public ArrayList<FCAdEntry> getAllEntries()
    {
        return mEntries;
    }

    public int getNumberOfEntries()
    {
        return mEntries.size();
    }
    
    /**
     * Null until setCurrentEntrie is called; FCAdFragment.OnUpdateEnd reads fields from it, so it
     * must be set before the ad's update ends.
     */
    public FCAdEntry getCurrentEntrie(){
    	return mCurrentEntrie;
    }
    
    public void setCurrentEntrie(FCAdEntry current) {
		mCurrentEntrie = current;
	}
    
    public void setImageBackground(File current) {
    	 mImageBackground = current;
	}
    public File getImageBackground(){
    	return  mImageBackground;
    }
    
    public void setWebViewUrl(String url) {
   	 mWebViewUrl = url;
	}
   public String getWebViewUrl(){
   	return  mWebViewUrl;
   }
   
   public void setFilePortrait(File filePortrait) {
	   mFilePortrait = filePortrait;
   }
   
   public File getFilePortrait() {
	   return mFilePortrait;
   }
   
   public void setFileLandscape (File fileLandscape) {
	   mFileLandScape = fileLandscape;
   }
   
   public File getFileLandscape() {
	   return mFileLandScape;
   }
    
}
