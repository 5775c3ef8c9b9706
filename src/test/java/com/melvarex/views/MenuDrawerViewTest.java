package com.melvarex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.los.R;
import com.melvarex.model.MenuDrawerSelectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuDrawerViewTest {

    @Test
    public void drawerListsEntriesWithTheirPinnedIconsAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuDrawerView menu = (MenuDrawerView) activity.getLayoutInflater().inflate(R.layout.menu_drawer_layout, null);
        final List<Integer> clicked = new ArrayList<Integer>();
        // The view holds its callback weakly, as the drawer fragment holds it for good: kept reachable below.
        MenuDrawerView.MenuViewCallback callback = new MenuDrawerView.MenuViewCallback() {
            @Override public void onMenuItemClicked(int index) { clicked.add(index); }
            @Override public void onCorporateLoginButtonClicked() { clicked.add(-1); }
        };
        menu.setMenuViewCallback(callback);
        menu.addMenuViewEntry("Editions", MenuDrawerSelectors.EDITIONS);
        menu.addMenuViewEntry("Library", MenuDrawerSelectors.LIBRARY);
        menu.addMenuViewEntry("About", MenuDrawerSelectors.ABOUT);
        menu.fillViewWithData();
        activity.setContentView(menu);
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);

        ListView list = (ListView) menu.findViewById(R.id.menu_view_list_view);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Library", ((TextView) row.findViewById(R.id.menu_title_text_view)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon_image_view)).getDrawable());
        assertEquals("library_btn_selector", activity.getResources().getResourceEntryName(MenuDrawerSelectors.LIBRARY));

        list.performItemClick(row, 1, 0);
        menu.showLogoutKiosque();
        menu.findViewById(R.id.corporate_login_relative_layout).performClick();
        Reference.reachabilityFence(callback);
        assertEquals(List.of(1, -1), clicked);
        assertTrue(((TextView) menu.findViewById(R.id.login_text_view)).getText().toString()
                .equals(activity.getString(R.string.logout)));
    }
}
