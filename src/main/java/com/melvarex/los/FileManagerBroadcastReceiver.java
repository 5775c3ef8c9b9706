/*
 * Receives download-completion broadcasts and passes each finished download to
 * IssueInstallationService. If the service is already running it is called directly; otherwise it
 * is started with the download id as an extra.
 */
package com.melvarex.los;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileManagerBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Reassigned on every broadcast, only so isIssueInstallationServiceRunning can reach the
	 * system service.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Zero is the fallback when the extra is absent, so such broadcasts are ignored.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if(downloadId != 0) {
				if(isIssueInstallationServiceRunning()) {
					try {
						IssueInstallationService.getIssueInstallationService().installDownloadedIssue(intent);
					}
					catch (Exception e) {
						// Failures in the running service are printed and dropped, so the receiver
						// itself never crashes on them.
						e.printStackTrace();
					}
				}
				else {
					Intent installationService = new Intent(context.getApplicationContext(), IssueInstallationService.class);
					// The id is sent under the same extra key the download broadcast used.
					installationService.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
					context.startService(installationService);
				}
			}
		}
	}

	private boolean isIssueInstallationServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so no cap on the list can hide the
	    // match.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (IssueInstallationService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
