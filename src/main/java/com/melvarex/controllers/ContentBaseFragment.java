/*
 * Base fragment for content screens, giving them a two-press back behaviour and a common share
 * action. On the first back press it shows a toast and reports the press as handled; while that
 * toast is still visible, the next press reports it as not handled, so the caller can carry on.
 * The share callback builds a plain-text ACTION_SEND intent from string resources and the app's
 * share URL, sends a share statistic tag, and opens a chooser.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.widget.Toast;

import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.melvarex.views.ShareButtonCallback;

public class ContentBaseFragment extends Fragment implements BackButtonCallback {

    private Toast toast;

    @Override
    public boolean onBackButtonPressedEventHandled() {
        boolean backPressEventIsHandled = false;
        // The toast is null before the first press, and isShown turns false once the toast has
        // disappeared; either case starts a new toast.
        if (toast == null || !toast.getView().isShown()) {
            String message = getResources().getString(R.string.back_toast_message);
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.show();
            backPressEventIsHandled = true;
        }
        return backPressEventIsHandled;
    }

    /**
     * Package-private so subclasses can hand it to their views' share buttons.
     */
    ShareButtonCallback shareButtonCallback = new ShareButtonCallback() {

        @Override
        public void onShareButtonPressed() {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.subject_share),
                            getString(R.string.app_name)));
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.text_share),
                            getString(R.string.app_name),
                            AppParameters.SHARE_APP_URL));
            StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.SHARE_APPLICATION)
                            .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY,
                    StatisticConstants.StatisticType.XITI
            );
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_app_to_share)));
        }
    };
}
