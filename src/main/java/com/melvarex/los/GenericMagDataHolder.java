/*
 * Application subclass that holds app-wide state. It loads settings from an XML properties asset
 * into static AppParameters fields and derives the external-storage paths for issues, JSON files
 * and cover caches. It also keeps shared lists of menu entries, subscriptions and associated apps.
 * onCreate stores the system-created instance as the shared one before initialising, so other
 * classes reach it through getSharedInstance, and it starts IssueInstallationService.
 */
package com.melvarex.los;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

public class GenericMagDataHolder extends Application {

    /**
     * Static so code without the instance can read it; it is filled in initGenericMagModel.
     */
    public static Properties genericProperties;
    private static GenericMagDataHolder genericMagDataHolder;
    private BillingManager billingManager;
    public SharedPreferences sharedPreferences;
    public List<MenuEntry> menuEntries;
    public List<StoreSubscription> subscriptionsList;
    public List<AssociatedApplication> associatedApplicationsList;
    public String currentlySelectedMenuAction;

    /**
     * Returns the instance stored in onCreate, and creates a plain instance only if none has been
     * stored yet.
     */
    public static synchronized GenericMagDataHolder getSharedInstance(){
        if (genericMagDataHolder == null) {
            genericMagDataHolder = new GenericMagDataHolder();
        }
        return genericMagDataHolder;
    }

    private void initGenericMagModel() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        genericProperties = new Properties();
        try {
            // If the asset fails to load, the error is printed and the properties stay empty, so
            // getProperty returns null for the settings below.
            InputStream is = getAssets().open("generic_properties.xml");
            genericProperties.loadFromXML(is);
            is.close();
        } catch (InvalidPropertiesFormatException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppParameters.APP_ID = genericProperties.getProperty("AppID");
        AppParameters.APP_NAME = genericProperties.getProperty("AppName");
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = genericProperties.getProperty("Base64EncodedPublicKey");
        AppParameters.PUSH_ID = "";

        // For example, with storage at /sdcard and package p, issues go to
        // /sdcard/Android/data/p/files and covers to /sdcard/Android/data/p/coversCache/.
        String magazineFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getApplicationContext().getPackageName();
        AppParameters.ISSUE_FILES_PATH = magazineFilePath + "/files";
        AppParameters.JSON_FILES_PATH = magazineFilePath + "/.json";
        AppParameters.COVERS_FILES_PATH = magazineFilePath + "/coversCache/";
        // If the V3Folder property is missing, the text "null" becomes part of this path through
        // string concatenation.
        AppParameters.V3_OLD_FILE_PATH = magazineFilePath + File.separatorChar + genericProperties.getProperty("V3Folder") + File.separatorChar;

        menuEntries = new ArrayList<MenuEntry>();
        subscriptionsList = new ArrayList<StoreSubscription>();
        associatedApplicationsList = new ArrayList<AssociatedApplication>();
        
        // Started at application start, so download completions can be handed to a service that is
        // already running.
        Intent intent = new Intent(getApplicationContext(), IssueInstallationService.class);
		startService(intent);
    }

    public MenuEntry getMenuEntryByAction(String action){
        for (MenuEntry entry : menuEntries) {
            // TextUtils.equals treats two nulls as equal, so a null action matches an entry whose
            // entryAction is null.
            if( TextUtils.equals(entry.entryAction, action))
                return entry;
        }
        return null;
    }
    
    public int getIndexByMenuEntry(MenuEntry menuEntry){
    	for (int i = 0; i < menuEntries.size(); i++) {
    		// Compares by reference, so an equal but distinct MenuEntry object gives -1.
    		if(menuEntry == menuEntries.get(i))
    			return i;
		}
    	return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initGenericMagModel, so getSharedInstance returns this instance during
        // and after initialisation.
        GenericMagDataHolder.genericMagDataHolder = this;
        GenericMagDataHolder.genericMagDataHolder.initGenericMagModel();
    }

    @Override
    public void onTerminate() {
        // Requires setBillingManager to have been called beforehand; otherwise this call throws on
        // null.
        billingManager.destroyBillingManager();
        super.onTerminate();
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }
    
}
