/*
 * Draws the reader's overlay menu: a top bar that slides down from above the screen, a
 * half-transparent gray cover, and three panels (settings, pages, favorites) that drop out beneath
 * the bar. Two fractions, menuPosition and panelPosition, each run from -1 (hidden above) to 0 (at
 * rest). Custom Animations change only these fractions and request a layout, and onLayout
 * multiplies them by the measured heights to place the children. onAnimationEnd works as a small
 * state machine that chains hide-then-close or hide-then-show-next, while menuAnimating keeps two
 * animations from starting at once. The reader calls measure and layout with its controller,
 * forwards taps, swipes, scrolls and zooms to the menu, and reports each new page through
 * didChangePageTo, which feeds the history stack behind the previous-page button.
 */
package com.melvarex.widget.readerMenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.MozzoReaderListener;
import com.melvarex.utils.StatisticManager;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * This component act as a MozzoCmptOverController for the reader, and displays
 * the menu.
 * It also receives notifications when the displayed page changes.
 *
 */
public class FCReaderMenuView extends ViewGroup implements MozzoCmptOverController, Animation.AnimationListener, MozzoReaderListener {

    /**
     * Read only once here: passed to menuPagesPanel.preparePageSelector the first time the pages
     * panel is laid out while visible.
     */
    public boolean slideMode;
    /**
     * Held weakly, so get() may return null; the previous-page handler checks for that before
     * navigating. The same reference is passed to the pages panel.
     */
    public WeakReference<MozzoReaderController> controller;

    private Button                  menuQuit;
    private Button                  menuSettings;
    private Button                  menuPages;
    private Button                  menuPrevPage;
    private Button favorisButton;
    private View                    menuBack;
    private ImageView               menuSlidingImage;
    /**
     * Left x of the highlight image that marks the selected panel button; onLayout places the
     * image here. The value -1, set by onMeasure when the width changes, makes onLayout recompute
     * it from whichever panel is visible.
     */
    private int                     menuSlidingImagePosition;
    private View                    menuSettingsBack;
    private View                    menuPagesBack;
    private View                    favorisButtonBack;
    public FCSettingsMenuView       menuSettingsPanel;
    public FCPagesMenuView          menuPagesPanel;
    public FavorisMenuView          favorisMenuPanel;
    private View                    menuGrayView;
    public Button                   menuOpenButton;
    public ImageView                menuOpenAnimationView;


