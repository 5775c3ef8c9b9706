/*
 * Downloads two issues from two catalogue menus, then tests the library screen. It checks the
 * library's order by name, deleting one issue with all of its files, and opening the other in the
 * reader. clickCover and download are static so the kiosk test can reuse them. Both find a cover
 * by its visible title under the decor view.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.DownloadIssueManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenFragmentTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    static void clickCover(View decor, String title) {
        // Waits until the title is on screen, so the loop below can find it. If no cover matches,
        // nothing is clicked and no error is raised.
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).contains(title), 10000);
        for (View v : TestSupport.shown(decor, R.id.cover_title_text_view)) {
            if (((TextView) v).getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
                return;
            }
        }
    }

    /** Opens the cover's details, taps Download and waits until the issue is installed. */
    static void download(View decor, String title, String contentId) {
        clickCover(decor, title);
        // The first shown buy button is the one in the details just opened.
        TestSupport.shown(decor, R.id.buy_item_button).get(0).performClick();
        // The issue counts as installed once its content id is a key of the downloaded issues map.
        TestSupport.runUntil(() -> DownloadIssueManager.getFileManagerSharedInstance().getDownloadedIssuesMap().containsKey(contentId), 30000);
    }

    @Test
    public void libraryListsDownloadedIssuesByNameDeletesOneAndOpensAnother() throws Exception {
        Activity activity = TestSupport.launch();
        View decor = activity.getWindow().getDecorView();
        download(decor, "March 2024", "MAG_2024_03");
        TestSupport.openMenuEntry(activity, "Special issues");
        download(decor, "Summer special 2023", "HS_2023_1");

        TestSupport.openMenuEntry(activity, "Library");
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).size() == 2, 10000);
        // The library lists its issues by name, whatever order they were downloaded in.
        assertEquals(List.of("March 2024", "Summer special 2023"), TestSupport.visibleTexts(decor, R.id.cover_title_text_view));

        // The first delete tap turns on delete mode. The cover tap then picks March, and the
        // second delete tap asks for confirmation.
        decor.findViewById(R.id.delete_button).performClick();
        clickCover(decor, "March 2024");
        decor.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runUntil(() -> TestSupport.visibleTexts(decor, R.id.cover_title_text_view).size() == 1, 5000);
        assertEquals(List.of("Summer special 2023"), TestSupport.visibleTexts(decor, R.id.cover_title_text_view));
        // Deleting removes the archive, its folder and its metadata file.
        for (String name : new String[] { "MAG_2024_03.mz", "MAG_2024_03", "MAG_2024_03.json" }) {
            assertFalse(name, new File(AppParameters.ISSUE_FILES_PATH, name).exists());
        }

        clickCover(decor, "Summer special 2023");
        // In the library a cover tap opens the reader directly, with the issue's content id as an
        // extra.
        TestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(FCReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("HS_2023_1", reader.getStringExtra("CONTENT_ID"));

        TestSupport.openMenuEntry(activity, "Magazine");
        clickCover(decor, "March 2024");
        // Back in the catalogue, the deleted issue offers Download again.
        assertEquals(List.of(activity.getString(R.string.download)), TestSupport.visibleTexts(decor, R.id.buy_item_button));
    }
}
