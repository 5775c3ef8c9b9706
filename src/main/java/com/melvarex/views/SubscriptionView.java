/*
 * A custom LinearLayout that runs a subscription screen with two sections: a store section
 * offering one-month and one-year plans, and an editor section with a login form. After inflation,
 * initView looks up the child views, wires the click and text listeners, and starts the ad banner
 * campaign. Every click is routed by comparing the clicked view's tag with string resources.
 * Depending on the match, the view either switches the ViewAnimator between the store section
 * (child 0) and the editor section (child 1) and sends a statistics tag, or forwards the action to
 * the weakly held SubscriptionViewCallback. A controller drives the rest through the public
 * show/set methods.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.ViewAnimation;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

/**
 * Manage the Subscription screen view
 */
public class SubscriptionView extends LinearLayout {
    //Design parts
    private TextView viewTitleTextView;
    /**
     * Child 0 holds the store section and child 1 the editor section, as the show methods and the
     * click listener both assume.
     */
    private ViewAnimator viewAnimator;
    private FCAdView banner;

    private LinearLayout subscriptionButtonsLayout;
    private Button storeSubscriptionButton;
    private Button editorSubscriptionButton;

    private LinearLayout storeSubscriptionLinearLayout;
    private RelativeLayout subscriptionOneMonthButton;
    private TextView subscriptionOneMonthPriceTextView;
    private RelativeLayout subscriptionOneYearButton;
    private TextView subscriptionOneYearPriceTextView;

    private LinearLayout editorSubscriptionLinearLayout;
    private TextView editorSubscriptionDescriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    private TextView connectToEditorButton;
    private TextView createAnAccountTextLink;
    private ProgressBar loader;

    //Callback
    private WeakReference<SubscriptionViewCallback> subscriptionViewCallbackWeakReference;
    private WeakReference<ShareButtonCallback> backButtonCallbackWeakReference;

