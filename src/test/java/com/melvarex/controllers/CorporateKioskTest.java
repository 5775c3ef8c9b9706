/*
 * Drives a kiosk account through its whole life on the main screen. Two logins fail, then one
 * succeeds and adds the account's own drawer entry, whose issues are listed, sorted, searched and
 * downloaded. The user then logs out while a second download is still running. The static login
 * helper here and the clickCover and download helpers of the library test all act on the
 * activity's decor view. The kiosk's files land in a folder named from the login, apart from the
 * ordinary issue files.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.LibraryScreenFragmentTest.clickCover;
import static com.melvarex.controllers.LibraryScreenFragmentTest.download;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.melvarex.TestSupport;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorporateKioskTest {

    /**
     * JUnit applies this rule around every test, so each test starts from the device and stub
     * server that TestSupport sets up.
     */
    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    /** Taps the drawer's kiosk login button, fills the popup and validates; waits for the popup to close. */
    static void login(View decor, String login, String password) {
        // The tap opens the login popup, so the latest dialog read on the next line is that popup.
        decor.findViewById(R.id.corporate_login_relative_layout).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ((EditText) popup.findViewById(R.id.email_edit_text)).setText(login);
        ((EditText) popup.findViewById(R.id.password_edit_text)).setText(password);
        popup.findViewById(R.id.validate_button).performClick();
        // The test expects the popup to close after a failed login as well as after a good one,
        // since the failing calls below also wait on this.
        TestSupport.runUntil(() -> !popup.isShowing(), 10000);
    }

    @Test
    public void kioskLoginListsItsIssuesAndLogoutCancelsRunningDownloads() throws Exception {
        Activity activity = TestSupport.launch();
        View decor = activity.getWindow().getDecorView();
        View drawer = decor.findViewById(R.id.menu_view_list_view);
        // Empty fields, then an account the stub server does not know yet: each attempt is
        // expected to end in one toast.
        login(decor, "", "");
        login(decor, "bob@acme.com", "secret");
        // Two toasts, one per failed attempt, and the last one is the login failure text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        StubServer.addKioskAccount("bob@acme.com", "secret", "ACME");
        // The login is typed with a capital letter, unlike the registered one, and still succeeds.
        login(decor, "Bob@acme.com", "secret");
        // After login the kiosk's entry is first in the drawer under its display name, and the
        // drawer's login label now offers logout.
        assertEquals("Acme corp", TestSupport.visibleTexts(drawer, R.id.menu_title_text_view).get(0));
        assertEquals(activity.getString(R.string.logout), TestSupport.visibleTexts(decor, R.id.login_text_view).get(0));

        TestSupport.openMenuEntry(activity, "Acme corp");
        // Waits for both kiosk issues before reading their order, since the list fills in after
        // the screen opens.
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).size() == 2, 10000);
        List<String> newestFirst = List.of("Acme news February", "Acme news January");
        assertEquals(newestFirst, TestSupport.visibleTexts(decor, R.id.cover_title_text_view));
        decor.findViewById(R.id.sort_by_name_button).performClick(); // the first tap sorts backwards
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).equals(List.of("Acme news January", "Acme news February")), 5000);
        decor.findViewById(R.id.sort_by_date_button).performClick();
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).equals(newestFirst), 5000);
        // The text change alone filters the covers, with no submit, and keeps only titles
        // containing the typed word.
        decor.findViewById(R.id.search_button).performClick();
        ((EditText) decor.findViewById(R.id.search_edit_text)).setText("January");
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).equals(List.of("Acme news January")), 5000);
        clickCover(decor, "Acme news January");
        // Opening a cover's details leaves the filtered list as it was.
        assertEquals(List.of("Acme news January"), TestSupport.visibleTexts(decor, R.id.cover_title_text_view));
        download(decor, "Acme news January", "ACME_2024_01");
        // The folder is named from the md5 of the login in lower case, although it was typed with
        // a capital at login.
        File kioskFolder = new File(AppParameters.ISSUE_FILES_PATH, Utils.md5("bob@acme.com"));
        assertTrue(new File(kioskFolder, "ACME_2024_01.mz").isFile());

        TestSupport.openMenuEntry(activity, "Library");
        // The library lists the downloaded kiosk issue alongside the ordinary ones, and here it is
        // the only one.
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).equals(List.of("Acme news January")), 10000);

        // The stub server is quick: the second download's end is held back, so it still runs when the user logs out.
        TestSupport.holdDownloadCompletions();
        // Back in the kiosk entry, the search filter is no longer expected to hide February.
        TestSupport.openMenuEntry(activity, "Acme corp");
        clickCover(decor, "Acme news February");
        TestSupport.shown(decor, R.id.buy_item_button).get(0).performClick();
        DownloadIssueManager downloads = DownloadIssueManager.getFileManagerSharedInstance();
        // A non-null current issue means the February download has started and, with completions
        // held, has not ended.
        TestSupport.runUntil(() -> downloads.getCurrentlyDownloadedIssue() != null, 10000);
        // While logged in, the same drawer button asks for logout confirmation instead of opening
        // the login popup.
        decor.findViewById(R.id.corporate_login_relative_layout).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logout_message), shadowOf(question).getMessage().toString());
        // The logout's refresh of the issues on the device runs at once, as a quick background thread may.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The drawer's first entry is the ordinary catalogue again once the kiosk entry has been
        // removed.
        TestSupport.runUntil(() -> TestSupport.visibleTexts(drawer, R.id.menu_title_text_view).get(0).equals("Magazine"), 5000);
        // Logout must empty the pending queue and remove the held February download from
        // DownloadManager. The loop checks that no row left there points at that issue.
        assertTrue(downloads.getPendingIssuesList().isEmpty());
        Cursor left = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (left.moveToNext()) assertFalse(left.getString(left.getColumnIndex(DownloadManager.COLUMN_URI)).contains("ACME_2024_02"));
        assertEquals(activity.getString(R.string.connect), TestSupport.visibleTexts(decor, R.id.login_text_view).get(0));
        TestSupport.openMenuEntry(activity, "Library");
        // Waiting for the delete button shows the library screen is up before its cover list is
        // checked. The kiosk's January issue must no longer be listed there.
        TestSupport.runUntil(() -> !TestSupport.shown(decor, R.id.delete_button).isEmpty(), 5000);
        assertEquals(List.of(), TestSupport.visibleTexts(decor, R.id.cover_title_text_view));
    }
}
