/*
 * Shows the associated applications in a grid. onCreateView inflates the view, wires the click
 * callback, starts a web service request, and titles the screen with the menu entry registered for
 * the associated-apps action. When the response arrives, it is parsed and the shared
 * GenericMagDataHolder's associatedApplicationsList is turned into one grid adapter per
 * application. A click maps the grid position back into that same list. It then either launches
 * the installed package or opens the application's store link, and sends a statistic tag in both
 * cases.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.JSONParsers.AssociatedApplicationsJSONParser;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.ApplicationsView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ApplicationsScreenFragment extends ContentBaseFragment {

    private ApplicationsView applicationsView;
    private GenericMagDataHolder genericMagDataHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        applicationsView = (ApplicationsView) inflater.inflate(R.layout.applications_list_layout, container, false);
        applicationsView.setApplicationsViewCallback(applicationsViewCallback);

        getAssociatedApplicationsFromWebservice();

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The title comes from the entryName of the menu entry whose action is the associated-apps
        // action.
        MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_ASSOCIATED_APPS_ACTION);
        applicationsView.setViewTitle(menuEntry.entryName);
        applicationsView.setShareButtonCallback(shareButtonCallback);

        return applicationsView;
    }

    /**
     * Receives the web service result; the task code is not used because this fragment starts a
     * single kind of request.
     */
    WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
            // The loop below reads the shared holder's list after this parse step, so whatever the
            // holder holds at that point is what the grid shows.
            AssociatedApplicationsJSONParser.parseJson(responseJsonObject);
            for (AssociatedApplication associatedApplication : genericMagDataHolder.associatedApplicationsList) {
                // Adapters are collected in list order, so grid position i corresponds to
                // associatedApplicationsList index i; the click handler relies on this.
                applicationsView.addApplicationViewAdapterToList(associatedApplication.label, associatedApplication.iconURL);
            }
            // The grid is filled once, after every adapter has been added.
            applicationsView.fillGridWithApplicationViewAdapters();
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {

        }
    };

    ApplicationsView.ApplicationsViewCallback applicationsViewCallback = new ApplicationsView.ApplicationsViewCallback() {
        @Override
        public void onAssociatedApplicationClicked(final int position) {
            Intent intent;
            // The position indexes the shared list directly, so the list must not be reordered
            // between filling the grid and a click.
            final AssociatedApplication associatedApplication = genericMagDataHolder.associatedApplicationsList.get(position);
            // Android returns null from getLaunchIntentForPackage when the package has no
            // launchable activity on the device, for example when it is not installed; the else
            // branch then falls back to the store page.
            intent = getActivity().getPackageManager().getLaunchIntentForPackage(associatedApplication.packageName);
            if (intent != null) {
                // NEW_TASK starts the other application in its own task instead of on top of this
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.ASSOCIATE_APPLICATION_LAUNCHING)
                                .withXitiType(StatisticConstants.XitiType.exitPage)
                                .withBundleId(associatedApplication.packageName),
                        StatisticConstants.StatisticType.FLURRY,
                        StatisticConstants.StatisticType.XITI
                );
            } else {
                // Opens the application's store link with ACTION_VIEW; CLEAR_WHEN_TASK_RESET lets
                // that activity be cleared when this task is reset.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(associatedApplication.linkInStore));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.ASSOCIATE_APPLICATION_DOWNLOAD)
                                .withXitiType(StatisticConstants.XitiType.exitPage)
                                .withBundleId(associatedApplication.packageName),
                        StatisticConstants.StatisticType.FLURRY,
                        StatisticConstants.StatisticType.XITI
                );
            }
            // Both branches end here, after the tag that matches the chosen branch (launch or
            // download) has been sent.
            startActivity(intent);
        }
    };

    private void getAssociatedApplicationsFromWebservice() {
        // The request carries no parameters.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // The proxy is asked to keep the response locally, and its result is delivered to
        // webserviceProxyCallback.
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
                getActivity(),
                "http://api.magazine-service.example/v1.1/getAssociatedApplications")
                .withParameters(nameValuePairs)
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .build();
        webserviceProxy.callWebservice();
    }
}
