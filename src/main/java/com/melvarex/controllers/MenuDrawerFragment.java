/*
 * Drives the navigation drawer: it builds the rows from the shared menu entries, turns a tapped
 * row into the matching command, and handles the corporate kiosque login and logout. Rows are
 * filtered by isMenuEntryShown, so menuEntryIndexForRow maps a row back to its entry before
 * showMenuItemAtIndex dispatches on the entry's flags or action. Login runs from the popup
 * callback to CorporateAccessManager and back to its callback, which rebuilds the menu. Logout
 * removes the kiosque entries, rebuilds the menu, selects entry 0, clears the connected flag and
 * refreshes on-device issues on the serial executor. The callbacks rely on the view and the shared
 * managers that onCreateView sets.
 */
package com.melvarex.controllers;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.SubscriptionCommand.SubscriptionSection;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AppParameters.SubscriptionType;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.CorporateLoginPopup;
import com.melvarex.views.MenuDrawerView;

import java.util.Iterator;

import org.json.JSONObject;

public class MenuDrawerFragment extends Fragment {

    /**
     * The inflated drawer view; nearly every method reads it, so onCreateView assigns it before
     * anything else.
     */
    private MenuDrawerView menuView;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * A row number, not an entry index; it is written to and read back from the bundle under
     * "clickedMenuPosition".
     */
    private int clickedMenuPosition;
    /**
     * A new popup is made for each login attempt, and the login callbacks use this field to hide
     * its loader or dismiss it.
     */
    private CorporateLoginPopup corporateLoginPopup;
    private CorporateAccessManager corporateAccessManager;
    /** The field keeps the command, whose contents callback the web service holds weakly, until the answer has come. */
    private CorporateCommand corporateCommand;

    private DownloadIssueManager downloadIssueManager;
    private SecureDataHandler secureDataHandler;

