/*
 * Installs issue downloads once DownloadManager reports them finished. onStartCommand passes the
 * intent carrying the finished download id to installDownloadedIssue. That method's background
 * task reloads the pending issue description and both enqueue ids from shared preferences.
 * Depending on which id finished, it renames and moves the document file or unzips the enrichments
 * archive into the issue's download path. It yields COMPLETE only when every part the issue
 * expects is installed. On COMPLETE or FAILED the stored description is cleared; success goes
 * straight to the weakly held callback, while failure first runs a ConnectionChecker (when a
 * callback is set) whose answer picks FAILED or CANCELLED.
 */
package com.melvarex.los;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.FileProxy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueInstallationService extends Service 
{
	/**
	 * Result of one install pass; the background task returns null instead when it is still
	 * waiting for the other part.
	 */
	public enum DownloadStatus
	{
		COMPLETE,
		FAILED,
		CANCELLED
	}
	
	/******************************************************************************/
	/******************** CALLBACK INTERFACE ***********************/
	/******************************************************************************/

	public interface IssueInstallationServiceCallback
	{
		void onIssueInstallationComplete(Issue finishedIssue);
		/**
		 * The connection check decides the status: FAILED when the device is offline, CANCELLED
		 * when it is online.
		 */
		void onIssueDownloadError(Issue finishedIssue, DownloadStatus status);
	}

	/******************************************************************************/
	/******************** ATTRIBUTES ***********************/
	/******************************************************************************/

	private WeakReference<IssueInstallationServiceCallback> issueInstallationServiceCallbackWeakReference;
	/**
	 * Holds the description of the download in progress plus the two enqueue ids;
	 * removeCurrentDownloadDataFromPreference wipes the whole file.
	 */
	private SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * Directory where DownloadManager leaves the files, e.g. <external
	 * storage>/Android/data/<package>/files; set in onCreate.
	 */
	String downloadedIssuesFilePath;
	private DownloadManager downloadManager;
	/**
	 * Null until onCreate has run; getIssueInstallationService hands it out so callers can
	 * register a callback.
	 */
	private static IssueInstallationService issueInstallationService;
	/**
	 * DownloadManager ids of the document and enrichments downloads, reloaded from preferences on
	 * each completion event; 0 when not stored.
	 */
	private long issueEnqueue;
	private long enrichmentsEnqueue;
	/**
	 * Cursor of the latest DownloadManager query; closed by the next query or at the end of the
	 * install task.
	 */
	private Cursor downloadCompleteCursor;
	private int columnIndex;
	/**
	 * Status column of the latest query that matched a row; -1 before any did.
	 */
	private int status = -1;
	/**
	 * Written by the background task and read again in onPostExecute on the main thread.
	 */
	private Issue finishedIssue;
	/**
	 * The issue whose failure the connection check reports, kept before the stored description is
	 * cleared: the next completion event's task then sets finishedIssue to null, maybe before the
	 * check ends.
	 */
	private Issue failedIssue;
	boolean issueIsDownloaded = false;
	boolean enrichmentsAreDownloaded = false;


	/******************************************************************************/
	/******************** METHODS ***********************/
	/******************************************************************************/
	
	/*************************************************/
	// SETTERS
	/*************************************************/

	public void setIssueInstallationServiceCallback(IssueInstallationServiceCallback issueInstallationServiceCallback)
	{
		// Only a weak reference is kept, so holding it does not keep the registrant alive;
		// onPostExecute checks get() before use.
		issueInstallationServiceCallbackWeakReference = new WeakReference<IssueInstallationService.IssueInstallationServiceCallback>(issueInstallationServiceCallback);
	}
	
	/*************************************************
	 * CALLBACKS
	 /*************************************************/

	ConnectionChecker.ConnectionCheckerCallback connectionCheckerCallback = new ConnectionChecker.ConnectionCheckerCallback()
	{
		@Override
		public void deviceIsDisconnected()
		{
			if(failedIssue != null)
			{
				issueInstallationServiceCallbackWeakReference.get().onIssueDownloadError(failedIssue, DownloadStatus.FAILED);
			}
		}

		@Override
		public void deviceIsConnected()
		{
			if(failedIssue != null)
			{
				issueInstallationServiceCallbackWeakReference.get().onIssueDownloadError(failedIssue, DownloadStatus.CANCELLED);
			}
		}
	};

	/**************************************************/
	// SERVICE METHODS //
	/**************************************************/
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Started-only service: it is driven by onStartCommand intents and cannot be bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sharedPreferences = getSharedPreferences(GenericConst.CURRENT_ISSUE_DOWNLOAD_PREFS, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Publishes this instance for getIssueInstallationService.
		issueInstallationService = this;
		downloadedIssuesFilePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+getApplicationContext().getPackageName()+"/files";
	}

	public static IssueInstallationService getIssueInstallationService()
	{
		return issueInstallationService;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			// A missing extra reads as 0, and such intents are ignored.
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if(completeDownloadId != 0)
			{
				try
				{
					// The whole intent is passed on; the task reads the id from it again.
					installDownloadedIssue(intent);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**************************************************/
	// INSTALLATION METHODS //
	/**************************************************/
	
	/**
	 * Compares the intent enqueue with the issue and enrichments enqueues. Moves the downloaded issue file to the issue installation directory,
	 * or installs the downloaded enrichments zip file with installEnrichementsOnDevice method.
	 */
	public void installDownloadedIssue(final Intent intent) throws JSONException
	{
		AsyncTask<Void,Void,DownloadStatus> installTask = new AsyncTask<Void, Void, DownloadStatus>() 
		{
			@Override
			protected DownloadStatus doInBackground(Void... params)
			{
				// Id of the download whose completion triggered this pass.
				long enqueue = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				try
				{
					// Null when no description is stored, e.g. after an earlier event already
					// cleared it; then status stays null and onPostExecute does nothing.
					finishedIssue = getCurrentDownloadDataFromSharedPreferences(enqueue);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				DownloadStatus status = null;
				if(finishedIssue != null)
				{
					boolean issueDownloadIsComplete = false;
					boolean enrichDownloadIsComplete = false;
					boolean issueShouldBeDownloaded = false;
					boolean enrichShouldBeDownloaded = false;
					boolean installationSucces = true;
					// true when the issue file is not part of this download
					if (finishedIssue.partToDownload == Issue.PartToDownload.ENRICHEMENT)
					{
						issueShouldBeDownloaded = true;
					}
					// true when the enrichments are not part of this download
					if (!finishedIssue.hasEnrichments || finishedIssue.partToDownload == Issue.PartToDownload.DOCUMENT)
					{
						enrichShouldBeDownloaded = true;
					}
					// Both ids are queried on every completion, so the first finished part waits
					// for the other; e.g. document done while enrichments still run means no
					// COMPLETE yet. The other part counts once installed, when its downloaded file
					// (.mz_tmp or the zip) is gone, not as soon as its download ends.
					issueDownloadIsComplete = fileDownloadIsComplete(issueEnqueue);
					enrichDownloadIsComplete = fileDownloadIsComplete(enrichmentsEnqueue);

					// Example: document finished, enrichments still running → issueIsDownloaded
					// may become true here, enrichmentsAreDownloaded false, so no COMPLETE this
					// pass.
					issueIsDownloaded = issueShouldBeDownloaded || (issueDownloadIsComplete && !new File(downloadedIssuesFilePath, finishedIssue.documentName + "_tmp").exists());
					enrichmentsAreDownloaded = enrichShouldBeDownloaded || (enrichDownloadIsComplete && !new File(downloadedIssuesFilePath, finishedIssue.enrichementsName).exists());

					// This event is the document download, and the document is part of it.
					if (enqueue == issueEnqueue && !issueShouldBeDownloaded)
					{
						if (issueDownloadIsComplete)
						{
							// installMZOnDevice returns true in every case, so reaching it marks
							// the document installed.
							issueIsDownloaded = installMZOnDevice(finishedIssue);
						} else
						{
							// The document's id fired but its query did not report success.
							return DownloadStatus.FAILED;
						}
					} else if (enqueue == enrichmentsEnqueue && !enrichShouldBeDownloaded)
					{
						// Short-circuit: the archive is only unpacked when DownloadManager reports
						// the download successful.
						installationSucces = enrichDownloadIsComplete && installEnrichementsOnDevice(finishedIssue);
						if (installationSucces)
						{
							enrichmentsAreDownloaded = true;
						} else
						{
							return DownloadStatus.FAILED;
						}
					}

					// fileDownloadIsComplete closes the previous cursor and leaves the one of its
					// last query open, and it is closed here.
					if (downloadCompleteCursor != null)
					{
						if (!downloadCompleteCursor.isClosed())
						{
							downloadCompleteCursor.close();
						}
					}

					// For a document-only download, enrichShouldBeDownloaded is already true, so
					// installing the document alone yields COMPLETE.
					if (issueIsDownloaded && enrichmentsAreDownloaded)
					{
						status = DownloadStatus.COMPLETE;
					}
				}

				return status;
			}

			@Override
			protected void onPostExecute(DownloadStatus status) 
			{
				if(finishedIssue != null)
				{
					if(status == DownloadStatus.COMPLETE)
					{
						// Preferences are cleared before notifying, so a later completion event
						// finds no description.
						removeCurrentDownloadDataFromPreference();
						if(issueInstallationServiceCallbackWeakReference != null && issueInstallationServiceCallbackWeakReference.get() != null)
						{
							issueInstallationServiceCallbackWeakReference.get().onIssueInstallationComplete(finishedIssue);
						}
					}
					else if(status == DownloadStatus.FAILED)
					{
						failedIssue = finishedIssue;
						removeCurrentDownloadDataFromPreference();
						if(issueInstallationServiceCallbackWeakReference != null && issueInstallationServiceCallbackWeakReference.get() != null)
						{
							// The checker reports back through connectionCheckerCallback, which
							// reads failedIssue rather than finishedIssue.
							ConnectionChecker connectionChecker = new ConnectionChecker(IssueInstallationService.this);
							connectionChecker.setConnectionCheckerCallback(connectionCheckerCallback);
							connectionChecker.execute();
						}
					}
				}
			}
		};

		installTask.execute();
	}
	
	/**
	 * Returns true only when the row for downloadID has status STATUS_SUCCESSFUL and a readable
	 * local URI; an unknown id gives false unless status still holds an earlier success.
	 */
	private boolean fileDownloadIsComplete(long downloadID)
	{             
		String downloadedPackageUriString = null;

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(downloadID);
		if (downloadCompleteCursor != null)
		{
			// Only one cursor is kept open at a time; the last one is closed by the install task.
			downloadCompleteCursor.close();
		}
		downloadCompleteCursor = downloadManager.query(q); 
		if (downloadCompleteCursor.moveToFirst()) 
		{
			columnIndex = downloadCompleteCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
			status = downloadCompleteCursor.getInt(columnIndex); 
		}

		switch (status)
		{
		case DownloadManager.STATUS_SUCCESSFUL:
			try
			{
				downloadedPackageUriString = downloadCompleteCursor.getString(downloadCompleteCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
		if(downloadedPackageUriString != null)
			return true;
		
		return false;
	}

	/**
	 * Ensures the issue directory exists, removes any earlier copy, renames documentName_tmp to
	 * documentName in the download directory, moves it to the issue path when that differs, and
	 * writes the JSON description.
	 */
	private boolean installMZOnDevice(Issue finishedIssue)
	{

		File file = new File(finishedIssue.getDownloadPath());
		if(!file.exists())
		{
			file.mkdirs();
		}

		// Removes any earlier document of the same name in the target path before the new file
		// arrives.
		FileProxy.deleteFileIfExists(finishedIssue.getDownloadPath(), finishedIssue.documentName);

		File tmpFileName = new File(downloadedIssuesFilePath, finishedIssue.documentName + "_tmp");
		File renamedDownloadedFile = new File(downloadedIssuesFilePath, finishedIssue.documentName);
		tmpFileName.renameTo(renamedDownloadedFile);
		// When the two paths are equal the renamed file is already in place.
		if (!TextUtils.equals(downloadedIssuesFilePath, finishedIssue.getDownloadPath()))
		{
			FileProxy.moveFileToFilePath(downloadedIssuesFilePath+ File.separator +finishedIssue.documentName, finishedIssue.getDownloadPath());
		}
		storeDownloadedIssueDescriptionFile(finishedIssue);

		return true;
	}
	
	
	/**
	 * Installs the downloaded enrichments on the device.
	 */
	private boolean installEnrichementsOnDevice(Issue finishedIssue)
	{
		// Stays false when the zip is missing or any zip or I/O error occurs.
		boolean installationSucces = false;
		try
		{
			File oldEnrichementDirectory = new File(finishedIssue.getDownloadPath(), finishedIssue.contentId);
			// The old enrichment folder for this contentId is removed first, even if no archive is
			// found afterwards.
			FileProxy.deleteFolderRecursively(oldEnrichementDirectory);
			File enrichementsFile = new File(downloadedIssuesFilePath, finishedIssue.enrichementsName);
			if(enrichementsFile.exists())
			{
				ZipFile enrichmentZipFile = new ZipFile(enrichementsFile);
				// Target is <download path>/<contentId>/.
				File enrichementDir = new File(finishedIssue.getDownloadPath() +File.separatorChar + finishedIssue.contentId + File.separatorChar);
				FileProxy.unzipInDir(enrichementDir, enrichmentZipFile);
				FileProxy.unzipRecursive(enrichementDir);
				enrichmentZipFile.close();
				// Deleting the zip is what later lets the task count the enrichments as installed,
				// since it checks that this file is gone.
				FileProxy.deleteFileIfExists(downloadedIssuesFilePath, finishedIssue.enrichementsName);
				installationSucces = true;
			}
		}
		catch (ZipException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return installationSucces;
	}
	
	/**
	 * gets current downloaded data from shared preferences and returns them in an {@link Issue} object.
	 */
	private Issue getCurrentDownloadDataFromSharedPreferences(long enqueue) throws JSONException
	{
		Issue issue = null;
		
		// JSON description written under DOWNLOADED_ISSUE_DESCRIPTION; null when absent.
		String downloadDescriptionString = sharedPreferences.getString(GenericConst.DOWNLOADED_ISSUE_DESCRIPTION, null);

		if (downloadDescriptionString != null)
		{
			issue = new Issue();
			JSONObject jsonObject = new JSONObject(downloadDescriptionString);
			issue.fillObjectFromJSON(jsonObject);
			// The enqueue fields are only refreshed when a description exists; otherwise they keep
			// their last values.
			issueEnqueue = sharedPreferences.getLong(GenericConst.DOCUMENT_ENQUEUE, 0);
			enrichmentsEnqueue = sharedPreferences.getLong(GenericConst.ENRICHEMENTS_ENQUEUE, 0);
		}
		
		return issue;
	}
	
	private void removeCurrentDownloadDataFromPreference()
	{
		// clear() drops every key of this preferences file, including both enqueue ids.
		editor.clear();
		// commit writes synchronously and reports success; apply is the asynchronous fallback when
		// it fails.
		if (!editor.commit())
		{
			editor.apply();
		}
	}
	
	/**
	 * stores downloaded document description in a json file in installation directory.
	 */
	private void storeDownloadedIssueDescriptionFile(Issue downloadedDocument)
	{
		// Written as <contentId>.json inside the issue's download path.
		FileProxy.saveClearDataInLocalFile(downloadedDocument.getDownloadPath(), downloadedDocument.contentId + ".json", downloadedDocument.parseToJSON().toString());
	}
}
