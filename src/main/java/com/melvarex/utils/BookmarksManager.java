/*
 * Keeps the in-memory bookmark list of one account node and merges it into a JSON file that holds
 * the lists of every node. setAccountNodeName switches the node and reloads its list. addBookmark,
 * removeBookmark and getCurrentIssueBookmarks work on that list for the issue set by
 * setCurrentIssueContentId. Nothing reaches the file until saveBookmarksData is called.
 */
package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the bookmarks of one account node (PUBLIC, or the corporate folder name) for
 * all its issues. They are stored in one clear JSON file under JSON_FILES_PATH, as
 * {"<node>": [{"contentId", "description", "pageNum"}, ...]}.
 */
public class BookmarksManager {

    /**
     * Node name in use until setAccountNodeName is called.
     */
    public static final String PUBLIC = "public";
    private final static String BOOKMARKS_FILE_NAME = "bookmarks";

    /**
     * Created on the first call to getBookmarksManager.
     */
    private static BookmarksManager bookmarksManager;

    /**
     * Bookmarks of the current account node, for every contentId.
     */
    public List<Bookmark> bookmarksList = new ArrayList<>();
    /**
     * Key of this node's array in the file.
     */
    private String accountNodeName = PUBLIC;
    /**
     * Null until set. In that case addBookmark stores a null contentId, and
     * getCurrentIssueBookmarks returns only bookmarks with a null id, because TextUtils.equals
     * matches two nulls.
     */
    private String currentIssueContentId;

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

    private BookmarksManager() {
    }

    /**
     * Also loads that node's stored bookmarks, so adding and saving without a load first keeps
     * them (the V3 migration does so).
     */
    public void setAccountNodeName(String accountNodeName) {
        this.accountNodeName = accountNodeName;
        loadBookmarksFromStorage();
    }

    public void setCurrentIssueContentId(String contentId) {
        currentIssueContentId = contentId;
    }

    /**
     * Replaces the list with the stored bookmarks of the current node. A missing or unreadable
     * file leaves it empty.
     */
    public void loadBookmarksFromStorage() {
        // Cleared first, so a failed read leaves an empty list rather than the previous node's
        // bookmarks.
        bookmarksList.clear();
        try {
            // optJSONArray gives null when the node has no entry yet, which leaves the list empty.
            JSONArray bookmarksJSONArray = readStoredBookmarks().optJSONArray(accountNodeName);
            if (bookmarksJSONArray != null) {
                for (int i = 0; i < bookmarksJSONArray.length(); i++) {
                    JSONObject bookmarkJSONObject = bookmarksJSONArray.getJSONObject(i);
                    // A bookmark that lacks any of the three keys throws and stops the loop;
                    // bookmarks read before it stay loaded, and those after it are dropped.
                    bookmarksList.add(new Bookmark(bookmarkJSONObject.getString("contentId"),
                            bookmarkJSONObject.getString("description"),
                            bookmarkJSONObject.getInt("pageNum")));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the current node's entry only. The other nodes are read back from the file and
     * kept.
     */
    public void saveBookmarksData() {
        JSONObject storedBookmarks;
        try {
            // Read first to keep the other nodes' lists. A missing or unparseable file starts from
            // an empty object, so its old content is replaced on write.
            storedBookmarks = readStoredBookmarks();
        } catch (IOException e) {
            storedBookmarks = new JSONObject();
        } catch (JSONException e) {
            storedBookmarks = new JSONObject();
        }

        try {
            JSONArray bookmarksJSONArray = new JSONArray();
            for (Bookmark bookmark : bookmarksList) {
                JSONObject bookmarkJSONObject = new JSONObject();
                bookmarkJSONObject.put("contentId", bookmark.contentId);
                bookmarkJSONObject.put("description", bookmark.description);
                bookmarkJSONObject.put("pageNum", bookmark.pageNum);
                bookmarksJSONArray.put(bookmarkJSONObject);
            }
            // put replaces this node's whole array, so removals are saved as well as additions.
            storedBookmarks.put(accountNodeName, bookmarksJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here leaves the file unchanged when building the JSON fails.
            return;
        }

        // Write errors are caught and printed inside FileProxy, so the caller never learns that a
        // save failed.
        FileProxy.saveClearDataInLocalFile(AppParameters.JSON_FILES_PATH, BOOKMARKS_FILE_NAME,
                storedBookmarks.toString());
    }

    /**
     * A new list, in the order the bookmarks were added.
     */
    public List<Bookmark> getCurrentIssueBookmarks() {
        List<Bookmark> currentIssueBookmarks = new ArrayList<>();
        for (Bookmark bookmark : bookmarksList) {
            if (TextUtils.equals(bookmark.contentId, currentIssueContentId)) {
                currentIssueBookmarks.add(bookmark);
            }
        }
        return currentIssueBookmarks;
    }

    public void addBookmark(String description, int pageNum) {
        // Appended at the end, so getCurrentIssueBookmarks lists it last; several bookmarks on the
        // same page are allowed.
        bookmarksList.add(new Bookmark(currentIssueContentId, description, pageNum));
    }

    public void removeBookmark(Bookmark bookmark) {
        // Bookmark does not override equals, so this removes by identity; pass an object taken
        // from this manager's lists.
        bookmarksList.remove(bookmark);
    }

    private JSONObject readStoredBookmarks() throws IOException, JSONException {
        // Missing or unreadable files raise IOException, and text that is not a JSON object raises
        // JSONException; each caller handles both.
        return new JSONObject(FileProxy.readClearDataFromLocalFile(AppParameters.JSON_FILES_PATH,
                BOOKMARKS_FILE_NAME));
    }
}
