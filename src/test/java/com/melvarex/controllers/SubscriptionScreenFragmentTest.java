/*
 * Tests the Subscribe screen: store prices and purchases through IabHelper's test hooks, and a
 * publisher account login whose rights show as cover states in other menus. coverState scrolls the
 * contents list until a title appears and reads the state label under it. A Download label means
 * the issue is owned, and an empty one means it is not. logIn clears toasts before submitting, so
 * its wait ends on that login's own toast.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.billing.IabHelper;
import com.melvarex.los.R;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.SecureDataHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenFragmentTest {

    /**
     * Product ids used both to list store prices and to record the purchase.
     */
    private static final String MONTHLY = "com.melvarex.los.sub.monthly";
    private static final String YEARLY = "com.melvarex.los.sub.yearly";

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The state shown under the cover of this title, scrolling the contents screen down to it. */
    private static String coverState(Activity activity, String title) {
        View contents = activity.findViewById(R.id.contents_frame);
        TestSupport.runUntil(() -> {
            ListView list = (ListView) contents.findViewById(R.id.contents_list_view);
            // The list may not exist yet. Each poll scrolls it 100 px further until the title is
            // found.
            if (list != null) list.scrollListBy(100);
            return TestSupport.findText(contents, title) != null;
        }, 10000);
        // The title's parent is the cover view that holds the state label.
        View cover = (View) TestSupport.findText(contents, title).getParent();
        return ((TextView) cover.findViewById(R.id.issue_state_text_view)).getText().toString();
    }

    private static void logIn(Activity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        // Clearing toasts first keeps an older toast from ending the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.connect_to_editor_button).performClick();
        System.gc(); // as a device may while the login runs
        TestSupport.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    }

    @Test
    public void storeSectionShowsThePricesAndSubscribesOnlyWhatTheStoreSold() {
        // The store lists both subscriptions with their prices before launch, and the screen shows
        // them as given.
        IabHelper.listProductForTest("subs", MONTHLY, "2,99 €");
        IabHelper.listProductForTest("subs", YEARLY, "29,99 €");
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Subscribe");
        assertEquals("2,99 €", text(activity, R.id.subscription_one_month_text_view));
        assertEquals("29,99 €", text(activity, R.id.subscription_one_year_text_view));

        // The user pays for the month in the store; the year is cancelled there.
        IabHelper.recordPurchaseForTest("subs", MONTHLY, "order-1", "token-1");
        // The store holds no purchase for the year, so this tap must not subscribe. idle() runs
        // the purchase flow on the main looper.
        activity.findViewById(R.id.subscription_one_year_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.subscription_one_month_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.gc(); // as a device may while the purchase is reported
        // Waits until the month recorded in the store is reported as a valid subscription.
        TestSupport.runUntil(() -> SecureDataHandler.getSecureDataHandler().isMonthlySubscriptionStillValid(), 10000);
        List<Map<String, String>> orders = StubServer.getOrders();
        // Only one order reaches the stub server, and it is for the month.
        assertEquals(1, orders.size());
        assertEquals(MONTHLY, orders.get(0).get("productId"));
        assertFalse(SecureDataHandler.getSecureDataHandler().isYearlySubscriptionStillValid());
    }

    @Test
    public void editorAccountLogsInDeliversItsPeriodAndLogsOut() {
        StubServer.addEditorAccount("ann@example.com", "pw", "2024-01-01", "2024-12-31", "MAG");
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Subscribe");
        activity.findViewById(R.id.editor_subscription_button).performClick();
        // Connect stays disabled while the login fields are empty.
        assertFalse(activity.findViewById(R.id.connect_to_editor_button).isEnabled());

        logIn(activity, "ann@example.com", "wrong");
        // The server's refusal message is shown as the toast text.
        assertEquals("Unknown login or wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());
        logIn(activity, "ann@example.com", "pw");
        assertEquals(activity.getString(R.string.editor_login_successfull), ShadowToast.getTextOfLatestToast());
        // Once logged in, the connect button offers disconnect.
        assertEquals(activity.getString(R.string.disconnect), text(activity, R.id.connect_to_editor_button));

        activity.findViewById(R.id.create_an_account_text_view).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.kiosk.example/subscribe", browser.getDataString());

        TestSupport.openMenuEntry(activity, "Magazine");
        // The account's period covers the February magazine, so its cover offers Download. The
        // special issue falls outside the account and shows nothing.
        assertEquals(activity.getString(R.string.download), coverState(activity, "February 2024"));
        TestSupport.openMenuEntry(activity, "Special issues");
        assertEquals("", coverState(activity, "Summer special"));

        TestSupport.openMenuEntry(activity, "Subscribe");
        activity.findViewById(R.id.editor_subscription_button).performClick();
        // The login stays in the field after leaving and coming back to the screen.
        assertEquals("ann@example.com", text(activity, R.id.login_edit_text));
        // Clicking while connected disconnects and empties the field; afterwards the magazine is
        // no longer owned.
        activity.findViewById(R.id.connect_to_editor_button).performClick();
        assertEquals("", text(activity, R.id.login_edit_text));
        TestSupport.openMenuEntry(activity, "Magazine");
        assertEquals("", coverState(activity, "February 2024"));
    }

    @Test
    public void anAccountGivenIssuesOwnsThemInEveryMenu() {
        // This account is given one special issue by id rather than a period.
        StubServer.addEditorIssuesAccount("bob@example.com", "pw", "HS_2024_1");
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Subscribe");
        activity.findViewById(R.id.editor_subscription_button).performClick();
        logIn(activity, "bob@example.com", "pw");
        TestSupport.openMenuEntry(activity, "Special issues");
        assertEquals(activity.getString(R.string.download), coverState(activity, "Summer special"));
        TestSupport.openMenuEntry(activity, "Magazine");
        // The given issue does not extend to the magazine's issues.
        assertEquals("", coverState(activity, "February 2024"));
    }

    @Test
    public void theNextLaunchLogsInAgainWithTheStoredAccount() throws Exception {
        // A 2023 period does not cover the February 2024 issue.
        StubServer.addEditorAccount("ann@example.com", "pw", "2023-01-01", "2023-12-31", "MAG");
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Subscribe");
        activity.findViewById(R.id.editor_subscription_button).performClick();
        logIn(activity, "ann@example.com", "pw");

        // The publisher extends the subscription: the next launch logs in again and gets the new period.
        TestSupport.endProcess();
        // The account now has a 2024 period, changed after the process ended, so only a fresh
        // login at launch can pick it up.
        StubServer.addEditorAccount("ann@example.com", "pw", "2024-01-01", "2024-12-31", "MAG");
        // Download here shows the new launch logged in again with the stored account and got the
        // new period.
        assertEquals(activity.getString(R.string.download), coverState(TestSupport.launch(), "February 2024"));

        // The account is gone (the server forgot it): the login is refused, the subscription forgotten.
        TestSupport.endProcess();
        // With the account gone, the stored login is refused at the next launch.
        StubServer.reset();
        assertEquals("", coverState(TestSupport.launch(), "February 2024"));
        // The refused login also clears the stored editor subscription.
        assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());
    }
}
