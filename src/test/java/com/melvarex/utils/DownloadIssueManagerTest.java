/*
 * Tests DownloadIssueManager both through the UI and by calling it directly. Helpers build Issue
 * objects as the stub server lists them, and read the system DownloadManager's rows as "file
 * status" strings, which is how the tests see what was queued. The tests cover a full download
 * from the details screen, a download that fails offline, and the order of the pending queue under
 * priorities and cancellation. They also check that an issue counts as on the device only after
 * both its document and its enrichments have been handled. The manager is a shared singleton whose
 * queue is read back through getPendingIssuesList.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.host.Host;
import com.melvarex.los.FileManagerBroadcastReceiver;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.DownloadIssueManager.DownloadPriority;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadIssueManagerTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    /** A free issue as the stub server lists it, to be installed in the issues folder. */
    static Issue issue(String contentId, boolean enrichments) throws Exception {
        // The document and enrichments URLs share this base, so their DownloadManager rows end in
        // contentId.mz and contentId_1.zip, the names that downloads() reports.
        String url = "http://files.kiosk.example/content/" + contentId;
        JSONObject json = new JSONObject().put("contentId", contentId).put("productId", "F")
                .put("publicationDate", "2024-01-31").put("onePageMode", "0").put("flipPageMode", "0").put("documentURL", url + ".mz");
        // Without these keys the issue has only a document to fetch, which gives one download row
        // per issue.
        if (enrichments) json.put("enrichmentsDate", 1706659200).put("enrichementsURL", url + "_1.zip");
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        // Points the issue at the issues folder, where the installed files are checked afterwards.
        issue.setDownloadPath(AppParameters.ISSUE_FILES_PATH);
        return issue;
    }

    /**
     * Reduces issues to content ids so that queue order can be compared as a plain list.
     */
    static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<>();
        for (Issue issue : issues) ids.add(issue.contentId);
        return ids;
    }

    /** The downloads the DownloadManager holds: file names, each with its status. */
    static List<String> downloads() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        List<String> downloads = new ArrayList<>();
        // An empty query matches every download; try-with-resources closes the cursor even if
        // reading fails.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // Keeps only the text after the last '/' and appends the status, so a finished row
                // for .../A.mz becomes "A.mz " followed by DownloadManager.STATUS_SUCCESSFUL; a
                // URI with no '/' is kept whole, since -1 + 1 is 0.
                downloads.add(uri.substring(uri.lastIndexOf('/') + 1) + " " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            }
        }
        return downloads;
    }

    @Test
    public void downloadFromTheDetailsInstallsTheIssue() throws Exception {
        Activity activity = TestSupport.launchApp().get();
        // The first cover's details must offer Download before anything is queued.
        TestSupport.clickCover(activity, 0);
        TextView button = (TextView) activity.findViewById(R.id.buy_item_button);
        assertEquals(activity.getString(R.string.download), button.getText().toString());
        button.performClick();
        // Two rows appear because this issue has both a document and enrichments; while they run,
        // the button reads Cancel and both progress bars show.
        TestSupport.runUntil(() -> downloads().size() == 2, 10000);
        assertEquals(activity.getString(R.string.cancel), button.getText().toString());
        View details = activity.findViewById(R.id.issue_layout);
        assertTrue(details.findViewById(R.id.issue_primary_progressBar).isShown() && details.findViewById(R.id.issue_secondary_progressBar).isShown());
        // Read replaces Cancel only after installation has finished.
        TestSupport.runUntil(() -> activity.getString(R.string.read).contentEquals(button.getText()), 20000);

        File files = new File(AppParameters.ISSUE_FILES_PATH);
        // Installation leaves the descriptor JSON, the document and a non-empty enrichments
        // folder, each named after the content id; the names are sorted because File.list returns
        // them in no set order.
        assertEquals(Arrays.asList("MAG_2024_03", "MAG_2024_03.json", "MAG_2024_03.mz"), Arrays.asList(files.list()).stream().sorted().toList());
        assertTrue(new File(files, "MAG_2024_03").list().length > 0);
        activity.findViewById(R.id.go_back_text_view).performClick();
        View decor = activity.getWindow().getDecorView();
        // Back on the list, the cover is found by its title text, and the title's parent holds the
        // state label that must now read Read.
        TestSupport.runUntil(() -> TestSupport.findText(decor, "March 2024") != null, 5000);
        View cover = (View) TestSupport.findText(decor, "March 2024").getParent();
        assertEquals(activity.getString(R.string.read), ((TextView) cover.findViewById(R.id.issue_state_text_view)).getText().toString());
    }

    @Test
    public void aFailedDownloadShowsTheErrorToast() {
        Activity activity = TestSupport.launchApp().get();
        TestSupport.clickCover(activity, 0);
        StubServer.stop();
        // The network is also reported absent, so the app has no connection to fall back on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the tap itself warns, and queues the download, which then fails.
        TestSupport.tapDetailsButtonUntil(activity, R.string.cancel);
        // Two toasts are expected, the warning at the tap and the error when the queued download
        // fails; the later one must be the no-network error, the button must return to Download,
        // and the queue must be empty.
        TestSupport.runUntil(() -> ShadowToast.shownToastCount() >= 2, 20000);
        TestSupport.runUntil(() -> activity.getString(R.string.download).contentEquals(((TextView) activity.findViewById(R.id.buy_item_button)).getText()), 5000);
        assertEquals(activity.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadIssueManager.getFileManagerSharedInstance().getPendingIssuesList().isEmpty());
    }

    @Test
    public void theQueueRunsInOrderAndCancelStartsTheNext() throws Exception {
        TestSupport.holdBillingManager();
        TestSupport.runUntil(() -> true, 1000);
        DownloadIssueManager manager = DownloadIssueManager.getFileManagerSharedInstance();
        manager.addIssueToDownloadQueue(issue("A", false), DownloadPriority.NORMAL, Issue.PartToDownload.BOTH);
        manager.addIssueToDownloadQueue(issue("B", false), DownloadPriority.NORMAL, Issue.PartToDownload.BOTH);
        manager.addIssueToDownloadQueue(issue("C", false), DownloadPriority.HIGH, Issue.PartToDownload.BOTH);
        // A is started at once and stays at the head, then HIGH-priority C is placed before B even
        // though B was queued earlier, giving A, C, B, with only A in the DownloadManager.
        assertEquals(List.of("A", "C", "B"), ids(manager.getPendingIssuesList()));
        assertEquals(1, downloads().size());

        // Fresh Issue objects are passed, so cancellation must match on content id. Removing the
        // waiting C leaves A running, and cancelling A starts B: still one row, now B.mz.
        manager.cancelDownload(issue("C", false));
        manager.cancelDownload(issue("A", false));
        assertEquals(List.of("B"), ids(manager.getPendingIssuesList()));
        assertEquals(1, downloads().size());
        assertTrue(downloads().get(0).startsWith("B.mz "));

        // A canceled download does not come back at the next start.
        manager.cancelDownload(issue("B", false));
        // With B cancelled too, the queue read after a new process starts must be empty rather
        // than bring B back.
        TestSupport.endProcess();
        assertTrue(DownloadIssueManager.getFileManagerSharedInstance().getPendingIssuesList().isEmpty());
    }

    @Test
    public void anIssueIsCompleteOnceBothPartsAreInstalled() throws Exception {
        TestSupport.holdBillingManager();
        TestSupport.runUntil(() -> true, 1000);
        // The system's completion events are handed over here, one at a time: the document's once
        // both parts have ended, the enrichments' after it is handled.
        TestSupport.holdDownloadCompletions();
        Issue issue = issue("MAG_2024_03", true);
        DownloadIssueManager manager = DownloadIssueManager.getFileManagerSharedInstance();
        // With no callback set, the manager is driven without any UI listening.
        manager.setFileManagerCallback(null);
        manager.addIssueToDownloadQueue(issue, DownloadPriority.NORMAL, Issue.PartToDownload.BOTH);
        String done = " " + DownloadManager.STATUS_SUCCESSFUL;
        // Both rows must have finished before any completion is handed over.
        TestSupport.runUntil(() -> downloads().equals(List.of("MAG_2024_03.mz" + done, "MAG_2024_03_1.zip" + done)), 10000);
        for (long id = 1; id <= 2; id++) {
            // Each broadcast carries a download id, 1 then 2, taken as the two queued rows in
            // order; Host.runFor gives each one time to be handled before the next is sent.
            new FileManagerBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Host.runFor(500);
        }
        // Only once both parts are handled is the issue on the device, and the queue must then be
        // empty.
        TestSupport.runUntil(() -> manager.isIssueOnDevice(issue), 5000);
        assertTrue(manager.getPendingIssuesList().isEmpty());
    }
}
