/*
 * Describes one menu item with its display text, action and kind flags, plus a mutable issue list
 * and an icon id.
 */
package com.melvarex.model;

import java.util.ArrayList;

public class MenuEntry {
    public String entryIcon;
    public String entryName;
    public boolean isALaUneMenu;
    public boolean isAKiosque;
    public String entryAction;
    public boolean isACategory;
    /**
     * Stays -1 until setIconResourceId is called, so getIconResId returns -1 for an entry never
     * given one.
     */
    private int entryIconResId = -1;

    private ArrayList<Issue> issuesArrayList = new ArrayList<>();

    /**
     * Returns the live list, so callers add issues to it directly.
     */
    public ArrayList<Issue> getIssuesArrayList() {
        return issuesArrayList;
    }

    public void setIconResourceId(int resourceId) {
        entryIconResId = resourceId;
    }

    public int getIconResId() {
        return entryIconResId;
    }
}
