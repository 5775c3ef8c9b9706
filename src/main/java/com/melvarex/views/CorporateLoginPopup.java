package com.melvarex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.los.R;

import java.lang.ref.WeakReference;

/**
 * Shows a borderless dialog holding email and password fields, a validate button and a loader. On
 * validate it hands the raw text of both fields to a weakly held callback. The caller then drives
 * the popup through setLoaderVisibility and dismissPopup, both of which act on the views and
 * dialog created by the most recent showCorporateLoginPopup call, so they need that call to have
 * run first.
 */
public class CorporateLoginPopup {

    private Dialog alertDialog;

    private TextView validateButton;
    private EditText emailEditText;
    private EditText passwordEditText;

    private LinearLayout loader;

    // callback
    private WeakReference<CorporateLoginPopupCallback> corporateLoginPopupCallbackWeakReference;

    public void setCorporateLoginPopupCallback(
            CorporateLoginPopupCallback corporateLoginPopupCallback) {
        this.corporateLoginPopupCallbackWeakReference = new WeakReference<CorporateLoginPopup.CorporateLoginPopupCallback>(
                corporateLoginPopupCallback);
    }

    /**
     * Each call inflates a fresh layout and builds a new Dialog, replacing the fields set by any
     * earlier call.
     */
    public void showCorporateLoginPopup(final View parentView) {

        LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the dialog becomes its container via setContentView.
        View corporateLoginPopupView = inflater.inflate(R.layout.corporate_login_popup, null);
        if (corporateLoginPopupView != null) {

            // init view components

            validateButton = (TextView) corporateLoginPopupView.findViewById(R.id.validate_button);
            validateButton.setOnClickListener(onValidateClickListener);

            emailEditText = (EditText) corporateLoginPopupView.findViewById(R.id.email_edit_text);

            passwordEditText = (EditText) corporateLoginPopupView.findViewById(R.id.password_edit_text);

            loader = (LinearLayout) corporateLoginPopupView.findViewById(R.id.loader);

            alertDialog = new Dialog(parentView.getContext());

            alertDialog.getWindow().setWindowAnimations(R.style.BuyIssuePopupAnim);

            // The title feature has to be dropped before setContentView is called, which is why
            // this step comes first.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(corporateLoginPopupView);
            // The transparent window background leaves only the inflated layout's own drawing
            // visible.
            alertDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();
        }
    }


    View.OnClickListener onValidateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (corporateLoginPopupCallbackWeakReference.get() != null) {
                // Both strings are passed as typed, empty or not.
                corporateLoginPopupCallbackWeakReference.get().onValidateButtonClicked(emailEditText.getText().toString(), passwordEditText.getText().toString());
            }
        }
    };


    /**
     * Shows or hides the loader
     *
     * @param visible true to show the loader, false to hide it
     */
    public void setLoaderVisibility(boolean visible) {

        if (visible) {
            loader.setVisibility(View.VISIBLE);
        } else {
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the login popup
     */
    public void dismissPopup() {

        // Closes only the dialog from the latest show call.
        alertDialog.dismiss();
    }

    // callback
    public interface CorporateLoginPopupCallback {

        /**
         * Called when user has cliked on the "validate" button
         *
         * @param email    typed e-mail
         * @param password typed password
         */
        public void onValidateButtonClicked(String email, String password);
    }
}
