/*
 * Shows the settings screen: it inflates the view, titles it with the name of the settings menu
 * entry, wires the callbacks and app version, and picks the reader-device notice from two
 * AppParameters flags. The send-ID button builds an email-type share intent that carries the
 * device's ANDROID_ID, manufacturer and model.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.Utils;
import com.melvarex.views.SettingsView;

public class SettingsScreenFragment extends ContentBaseFragment {

    private SettingsView settingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = (SettingsView) inflater.inflate(R.layout.settings_layout, container, false);

        // The title comes from the shared menu entry whose action is the settings action, so it
        // matches the drawer row.
        MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(GenericConst.OPEN_SETTINGS_ACTION);
        settingsView.setViewTitle(menuEntry.entryName);

        settingsView.setSettingsViewCallback(settingsViewCallback);
        settingsView.setShareButtonCallback(shareButtonCallback);
        settingsView.setApplicationVersion(Utils.getAppVersionNameFromManifest(getActivity()));

        setUpMozzoDeviceInfo();

        return settingsView;
    }

    private void setUpMozzoDeviceInfo() {
        // Both flags set gives the combined text, one flag gives its own text, and neither flag
        // hides the notice.
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_and_free_reader_device));
        } else if (AppParameters.IS_FREE_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.free_reader_device));
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_reader_device));
        } else {
            settingsView.hideMozzoReaderDeviceInfo();
        }
    }

    SettingsView.SettingsViewCallback settingsViewCallback = new SettingsView.SettingsViewCallback() {

        @Override
        public void onSendUDIDButtonClicked() {
            StatisticManager.sendTag(new TagBuilder(StatisticConstants.SETTINGS_SEND_UUID)
                            .withXitiType(XitiType.action),
                    StatisticType.FLURRY, StatisticType.XITI);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that take email-style content.
            intent.setType("message/rfc822");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // The email_body format is filled with the ANDROID_ID, manufacturer and model, in that
            // order.
            String deviceIdString = String.format(getString(R.string.email_body),
                    Secure.getString(getActivity().getContentResolver(), Secure.ANDROID_ID),
                    Build.MANUFACTURER, Build.MODEL);
            // The version_build text is appended as it is, not used as a format.
            deviceIdString = String.format("%s%s", deviceIdString, getString(R.string.version_build));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, deviceIdString);

            // If no app can take the intent, ActivityNotFoundException is caught and a long toast
            // says there is no email client.
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
            }
        }
    };
}
