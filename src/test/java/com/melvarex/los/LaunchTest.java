/*
 * Exercises MainActivity's first launch against the stub server. Launch must show the main screen,
 * build the side drawer from the menu entries the data holder received, and lead with a large free
 * cover. With the server down, a no-internet dialog must appear, and pressing its retry button
 * once the server is back must reach the main screen. mainScreenShown is the readiness check both
 * tests poll.
 */
package com.melvarex.los;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.melvarex.TestSupport;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    /**
     * True only when the main fragment is attached under its tag and at least one cover state
     * label is visible, so a fragment still waiting for its issues does not count as shown.
     */
    static boolean mainScreenShown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && !TestSupport.visibleTexts(activity.getWindow().getDecorView(), R.id.issue_state_text_view).isEmpty();
    }

    @Test
    public void launchShowsTheDrawerFromTheMenuAndTheFirstCategorysCovers() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup fetches parameters, menus and issues from the stub server, hence the long wait.
        TestSupport.runUntil(() -> mainScreenShown(activity), 30000);

        View decor = activity.getWindow().getDecorView();
        ListView drawer = (ListView) decor.findViewById(R.id.menu_view_list_view);
        // Only rows that are laid out and visible are read, so the drawer may show fewer rows than
        // there are entries; the comparison therefore takes the same-length prefix of the holder's
        // entries.
        List<String> rows = TestSupport.visibleTexts(drawer, R.id.menu_title_text_view);
        List<String> names = new ArrayList<>();
        for (MenuEntry entry : GenericMagDataHolder.getSharedInstance().menuEntries) names.add(entry.entryName);
        // The visible rows are the failure message, so a short drawer shows what was actually on
        // screen.
        assertTrue(rows.toString(), rows.size() >= 3);
        assertEquals(names.subList(0, rows.size()), rows);

        // The first category asks for the "a la une" header: its newest issue, free, leads in a large cover.
        assertTrue(decor.findViewById(R.id.cover_issue_view_xl).isShown());
        List<String> states = TestSupport.visibleTexts(decor, R.id.issue_state_text_view);
        // The first visible state label belongs to the large cover, and its issue must read as
        // free.
        assertEquals(activity.getString(R.string.free), states.get(0));
    }

    @Test
    public void withoutParametersTheNoInternetDialogRetries() throws Exception {
        // With the server stopped before launch, the app gets no parameters at all, which is the
        // case that shows the first-launch dialog.
        StubServer.stop();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.internet_first_launch), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The server must be running again before the click, so that the retry it triggers can
        // reach it.
        StubServer.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runUntil(() -> mainScreenShown(activity), 30000);
    }
}