    public SubscriptionView(Context context) {
        super(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Interface definition for a callback to be invoked by this view for the subscription manage.
     */
    public interface SubscriptionViewCallback {
        /**
         * Invoked whenever the connectToTheEditorButton is clicked.
         * @param login login enter by the user.
         * @param password password enter by the user.
         */
        void onConnectToEditorButtonClicked(String login, String password);

        /**
         * Invoked whenever the disconnectFromTheEditorButton is clicked.
         */
        void onDisconnectFromEditorButtonClicked();

        /**
         * Invoked whenever the oneMonthSubscribeButton is clicked.
         */
        void onOneMonthSubscribeButtonClicked();

        /**
         * Invoked whenever the oneYearSubscribeButton is clicked.
         */
        void onOneYearSubscribeButtonClicked();

        /**
         * Invoked whenever the createAnAccountButton is clicked.
         */
        void createAnAccountButtonClicked();
    }

    /**
     * Register a callback to be invoked when subscription action are requested.
     *
     * @param subscriptionViewCallback The callback that will run.
     */
    public void setSubscriptionViewCallback(SubscriptionViewCallback subscriptionViewCallback) {
        // Held weakly, so this view does not keep the callback alive. The caller must keep its own
        // strong reference, or get() returns null and clicks are silently dropped. It must be set
        // before any subscription button is clicked, because the listener dereferences this field
        // directly.
        this.subscriptionViewCallbackWeakReference = new WeakReference<SubscriptionViewCallback>(subscriptionViewCallback);
    }

    //
    // View Life cycle
    //

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up here rather than in the constructors, because the children only
        // exist once inflation has finished.
        initView();
    }

    /**
     * Initialize the view. (Get the views and display it).
     */
    public void initView() {
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);

        //Button to switch the editor and store subscription
        subscriptionButtonsLayout = (LinearLayout) findViewById(R.id.subscription_buttons_layout);
        storeSubscriptionButton = (Button) findViewById(R.id.store_subscription_button);
        // The selected state marks the active section tab. The store tab starts active, matching
        // child 0 of the animator.
        storeSubscriptionButton.setSelected(true);
        storeSubscriptionButton.setOnClickListener(onButtonClickListener);
        editorSubscriptionButton = (Button) findViewById(R.id.editor_subscription_button);
        editorSubscriptionButton.setOnClickListener(onButtonClickListener);

        //View animator to change from store to editor subscription views
        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
        // Store subscription
        storeSubscriptionLinearLayout = (LinearLayout) findViewById(R.id.store_subscription_linear_layout);
        subscriptionOneMonthButton = (RelativeLayout) storeSubscriptionLinearLayout.findViewById(R.id.subscription_one_month_button);
        subscriptionOneMonthButton.setOnClickListener(onButtonClickListener);
        subscriptionOneMonthPriceTextView = (TextView) subscriptionOneMonthButton.findViewById(R.id.subscription_one_month_text_view);
        subscriptionOneYearButton = (RelativeLayout) storeSubscriptionLinearLayout.findViewById(R.id.subscription_one_year_button);
        subscriptionOneYearButton.setOnClickListener(onButtonClickListener);
        subscriptionOneYearPriceTextView = (TextView) subscriptionOneYearButton.findViewById(R.id.subscription_one_year_text_view);
        // Editor subscription
        editorSubscriptionLinearLayout = (LinearLayout) findViewById(R.id.editor_subscription_linear_layout);
        editorSubscriptionDescriptionTextView = (TextView) findViewById(R.id.editor_subscription_description_text_view);
        // The description resource is a format string, and the app name is inserted into its
        // placeholder.
        editorSubscriptionDescriptionTextView.setText(String.format(getContext().getString(R.string.editor_subscription_description),getContext().getString(R.string.app_name)));
        loginEditText = (EditText) findViewById(R.id.login_edit_text);
        loginEditText.addTextChangedListener(textWatcher);
        loginEditText.setHintTextColor(getResources().getColor(R.color.primary));
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.addTextChangedListener(textWatcher);
        passwordEditText.setHintTextColor(getResources().getColor(R.color.primary));
        connectToEditorButton = (TextView) editorSubscriptionLinearLayout.findViewById(R.id.connect_to_editor_button);
        connectToEditorButton.setOnClickListener(onButtonClickListener);
        // The selected-and-disabled pair is the same state the text watcher sets for empty fields.
        // It has to be set here because the watcher only runs once a field changes.
        connectToEditorButton.setSelected(true);
        connectToEditorButton.setEnabled(false);
        createAnAccountTextLink = (TextView) editorSubscriptionLinearLayout.findViewById(R.id.create_an_account_text_view);
        createAnAccountTextLink.setOnClickListener(onButtonClickListener);
        loader = (ProgressBar) editorSubscriptionLinearLayout.findViewById(R.id.loader);

        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        // Not every layout variant has a menu button, so it is wired only when found.
        if (openMenuButton != null) {
            openMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the sliding menu obtained statically from MainFragment and toggles it:
                    // shown goes to content, hidden goes to menu.
                    SlidingMenu openMenuButton = MainFragment.getSlidingMenu();

                    // Invert menu visibility.
                    if (openMenuButton.isMenuShowing()) {
                        openMenuButton.showContent();
                    } else {
                        openMenuButton.showMenu();
                    }
                }
            });
        }

        // Set listener to button
        View viewById = findViewById(R.id.share_button);
        // Unlike the menu button, the share button is not null-checked, so the inflated layout
        // must contain it.
        viewById.setOnClickListener(shareButtonClickListener);


        String bannerUri = AppParameters.FCAD_ID_BANNER;
        // The context must be an Activity, and the fragment currently in contents_frame must be a
        // SubscriptionScreenFragment, otherwise this cast throws. That fragment receives the
        // banner's events.
        SubscriptionScreenFragment subscriptionScreenFragment = (SubscriptionScreenFragment) ((Activity) getContext()).getFragmentManager().findFragmentById(R.id.contents_frame);
        banner = (FCAdView) findViewById(R.id.banner_fcad);
        // The listener is set first: the campaign's answer comes on another thread, at once if it is quick.
        banner.setFCAdViewListener(subscriptionScreenFragment);
        banner.configureAndStartCampaign(bannerUri, GenericConst.FCAD_SERVER_URL);
    }

    /**
     * Display the title of the subscritpion screen.
     *
     * @param title Title of the screen subscription.
     */
    public void setViewTitle(String title) {
        viewTitleTextView.setText(title);
    }

    /**
     * Register a callback to be invoked when the share button is pressed.
     *
     * @param shareButtonCallback The callback to notify when the share button is pressed.
     */
    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        this.backButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does the same switch as a click on the store tab, but sends no statistics tag.
     */
    public void showGooglePlaySubscriptionSection() {
        viewAnimator.setDisplayedChild(0);
        storeSubscriptionButton.setSelected(true);
        editorSubscriptionButton.setSelected(false);
    }

    /**
     * Does the same switch as a click on the editor tab, but sends no statistics tag.
     */
    public void showEditorSubscriptionSection() {
        viewAnimator.setDisplayedChild(1);
        editorSubscriptionButton.setSelected(true);
        storeSubscriptionButton.setSelected(false);
    }

    /**
     * Nothing in this class hides the switching buttons again.
     */
    public void showSwitchingSectionsButton() {
        subscriptionButtonsLayout.setVisibility(VISIBLE);
    }

    /**
     * Reveals the one-month button together with its price text.
     */
    public void setOneMonthPrice(String price) {
        subscriptionOneMonthButton.setVisibility(VISIBLE);
        subscriptionOneMonthPriceTextView.setText(price);
    }

    /**
     * Reveals the one-year button together with its price text.
     */
    public void setOneYearPrice(String price) {
        subscriptionOneYearButton.setVisibility(VISIBLE);
        subscriptionOneYearPriceTextView.setText(price);
    }

    /**
     * Puts the button into connect mode. The tag matters more than the text, because the click
     * listener routes on the tag, so the next click calls onConnectToEditorButtonClicked. Clearing
     * both fields fires the text watcher, which sees empty text and disables the button until both
     * fields are filled again.
     */
    public void showLoginToEditorSubscription() {
        String conntectToFtc = getResources().getString(R.string.connect);
        connectToEditorButton.setText(conntectToFtc);
        connectToEditorButton.setTag(conntectToFtc);
        loginEditText.setText("");
        passwordEditText.setText("");
    }

    /**
     * The fields are filled first, which fires the text watcher. For example, a login "a" with
     * password "b" enables the button, while an empty password leaves it disabled even in
     * disconnect mode. The disconnect tag then routes the next click to
     * onDisconnectFromEditorButtonClicked.
     */
    public void showLogoutFromEditorSubscription(String login, String password) {
        loginEditText.setText(login);
        passwordEditText.setText(password);
        String disconnectToFtc = getResources().getString(R.string.disconnect);
        connectToEditorButton.setText(disconnectToFtc);
        connectToEditorButton.setTag(disconnectToFtc);
    }

    /**
     * The loader is shown with VISIBLE and, in hideLoader, removed with GONE, so it takes no
     * layout space while hidden.
     */
    public void showLoader() {
        loader.setVisibility(VISIBLE);
    }

    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    public void showCreateAnAccountButton() {
        createAnAccountTextLink.setVisibility(VISIBLE);
    }

    /**
     * The banner becomes visible at zero alpha, so it is laid out and takes its space without
     * being seen until displayBannerViewWithAnimation runs.
     */
    public void setBannerVisibilityToVisible() {
        banner.setAlpha(0.f);
        banner.setVisibility(View.VISIBLE);
    }

    public void displayBannerViewWithAnimation() {
        // Alpha is restored to 1 before handing the banner to ViewAnimation.showUpView.
        banner.setAlpha(1.f);
        ViewAnimation.showUpView(banner, null);
    }

    /**
     * Callback set on the share button.
     * On click will notify the share button callback.
     */
    View.OnClickListener shareButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The weak reference is read again on each click, so a collected callback simply drops
            // the click.
            if (backButtonCallbackWeakReference.get() != null)
                backButtonCallbackWeakReference.get().onShareButtonPressed();
        }
    };

    /**
     * Click listener set on the view to manage each click of the different buttons.
     * Each action will notify the subscription callback.
     */
    View.OnClickListener onButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each branch compares the view's tag with a string resource, re-read on every click,
            // and the first match wins. A tag matching none of the strings does nothing. For
            // example, a view tagged with the subscription_one_month string calls
            // onOneMonthSubscribeButtonClicked. The connect button's tag changes between the
            // connect and disconnect strings, so that one view serves both actions.
            if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.subscribe))) {
                storeSubscriptionButton.setSelected(true);
                editorSubscriptionButton.setSelected(false);
                // This is the store tab: it selects child 0 and records the store selection for
                // both statistics services.
                viewAnimator.setDisplayedChild(0);
                //Sends selection changes to Xiti and Flurry
                StatisticManager.sendTag(
                        new StatisticManager.TagBuilder(StatisticConstants.SUBSCRIPTION_STORE)
                                .withXitiType(StatisticConstants.XitiType.action),
                        StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI
                );
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.subscription_one_month))) {
                // The callback may have been garbage-collected, and in that case the click is
                // ignored.
                if (subscriptionViewCallbackWeakReference.get() != null)
                    subscriptionViewCallbackWeakReference.get().onOneMonthSubscribeButtonClicked();
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.subscription_one_year))) {
                if (subscriptionViewCallbackWeakReference.get() != null)
                    subscriptionViewCallbackWeakReference.get().onOneYearSubscribeButtonClicked();
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.already_subscribed))) {
                editorSubscriptionButton.setSelected(true);
                storeSubscriptionButton.setSelected(false);
                // This is the editor tab: it selects child 1 and records the editor selection for
                // both statistics services.
                viewAnimator.setDisplayedChild(1);
                //Sends selection changes to Xiti and Flurry
                StatisticManager.sendTag(
                        new StatisticManager.TagBuilder(StatisticConstants.SUBSCRIPTION_EDITOR)
                                .withXitiType(StatisticConstants.XitiType.action),
                        StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI
                );
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.connect))) {
                // Passes the fields' current text. The text watcher enables the button only when
                // both fields are non-empty.
                if (subscriptionViewCallbackWeakReference.get() != null)
                    subscriptionViewCallbackWeakReference.get().onConnectToEditorButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.disconnect))) {
                if (subscriptionViewCallbackWeakReference.get() != null)
                    subscriptionViewCallbackWeakReference.get().onDisconnectFromEditorButtonClicked();
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.manage_an_account))) {
                // A tag matching the manage_an_account string is reported as
                // createAnAccountButtonClicked.
                if (subscriptionViewCallbackWeakReference.get() != null)
                    subscriptionViewCallbackWeakReference.get().createAnAccountButtonClicked();
            }
        }

    };

    /**
     * Callback on changed inside the EditText (login and password)
     * If either field is empty, the button will not respond.
     */
    TextWatcher textWatcher = new TextWatcher() {
        // Left empty: only afterTextChanged is used, and the other two methods exist because
        // TextWatcher requires them.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // One watcher is shared by both fields, so it checks both fields' text rather than the
            // Editable it was given.
            if (loginEditText.getText().toString().isEmpty() || passwordEditText.getText().toString().isEmpty()) {
                // An empty field leaves the button disabled and selected. Filling both fields
                // reverses both flags.
                connectToEditorButton.setSelected(true);
                connectToEditorButton.setEnabled(false);
            } else {
                connectToEditorButton.setSelected(false);
                connectToEditorButton.setEnabled(true);
            }
        }
    };
}