    /**
     * Time in milliseconds of the most recent double tap; the delayed opener started by
     * onSingleTap compares against it so that a double tap cancels the pending open.
     */
    private long lastDoubleTap           = 0L;
    /**
     * True while an open, close or panel animation, or a delayed tap-open, is in progress;
     * handlers refuse to start anything new while it is set, and onAnimationEnd clears it or keeps
     * it set when it chains another animation.
     */
    private boolean menuAnimating           = false;
    /**
     * Moves menuPosition from -1 to 0 and fades the gray cover from 0 to 0.5 alpha; at
     * interpolatedTime 0.25 the bar's top sits at -75% of its height and the alpha is 0.125.
     */
    private Animation menuOpenAnimation     = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            menuPosition = - (1 - interpolatedTime);
            menuGrayView.setAlpha(0.5f * interpolatedTime);
            // The animation itself moves nothing; requestLayout makes onLayout place the children
            // again using the new fraction on every frame.
            requestLayout();
        }
    };
    /**
     * Exact reverse of the open animation: menuPosition goes from 0 to -1 and the cover alpha from
     * 0.5 to 0; onAnimationEnd then hides the cover and marks the menu closed.
     */
    private Animation menuCloseAnimation    = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            menuPosition = - interpolatedTime;
            menuGrayView.setAlpha((0.5f * (1 - interpolatedTime)));
            requestLayout();
        }
    };
    /**
     * Raises the visible panel from 0 to -1 when the user switches to another panel;
     * onAnimationEnd then shows nextPanel and slides it in.
     */
    private Animation menuHidePanelAnimation    = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = -interpolatedTime;
            requestLayout();
        }
    };
    /**
     * Same motion as menuHidePanelAnimation but a separate instance, so onAnimationEnd can tell
     * from the identity that the whole menu must close afterwards.
     */
    private Animation menuHideAndClosePanelAnimation    = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = -interpolatedTime;
            requestLayout();
        }
    };
    /**
     * Lowers the newly shown panel from -1 to 0 beneath the bar; its end only clears
     * menuAnimating.
     */
    private Animation menuPanelAnimation    = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = - (1 - interpolatedTime);
            requestLayout();
        }
    };

    /**
     * History of pages reported by didChangePageTo, with the current page on top; each access in
     * this class synchronizes on the stack itself.
     */
    private Stack<Integer> previousPages = new Stack<Integer>();

    /**
     * Offset of the visible panel as a fraction of its own height; at -1 its bottom edge meets the
     * bar's bottom edge, at 0 it rests below the bar. One value serves all three panels because
     * the hide steps make every panel invisible before another is shown.
     */
    private float panelPosition = -1;
    /**
     * Offset of the bar as a fraction of its height: -1 puts it just above the top edge, 0 shows
     * it fully. The quit button also slides sideways by this fraction.
     */
    private float menuPosition  = -1;
    /**
     * Becomes true when the open animation ends or at first setup, and false only when the close
     * animation ends, so it stays true for the whole closing slide.
     */
    private boolean menuOpened  = false;
    /**
     * Set only once reader_menu_back has been found, so calls made before that child exists repeat
     * all the lookups on the next call.
     */
    private boolean widgetsInitialized  = false;

    /**
     * Panel waiting to be revealed; checkOtherMenuOpened sets it just before starting
     * menuHidePanelAnimation, and onAnimationEnd reads it when that animation ends.
     */
    private View nextPanel        = null;


    /**
     * Constructors only pass through to ViewGroup; child lookups and listeners are set up lazily
     * by initializeWidgets, which each measure and layout path calls first.
     */
    @SuppressWarnings("unused")
    public FCReaderMenuView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public FCReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public FCReaderMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds the children by id and wires all button listeners once. The first successful call also
     * puts the menu in its open state without animating and schedules a close after two seconds.
     * Later calls return at once.
     */
    public void initializeWidgets() {
        if (!widgetsInitialized) {
            menuBack                    = findViewById(R.id.reader_menu_back);
            menuQuit                    = (Button) findViewById(R.id.reader_menu_quit);
            menuSettingsBack            = findViewById(R.id.reader_menu_settings_back);
            menuPagesBack               = findViewById(R.id.reader_menu_pages_back);
            favorisButtonBack = findViewById(R.id.reader_menu_favoris_back);
            menuSettings                = (Button) findViewById(R.id.reader_menu_settings);
            menuPages                   = (Button) findViewById(R.id.reader_menu_pages);
            favorisButton                   = (Button) findViewById(R.id.favoris_button);
            menuSlidingImage            = (ImageView) findViewById(R.id.reader_menu_sliding_image);
            menuGrayView                = findViewById(R.id.reader_menu_gray_view);
            menuSettingsPanel           = (FCSettingsMenuView) findViewById(R.id.reader_menu_settings_panel);
            menuPagesPanel              = (FCPagesMenuView) findViewById(R.id.reader_menu_pages_panel);
            favorisMenuPanel            = (FavorisMenuView) findViewById(R.id.favoris_menu_panel);
            // Gives the favorites panel a weak back-reference to this view; it is the only lookup
            // tested for null before use.
            if (favorisMenuPanel != null) {
                favorisMenuPanel.fCReaderMenuViewWeakReference = new WeakReference<FCReaderMenuView>(this);
            }
            menuOpenButton              = (Button) findViewById(R.id.reader_open_menu_button);
            menuOpenAnimationView       = (ImageView) findViewById(R.id.reader_open_menu_animation);
            menuPrevPage                = (Button) findViewById(R.id.reader_menu_prev_page);

            // Everything below depends on the bar being present, so the done flag is set only in
            // this branch; otherwise nothing is wired and the next call tries again.
            if (menuBack != null) {
                widgetsInitialized = true;

                // Open the menu at creation, and close it after 2s
                menuOpened = true;
                // Sets the open animation's end state directly: bar fully shown, cover at half
                // alpha and visible, and no highlight because no panel is selected.
                menuPosition = 0;
                menuGrayView.setAlpha(0.5f);
                menuGrayView.setVisibility(VISIBLE);
                menuSlidingImage.setVisibility(INVISIBLE);
                // After 2000 ms, closes only if nothing is animating, the menu is still open, and
                // no panel has been slid in (panelPosition still at its hidden value of -1).
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!menuAnimating && menuOpened && panelPosition == -1) {
                            closeMenu();
                        }
                    }
                }, 2000);

                // Pops the current page, then pops and visits the page before it; with [3, 7, 9]
                // it discards 9, takes 7, leaves [3], hides the button since one entry remains,
                // and calls goToPage(7, false). If the controller reports the move through
                // didChangePageTo, 7 is pushed back on as the new top.
                menuPrevPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (previousPages) {
                            if (controller.get() != null) {
                                // drop the current page, then go back to the one before it
                                previousPages.pop();
                                int prevPage = previousPages.pop().intValue();

                                if (previousPages.size() <= 1) menuPrevPage.setVisibility(INVISIBLE);

                                controller.get().goToPage(prevPage, false);

                                closeMenu();
                            }
                        }
                    }
                });

                // Sends an exit tag to both listed statistic types and then finishes the hosting
                // Activity, so this view's context must be an Activity.
                menuQuit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_READER_EXIT)
                                .withXitiType(StatisticConstants.XitiType.navigation)
                                , StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
                        ((Activity) getContext()).finish();
                    }
                });

                // A tap anywhere on the gray cover outside the bar and panels closes the menu.
                menuGrayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeMenu();
                    }
                });

                // Opens the menu from the top-right button, but only when it is closed and idle.
                // The opening starts after a 500 ms delay, and menuAnimating is set only when the
                // slide actually begins.
                menuOpenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (FCReaderMenuView.this) {
                            if (!menuAnimating) {
                                if (!menuOpened) {

                                    StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_OPENED)
                                            , StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // open the menu !
                                            setVisibility(VISIBLE);
                                            menuGrayView.setVisibility(VISIBLE);

                                            // Has no effect once the widgets are set up; it only
                                            // matters if this runs before the first successful
                                            // lookup.
                                            initializeWidgets();

                                            // A fresh open shows no selected panel, so the
                                            // highlight is hidden until animateSlideButtonTo fades
                                            // it in.
                                            menuSlidingImage.setVisibility(INVISIBLE);
                                            menuAnimating = true;
                                            menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
                                            menuOpenAnimation.setDuration(200);
                                            startAnimation(menuOpenAnimation);
                                        }
                                    }, 500);
                                }
                            }
                        }
                    }
                });

                // Sends a statistics tag on every press, even when nothing else happens. If idle
                // and the settings panel is not shown yet, it moves the highlight. It then opens
                // the panel directly, or lets checkOtherMenuOpened hide another panel first and
                // reveal this one when that ends.
                menuSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (FCReaderMenuView.this) {

                                                StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_TUTORIEL_OPENED).
                                                        withXitiType(StatisticConstants.XitiType.action)
                                                        , StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

                            if (!menuAnimating && menuSettingsPanel.getVisibility() != VISIBLE) {
                                animateSlideButtonTo(menuSettingsBack);
                                if (checkOtherMenuOpened(menuSettingsPanel)) {
                                    menuAnimating = true;
                                    menuSettingsPanel.setVisibility(VISIBLE);
                                    menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuPanelAnimation.setDuration(200);
                                    startAnimation(menuPanelAnimation);
                                }
                            }
                        }
                    }
                });

                // The pages panel receives a direct, strong reference back to this view, unlike
                // the weak reference given to the favorites panel.
                menuPagesPanel.menuView = this;
                menuPages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (FCReaderMenuView.this) {
                                                StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_NAVIGATION).
                                                        withXitiType(StatisticConstants.XitiType.action)
                                                        , StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

                            if (!menuAnimating && menuPagesPanel.getVisibility() != VISIBLE) {
                                animateSlideButtonTo(menuPagesBack);
                                if (checkOtherMenuOpened(menuPagesPanel)) {
                                    menuAnimating = true;
                                    menuPagesPanel.setVisibility(VISIBLE);
                                    menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuPanelAnimation.setDuration(200);
                                    startAnimation(menuPanelAnimation);

                                    // Asks the pages panel to select the current page 100 ms into
                                    // the 200 ms slide-in.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            menuPagesPanel.setCurrentPage();
                                        }
                                    }, 100);
                                }
                            }
                        }
                    }
                });

                // Same flow as the settings and pages buttons, but without a statistics tag.
                favorisButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        synchronized ( FCReaderMenuView.this)
                        {
                            if ( !menuAnimating && favorisMenuPanel.getVisibility() != VISIBLE )
                            {
                                animateSlideButtonTo(favorisButtonBack);
                                if ( checkOtherMenuOpened(favorisMenuPanel) )
                                {
                                    menuAnimating = true;
                                    favorisMenuPanel.setVisibility( VISIBLE );
                                    menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuPanelAnimation.setDuration(200);
                                    startAnimation( menuPanelAnimation );
                                }
                            }
                        }
                    }
                } );
            }
        }
    }




    /**
     * Moves the highlight under a panel button. If the highlight is hidden, it jumps to v's left
     * edge and fades in over 200 ms. Otherwise it slides linearly from where it is: from 100 to
     * 300, halfway through the slide gives 200. Each frame only sets menuSlidingImagePosition and
     * requests a layout, and onLayout does the placing.
     */
    private void animateSlideButtonTo(final View v) {
        if (menuSlidingImage.getVisibility() == INVISIBLE) {
            menuSlidingImage.setAlpha(0);
            menuSlidingImagePosition = v.getLeft();
            menuSlidingImage.setVisibility(VISIBLE);

            Animation slideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    menuSlidingImage.setAlpha(interpolatedTime);
                    requestLayout();
                }
            };
            slideAnimation.setDuration(200);
            menuSlidingImage.startAnimation(slideAnimation);
        } else {
            // The start is captured once, but v.getLeft() is read on every frame, so the target
            // follows v if it moves during the slide.
            final int startingX = menuSlidingImage.getLeft();
            Animation slideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    menuSlidingImagePosition = (int) (startingX + (v.getLeft() - startingX) * interpolatedTime);
                    requestLayout();
                }
            };
            slideAnimation.setDuration(200);
            menuSlidingImage.startAnimation(slideAnimation);
        }
    }

    /**
     * Hide any other open menu panel before showing the new one
     * @param menuToOpen the new panel
     * @return true if no other panel is open and the new panel can be shown now,
     * false if another panel is being hidden first (the new panel is shown afterwards).
     */
    private boolean checkOtherMenuOpened(View menuToOpen) {
        // Returns true when the caller may show menuToOpen itself. When it returns false the hide
        // animation is already running, and the caller must not start its own slide, because
        // onAnimationEnd shows nextPanel.
        boolean canOpen = true;

        // True if any panel other than the target is visible; the target being visible already
        // does not count.
        if ((menuSettingsPanel != menuToOpen && menuSettingsPanel.getVisibility() == VISIBLE)
                || (menuPagesPanel != menuToOpen && menuPagesPanel.getVisibility() == VISIBLE)
                || (favorisMenuPanel != menuToOpen && favorisMenuPanel.getVisibility() == VISIBLE))
        {
            menuAnimating = true;
            nextPanel = menuToOpen;
            menuHidePanelAnimation.setAnimationListener(this);
            menuHidePanelAnimation.setDuration(200);
            startAnimation(menuHidePanelAnimation);
            canOpen = false;
        }
        return canOpen;
    }

    /**
     * Close the menu
     */
    public void closeMenu() {
        // With a panel showing, it first raises the panel, and onAnimationEnd then starts the
        // close animation. With no panel, it closes directly, but only when the menu is open and
        // idle.
        if ((menuSettingsPanel.getVisibility() == VISIBLE || menuPagesPanel.getVisibility() == VISIBLE || favorisMenuPanel.getVisibility() == VISIBLE)) {
            // hide the open panel, then close the menu
            menuHideAndClosePanelAnimation.setDuration(200);
            menuHideAndClosePanelAnimation.setAnimationListener(this);
            startAnimation(menuHideAndClosePanelAnimation);
        } else if (menuOpened && !menuAnimating) {
            // close the menu
            menuCloseAnimation.setAnimationListener(this);
            menuCloseAnimation.setDuration(200);
            startAnimation(menuCloseAnimation);
        }
    }

    /**
     * Entry point for the reader controller: places this view at the origin with the size kept
     * from the last measure pass, so measure must have run before this.
     */
    @Override
    public void layout(MozzoReaderController mozzoReaderController)
    {
        initializeWidgets();
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Forces this view to exactly width by height, which then passes through onMeasure.
     */
    @Override
    public void measure(MozzoReaderController mozzoReaderController, int width, int height) {
        initializeWidgets();
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    @Override
    public void destroy() {

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns true only while an animation is running, false otherwise. A tap opens the menu only
     * when it is closed and the reader reports it handled the tap. The open is delayed 260 ms so a
     * double tap can cancel it: a double tap stamped 160 ms before the delayed check is under 250,
     * so the open is dropped and menuAnimating is cleared.
     */
    @Override
    public synchronized boolean onSingleTap(float x, float y, boolean hasBeenHandledByReader) {
        boolean result = true;
        if (!menuAnimating) {
            if (!menuOpened && hasBeenHandledByReader) {
                // Set before the delay so further taps and buttons are refused until the open
                // either starts or is cancelled.
                menuAnimating = true;

                StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_OPENED)
                        , StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        if (now - lastDoubleTap < 250) {
                            menuAnimating = false;
                        } else {
                            setVisibility(VISIBLE);
                            menuGrayView.setVisibility(VISIBLE);

                            initializeWidgets();

                            menuSlidingImage.setVisibility(INVISIBLE);
                            menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
                            menuOpenAnimation.setDuration(200);
                            startAnimation(menuOpenAnimation);
                        }
                    }
                }, 260);
            }
            result = false;
        }
        return result;
    }

    /**
     * Reports a pinch zoom as taken by the menu only while it is open.
     */
    @Override
    public boolean onScale(float x, float y, float factor) {
        return menuOpened;
    }

    /**
     * Same rule as onScale: scrolls are claimed only while the menu is open.
     */
    @Override
    public boolean onScroll(float x, float y, float startX, float startY) {
        return menuOpened;
    }

    /**
     * While open, a swipe that starts below the bar and outside the visible panel closes the menu
     * and returns false; other swipes return true. For example, with the settings panel's left
     * edge at 400, a swipe starting at x 100 below the bar closes the menu. When the menu is
     * closed it always returns false.
     */
    @Override
    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
        boolean bResult = true;
        if (menuOpened) {
            // Swipes starting on the bar itself keep bResult true and never close the menu.
            if (startY > menuBack.getBottom()) {
                if ((menuSettingsPanel.getVisibility() == VISIBLE)) {
                    if (startX < menuSettingsPanel.getLeft()) {
                        bResult = false;
                    } else if (startY > menuSettingsPanel.getBottom()) {
                        bResult = false;
                    }
                }

                if ((menuPagesPanel.getVisibility() == VISIBLE) && startY > menuPagesPanel.getBottom()) {
                    bResult = false;
                }

                if ((favorisMenuPanel.getVisibility() == VISIBLE) && startY > favorisMenuPanel.getBottom()) {
                    bResult = false;
                }
            }
            if (!bResult) {
                closeMenu();
            }
        } else {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Only records the time for the pending single-tap open to compare against; the tap is claimed
     * only while the menu is open.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        lastDoubleTap = System.currentTimeMillis();
        return menuOpened;
    }

    /**
     * Places every child from the current menuPosition and panelPosition, using the sizes set in
     * onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        initializeWidgets();

        // With a bar height of 76 and menuPosition -0.5, the bar's top is at -38. The quit button
        // is offset left by the same fraction of its own width, so it slides in both diagonally
        // and downward.
        final int menuTop = (int) (menuPosition * menuBack.getMeasuredHeight());
        final int menuQuitLeft = (int) (menuPosition * menuQuit.getMeasuredWidth());
        // The open button and its flash image share the top-right box and ignore menuPosition, so
        // they stay put while the bar moves. The image uses its own measured height.
        menuOpenButton.layout(                              getMeasuredWidth() - menuOpenButton.getMeasuredWidth(),
                                    0,
                                                            getMeasuredWidth(),
                                                            menuOpenButton.getMeasuredHeight());
        menuOpenAnimationView.layout(                       getMeasuredWidth() - menuOpenButton.getMeasuredWidth(),
                0,
                getMeasuredWidth(),
                menuOpenAnimationView.getMeasuredHeight());



        menuBack.layout(                                    0,
                                                            menuTop,
                                                            getMeasuredWidth(),
                                                            menuBack.getMeasuredHeight() + menuTop);
        menuQuit.layout(                                    menuQuitLeft,
                                                            menuTop,
                                                            menuQuitLeft + menuQuit.getMeasuredWidth(),
                                                            menuBack.getBottom());

        // The previous-page button is shown only with at least two history entries. It sits right
        // of the quit button, centered vertically in the bar, and this overrides the VISIBLE set
        // by didChangePageTo.
        synchronized (previousPages) {
            if (previousPages.size() > 1) {
                menuPrevPage.setVisibility(VISIBLE);
                menuPrevPage.layout(                            menuQuit.getRight(),
                                                                menuTop + (menuBack.getMeasuredHeight() - menuPrevPage.getMeasuredHeight()) / 2,
                                                                menuQuit.getRight() + menuPrevPage.getMeasuredWidth(),
                                                                menuTop + (menuBack.getMeasuredHeight() + menuPrevPage.getMeasuredHeight()) / 2);
            } else {
                menuPrevPage.setVisibility(INVISIBLE);
            }
        }

        // Buttons fill slots one bar-height wide from the right edge: settings, then pages, then
        // favorites. Each background is inset by 5% of the slot on both sides. With width 1000 and
        // size 100, the backgrounds span 905–995, 805–895 and 705–795, centered vertically in the
        // bar.
        final int menuButtonSize = menuBack.getMeasuredHeight();
        menuSettingsBack.layout(                            getMeasuredWidth() - menuButtonSize * 95 / 100,
                                                            menuBack.getTop() + (menuButtonSize - menuSettingsBack.getMeasuredHeight()) / 2,
                                                            getMeasuredWidth() - menuButtonSize * 5 / 100,
                                                            menuBack.getTop() + (menuSettingsBack.getMeasuredHeight() + menuButtonSize) / 2);
        menuPagesBack.layout(                               getMeasuredWidth() - menuButtonSize * 195 / 100,
                                                            menuBack.getTop() + (menuButtonSize - menuPagesBack.getMeasuredHeight()) / 2,
                                                            getMeasuredWidth() - menuButtonSize * 105 / 100,
                                                            menuBack.getTop() + (menuPagesBack.getMeasuredHeight() + menuButtonSize) / 2);

        favorisButtonBack.layout(                           getMeasuredWidth() - menuButtonSize * 295 / 100,
                menuBack.getTop() + (menuButtonSize - favorisButtonBack.getMeasuredHeight()) / 2,
                getMeasuredWidth() - menuButtonSize * 205 / 100,
                menuBack.getTop() + (favorisButtonBack.getMeasuredHeight() + menuButtonSize) / 2);

        // The buttons themselves fill whole slots (900–1000, 800–900, 700–800 in that example), so
        // the 90% backgrounds sit centered behind them.
        menuSettings.layout(                                getMeasuredWidth() - menuButtonSize,
                                                            menuBack.getTop(), getMeasuredWidth(),
                                                            menuBack.getTop() + menuButtonSize);
        menuPages.layout(                                   getMeasuredWidth() - menuButtonSize * 2,
                                                            menuBack.getTop(),
                                                            getMeasuredWidth() - menuButtonSize,
                                                            menuBack.getTop() + menuButtonSize);

        favorisButton.layout(                               getMeasuredWidth() - menuButtonSize * 3,
                                                            menuBack.getTop(),
                                                            getMeasuredWidth() - menuButtonSize * 2,
                                                            menuBack.getTop() + menuButtonSize);

        // The gray cover always spans the whole view; its visibility and alpha, not its bounds,
        // control whether it shows.
        menuGrayView.layout(                                0,
                                                            0,
                                                            getMeasuredWidth(),
                                                            getMeasuredHeight());

        // Panels are placed only while visible, or in the layout editor; invisible panels keep
        // stale bounds and sizes. Settings is right-aligned and shifted up by panelPosition times
        // its own height below the bar's bottom.
        if (menuSettingsPanel.getVisibility() == VISIBLE || isInEditMode()) {
            // The editor preview shows panels at rest and ignores panelPosition.
            if (isInEditMode()) {
                menuSettingsPanel.layout(                       getMeasuredWidth() - menuSettingsPanel.getMeasuredWidth(),
                                                                menuBack.getBottom(),
                                                                getMeasuredWidth(),
                                                                menuBack.getBottom() + menuSettingsPanel.getMeasuredHeight());
            } else {
                menuSettingsPanel.layout(                       getMeasuredWidth() - menuSettingsPanel.getMeasuredWidth(),
                                                                (int) (menuBack.getBottom() + panelPosition * menuSettingsPanel.getMeasuredHeight()),
                                                                getMeasuredWidth(),
                                                                (int) (menuBack.getBottom() + panelPosition * menuSettingsPanel.getMeasuredHeight() + menuSettingsPanel.getMeasuredHeight()));
            }
        }

        if (menuPagesPanel.getVisibility() == VISIBLE || isInEditMode()) {
            if (isInEditMode()) {
                menuPagesPanel.layout(                          0,
                                                                menuBack.getBottom(),
                                                                menuPagesPanel.getMeasuredWidth(),
                                                                menuBack.getBottom() + menuPagesPanel.getMeasuredHeight());
            } else {
                // The pages panel is left-aligned and as wide as it was measured, which is the
                // full width given to this view.
                menuPagesPanel.layout(                          0,
                                                                (int) (menuBack.getBottom() + panelPosition * menuPagesPanel.getMeasuredHeight()),
                        menuPagesPanel.getMeasuredWidth(),
                        (int) (menuBack.getBottom() + panelPosition * menuPagesPanel.getMeasuredHeight() + menuPagesPanel.getMeasuredHeight()));
            }

            // On the first visible layout, the pages panel is prepared with the controller and
            // slideMode. Later, it is notified only when the orientation differs from the one
            // recorded here. The current orientation is then stored for the next comparison.
            if (menuPagesPanel.initialized
                    && menuPagesPanel.orientation != getContext().getResources().getConfiguration().orientation) {
                menuPagesPanel.orientationChanged();
            } else if (!menuPagesPanel.initialized) {
                menuPagesPanel.preparePageSelector(controller, slideMode);
            }
            menuPagesPanel.orientation = getContext().getResources().getConfiguration().orientation;
        }

        if (favorisMenuPanel.getVisibility() == VISIBLE || isInEditMode()) {
            if (isInEditMode()) {
                favorisMenuPanel.layout(                          getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(),
                        menuBack.getBottom(),
                        getMeasuredWidth(),
                        menuBack.getBottom() + favorisMenuPanel.getMeasuredHeight());
            } else {
                // The favorites panel is right-aligned like settings, but measured 1.2 times
                // wider.
                favorisMenuPanel.layout(                          getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(),
                        (int) (menuBack.getBottom() + panelPosition * favorisMenuPanel.getMeasuredHeight()),
                        getMeasuredWidth(),
                        (int) (menuBack.getBottom() + panelPosition * favorisMenuPanel.getMeasuredHeight() + favorisMenuPanel.getMeasuredHeight()));
            }
        }

        // Rebuilds the highlight position after a width change, picking the visible panel's
        // background in the order pages, settings, favorites; if none is visible the -1 stays.
        if (menuSlidingImagePosition == -1) {
            if (menuPagesPanel.getVisibility() == VISIBLE) {
                menuSlidingImagePosition = menuPagesBack.getLeft();
            } else if (menuSettingsPanel.getVisibility() == VISIBLE) {
                menuSlidingImagePosition = menuSettingsBack.getLeft();
            } else if (favorisMenuPanel.getVisibility() == VISIBLE) {
                menuSlidingImagePosition = favorisButtonBack.getLeft();
            }
        }
        // The highlight has the same size as a background and is centered vertically in the bar,
        // so it lines up exactly with the selected button's background.
        menuSlidingImage.layout(                            menuSlidingImagePosition,
                                                            menuBack.getTop() + (menuButtonSize - menuSlidingImage.getMeasuredHeight()) / 2,
                                                            menuSlidingImagePosition + menuSlidingImage.getMeasuredWidth(),
                                                            menuBack.getTop() + (menuSlidingImage.getMeasuredHeight() + menuButtonSize) / 2);
    }

    /**
     * Sizes all children from one button size of 0.35 inch in pixels, or 80 in the layout editor.
     * The panels are measured only when visible.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        initializeWidgets();

        // Width is saved before the super call so a change, such as after rotation, can be seen;
        // the background x values depend on width, so the highlight must then be recomputed.
        final int previousWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // check if orientation has changed
        if (previousWidth != getMeasuredWidth() && (menuPagesPanel.getVisibility() == VISIBLE
                || menuSettingsPanel.getVisibility() == VISIBLE
                || favorisMenuPanel.getVisibility() == VISIBLE)) {
            menuSlidingImagePosition = -1;
        }

        int menuButtonSize = MainActivity.getPixelHeightForInch(0.35f);
        if (isInEditMode()) {
            menuButtonSize = 80;
        }
        // The open button and its flash image are square, 64/76 of the button size: 76 gives 64.
        menuOpenButton.measure(        MeasureSpec.makeMeasureSpec(menuButtonSize * 64 / 76, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(menuButtonSize * 64 / 76, MeasureSpec.EXACTLY));
        menuOpenAnimationView.measure( MeasureSpec.makeMeasureSpec(menuButtonSize * 64 / 76, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuButtonSize * 64 / 76, MeasureSpec.EXACTLY));

        menuBack.measure(                           widthMeasureSpec,
                                                    MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));

        // Quit is 120/76 of the button size. The previous-page button is 38/120 of that wide and
        // 43/38 of its width tall. Button size 76 gives quit 120 by 76 and previous-page 38 by 43.
        final int menuQuitW = menuButtonSize * 120 / 76;
        final int menuPrevPageW = menuQuitW * 38 / 120;
        final int menuPrevPageH = menuPrevPageW * 43 / 38;
        menuQuit.measure(                           MeasureSpec.makeMeasureSpec(menuQuitW, MeasureSpec.EXACTLY),
                                                    MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
        menuPrevPage.measure(                       MeasureSpec.makeMeasureSpec(menuPrevPageW, MeasureSpec.EXACTLY),
                                                    MeasureSpec.makeMeasureSpec(menuPrevPageH, MeasureSpec.EXACTLY));

        // The backgrounds and the highlight are 90% of a slot, matching the 5% insets used in
        // onLayout.
        final int menuButtonBackSize = menuButtonSize * 90 / 100;
        final int menuButtonSizeItemp = MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY);
        final int menuButtonBackSizeItemp = MeasureSpec.makeMeasureSpec(menuButtonBackSize, MeasureSpec.EXACTLY);
        menuSettingsBack.measure(                   menuButtonBackSizeItemp,
                                                    menuButtonBackSizeItemp);
        menuPagesBack.measure(                      menuButtonBackSizeItemp,
                                                    menuButtonBackSizeItemp);

        favorisButtonBack.measure(                  menuButtonBackSizeItemp,
                                                    menuButtonBackSizeItemp);

        menuSlidingImage.measure(                   menuButtonBackSizeItemp,
                                                    menuButtonBackSizeItemp);

        menuSettings.measure(                       menuButtonSizeItemp,
                                                    menuButtonSizeItemp);
        menuPages.measure(                          menuButtonSizeItemp,
                                                    menuButtonSizeItemp);

        favorisButton.measure(                      menuButtonSizeItemp,
                                                    menuButtonSizeItemp);
        menuGrayView.measure(                       widthMeasureSpec,
                                                    heightMeasureSpec);

        // Panels fill the height left below the bar. Settings takes two thirds of the width,
        // capped at two inches outside the editor: a width of 900 with a 640-pixel cap gives 600.
        // Favorites is 1.2 times that, here 720.
        final int menuPanelHeight = MeasureSpec.getSize(heightMeasureSpec) - menuButtonSize;
        int settingsPanelWidth = MeasureSpec.getSize(widthMeasureSpec) * 2 / 3;
        if (!isInEditMode() && settingsPanelWidth > MainActivity.getPixelHeightForInch(2)) {
            settingsPanelWidth = MainActivity.getPixelHeightForInch(2);
        }

        if (menuSettingsPanel.getVisibility() == VISIBLE) {
            menuSettingsPanel.measure(              MeasureSpec.makeMeasureSpec(settingsPanelWidth, MeasureSpec.EXACTLY),
                                                    MeasureSpec.makeMeasureSpec(menuPanelHeight, MeasureSpec.EXACTLY));
        }


        if (favorisMenuPanel.getVisibility() == VISIBLE) {
            favorisMenuPanel.measure(MeasureSpec.makeMeasureSpec((int) (settingsPanelWidth * 1.2), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(menuPanelHeight, MeasureSpec.EXACTLY));
        }


        if (menuPagesPanel.getVisibility() == VISIBLE) {
            // Based on the screen size from MainActivity rather than the spec: half the shorter
            // screen side, such as 540 on a 1080 by 1920 display. Landscape uses it as is;
            // portrait uses 1.5 times it, here 810.
            int menuPagesHeight = Math.min(MainActivity.displayMetrics.heightPixels, MainActivity.displayMetrics.widthPixels) * 50 / 100;
            if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menuPagesPanel.measure(              widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(menuPagesHeight, MeasureSpec.EXACTLY));
            } else {
                menuPagesPanel.measure(              widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (menuPagesHeight * 1.5f), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Decides what follows each finished animation, matched by instance. Opening ends with the
     * menu open; closing also hides the cover. A panel slide-in just returns to idle.
     * Hide-and-close hides all panels and starts closing; plain hide reveals nextPanel and slides
     * it in. Any other animation reported here clears the busy flag.
     */
    @Override
    public synchronized void onAnimationEnd(Animation animation) {
        if (animation == menuOpenAnimation) {
            menuAnimating = false;
            menuOpened = true;
        } else if (animation == menuCloseAnimation) {
            menuAnimating = false;
            menuOpened = false;
            menuGrayView.setVisibility(INVISIBLE);
        } else if (animation == menuPanelAnimation) {
            menuAnimating = false;
        } else if (animation == menuHideAndClosePanelAnimation) {
            // Stays busy because the close animation follows at once; the flag clears only when
            // that close ends.
            menuAnimating = true;
            menuPagesPanel.setVisibility(INVISIBLE);
            menuSettingsPanel.setVisibility(INVISIBLE);
            favorisMenuPanel.setVisibility(INVISIBLE);
            menuCloseAnimation.setAnimationListener(this);
            menuCloseAnimation.setDuration(200);
            startAnimation(menuCloseAnimation);
        } else if (animation == menuHidePanelAnimation) {
            menuPagesPanel.setVisibility(INVISIBLE);
            menuSettingsPanel.setVisibility(INVISIBLE);
            favorisMenuPanel.setVisibility(INVISIBLE);

            menuAnimating = true;

            // Relies on checkOtherMenuOpened having set nextPanel before it started
            // menuHidePanelAnimation.
            nextPanel.setVisibility(VISIBLE);
            menuPanelAnimation.setAnimationListener(this);
            menuPanelAnimation.setDuration(200);
            startAnimation(menuPanelAnimation);
        } else {
            menuAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Called by the reader when the page changes. The work is posted to this view's thread so the
     * history and child views are changed there.
     */
    @Override
    public void didChangePageTo(final int page) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (previousPages)
                {
                    // Pushes the new page as the top of the history; the previous-page handler
                    // pops it back off.
                    previousPages.add(page);
                    menuPrevPage.setVisibility(VISIBLE);
                    // The context must be an FCReadActivity, which supplies the content and
                    // category names for the tags.
                    FCReadActivity activity = (FCReadActivity) getContext();
                    // Two page-view tags are sent, each to one statistic type with different
                    // fields, and the page number is one-based: page index 0 is reported as "1".
                    StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_READ_PAGES)
                            .withContentName(activity.getContentName())
                            .withContentDate(activity.getContentDate())
                            .withPageNumber(String.valueOf(page+1))
                            , StatisticConstants.StatisticType.FLURRY            );
                    StatisticManager.sendTag( new StatisticManager.TagBuilder(StatisticConstants.EDITION_READ_PAGES)
                                    .withCategoryName(activity.getCategoryName())
                                    .withContentName(activity.getContentName())
                                    .withPageNumber(String.valueOf(page+1))
                            , StatisticConstants.StatisticType.XITI            );
                }


                // Flashes the image over the open button: a 250 ms fade-in, then after 500 ms a
                // 750 ms fade-out. setFillAfter keeps each final alpha once its animation ends.
                AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                alphaAnim.setDuration(250);
                alphaAnim.setFillBefore(true);
                alphaAnim.setFillAfter(true);
                menuOpenAnimationView.startAnimation(alphaAnim);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
                        alphaAnim.setDuration(750);
                        alphaAnim.setFillBefore(true);
                        alphaAnim.setFillAfter(true);
                        menuOpenAnimationView.startAnimation(alphaAnim);
                    }
                }, 500);
            }
        });
    }
}
