/*
 * Builds MenuEntry objects from the "contents" array and adds them to the shared holder's
 * menuEntries, with kiosk entries placed ahead of all others. Each entry's openMode string is
 * normalised in steps. A content or kiosk action is reduced to the text after its first colon and
 * flagged. An exact match on the resulting action then picks the drawer icon.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuDrawerSelectors;
import com.melvarex.model.MenuEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJSONParser {

    public static void parseJson(JSONObject jsonObjet) {

        try {
            ArrayList<MenuEntry> corporateMenuEntries = new ArrayList<>();
            GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

            JSONArray menuEntriesJSONArray = jsonObjet.getJSONArray("contents");
            JSONObject currentMenuEntryJSONObject;
            MenuEntry currentMenuEntry;

            // Entries are added to whatever menuEntries already holds, since nothing here clears
            // it.
            for (int i = 0; i < menuEntriesJSONArray.length(); i++) {
                currentMenuEntry = new MenuEntry();
                currentMenuEntryJSONObject = menuEntriesJSONArray.getJSONObject(i);

                currentMenuEntry.entryName = currentMenuEntryJSONObject.getString("name");
                currentMenuEntry.entryIcon = currentMenuEntryJSONObject.getString("icon");
                currentMenuEntry.entryAction = currentMenuEntryJSONObject.getString("openMode");

                // isALaUne is true only when the key is present with the value 1.
                if (currentMenuEntryJSONObject.has("isALaUne")) {
                    currentMenuEntry.isALaUneMenu = (currentMenuEntryJSONObject.getInt("isALaUne") == 1);
                } else {
                    currentMenuEntry.isALaUneMenu = false;
                }

                if (currentMenuEntry.entryAction.contains(GenericConst.OPEN_CONTENT_ACTION)) {
                    // split(":")[1] keeps only the second segment, so an openMode of the form
                    // prefix:HS:more yields HS and gets the HORS_SERIE icon. Any other category
                    // name gets the EDITIONS icon.
                    currentMenuEntry.entryAction = currentMenuEntry.entryAction.split(":")[1];
                    currentMenuEntry.isACategory = true;

                    if (TextUtils.equals(currentMenuEntry.entryAction, "HS")) {
                        currentMenuEntry.setIconResourceId(MenuDrawerSelectors.HORS_SERIE);
                    } else {
                        currentMenuEntry.setIconResourceId(MenuDrawerSelectors.EDITIONS);
                    }
                }

                // This test sees the action as left by the content step above, so for content
                // entries it checks the category name rather than the original openMode.
                if (currentMenuEntry.entryAction.contains(GenericConst.OPEN_KIOSK_ACTION)) {
                    currentMenuEntry.entryAction = currentMenuEntry.entryAction.split(":")[1];
                    currentMenuEntry.isAKiosque = true;
                }

                // These exact comparisons run last and replace an icon set by the content step if
                // the category name equals one of these actions. An action matching none of them
                // keeps whatever icon it had.
                if (TextUtils.equals(currentMenuEntry.entryAction, GenericConst.OPEN_LIBRARY_ACTION)) {
                    currentMenuEntry.setIconResourceId(MenuDrawerSelectors.LIBRARY);
                } else if (TextUtils.equals(currentMenuEntry.entryAction, GenericConst.OPEN_SUBSCRIPTION_ACTION)) {
                    currentMenuEntry.setIconResourceId(MenuDrawerSelectors.SUBSCRIPTION);
                } else if (TextUtils.equals(currentMenuEntry.entryAction, GenericConst.OPEN_ASSOCIATED_APPS_ACTION)) {
                    currentMenuEntry.setIconResourceId(MenuDrawerSelectors.APPLICATIONS);
                } else if (TextUtils.equals(currentMenuEntry.entryAction, GenericConst.OPEN_SETTINGS_ACTION)) {
                    currentMenuEntry.setIconResourceId(MenuDrawerSelectors.SETTINGS);
                } else if (TextUtils.equals(currentMenuEntry.entryAction, GenericConst.OPEN_CREDITS_ACTION)) {
                    currentMenuEntry.setIconResourceId(MenuDrawerSelectors.ABOUT);
                }

                if (currentMenuEntry.isAKiosque) {
                    corporateMenuEntries.add(currentMenuEntry);
                } else {
                    genericMagDataHolder.menuEntries.add(currentMenuEntry);
                }
            }

            // Kiosk entries go to the top of the menu
            genericMagDataHolder.menuEntries.addAll(0, corporateMenuEntries);

        } catch (JSONException e) {
            // If an entry fails, the non-kiosk entries before it are already in menuEntries. The
            // kiosk entries gathered so far are lost, because the insertion at index 0 is skipped.
            e.printStackTrace();
        }

    }

}
