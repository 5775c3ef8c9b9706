/*
 * Moves issues left in AppParameters.V3_OLD_FILE_PATH into the current issue and cover folders.
 * Call areV3IssuesFilesStillInStorage first: it snapshots the old directory into a name-to-file
 * map that moveV3IssuesToLocalStorage depends on. The move then imports bookmarks from the old
 * database and writes a JSON description for each .mz document. It moves each document with its
 * cover and same-named enrichments folder, deletes the old folder and notifies a weakly held
 * callback.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V3MigrationManager {
    private File v3OldFilesDirectory;
    /**
     * Null until areV3IssuesFilesStillInStorage finds the directory; holds only top-level entries
     * keyed by file name.
     */
    private Map<String, File> filesMapInV3OldFilePath;
    /**
     * Never cleared, so calling the move a second time would process the earlier names again.
     */
    private List<String> mzFilesNamesList;
    private GenericMagDataHolder genericMagDataHolder;
    private SharedPreferences sharedPreferences;
    /**
     * Held weakly so this manager does not keep the listener alive; it must be set before
     * moveV3IssuesToLocalStorage, which dereferences it.
     */
    private WeakReference<V3MigrationCallback> v3MigrationCallbackWeakReference;
    private BookmarksManager bookmarksManager;

    public V3MigrationManager() {
        v3OldFilesDirectory = new File(AppParameters.V3_OLD_FILE_PATH);
        mzFilesNamesList = new ArrayList<>();
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        bookmarksManager = BookmarksManager.getBookmarksManager();
        // Imported bookmarks are filed under the PUBLIC account node.
        bookmarksManager.setAccountNodeName(BookmarksManager.PUBLIC);

        // These preferences hold the per-content description and page-mode values used for issues
        // unknown to the menu.
        sharedPreferences = genericMagDataHolder.getApplicationContext().getSharedPreferences(AppParameters.APP_ID,
                Context.MODE_PRIVATE);
    }

    public void setV3MigrationCallback(V3MigrationCallback v3MigrationCallback) {
        v3MigrationCallbackWeakReference = new WeakReference<V3MigrationCallback>(v3MigrationCallback);
    }

    /**
     * Returns true whenever the directory exists, even if it is empty, and builds the map as a
     * side effect.
     */
    public boolean areV3IssuesFilesStillInStorage() {
        boolean v3IssuesFilesStillInStorage = false;
        if (v3OldFilesDirectory.isDirectory()) {
            filesMapInV3OldFilePath = new HashMap<>();
            for (File file : v3OldFilesDirectory.listFiles()) {
                filesMapInV3OldFilePath.put(file.getName(), file);
            }
            v3IssuesFilesStillInStorage = true;
        }
        return v3IssuesFilesStillInStorage;
    }

    public void moveV3IssuesToLocalStorage() {
        migrateIssuesBookmarksFromV3();
        // Only regular files ending in .mz are treated as issue documents.
        for (Map.Entry<String, File> entry : filesMapInV3OldFilePath.entrySet()) {
            String fileName = entry.getKey();
            File file = entry.getValue();
            if (file.isFile() && fileName.endsWith(".mz")) {
                mzFilesNamesList.add(fileName);
            }
        }

        for (String mzFileName : mzFilesNamesList) {
            // Example: "abc.mz" gives content id "abc", cover "abc.png" and an enrichments folder
            // named "abc".
            String contentId = mzFileName.replace(".mz", "");
            String coverFileName = mzFileName.replace(".mz", ".png");
            String enrichmentsFolderName = contentId;

            // Read before any move so the original modification time feeds the description file.
            long mzTimeStamp = filesMapInV3OldFilePath.get(mzFileName).lastModified();

            // The description is written before the files move; the enrichments, cover and
            // document are then moved in that order.
            generateIssueDescriptionJsonFile(contentId, mzTimeStamp);

            if (filesMapInV3OldFilePath.containsKey(enrichmentsFolderName)) {
                File enrichementsFolder = filesMapInV3OldFilePath.get(enrichmentsFolderName);
                if (enrichementsFolder != null) {
                    FileProxy.moveFileToFilePath(enrichementsFolder.getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
                }
            }

            if (filesMapInV3OldFilePath.containsKey(coverFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(coverFileName).getAbsolutePath(), AppParameters.COVERS_FILES_PATH);
            }

            if (filesMapInV3OldFilePath.containsKey(mzFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(mzFileName).getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
            }
        }

        // Removes the whole old folder, including any entries that were not moved.
        FileProxy.deleteFolderIfExists(AppParameters.V3_OLD_FILE_PATH);

        V3MigrationCallback v3MigrationCallback = v3MigrationCallbackWeakReference.get();
        if (v3MigrationCallback != null) {
            v3MigrationCallback.onMigratingFilesFinished();
        }
    }

    /**
     * Prefers the first menu issue with this content id. Otherwise it builds a free issue from
     * stored preferences, defaulting both page modes to "1" and the description to "". That
     * fallback uses the .mz modification time as publication date and timestamps, and builds URLs
     * from HTTP_DOMAIN plus the content id.
     */
    private void generateIssueDescriptionJsonFile(String contentId, long mzTimeStamp) {
        String mzLastModifiedDate = DateFormat.format(GenericConst.DATE_FORMAT, new Date(mzTimeStamp)).toString();
        Issue v3Issue = null;

        // The first issue found with this content id is used
        menuEntriesLoop:
        for (MenuEntry menuEntry : genericMagDataHolder.menuEntries) {
            for (Issue issue : menuEntry.getIssuesArrayList()) {
                if (TextUtils.equals(contentId, issue.contentId)) {
                    v3Issue = issue;
                    break menuEntriesLoop;
                }
            }
        }

        if (v3Issue == null) {
            v3Issue = new Issue();
            v3Issue.contentId = contentId;
            v3Issue.isFree = true;

            v3Issue.description = sharedPreferences.getString(contentId + "_description", "");
            v3Issue.contentName = v3Issue.description;

            v3Issue.publicationDate = mzLastModifiedDate;
            v3Issue.onePageMode = sharedPreferences.getString(contentId + "_onePageMode", "1");
            v3Issue.flipPageMode = sharedPreferences.getString(contentId + "_flipPageMode", "1");

            v3Issue.coverURL = String.format("%s%s.png", AppParameters.HTTP_DOMAIN, contentId);
            v3Issue.coverURLHD = String.format("%s%s.jpg", AppParameters.HTTP_DOMAIN, contentId);

            v3Issue.documentName = String.format("%s.mz", contentId);
            v3Issue.documentURL = String.format("%s%s.mz", AppParameters.HTTP_DOMAIN, contentId);

            v3Issue.documentTimestamp = mzTimeStamp;
            v3Issue.enrichmentsTimestamp = mzTimeStamp;
        }
        // Applied in both branches; the description is saved unencrypted as contentId.json beside
        // the moved document.
        v3Issue.setDownloadPath(AppParameters.ISSUE_FILES_PATH);
        FileProxy.saveClearDataInLocalFile(AppParameters.ISSUE_FILES_PATH, v3Issue.contentId + ".json", v3Issue.parseToJSON().toString());
    }

    private void migrateIssuesBookmarksFromV3() {
        MozzoV3Database.init(genericMagDataHolder.getApplicationContext());
        // Reads bookmarks in ascending Date order and appends them to the manager's list, which is
        // saved once at the end; a null cursor skips both the import and the save.
        Cursor bookmarksCursor = MozzoV3Database.selectIfExists("FCCS_Favoris", new String[]{"PageNum", "Description", "ContentID"}, null, null, null, null, "Date ASC", false);

        List<Bookmark> bookmarksList = new ArrayList<>();
        if (bookmarksCursor != null) {
            if (bookmarksCursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("ContentID")),
                            bookmarksCursor.getString(bookmarksCursor.getColumnIndex("Description")),
                            bookmarksCursor.getInt(bookmarksCursor.getColumnIndex("PageNum")));
                    bookmarksManager.bookmarksList.add(bookmark);
                } while (bookmarksCursor.moveToNext());
            }
            bookmarksCursor.close();
            bookmarksManager.saveBookmarksData();
        }
    }

    /**
     * Called once after the old folder has been deleted.
     */
    public interface V3MigrationCallback {
        void onMigratingFilesFinished();
    }
}
