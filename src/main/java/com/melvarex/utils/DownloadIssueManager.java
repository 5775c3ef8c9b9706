/*
 * Keeps one shared queue of issues to fetch with the Android DownloadManager, and a map of issues
 * already installed on the device. The head of the queue is the issue being downloaded.
 * downloadIssue enqueues its document and enrichment jobs and saves their ids and the issue's JSON
 * in shared preferences, which the constructor reads back after a restart.
 * IssueInstallationService reports through an internal listener when an issue is installed or
 * fails. That listener drops the issue from the queue, rescans the device folders and starts the
 * next head. The on-device map is rebuilt from the JSON descriptors found on disk.
 */
package com.melvarex.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.IssueInstallationService;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadIssueManager {

	///////DOWNLOAD PART/////////////
	
	/*****************************
	 * INTERFACE
	 *****************************/
	public interface FileManagerCallback {
		/**
		 * Called at each start of downloadIssue, before any job is enqueued.
		 */
		public void issueStartDownloading();
		/**
		 * Called after installation completes, once the on-device map has been rescanned from
		 * disk.
		 */
		public void issueHasBeenDownloaded(Issue downloadedIssue);
		/**
		 * Called when installation reports an error; by then the issue has already left the queue.
		 */
		public void issueDownloadError(Issue issue, IssueInstallationService.DownloadStatus downloadStatus);
	}
	
	/*******************************
	 * ENUM
	 *******************************/
	public enum DownloadPriority {
		/**
		 * NORMAL appends the issue at the tail of the queue.
		 */
		NORMAL,
		HIGH  //  sert à indiquer si le fichier en train d'être téléchargé doit passer après ou avant le fichier téléchargé
	}
	
	/*******************************
	 * VARIABLES
	 *******************************/
	private static DownloadIssueManager					downloadIssueManagerSharedInstance = null;
	private DownloadManager								downloadManager;
	/**
	 * The head is the issue currently downloading; entries are JSON copies of the issues passed
	 * in, not the callers' objects.
	 */
	private Queue<Issue>								issuesToDownloadQueue;
	/**
	 * Keyed by contentId; holds the issues whose files were found on disk at the last rescan.
	 */
	private Map<String, Issue>							issuesOnDeviceMap;
	SharedPreferences 									sharedPreferences;
	SharedPreferences.Editor 							editor;
	private FileManagerCallback							fileManagerCallback;
	/**
	 * DownloadManager ids of the current document and enrichment jobs, persisted in preferences; 0
	 * when nothing was enqueued or saved.
	 */
	private long										issueEnqueue;
	private long										enrichmentsEnqueue;
	private DownloadManager.Request 					editionRequest;
	private DownloadManager.Request 					enrichmentRequest;
	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor asks it for services and preferences.
	 */
	GenericMagDataHolder								genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

	
	/*****************************
	 * MÉTHODES
	 *****************************/
	
	public static DownloadIssueManager getFileManagerSharedInstance() {
		// Created lazily on the first call; every later call returns the same instance, so the
		// queue and the map are shared app-wide.
		if(downloadIssueManagerSharedInstance == null) {
			downloadIssueManagerSharedInstance = new DownloadIssueManager();
		}
		return downloadIssueManagerSharedInstance;
	}

	private DownloadIssueManager() {
		issuesToDownloadQueue = new ConcurrentLinkedQueue<Issue>();
		
		issuesOnDeviceMap = new HashMap<String, Issue>();
		// Needs the queue created just above, because the rescan removes from it any issue already
		// on the device.
		this.refreshIssuesOnDeviceMap();
		this.downloadManager = (DownloadManager)genericMagDataHolder.getSystemService(Context.DOWNLOAD_SERVICE);
		this.sharedPreferences = this.genericMagDataHolder.getSharedPreferences(GenericConst.CURRENT_ISSUE_DOWNLOAD_PREFS, Context.MODE_PRIVATE);
		this.editor = sharedPreferences.edit();
		
		// Restore the issue whose download was in progress
		String downloadingIssueStoredInPreferenceJson = sharedPreferences.getString(GenericConst.DOWNLOADED_ISSUE_DESCRIPTION, null);
		// The queue is empty here, so the restored issue becomes the head again; its jobs are not
		// re-enqueued, only their ids are read back below.
		if(downloadingIssueStoredInPreferenceJson != null) {
			Issue downloadingIssueStoredInPreference = new Issue();
			
			try {
				downloadingIssueStoredInPreference.fillObjectFromJSON(new JSONObject(downloadingIssueStoredInPreferenceJson));
				if(!issuesToDownloadQueue.contains(downloadingIssueStoredInPreference)) {
					this.issuesToDownloadQueue.add(downloadingIssueStoredInPreference);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Defaults to 0 when no id was ever saved.
		this.issueEnqueue = sharedPreferences.getLong(GenericConst.DOCUMENT_ENQUEUE, 0);
		this.enrichmentsEnqueue = sharedPreferences.getLong(GenericConst.ENRICHEMENTS_ENQUEUE, 0);
	}
	
	public void setFileManagerCallback(FileManagerCallback fileManagerCallback) {
		this.fileManagerCallback = fileManagerCallback; 
		// The installation listener is registered only here, so the queue advances after an
		// install only once a callback has been set.
		IssueInstallationService.getIssueInstallationService().setIssueInstallationServiceCallback(this.issueInstallationServiceCallback);
	}
	
	public FileManagerCallback getFileManagerCallback() {
		return fileManagerCallback;
	}
	
	IssueInstallationService.IssueInstallationServiceCallback issueInstallationServiceCallback = new IssueInstallationService.IssueInstallationServiceCallback() {
		
		@Override
		public void onIssueInstallationComplete(Issue finishedIssue) {
			if(finishedIssue != null) {
				issuesToDownloadQueue.remove(finishedIssue);	
				issuesOnDeviceMap.put(finishedIssue.contentId, finishedIssue);
				
				// The rescan clears the map and reloads it from disk, replacing the entry put
				// above; the issue stays listed only if its files and descriptor are found.
				refreshIssuesOnDeviceMap();
				
				if(fileManagerCallback != null) {
					fileManagerCallback.issueHasBeenDownloaded(finishedIssue);
				}
				
				// Starts the next waiting issue, which is now at the head.
				if(issuesToDownloadQueue.peek() != null) {
					downloadIssue();
				}
			}
		}
		
		@Override
		public void onIssueDownloadError(Issue finishedIssue, IssueInstallationService.DownloadStatus downloadStatus) {
			if(finishedIssue != null) {
				// Nothing is added to the on-device map here, though the rescan still drops any
				// queued issue whose files exist.
				issuesToDownloadQueue.remove(finishedIssue);
				refreshIssuesOnDeviceMap();
				
				if(fileManagerCallback != null) {
					fileManagerCallback.issueDownloadError(finishedIssue, downloadStatus);
				}
				
				if(issuesToDownloadQueue.peek() != null) {
					downloadIssue();
				}
			}
		}
	};
	
	
	/********************************
	 * Getters and Setters
	 ********************************/
	
	public boolean addIssueToDownloadQueue(Issue issue, DownloadPriority downloadPriority, Issue.PartToDownload partToDownload) {
		// Returns false without queuing when the system download provider is disabled or absent.
		// Otherwise it returns true, including when the issue was already queued.
		if(!isDownloadManagerActivated()) {
			return false;
		}
		
		if(!issuesToDownloadQueue.contains(issue)) {
			// Sets the requested part on the caller's object too, before that object is copied
			// through JSON into the queue.
			issue.partToDownload = partToDownload;
			
			// An empty queue means nothing is downloading, so the new copy becomes the head and
			// starts at once, whatever the priority.
			if(issuesToDownloadQueue.isEmpty()) {
				Issue queuedIssue = new Issue();
				queuedIssue.fillObjectFromJSON(issue.parseToJSON());
				issuesToDownloadQueue.add(queuedIssue);
				downloadIssue();
			} else if(downloadPriority == DownloadPriority.NORMAL){
				Issue queuedIssue = new Issue();
				queuedIssue.fillObjectFromJSON(issue.parseToJSON());
				issuesToDownloadQueue.add(queuedIssue);
			} else if(downloadPriority == DownloadPriority.HIGH) {
				// Insert right after the issue currently being downloaded
				List<Issue> issuesToDownloadList = new ArrayList<Issue>(issuesToDownloadQueue);
				
				Issue queuedIssue = new Issue();
				queuedIssue.fillObjectFromJSON(issue.parseToJSON());
				issuesToDownloadQueue.add(queuedIssue);	
				// Index 1 is just behind the head. For a queue A, B the list becomes A, new, B,
				// and the queue is replaced by one built from it, so A keeps downloading.
				issuesToDownloadList.add(1, queuedIssue);
				
				issuesToDownloadQueue = new ConcurrentLinkedQueue<Issue>(issuesToDownloadList);
			}
		}
		
		return true;
	}
	
	public Issue getCurrentlyDownloadedIssue() {
		// Null when the queue is empty.
		return this.issuesToDownloadQueue.peek();
	}
	
	/**
	 * Compares by contentId, so a different Issue object for the same content matches; the head
	 * also counts as pending.
	 */
	public boolean isIssueInPendingQueue(Issue issue) {
		for (Issue pendingIssue : getPendingIssuesList()) {
			if(TextUtils.equals(issue.contentId, pendingIssue.contentId)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isIssueDownloading(Issue issue) {
		if(this.getCurrentlyDownloadedIssue() == null) return false;
		
		return TextUtils.equals(issue.contentId, this.getCurrentlyDownloadedIssue().contentId);
	}
	
	public List<Issue> getPendingIssuesList() {
		// Returns a copy, so callers cannot change the queue through it.
		return new ArrayList<Issue>(this.issuesToDownloadQueue);
	}
	
	//////FIN DE DOWNLOAD PART////////
	
	////////  DOWNLOAD  ////////////////	
	private boolean isDownloadManagerActivated() {
		ApplicationInfo applicationInfo = null;
		try {
			// Looks up the system downloads provider. If it is missing, the exception leaves the
			// info null and the method returns false.
			applicationInfo = genericMagDataHolder.getPackageManager().getApplicationInfo("com.android.providers.downloads", 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return applicationInfo != null && applicationInfo.enabled;
	}

	private void downloadIssue() {
		// Callers only reach here with a non-empty queue; the head is the issue to start.
		Issue issue = issuesToDownloadQueue.peek();
		
		StatisticManager.requestOJD(issue);
		
		if(fileManagerCallback != null) {
			fileManagerCallback.issueStartDownloading();
		}
		
		// With BOTH, the document job and the enrichments job run side by side.
		if(issue.partToDownload == Issue.PartToDownload.DOCUMENT || issue.partToDownload == Issue.PartToDownload.BOTH) {
	        editionRequest = new DownloadManager.Request(Uri.parse(issue.documentURL)); 
	        
	        editionRequest.setTitle(issue.description);
	        editionRequest.setDescription(genericMagDataHolder.getString(R.string.loading_issue_notification));
	        editionRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |  DownloadManager.Request.NETWORK_WIFI);

	        // The document downloads to its name with _tmp appended, and a leftover file from an
	        // earlier attempt is removed first.
	        FileProxy.deleteFileIfExists(issue.getDownloadPath(),  issue.documentName + "_tmp");
	        editionRequest.setDestinationInExternalFilesDir(genericMagDataHolder, null, issue.documentName + "_tmp");
	        
	        issueEnqueue = downloadManager.enqueue(editionRequest);
	        // Only staged in the editor; the commit at the end writes both ids and the description
	        // together.
	        this.editor.putLong(GenericConst.DOCUMENT_ENQUEUE, issueEnqueue);
		} 
		
		// When an issue has no enrichments, nothing is enqueued for them and the enrichments id
		// is reset, so the previous issue's job is neither canceled nor read.
		if(issue.hasEnrichments && (issue.partToDownload == Issue.PartToDownload.ENRICHEMENT || issue.partToDownload == Issue.PartToDownload.BOTH)) {
	        enrichmentRequest = new DownloadManager.Request(Uri.parse(issue.enrichementsURL)); 
	        
	        enrichmentRequest.setTitle(issue.description);
	        enrichmentRequest.setDescription(genericMagDataHolder.getString(R.string.loading_enrichments_notification));
	        enrichmentRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |  DownloadManager.Request.NETWORK_WIFI);
	        
	        FileProxy.deleteFileIfExists(issue.getDownloadPath(), issue.enrichementsName);
	        enrichmentRequest.setDestinationInExternalFilesDir(genericMagDataHolder, null, issue.enrichementsName);
	        
	        enrichmentsEnqueue = downloadManager.enqueue(enrichmentRequest);
	        this.editor.putLong(GenericConst.ENRICHEMENTS_ENQUEUE, enrichmentsEnqueue);
		} else {
			enrichmentsEnqueue = 0;
		}
		
        // Saved so that the constructor can restore this head after a restart.
        this.editor.putString(GenericConst.DOWNLOADED_ISSUE_DESCRIPTION, issue.parseToJSON().toString());
        this.editor.commit();
	}
	
	public double getEditionDownloadProgress() {
		return getDownloadProgress(issueEnqueue);
	}
	
	public double getEnrichementsDownloadProgress() {
		return getDownloadProgress(enrichmentsEnqueue);
	}
	
	/**
	 * Example: 500,000 bytes downloaded of 2,000,000 gives 25.0. The result is 0 when the id
	 * matches no job, and also while the total is -1, which DownloadManager reports while the size
	 * is unknown.
	 */
	private double getDownloadProgress(long enqueue) {
		double progress = 0;
		
		DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueue);

        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long size = cursor.getInt(sizeIndex);
            long downloaded = cursor.getInt(downloadedIndex);
            if (size != -1) progress = downloaded * 100.0 / size;
        }
        if(cursor!=null && !cursor.isClosed()) cursor.close();
        
		return progress;
	}
	
	/////// ON DEVICE PART///////
	
	public boolean isIssueOnDevice(Issue issue) {
		if(this.issuesOnDeviceMap == null) {
			this.issuesOnDeviceMap = getDownloadedIssuesMap();
		}
		
		// Only the contentId key is checked; the stored Issue itself is not compared.
		Issue onDeviceIssue = this.issuesOnDeviceMap.get(issue.contentId);

		return onDeviceIssue != null;
	}
		
	
	public Map<String, Issue> getDownloadedIssuesMap() {
		return this.issuesOnDeviceMap;
	}
	
	public void refreshIssuesOnDeviceMap() {
		
		// The map is rebuilt from scratch on each call, so issues whose files were deleted drop
		// out.
		if(!issuesOnDeviceMap.isEmpty()) {
			issuesOnDeviceMap.clear();
		}
		
		String directoryFilePath = AppParameters.ISSUE_FILES_PATH;
		File directory = new File(directoryFilePath);
		
		addDownloadedIssuesFromFilePath(directory, directoryFilePath);
		
		// When connected, issues from the private folder named by the hashed corporate login are
		// added too.
		if(SecureDataHandler.getSecureDataHandler().isConnectedToKiosque()) {
			directoryFilePath = AppParameters.ISSUE_FILES_PATH  + File.separator + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin());
			File corporationPrivateDirectory = new File(directoryFilePath);
			addDownloadedIssuesFromFilePath(corporationPrivateDirectory, directoryFilePath);
		}
		
		// Queued issues that are already present on disk leave the queue.
		for (Map.Entry<String, Issue> issueToDownload : issuesOnDeviceMap.entrySet()) {
			if(issuesToDownloadQueue.contains(issueToDownload.getValue())) {
				issuesToDownloadQueue.remove(issueToDownload.getValue());
			}
		}
	}
	
	private void addDownloadedIssuesFromFilePath(File directory, String directoryFilePath) {
		// Reads only the direct children of the folder; a descriptor that cannot be read or parsed
		// is skipped and the scan goes on.
		if(directory.isDirectory()) {
			for(File currentFile : directory.listFiles()) {
				if(currentFile.isFile() && currentFile.getName().endsWith(".json")) {	
					try {
						JSONObject currentIssueJson = new JSONObject(FileProxy.readClearDataFromLocalFile(directoryFilePath, currentFile.getName()));
						Issue currentIssue = new Issue();
						currentIssue.fillObjectFromJSON(currentIssueJson);
						
						File mzFile = new File(currentIssue.getDownloadPath(), currentIssue.documentName);
						// An issue counts as on the device only when its document exists and, if
						// it has enrichments, a folder named by its contentId exists beside it.
						if(mzFile.exists()) {
							if(currentIssue.hasEnrichments) {
								File enrichementFolder = new File(currentIssue.getDownloadPath(), currentIssue.contentId);
								if(enrichementFolder.exists()) {
									issuesOnDeviceMap.put(currentIssue.contentId, currentIssue);
								}
							} else {
								issuesOnDeviceMap.put(currentIssue.contentId, currentIssue);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void cancelDownload(Issue canceledIssue) {
		// Does nothing unless the issue is found in the queue by equals; an issue that is only
		// waiting is simply dropped from the queue.
		if(this.issuesToDownloadQueue.contains(canceledIssue)) {
			// Only the head has active DownloadManager jobs, so both stored ids are removed only
			// when it is the issue being canceled. Its stored description goes too, so the next
			// start does not restore it, and the next waiting issue starts.
			if(this.issuesToDownloadQueue.peek() != null && TextUtils.equals(this.issuesToDownloadQueue.peek().contentId, canceledIssue.contentId)) {
				this.downloadManager.remove(issueEnqueue, enrichmentsEnqueue);
				// clear removes every key in these preferences, including both saved job ids, not
				// just the description.
				this.editor.clear().commit();
				this.issuesToDownloadQueue.remove(canceledIssue);
				if(issuesToDownloadQueue.peek() != null) {
					downloadIssue();
				}
			} 
			this.issuesToDownloadQueue.remove(canceledIssue);
		}
	}
	
	public void cancelAllDownloads() {
		// On an empty queue this passes null. ConcurrentLinkedQueue.contains(null) returns false,
		// so nothing is canceled. The waiting issues go first, so none starts.
		this.issuesToDownloadQueue.retainAll(Collections.singletonList(this.getCurrentlyDownloadedIssue()));
		cancelDownload(this.getCurrentlyDownloadedIssue());
		this.issuesToDownloadQueue.clear();
	}
	
	public void deleteOnDeviceIssue(Issue toBeDeletedIssue) {
		// Removes the document, the enrichment folder, the cached entry and then the descriptor.
		// Without the descriptor, the rescan below cannot list the issue again.
		FileProxy.deleteFileIfExists(toBeDeletedIssue.getDownloadPath(), toBeDeletedIssue.documentName);
		FileProxy.deleteFolderIfExists(toBeDeletedIssue.getDownloadPath() + File.separatorChar + toBeDeletedIssue.contentId + File.separatorChar);
		
		for(Iterator<String> iterator = this.issuesOnDeviceMap.keySet().iterator(); iterator.hasNext(); ) {
			if(TextUtils.equals(iterator.next(), toBeDeletedIssue.contentId)) {
				iterator.remove();
			}
		}

		FileProxy.deleteFileIfExists(toBeDeletedIssue.getDownloadPath(), toBeDeletedIssue.contentId + ".json");

		this.refreshIssuesOnDeviceMap();
	}
	
	public void disposeOfFileManager() {
		// Removes both DownloadManager jobs by their saved ids; the queue and the saved
		// preferences are left as they are.
		this.downloadManager.remove(issueEnqueue, enrichmentsEnqueue);
	}
	
}
