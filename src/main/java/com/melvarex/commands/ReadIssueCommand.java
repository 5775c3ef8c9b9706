/*
 * Opens a downloaded issue in the reader after asking a web service whether the local copy is
 * current. execute stores the issue, sends the local file timestamps and shows a spinner. The
 * callback dismisses the spinner and reads the two update codes in the reply. From them it either
 * opens the issue straight away or asks whether to download the changed part first. Declining
 * opens the local copy, accepting queues the download at high priority, and a failed check opens
 * the local copy.
 */
package com.melvarex.commands;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadIssueCommand {

	private final static int NO_OP = 0;
	/**
	 * Update codes in the service reply: 1 means the part changed, and -1 means the enrichments
	 * folder is to be removed.
	 */
	private final static int UPDATE = 1;
	private final static int DELETE = -1;

	private Issue issue;

	private DownloadIssueManager fileManager;
	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * This is chosen in the reply callback and read later by the Yes listener, so it holds the
	 * value set just before the dialog was shown.
	 */
	private Issue.PartToDownload partToDownload;

	public ReadIssueCommand(Context context) {
		this.context = context;
		fileManager = DownloadIssueManager.getFileManagerSharedInstance();
		progressDialog = new ProgressDialog(context);
	}

	public void execute(Issue issue) {
		this.issue = issue;

		// The spinner is set up after the request starts; the callback dismisses it on both
		// success and error.
		checkIfIssueIsUpToDate(issue);

		progressDialog.setTitle(context.getString(R.string.app_name));
		progressDialog.setMessage(context.getString(R.string.opening_issue));
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int taskCode,
				JSONObject responseJsonObject) {
			progressDialog.dismiss();

			try {
				// A missing or non-numeric key throws JSONException, which ends in the catch below
				// with no dialog and no launch.
				int actionOnMZFile = responseJsonObject.getInt("documentUpdate");
				int actionOnEnrichementsFolder = responseJsonObject
						.getInt("enrichmentUpdate");

				// Branches are checked in order, so a document update wins. For example,
				// documentUpdate 1 with enrichmentUpdate -1 picks DOCUMENT and leaves the
				// enrichments folder alone. A changed document also clears the cached cover.
				if (actionOnMZFile == UPDATE
						&& actionOnEnrichementsFolder == UPDATE) {
					partToDownload = Issue.PartToDownload.BOTH;
					removeIssueCoverFromCache();
				} else if (actionOnMZFile == UPDATE) {
					partToDownload = Issue.PartToDownload.DOCUMENT;
					removeIssueCoverFromCache();
				} else if (actionOnEnrichementsFolder == UPDATE) {
					partToDownload = Issue.PartToDownload.ENRICHEMENT;
				} else if (actionOnEnrichementsFolder == DELETE) {
					FileProxy.deleteFolderIfExists(issue.getDownloadPath()
							+ File.separator + issue.contentId);
					lauchIssue(issue);
					return;
				} else {
					lauchIssue(issue);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.update_issue_title));
				builder.setMessage(context
						.getString(R.string.update_issue_message));
				builder.setIcon(R.drawable.ic_launcher);

				builder.setPositiveButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// A false return means the issue was not queued, so the user is
								// prompted to activate the download manager instead.
								if (!fileManager.addIssueToDownloadQueue(issue,
										DownloadIssueManager.DownloadPriority.HIGH, partToDownload)) {
									Utils.showDownloadManagerActivationPopup(context);
								}
							}
						});
				builder.setNegativeButton(context.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								lauchIssue(issue);
								dialog.dismiss();
							}
						});
				builder.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A cover may be stored as png or jpg, so both names are removed if present.
		private void removeIssueCoverFromCache() {
			FileProxy.deleteFileIfExists(
					AppParameters.COVERS_FILES_PATH,
					issue.contentId + ".png");
			FileProxy.deleteFileIfExists(
					AppParameters.COVERS_FILES_PATH,
					issue.contentId + ".jpg");
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode,
				int errorCode) {
			// if the update check failed, open the local copy as is
			progressDialog.dismiss();
			lauchIssue(issue);
		}
	};

	private void checkIfIssueIsUpToDate(Issue issue) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		File enrichemetsFolder = new File(issue.getDownloadPath(),
				issue.contentId);
		// The enrichments timestamp is sent only when the folder exists.
		if (enrichemetsFolder.exists()) {
			long enrichementsFolderLastModifiedDate = enrichemetsFolder
					.lastModified() / 1000;
			nameValuePairs.add(new BasicNameValuePair("contentEnrichmentTs",
					Long.toString(enrichementsFolderLastModifiedDate)));
		}

		File mzFile = new File(issue.getDownloadPath(), issue.documentName);
		// lastModified gives milliseconds, or 0 when the file is missing. Dividing by 1000 sends
		// seconds; for example, 12345678 ms becomes 12345.
		long mzLastModifiedDate = mzFile.lastModified() / 1000;
		nameValuePairs.add(new BasicNameValuePair("contentDocumentTs",
				Long.toString(mzLastModifiedDate)));

		nameValuePairs.add(new BasicNameValuePair("contentId",
				issue.contentId));

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context,
				"http://api.publisher.example/v1.1/checkContentUpdate")
				.withParameters(nameValuePairs)
				.responseCallback(webserviceProxyCallback).build();

		webserviceProxy.callWebservice();
	}

	private void lauchIssue(Issue issue) {
		Intent intent = new Intent(context, FCReadActivity.class);

		Bundle extra = new Bundle();
		String categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		extra.putString("CONTENT_ID", issue.contentId);
		extra.putString("SLIDEMODE", issue.onePageMode);
		extra.putString("SCROLLMODE", issue.flipPageMode);
		extra.putString("CATEGORY_NAME", categoryName);
		extra.putString("CONTENT_NAME", issue.contentName);
		extra.putString("CONTENT_DATE", issue.publicationDate);

		// the reader expects the path starting at "/Android"
		String[] Paths = issue.getDownloadPath().split("/Android");
		// split takes a regex and breaks at every "/Android", and element 1 is the text after the
		// first one. For example, "/storage/0/Android/data/x" gives "/Android/data/x". The
		// download path must therefore contain "/Android".
		String filePath = "/Android" + Paths[1];

		extra.putString("DOCROOTDIR", filePath);
		intent.putExtras(extra);
		context.startActivity(intent);
	}

}
