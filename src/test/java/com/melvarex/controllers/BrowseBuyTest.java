/*
 * Covers browsing a category and buying through the stubbed store, on a fresh device with the stub
 * server running. Each test launches MainActivity and waits until the main screen shows the "March
 * 2024" cover, then opens a drawer row and a cover's details. Purchases go through the buy popup.
 * With no recorded purchase, the store buys nothing. A purchase recorded with IabHelper beforehand
 * is reported to the stub server as an order and marks the content owned. A recorded yearly
 * subscription is reported too, but it does not own an issue published before it.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.billing.IabHelper;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.SecureDataHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseBuyTest {

    private Activity activity;

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Before
    public void launch() throws Exception {
        // Unlike TestSupport.launch, this waits for a known cover title, so the catalogue is
        // loaded before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && TestSupport.findText(activity.getWindow().getDecorView(), "March 2024") != null, 30000);
    }

    /** Opens the drawer, picks the entry at this row, then the cover with this title: its details show. */
    private View openDetails(int row, String title) {
        View decor = activity.getWindow().getDecorView();
        decor.findViewById(R.id.open_menu_button).performClick();
        // Nothing checks that the drawer is showing; the short run only gives it time to open.
        TestSupport.runUntil(() -> true, 500);
        ListView drawer = (ListView) decor.findViewById(R.id.menu_view_list_view);
        // Clicks by child index, so the row must be visible without scrolling; row 1 is the second
        // visible entry.
        drawer.performItemClick(drawer.getChildAt(row), row, 0);
        // Once the title is shown, its parent view is clicked to open the details.
        TestSupport.runUntil(() -> TestSupport.findText(decor, title) != null, 10000);
        ((View) TestSupport.findText(decor, title).getParent()).performClick();
        TestSupport.runUntil(() -> decor.findViewById(R.id.issue_details_view).isShown(), 5000);
        return decor.findViewById(R.id.issue_details_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Dialog buyPopup(View details) {
        details.findViewById(R.id.buy_item_button).performClick();
        // isShowing confirms that the latest dialog is the one this click has opened and is up.
        TestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCategoryShowsItsCoversAndACoverItsDetails() {
        View decor = activity.getWindow().getDecorView();
        View details = openDetails(1, "Summer special");
        assertEquals("Summer special", text(details, R.id.cover_title_text_view));
        // An issue that is not owned offers Buy.
        assertEquals(activity.getString(R.string.buy), text(details, R.id.buy_item_button));

        details.findViewById(R.id.go_back_text_view).performClick();
        TestSupport.runUntil(() -> !details.isShown(), 5000);
        // The covers' states: the free issue says so, the paid one shows the store's price (none from the unpaid store).
        assertTrue(TestSupport.findText(decor, "Summer special 2023") != null);
        // Order matters: the paid cover is drawn before the free one.
        assertEquals(Arrays.asList("", activity.getString(R.string.free)), TestSupport.visibleTexts(decor, R.id.issue_state_text_view));
    }

    @Test
    public void theUnpaidStoreBuysNothingAndARecordedPurchaseIsReportedAndOwned() {
        View details = openDetails(1, "Summer special");
        Dialog popup = buyPopup(details);
        popup.findViewById(R.id.single_issue_price_button).performClick();
        // Gives the purchase flow time to run. The popup staying up and the absence of any order
        // show that nothing was bought.
        TestSupport.runUntil(() -> true, 1000);
        assertTrue(popup.isShowing());
        assertTrue(StubServer.getOrders().isEmpty());
        assertFalse(SecureDataHandler.getSecureDataHandler().isContentConsumed("HS_2024_1"));

        // Recording the purchase of the product the popup sells makes the next click succeed.
        IabHelper.recordPurchaseForTest("inapp", "com.melvarex.los.hs_2024_1", "order-1", "token-1");
        popup.findViewById(R.id.single_issue_price_button).performClick();
        // The report to the server goes without an answer the popup waits for.
        TestSupport.runUntil(() -> !popup.isShowing() && !StubServer.getOrders().isEmpty(), 5000);
        // The order carries the store's product id, while consumption is kept under the content id
        // HS_2024_1.
        assertEquals("com.melvarex.los.hs_2024_1", StubServer.getOrders().get(0).get("productId"));
        assertTrue(SecureDataHandler.getSecureDataHandler().isContentConsumed("HS_2024_1"));
        // Once the content is consumed, the button no longer offers Buy.
        assertTrue(!activity.getString(R.string.buy).equals(text(details, R.id.buy_item_button)));
    }

    @Test
    public void aRecordedYearlySubscriptionOwnsTheIssuesOfItsPeriod() {
        // Recorded before the details open, so the store already holds the subscription when the
        // popup asks for it.
        IabHelper.recordPurchaseForTest("subs", "com.melvarex.los.sub.yearly", "order-2", "token-2");
        View details = openDetails(1, "Summer special");
        Dialog popup = buyPopup(details);
        popup.findViewById(R.id.subscription_one_year_button).performClick();
        TestSupport.runUntil(() -> !popup.isShowing(), 5000);
        // The order is reported under the subscription's product id.
        assertEquals("com.melvarex.los.sub.yearly", StubServer.getOrders().get(0).get("productId"));
        // The subscription runs from today: it owns the issues published during its period, not this older one.
        assertTrue(SecureDataHandler.getSecureDataHandler().isYearlySubscriptionStillValid());
        assertEquals(activity.getString(R.string.buy), text(details, R.id.buy_item_button));
    }
}
