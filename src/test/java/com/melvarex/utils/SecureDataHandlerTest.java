/*
 * Tests how SecureDataHandler decides whether an issue is owned, and what it persists. Purchases
 * grant an issue through a consumed content id or an owned product id, and a free device owns
 * everything. Subscriptions grant the issues of their menus whose publication date falls within
 * their start and end dates, both days included. restart clears the singleton by reflection, so
 * the next instance must rebuild its state from saved data, which the last test uses to check
 * persistence.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.TestSupport;
import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    /**
     * Replaced before each test by the instance that restart returns.
     */
    private SecureDataHandler handler;

    @Before
    public void freshHandler() throws Exception {
        TestSupport.holdBillingManager();
        // The flag is static, and one test sets it to true; resetting it here matters because a
        // free device owns every issue and would mask the other checks.
        AppParameters.IS_FREE_DEVICE = false;
        handler = restart();
    }

    /** Forgets the singleton, as a new process would, so the next one reads app_data again. */
    static SecureDataHandler restart() throws Exception {
        // Reflection reaches the singleton field, and passing null as the receiver writes it as a
        // static field.
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        field.set(null, null);
        return SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Fills only the content id, product id, purchase type and publication date, the inputs these
     * tests vary.
     */
    static Issue issue(String contentId, String productId, BillingManager.PurchaseItemType type, String date) {
        Issue issue = new Issue();
        issue.contentId = contentId;
        issue.productId = productId;
        issue.purchaseItemType = type;
        issue.publicationDate = date;
        return issue;
    }

    /**
     * All subscriptions share one product id; only the period and the covered menus differ.
     */
    static StoreSubscription subscription(String start, String end, String... menus) {
        StoreSubscription subscription = new StoreSubscription();
        subscription.startDate = start;
        subscription.endDate = end;
        subscription.productId = "sku.subscription";
        // Copied into an ArrayList so the list can change, unlike the fixed-size view that
        // Arrays.asList returns.
        subscription.associatedMenus = new ArrayList<>(Arrays.asList(menus));
        return subscription;
    }

    @Test
    public void purchasesGrantOwnershipByContentIdOrProductId() {
        Issue consumable = issue("c1", "sku.c1", BillingManager.PurchaseItemType.CONSUMABLE, "2026-03-10");
        Issue managed = issue("m1", "sku.m1", BillingManager.PurchaseItemType.MANAGED, "2026-03-10");
        assertFalse(handler.isIssueOwned("MAG", consumable));
        assertFalse(handler.isIssueOwned("MAG", managed));

        // Consumables are granted by content id and managed items by product id; a different
        // consumable is still not owned.
        handler.addConsumableProductContentId("c1");
        handler.setAllOwnedProductIds(new ArrayList<>(Collections.singletonList("sku.m1")));
        assertTrue(handler.isIssueOwned("MAG", consumable));
        assertTrue(handler.isIssueOwned("MAG", managed));
        assertFalse(handler.isIssueOwned("MAG", issue("c2", "sku.c2", BillingManager.PurchaseItemType.CONSUMABLE, "2026-03-10")));

        // On a free device, even an issue that was never bought is owned.
        AppParameters.IS_FREE_DEVICE = true;
        assertTrue(handler.isIssueOwned("MAG", issue("c3", "sku.c3", BillingManager.PurchaseItemType.CONSUMABLE, "2026-03-10")));
    }

    @Test
    public void subscriptionsGrantIssuesOfTheirMenusInsideTheirPeriod() {
        // The first and last days both count, the day before the start does not, and an issue of a
        // menu the subscription does not list is refused.
        handler.setYearlySubscription(subscription("2026-01-01", "2026-12-31", "MAG"));
        assertTrue(handler.isIssueOwned("MAG", issue("a", "sku.a", BillingManager.PurchaseItemType.SUBSCRIPTION, "2026-01-01")));
        assertTrue(handler.isIssueOwned("MAG", issue("b", "sku.b", BillingManager.PurchaseItemType.SUBSCRIPTION, "2026-12-31")));
        assertFalse(handler.isIssueOwned("MAG", issue("c", "sku.c", BillingManager.PurchaseItemType.SUBSCRIPTION, "2025-12-31")));
        assertFalse(handler.isIssueOwned("HS", issue("d", "sku.d", BillingManager.PurchaseItemType.SUBSCRIPTION, "2026-06-01")));

        // The editor subscription grants by menu and date whatever the issue's purchase type is,
        // and a date past its end is refused.
        handler.setConnectedToEditorSubscription("2026-02-01", "2026-02-28", new ArrayList<>(Collections.singletonList("HS")));
        assertTrue(handler.isIssueOwned("HS", issue("e", "sku.e", BillingManager.PurchaseItemType.MANAGED, "2026-02-14")));
        assertFalse(handler.isIssueOwned("HS", issue("f", "sku.f", BillingManager.PurchaseItemType.MANAGED, "2026-03-01")));

        // Disconnecting removes that grant. The list-only overload grants by content id with no
        // date check, so an old issue on the list is owned and one off the list is not.
        handler.setDisconnectedFromEditorSubscription();
        assertFalse(handler.isIssueOwned("HS", issue("e", "sku.e", BillingManager.PurchaseItemType.MANAGED, "2026-02-14")));
        handler.setConnectedToEditorSubscription(new ArrayList<>(Collections.singletonList("g")));
        assertTrue(handler.isIssueOwned("HS", issue("g", "sku.g", BillingManager.PurchaseItemType.MANAGED, "2020-01-01")));
        assertFalse(handler.isIssueOwned("HS", issue("h", "sku.h", BillingManager.PurchaseItemType.MANAGED, "2020-01-01")));
    }

    @Test
    public void appDataIsReadBackAtTheNextStart() throws Exception {
        handler.addConsumableProductContentId("c1");
        Map<String, String> prices = new HashMap<>();
        // The price string is stored exactly as given, currency sign and comma included.
        prices.put("sku.m1", "2,99 €");
        handler.addPricesToMap(prices);
        handler.setCorporateLogin("reader");
        handler.setCorporatePassword("secret");
        handler.setMonthlySubscription(subscription("2026-05-01", "2026-05-31", "MAG"));

        // Everything set above must come back after the restart; an unknown product id gives an
        // empty string rather than null.
        SecureDataHandler next = restart();
        assertTrue(next.isContentConsumed("c1"));
        assertEquals("2,99 €", next.getPriceForProductId("sku.m1"));
        assertEquals("", next.getPriceForProductId("unknown"));
        assertEquals("reader", next.getCorporateLogin());
        // The monthly subscription is restored with its menu and period, so an issue dated inside
        // it is owned.
        assertTrue(next.isIssueOwned("MAG", issue("x", "sku.x", BillingManager.PurchaseItemType.SUBSCRIPTION, "2026-05-20")));
    }
}
