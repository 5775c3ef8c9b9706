/*
 * Before the app starts, builds the folder an older version left under
 * AppParameters.V3_OLD_FILE_PATH, then launches once and checks where everything ended up. The
 * folder holds an issue archive with its unpacked pages and cover, an archive of an issue missing
 * from the catalogue, whose description sits in shared preferences, and a SQLite table of
 * bookmarks. The assertions fix the migration's contract: the old folder is gone, files sit under
 * ISSUE_FILES_PATH and COVERS_FILES_PATH, the catalogue issue counts as on the device, the orphan
 * gets a JSON description, and bookmarks reach the public account.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.TestSupport;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class V3MigrationManagerTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Test
    public void anOlderVersionsIssuesCoversAndBookmarksMoveIntoTheCurrentLayoutAtLaunch() throws Exception {
        File v3 = new File(AppParameters.V3_OLD_FILE_PATH);
        // mkdirs also creates the old folder itself; Files.write below creates no parent folders
        // and would fail without it.
        new File(v3, "MAG_2024_01").mkdirs();
        Files.write(new File(v3, "MAG_2024_01.mz").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(v3, "MAG_2024_01/page1.html").toPath(), new byte[] {4});
        Files.write(new File(v3, "MAG_2024_01.png").toPath(), new byte[] {5});
        Files.write(new File(v3, "OLD_2013_04.mz").toPath(), new byte[] {6}); // no longer in the catalogue
        // commit() writes synchronously, so the description is stored before the launch; its key
        // is the issue id followed by _description.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppParameters.APP_ID, Context.MODE_PRIVATE).edit()
                .putString("OLD_2013_04_description", "April 2013").commit();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(v3, "mozzo_v3.db"), null);
        database.execSQL("CREATE TABLE FCCS_Favoris (PageNum INTEGER, Description TEXT, ContentID TEXT, Date TEXT)");
        // Rows go in with page 5 first, yet the expected list has page 2 first; since its date is
        // also the earlier one, the test does not tell which of the two sets the order.
        database.execSQL("INSERT INTO FCCS_Favoris VALUES (5, 'Interview', 'MAG_2024_01', '2013-02-01'), (2, 'Contents', 'MAG_2024_01', '2013-01-01')");
        database.close();

        TestSupport.launchApp();

        assertFalse(v3.exists());
        assertTrue(new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_01.mz").isFile());
        assertTrue(new File(AppParameters.ISSUE_FILES_PATH, "MAG_2024_01/page1.html").isFile());
        assertTrue(new File(AppParameters.COVERS_FILES_PATH, "MAG_2024_01.png").isFile());
        // Index 2 of the MAG entry's issues is January 2024, the same cover the statistics tests
        // open.
        Issue january = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("MAG").getIssuesArrayList().get(2);
        assertEquals("MAG_2024_01", january.contentId);
        assertTrue(DownloadIssueManager.getFileManagerSharedInstance().isIssueOnDevice(january));
        JSONObject old = new JSONObject(FileProxy.readClearDataFromLocalFile(AppParameters.ISSUE_FILES_PATH, "OLD_2013_04.json"));
        assertEquals("April 2013", old.getString("description"));
        assertTrue(new File(AppParameters.ISSUE_FILES_PATH, "OLD_2013_04.mz").isFile());
        List<String> bookmarks = new ArrayList<>();
        // bookmarksList holds the bookmarks of the selected account, so the public account is
        // chosen before reading it.
        BookmarksManager.getBookmarksManager().setAccountNodeName(BookmarksManager.PUBLIC);
        for (Bookmark bookmark : BookmarksManager.getBookmarksManager().bookmarksList)
            bookmarks.add(bookmark.contentId + " " + bookmark.pageNum + " " + bookmark.description);
        assertEquals(List.of("MAG_2024_01 2 Contents", "MAG_2024_01 5 Interview"), bookmarks);
    }
}