    /**
     * Attached to the view again on every fillMenuItems call, after the rows are rebuilt.
     */
    private MenuDrawerView.MenuViewCallback menuViewCallback = new MenuDrawerView.MenuViewCallback() {
        @Override
        public void onMenuItemClicked(int position) {
            // The row is turned into an entry index because a hidden subscription entry leaves no
            // row; passing true makes the content wait until the drawer has closed.
            clickedMenuPosition = position;
            showMenuItemAtIndex(menuEntryIndexForRow(position), true);
        }

        @Override
        public void onCorporateLoginButtonClicked() {
            // The one button toggles: when connected it logs out, otherwise it opens the login
            // popup.
            if(secureDataHandler.isConnectedToKiosque()) {

                // Downloads count as unfinished if any issue is queued or one is in progress.
                boolean someIssuesAreStillDownloading = !downloadIssueManager.getPendingIssuesList().isEmpty() || downloadIssueManager.getCurrentlyDownloadedIssue() != null;

                // With downloads unfinished the user is asked first; "No" only closes the dialog,
                // so downloads and the connection stay as they were.
                if(someIssuesAreStillDownloading) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.logout_message));
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Downloads are cancelled before the account is disconnected.
                            downloadIssueManager.cancelAllDownloads();
                            disconnectFromCorporateAccount();
                        }


                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    disconnectFromCorporateAccount();
                }
            } else {
                // Each attempt gets a fresh popup, so the field always refers to the popup that is
                // on screen when the validate and answer callbacks run.
                corporateLoginPopup = new CorporateLoginPopup();
                corporateLoginPopup.setCorporateLoginPopupCallback(corporateLoginPopupCallback);
                corporateLoginPopup.showCorporateLoginPopup(menuView);
                StatisticManager.sendTag(new TagBuilder(StatisticConstants.CORPORATE_OPEN_SECTION),
                        StatisticType.FLURRY, StatisticType.XITI);
            }
        }

        // The order matters: the kiosque entries are removed and the menu rebuilt first, so index
        // 0 is read from the list without them.
        private void disconnectFromCorporateAccount() {
            removeKiosqueEntriesAndRefreshMenu();
            // Entry 0 opens at once, without waiting for the drawer to close.
            showMenuItemAtIndex(0, false);
            menuView.showLoginKiosque();
            // Cleared before the refresh is queued, so the refresh no longer reads the kiosque folder.
            secureDataHandler.setConnectedToKiosque(false);

            // The on-device issue map is rebuilt off the main thread; the serial executor runs it
            // after any task queued earlier on that executor, one at a time.
            AsyncTask<Void, Void, Void> refreshIssuesTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    downloadIssueManager.refreshIssuesOnDeviceMap();
                    return null;
                }
            };

            refreshIssuesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.CORPORATE_DECONNEXION),
                    StatisticType.FLURRY, StatisticType.XITI);
        }
    };

    /**
     * A validate press shows the popup's loader, which stays until one of the manager callbacks
     * below hides it.
     */
    CorporateLoginPopup.CorporateLoginPopupCallback corporateLoginPopupCallback = new CorporateLoginPopup.CorporateLoginPopupCallback() {
        @Override
        public void onValidateButtonClicked(String login, String password) {
            // The field keeps the manager, whose answer callback the web service holds weakly,
            // until the answer has come.
            corporateAccessManager = new CorporateAccessManager(getActivity());
            corporateAccessManager.setCorporateAccessManagerCallback(corporateAccessManagerCallback);
            corporateAccessManager.connectToCorporateAccount(login, password);
            corporateLoginPopup.setLoaderVisibility(true);
        }
    };

    CorporateAccessManager.CorporateAccessManagerCallback corporateAccessManagerCallback = new CorporateAccessManager.CorporateAccessManagerCallback() {

        // On success the issue map is refreshed serially, the popup is closed, and the menu is
        // rebuilt from the shared entries and the connected flag, which also chooses between the
        // login and logout buttons.
        @Override
        public void connecetdToCorporateAccount() {
            AsyncTask<Void, Void, Void> refreshIssuesTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    downloadIssueManager.refreshIssuesOnDeviceMap();
                    return null;
                }
            };
            refreshIssuesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            corporateLoginPopup.setLoaderVisibility(false);
            corporateLoginPopup.dismissPopup();

            fillMenuItems();
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            corporateLoginPopup.setLoaderVisibility(false);
            corporateLoginPopup.dismissPopup();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    };

    WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {

        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            // Error code 1 gives the login-failed text and -1 the no-network text; any other code
            // keeps the empty string for the toast.
            String message = "";
            if (errorCode == 1) { //Authentication failed
                message = getActivity().getResources().getString(R.string.login_failed);
            } else if (errorCode == -1) { //No network
                message = getActivity().getResources().getString(R.string.error_no_network);
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.CORPORATE_LOGIN_FAILURE)
                            .withXitiType(StatisticConstants.XitiType.navigation),
                    StatisticType.FLURRY, StatisticType.XITI);
            // Only the loader is hidden here; the popup stays open, unlike in
            // failedToConnectWithMessage.
            corporateLoginPopup.setLoaderVisibility(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = (MenuDrawerView) inflater.inflate(R.layout.menu_drawer_layout, container, false);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        downloadIssueManager = DownloadIssueManager.getFileManagerSharedInstance();

        // The rows must exist before showMenuItemAtIndex marks one as selected.
        fillMenuItems();

        // On a fresh start entry 0 opens immediately; on recreation only the saved row number is
        // read back and no command runs.
        if (savedInstanceState != null) {
            clickedMenuPosition = savedInstanceState.getInt("clickedMenuPosition", 0);
        } else {
            showMenuItemAtIndex(0, false);
        }
        return menuView;
    }

    /**
     * Rebuilds the whole drawer: it re-reads the shared holder, picks the login or logout button
     * from the connected flag, refills the rows, re-attaches the callback and then has the view
     * render. It is called on create, after login and after logout.
     */
    private void fillMenuItems() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        if (secureDataHandler.isConnectedToKiosque()) {
            menuView.showLogoutKiosque();
        } else {
            menuView.showLoginKiosque();
        }

        // Clearing first keeps repeated calls from duplicating rows.
        menuView.clearMenuViewEntriesMap();

        for (MenuEntry currentMenuEntry : genericMagDataHolder.menuEntries) {
            if (isMenuEntryShown(currentMenuEntry)) {
                menuView.addMenuViewEntry(currentMenuEntry.entryName, currentMenuEntry.getIconResId());
            }
        }

        menuView.setMenuViewCallback(menuViewCallback);
        menuView.fillViewWithData();

        // The kiosque login button is shown only when the app has a private kiosque.
        if (AppParameters.HAS_PRIVATE_KIOSQUE) {
            menuView.showKiosqueLoginButton();
        }
    }

    /**
     * Only the subscription entry can be hidden: it shows when the subscription type is EDITOR or
     * the subscriptions list is non-empty, and every other action always shows.
     */
    private boolean isMenuEntryShown(MenuEntry menuEntry) {
        boolean isSubscriptionMenuShown = AppParameters.SUBSCRIPTION_TYPE == SubscriptionType.EDITOR ||
                !genericMagDataHolder.subscriptionsList.isEmpty();
        return !TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_SUBSCRIPTION_ACTION) || isSubscriptionMenuShown;
    }

    /**
     * A hidden entry has no row, so the rows after it sit one place before their entry.
     */
    private int menuEntryIndexForRow(int row) {
        // Example: for entries [A, Sub hidden, B, C] and row 1, A raises shownRows to 0, Sub is
        // skipped without counting, and B raises it to 1, which matches, so 2 is returned. A row
        // past the last shown one ends the loop with index equal to the list size.
        int index = 0;
        for (int shownRows = -1; index < genericMagDataHolder.menuEntries.size(); index++) {
            // Because of the short-circuit, shownRows only advances for entries that are shown, so
            // it counts visible rows.
            if (isMenuEntryShown(genericMagDataHolder.menuEntries.get(index)) && ++shownRows == row) {
                break;
            }
        }
        return index;
    }

    /**
     * The index is an entry index into menuEntries. Category and kiosque flags are checked before
     * any action string; an entry that matches no branch is only marked selected.
     */
    private void showMenuItemAtIndex(int index, boolean waitTillMenuClosedToShowContent) {

        MenuEntry selectedMenuEntry = genericMagDataHolder.menuEntries.get(index);
        if (selectedMenuEntry.isACategory) {
            ContentsCommand commandTemplate = new ContentsCommand(menuView.getContext(), selectedMenuEntry);
            commandTemplate.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
            // The selected action is recorded only for category entries.
            genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.CATEGORY)
                            .withCategoryName(selectedMenuEntry.entryAction),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (selectedMenuEntry.isAKiosque) {
            // Kept in the field, unlike the other commands, for the reason given on the field.
            corporateCommand = new CorporateCommand(menuView.getContext(), selectedMenuEntry);
            corporateCommand.executeAfterMenuCloded(waitTillMenuClosedToShowContent);

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.CATEGORY)
                            .withCategoryName(selectedMenuEntry.entryAction),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_LIBRARY_ACTION)) {
            LibraryCommand libraryCommand = new LibraryCommand(menuView.getContext());
            // The library always waits for the drawer to close, whatever the caller passed.
            libraryCommand.executeAfterMenuClosed(true);

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.LIBRARY),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_SUBSCRIPTION_ACTION)) {
            SubscriptionCommand subscriptionCommand = new SubscriptionCommand(menuView.getContext(),
                    SubscriptionSection.STORE);
            // The subscription, associated-apps, settings and credits commands run at once,
            // without the drawer-close option.
            subscriptionCommand.execute();

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.SUBSCRIPTION),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_ASSOCIATED_APPS_ACTION)) {
            AssociatedApplicationsCommand associatedApplicationsCommand = new AssociatedApplicationsCommand(menuView.getContext());
            associatedApplicationsCommand.execute();

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.ASSOCIATE_APPLICATIONS),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_SETTINGS_ACTION)) {
            SettingsCommand settingsCommand = new SettingsCommand(menuView.getContext());
            settingsCommand.execute();

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.SETTINGS),
                    StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_CREDITS_ACTION)) {
            CreditsCommand creditsCommand = new CreditsCommand(menuView.getContext());
            creditsCommand.execute();

            StatisticManager.sendTag(new TagBuilder(StatisticConstants.CREDITS),
                    StatisticType.FLURRY, StatisticType.XITI);
        }

        menuView.setMenuEntrySelectedAtIndex(index);
    }

    /**
     * Removing kiosque entries changes the shared list itself, so every later reader of
     * menuEntries sees it without them.
     */
    private void removeKiosqueEntriesAndRefreshMenu() {

        // Cannot foreach over a list and modify it.
        Iterator<MenuEntry> iterator = genericMagDataHolder.menuEntries.iterator();
        while (iterator.hasNext()) {
            MenuEntry menuEntry = iterator.next();
            if (menuEntry.isAKiosque) {
                iterator.remove();
            }
        }

        fillMenuItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the row number is saved; it comes back in onCreateView.
        outState.putInt("clickedMenuPosition", clickedMenuPosition);
    }

}
