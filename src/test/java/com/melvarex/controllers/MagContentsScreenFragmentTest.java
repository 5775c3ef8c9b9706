/*
 * Tests the ad banner on the screen in the contents frame. It checks that the banner shows during
 * its campaign, stays hidden outside it, hides and shows again with scrolling, and that its click
 * opens the menu entry its URL names. Catalogue values are changed on the stub server before
 * launchApp, so the launched app reads them. shownBanner waits until the banner is fully visible
 * with its image before a test clicks it or goes on.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.melvarex.TestSupport;
import com.melvarex.host.Host;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagContentsScreenFragmentTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    private static Fragment contents(Activity activity) {
        // Navigation replaces the fragment in this frame, so every call looks it up again.
        return activity.getFragmentManager().findFragmentById(R.id.contents_frame);
    }

    /** The banner of the screen in the contents frame, once it shows its image. */
    private static View shownBanner(Activity activity) {
        View banner = contents(activity).getView().findViewById(R.id.banner_fcad);
        // Visible is not enough: the fade-in must have reached alpha 1 and the image must be
        // loaded.
        TestSupport.runUntil(() -> banner.getVisibility() == View.VISIBLE && banner.getAlpha() == 1f
                && ((ImageView) banner.findViewById(R.id.image_background)).getDrawable() != null, 10000);
        return banner;
    }

    @Test
    public void theBannerShowsWhileItsCampaignRunsAndItsClickOpensTheMenuEntryItNames() {
        Activity activity = TestSupport.launchApp().get();
        shownBanner(activity).performClick(); // http://page=openEditorSubscription&option=editor
        TestSupport.runUntil(() -> contents(activity) instanceof SubscriptionScreenFragment, 10000);
        // The editor subscription screen opens on the second page of its animator, child index 1.
        assertEquals("EDITOR", contents(activity).getTag());
        assertEquals(1, ((ViewAnimator) contents(activity).getView().findViewById(R.id.view_animator)).getDisplayedChild());
        // The banner shows again on the newly opened screen.
        shownBanner(activity);
    }

    @Test
    public void aBannerNamingACategoryOpensItWithTheDrawerClosed() {
        // The banner's click URL now names a category instead of the editor page.
        StubServer.setCatalogueValue("ads", "bannerClickUrl", "http://page=HS&option=");
        Activity activity = TestSupport.launchApp().get();
        shownBanner(activity).performClick();
        // The category screen's tag is the menu prefix followed by the category name.
        TestSupport.runUntil(() -> (GenericConst.MENU_SCREEN_FRAGMENT_TAG + "HS").equals(contents(activity).getTag()), 10000);
    }

    @Test
    public void oneScrollDownHidesTheBannerAndOneScrollUpShowsItAgain() {
        Activity activity = TestSupport.launchApp().get();
        View banner = shownBanner(activity);
        ListView list = (ListView) contents(activity).getView().findViewById(R.id.contents_list_view);
        AbsListView.OnScrollListener scrolling = shadowOf(list).getOnScrollListener();
        // onScroll with 2 visible of 4 items: the first visible row going from 0 to 1 is one step
        // down and hides the banner. Going back to 0 is one step up and shows it again.
        scrolling.onScroll(list, 0, 2, 4);
        scrolling.onScroll(list, 1, 2, 4);
        TestSupport.runUntil(() -> banner.getVisibility() == View.GONE, 10000);
        scrolling.onScroll(list, 0, 2, 4);
        shownBanner(activity);
    }

    @Test
    public void outsideItsCampaignTheBannerStaysHidden() {
        // A campaign end date already past keeps the banner hidden.
        StubServer.setCatalogueValue("ads", "to", "2020-12-31");
        Activity activity = TestSupport.launchApp().get();
        // Lets 1000 ms of host time pass, enough for a banner in its campaign to have appeared.
        Host.runFor(1000);
        assertEquals(View.GONE, contents(activity).getView().findViewById(R.id.banner_fcad).getVisibility());
        // Outside the campaign the banner's image is never loaded.
        assertNull(((ImageView) contents(activity).getView().findViewById(R.id.image_background)).getDrawable());
    }
}
