/*
 * Inflates the about screen as an AboutView and gives it the share callback inherited from
 * ContentBaseFragment, so its share button opens the same chooser as the other content screens.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.los.R;
import com.melvarex.views.AboutView;

public class AboutScreenFragment extends ContentBaseFragment {
    private AboutView aboutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        aboutView = (AboutView) inflater.inflate(R.layout.about_layout, container, false);
        aboutView.setShareButtonCallback(shareButtonCallback);
        return aboutView;
    }
}
