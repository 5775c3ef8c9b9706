/*
 * Checks the analytics records that a launch, a free download, a share and the opening of the
 * reader menu produce. The records are FlurryAgent.events, ATTag.hits and the stub server's OJD
 * hits, each a list of strings compared whole, so both content and order count. Waits use real
 * time because the download finishes in the background.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.at.ATTag;
import com.flurry.android.FlurryAgent;
import com.melvarex.TestSupport;
import com.melvarex.los.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticManagerTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Before
    public void forgetEarlierHits() {
        // Both lists are static, so without clearing they would still hold hits from earlier tests
        // and the exact-list assertions would fail.
        FlurryAgent.events.clear();
        ATTag.hits.clear();
    }

    @Test
    public void eachEventReachesFlurryAndXitiWithItsParametersAndADownloadSendsTheOjdHit() {
        // With sendOjd true, the download is expected to send exactly one OJD hit; the second test
        // leaves the flag unset.
        StubServer.setCatalogueValue("app", "sendOjd", true);
        Activity activity = TestSupport.launchApp().get();
        TestSupport.clickCover(activity, 2); // January 2024, free, one file
        activity.findViewById(R.id.buy_item_button).performClick();
        // Polls for at most 30 s until the success event is recorded, so the assertions do not run
        // before the background download ends.
        TestSupport.runUntil(() -> FlurryAgent.events.contains("event name=editionDownloadSuccess params={contentName=January 2024}"), 30000);
        activity.findViewById(R.id.share_button).performClick();
        // As the reader menu sends it when it opens.
        StatisticManager.sendTag(new StatisticManager.TagBuilder(StatisticConstants.EDITION_MENU_OPENED), StatisticType.FLURRY, StatisticType.XITI);

        // The hit names the issue MAG_2024_01 and 20240131, the same date that downloadContent
        // reports below as 2024-01-31.
        assertEquals(List.of("site=kiosk&cible=MAG_2024_01&n=20240131"), StubServer.getOjdHits());
        assertEquals(List.of("start key=STUBFLURRYKEY42", "event name=applicationLaunching",
                "event name=category params={categoryName=MAG}", "event name=edition params={contentName=January 2024}",
                "event name=downloadContent params={contentDate=2024-01-31, contentName=January 2024}",
                "event name=editionDownloadSuccess params={contentName=January 2024}", "event name=shareApplication",
                "event name=openMenuEdition"), FlurryAgent.events);
        // Xiti names join category, issue name and step with '::'. The buy press is the
        // editionDownload action, its outcome is a navigation click, and the menu opening is a
        // page, not a click.
        assertEquals(List.of("init subdomain=logstub site=424242 subsite=",
                "click site=424242 level2=1 name=applicationLaunching type=navigation", "page site=424242 name=MAG",
                "page site=424242 name=MAG::January 2024::edition",
                "click site=424242 level2=1 name=MAG::January 2024::editionDownload type=action",
                "click site=424242 level2=1 name=MAG::January 2024::editionDownloadSuccess type=navigation",
                "click site=424242 level2=1 name=shareApplication type=action", "page site=424242 name=menu"), ATTag.hits);
    }

    @Test
    public void aDownloadThatFailsIsTaggedAsAFailure() {
        Activity activity = TestSupport.launchApp().get();
        TestSupport.clickCover(activity, 2);
        // The server stops after the cover is open, so only the request made by the buy button
        // fails.
        StubServer.stop();
        activity.findViewById(R.id.buy_item_button).performClick();
        TestSupport.runUntil(() -> FlurryAgent.events.contains("event name=editionDownloadFailure params={contentName=January 2024}"), 30000);
        // Only the last Xiti hit is pinned, so the failure must be the final hit recorded.
        assertEquals("click site=424242 level2=1 name=MAG::January 2024::editionDownloadFailure type=navigation", ATTag.hits.get(ATTag.hits.size() - 1));
    }
}
