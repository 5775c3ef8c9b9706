/*
 * Plain data holder for one bookmark. BookmarksManager builds these from its JSON file and writes
 * them back under the keys contentId, description and pageNum.
 */
package com.melvarex.model;

/**
 * A page the user marked in an issue, with its own text. pageNum is the reader's page index.
 */
public class Bookmark {
    public String contentId;
    public String description;
    public int pageNum;

    public Bookmark(String contentId, String description, int pageNum) {
        this.contentId = contentId;
        this.description = description;
        this.pageNum = pageNum;
    }
}
