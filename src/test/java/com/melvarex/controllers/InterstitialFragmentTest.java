/*
 * Tests the full-screen ad that MainActivity shows after its splash: its image, its close button,
 * its time limit, its click and the ad request made when the catalogue enables it. The tests
 * launch until the interstitial fragment has loaded its image, then look for the main screen
 * fragment by tag in the same fragment manager. mainScreenAdded first runs the tasks already due
 * on the main looper, so queued fragment changes are applied before the lookup.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melvarex.TestSupport;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InterstitialFragmentTest {

    /**
     * Set by the launch helpers and read by interstitial() and mainScreenAdded().
     */
    private Activity activity;

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    private Fragment interstitial() {
        // Null before the ad is added and after it is removed.
        return activity.getFragmentManager().findFragmentByTag(GenericConst.INTERSTITIEL_FRAGMENT_TAG);
    }

    /** Launches and runs the host until the interstitial shows its image. */
    private ImageView launchToTheInterstitialImage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The checks run in order, so a missing fragment or view ends the condition before it is
        // dereferenced. The long limit covers the splash that comes first.
        TestSupport.runUntil(() -> interstitial() != null && interstitial().getView() != null
                && ((ImageView) interstitial().getView().findViewById(R.id.image_background)).getDrawable() != null, 30000);
        return (ImageView) interstitial().getView().findViewById(R.id.image_background);
    }

    private boolean mainScreenAdded() {
        // idle() runs only what is due now and does not move the clock, so checking here never
        // triggers the ad's timed close.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null;
    }

    @Test
    public void theAdAfterTheSplashShowsItsImageAndItsCloseButtonLeadsToTheMainScreen() {
        ImageView image = launchToTheInterstitialImage();
        assertEquals(480, image.getDrawable().getIntrinsicWidth()); // the portrait creative, on a phone
        // Until it is closed or times out, the ad stays up and the main screen is not added.
        assertFalse(mainScreenAdded());
        interstitial().getView().findViewById(R.id.close_button).performClick();
        assertTrue(mainScreenAdded());
        TestSupport.runUntil(() -> TestSupport.mainScreenShown(activity), 10000);
    }

    @Test
    public void aDoubleTapOnCloseShowsTheMainScreenWithItsDrawer() {
        launchToTheInterstitialImage();
        View close = interstitial().getView().findViewById(R.id.close_button);
        // Two clicks before the looper runs can queue two main screen changes.
        close.performClick();
        close.performClick();
        TestSupport.runUntil(() -> TestSupport.mainScreenShown(activity), 10000);
        // The first main screen, replaced by the second, must not take the second one's drawer away
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap the size of the decor, so every view
        // runs its draw code before the drawer is opened.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.contents_frame).findViewById(R.id.open_menu_button).performClick();
        // The sliding menu reached through MainFragment must be the one that opens.
        TestSupport.runUntil(() -> MainFragment.getSlidingMenu().isMenuShowing(), 5000);
    }

    @Test
    public void theAdClosesItselfAfterItsDuration() {
        launchToTheInterstitialImage();
        // Its 5 s run from when the ad is shown, a few host steps before its image is seen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(mainScreenAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(mainScreenAdded());
    }

    @Test
    public void aClickOnTheAdOpensItsUrlThenTheMainScreen() {
        launchToTheInterstitialImage();
        ((android.view.View) interstitial().getView().findViewById(R.id.image_background).getParent()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.kiosk.example/promo", opened.getDataString());
        // After opening the link, the app moves on to the main screen at once.
        assertTrue(mainScreenAdded());
    }

    @Test
    public void withSmartAdServerIdsItsAdIsAskedForAndWithoutAnAdTheAppGoesOn() {
        // The flag is set on the stub server before launch, so the app reads it with its
        // catalogue.
        StubServer.setCatalogueValue("app", "sendSas", true);
        activity = TestSupport.launchApp().get();
        // Exactly one ad load is logged, with the ids expected from the stub catalogue. launchApp
        // returning shows the launch went on without an ad.
        assertEquals(1, ShadowLog.getLogsForTag("SASAdView").size());
        assertTrue(ShadowLog.getLogsForTag("SASAdView").get(0).msg.startsWith("loadAd site=4242 page=kiosk_launch format=12"));
    }
}
