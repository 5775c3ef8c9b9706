/*
 * Opens the screen for a menu action name, sends its statistic tag, then highlights that entry in
 * the menu drawer. The entry comes from the shared data holder, and the category and kiosk flags
 * are tested before the action string is compared with the fixed open-actions, so the first branch
 * that matches wins. Only the category branch updates currentlySelectedMenuAction, which purchase
 * callbacks later read as the category name. The context must be an Activity whose fragment
 * manager holds, at menu_frame, a fragment whose view is a MenuDrawerView.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.views.MenuDrawerView;

/**
 * Helper that shows the menu entry matching an action name.
 */
public class BannerManager {

    /**
     * The wait flag is used only by the category, kiosk and library commands; option is read only
     * for the subscription action.
     */
    public static void showMenuItemWithActionName(Context context, String menuActionName,
                                                  boolean waitTillMenuClosedToShowContent,
                                                  String option) {

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance() ;
        Activity activity = (Activity)context;
        // The entry is fetched again from the shared holder; the local holder reference is used
        // for the writes and the index lookup below.
        MenuEntry selectedMenuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuActionName);

        /* Category */
        if (selectedMenuEntry.isACategory) {
            ContentsCommand contentsCommand = new ContentsCommand(context, selectedMenuEntry) ;
            contentsCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);

            // Stored so that later purchase success and failure tags carry this category.
            genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction ;

            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CATEGORY)
                            .withCategoryName(selectedMenuEntry.entryAction),

                            StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI) ;

            /* kiosque */
        } else if(selectedMenuEntry.isAKiosque){

            // A kiosk opens through the corporate command but is tagged with the same category
            // constant and entry action as a category.
            CorporateCommand corporateCommand = new CorporateCommand(context, selectedMenuEntry) ;
            corporateCommand.executeAfterMenuCloded(waitTillMenuClosedToShowContent);

            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CATEGORY)
                            .withCategoryName(selectedMenuEntry.entryAction),

                            StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) ;

            /* Others */
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_LIBRARY_ACTION)) {
            LibraryCommand libraryCommand = new LibraryCommand(context);
            libraryCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);

            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.LIBRARY),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_SUBSCRIPTION_ACTION)) {
            // The value "editor" opens the editor section; any other value opens the store
            // section.
            if (option.equals("editor")) {
                SubscriptionCommand subscriptionCommand = new SubscriptionCommand(context,
                        SubscriptionCommand.SubscriptionSection.EDITOR);
                subscriptionCommand.execute();

            } else {

                SubscriptionCommand subscriptionCommand = new SubscriptionCommand(context,
                        SubscriptionCommand.SubscriptionSection.STORE);
                subscriptionCommand.execute();
            }
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.SUBSCRIPTION),
                            StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_ASSOCIATED_APPS_ACTION)) {
            AssociatedApplicationsCommand associatedApplicationsCommand
                    = new AssociatedApplicationsCommand(context);

            // This command and the settings and credits commands run at once, whatever the wait
            // flag says.
            associatedApplicationsCommand.execute();
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.ASSOCIATE_APPLICATIONS),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_SETTINGS_ACTION)) {
            SettingsCommand settingsCommand = new SettingsCommand(context);
            settingsCommand.execute();

            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.SETTINGS),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

        } else if (TextUtils.equals(selectedMenuEntry.entryAction, GenericConst.OPEN_CREDITS_ACTION)) {
            CreditsCommand creditsCommand = new CreditsCommand(context);
            creditsCommand.execute();

            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.CREDITS),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) ;
        }

        // The drawer lookup runs after every branch, including when the action matched none of
        // them, so the entry is still highlighted.
        MenuDrawerView menuDrawerView = (MenuDrawerView) activity.getFragmentManager().findFragmentById(R.id.menu_frame).getView();

        // The index is the entry's position as reported by the shared holder, matching the
        // drawer's order of entries.
        menuDrawerView.setMenuEntrySelectedAtIndex(
                genericMagDataHolder.getIndexByMenuEntry(selectedMenuEntry));
    }
}
