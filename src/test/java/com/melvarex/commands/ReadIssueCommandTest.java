/*
 * Checks how ReadIssueCommand chooses between opening the reader and offering an update, based on
 * the modification times of the installed files. Before each test, a fresh device gets an issue
 * whose catalogue entry names a document and an enrichments archive. An empty document file and an
 * empty folder are created for it under the issue path. Each reading sets the two times and runs
 * the command. It then either sees FCReadActivity started, or confirms the update dialog and
 * reports which part the queued download would fetch. That download is cancelled at once, so the
 * next reading starts with an empty queue.
 */
package com.melvarex.commands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.melvarex.TestSupport;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.DownloadIssueManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class ReadIssueCommandTest {

    /** Before the catalogue's date of the issue's files. */
    private static final long LONG_AGO = 1_000_000_000_000L;

    private Activity activity;
    private Issue issue;
    private ReadIssueCommand command;

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Before
    public void installIssue() throws Exception {
        TestSupport.holdBillingManager();
        TestSupport.runUntil(() -> true, 1000);
        // A plain Activity hosts the command; the test watches it for the reader the command
        // starts and the dialog it shows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        issue = new Issue();
        // The enrichmentsDate and publicationDate here supply the catalogue times that the
        // installed files are judged against.
        issue.fillObjectFromJSON(new JSONObject().put("contentId", "MAG_2024_03").put("productId", "F")
                .put("publicationDate", "2024-03-31").put("onePageMode", "0").put("flipPageMode", "0")
                .put("documentURL", "http://files.kiosk.example/content/MAG_2024_03.mz").put("enrichmentsDate", 1711872000)
                .put("enrichementsURL", "http://files.kiosk.example/content/MAG_2024_03_1.zip"));
        issue.setDownloadPath(AppParameters.ISSUE_FILES_PATH);
        // The enrichments are an empty folder and the document an empty .mz file, both named after
        // contentId. Only their times are varied between readings.
        new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_03").mkdirs();
        new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_03.mz").createNewFile();
    }

    /** Reads the issue installed at those times: "read" when the reader opens, else the part Yes downloads. */
    private String readInstalledAt(long documentTime, long enrichmentsTime) {
        new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_03.mz").setLastModified(documentTime);
        new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_03").setLastModified(enrichmentsTime);
        // The dialog already showing is remembered, so an earlier reading's dialog is not mistaken
        // for this one's.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Kept, as its callers keep it: the web service holds the command's callback weakly.
        command = new ReadIssueCommand(activity);
        command.execute(issue);
        // Waits for either outcome: an activity start, or a new, showing dialog with the update
        // message.
        TestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.update_issue_message).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            // Any other started activity yields "?", which fails the assertion.
            return shadowOf(activity).getNextStartedActivity().getComponent().getClassName().equals(FCReadActivity.class.getName()) ? "read" : "?";
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work posted by the Yes click queues the download.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadIssueManager manager = DownloadIssueManager.getFileManagerSharedInstance();
        Issue queued = manager.getCurrentlyDownloadedIssue();
        // Cancelled so the next reading finds nothing downloading. The part name is read from the
        // issue afterwards.
        manager.cancelDownload(queued);
        return queued.partToDownload.name();
    }

    @Test
    public void theServersNewerFilesDecideWhatTheUpdateDownloads() {
        // Files stamped now are newer than the catalogue, so nothing is stale. Each LONG_AGO marks
        // its file stale: the .mz alone gives DOCUMENT, the folder alone gives ENRICHEMENT, and
        // both give BOTH.
        long now = Instant.now().toEpochMilli();
        assertEquals("read", readInstalledAt(now, now));
        assertEquals("DOCUMENT", readInstalledAt(LONG_AGO, now));
        assertEquals("ENRICHEMENT", readInstalledAt(now, LONG_AGO));
        assertEquals("BOTH", readInstalledAt(LONG_AGO, LONG_AGO));
    }
}
