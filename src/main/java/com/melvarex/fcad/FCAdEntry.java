/*
 * Holds one ad campaign as parsed by FCAdData.parseJSON, with dates and URLs kept as the raw
 * strings from the JSON.
 */
package com.melvarex.fcad;

import java.io.File;

public class FCAdEntry {
	public volatile boolean m_bAvailable=false;
	
	public String campaignType;
	public String deviceType;
	public String startDate;
	public String endDate;
	public String deliverContentStartDate;
	public String deliverContentEndDate;
	public boolean deliverContentDuringAdActivationPeriod;
	public boolean enabled;
	public String orientationLocked; 
	public String portraitFileModificationDate;
	public String landscapeFileModificationDate;
	public String fileURL_Portrait;
	public String fileURL_Landscape;
	public String fileType;
	/**
	 * Display time in seconds; FCAdFragment multiplies it by 1000 for its timer, and zero or less
	 * means no timer.
	 */
	public int duration;
	public String clickURL;
	public String closeUrl;
	public boolean openURL;

    public File decompressedHtmlFile;

}
