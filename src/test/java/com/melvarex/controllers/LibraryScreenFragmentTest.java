package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.DownloadIssueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenFragmentTest {

    @Before
    public void startServer() throws Exception {
        StubServer.reset();
        StubServer.start();
    }

    @After
    public void stopServer() {
        StubServer.stop();
        StubServer.reset();
    }

    /** The shown views with that id, in drawing order. */
    static List<View> shown(View view, int id) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : shown(view, id)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** Starts the app in a new process on a device with the system downloads provider, up to the first covers. */
    static Activity launch() throws Exception {
        TestSupport.newProcess();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(provider);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runUntil(() -> !texts(activity.getWindow().getDecorView(), R.id.issue_state_text_view).isEmpty(), 30000);
        return activity;
    }

    static void clickCover(View decor, String title) {
        TestSupport.runUntil(() -> texts(decor, R.id.cover_title_text_view).contains(title), 10000);
        for (View v : shown(decor, R.id.cover_title_text_view)) {
            if (((TextView) v).getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
                return;
            }
        }
    }

    /** Opens the cover's details, taps Download and waits until the issue is installed. */
    static void download(View decor, String title, String contentId) {
        clickCover(decor, title);
        shown(decor, R.id.buy_item_button).get(0).performClick();
        TestSupport.runUntil(() -> DownloadIssueManager.getFileManagerSharedInstance().getDownloadedIssuesMap().containsKey(contentId), 30000);
    }

    /** Opens the drawer and taps the row of that name. */
    static void openFromDrawer(Activity activity, String name) {
        MainFragment.getSlidingMenu().showMenu();
        TestSupport.runUntil(() -> MainFragment.getSlidingMenu().isMenuShowing(), 5000);
        ListView drawer = (ListView) activity.findViewById(R.id.menu_view_list_view);
        int row = texts(drawer, R.id.menu_title_text_view).indexOf(name);
        drawer.performItemClick(drawer.getChildAt(row), drawer.getFirstVisiblePosition() + row, 0);
    }

    @Test
    public void libraryListsDownloadedIssuesByNameDeletesOneAndOpensAnother() throws Exception {
        Activity activity = launch();
        View decor = activity.getWindow().getDecorView();
        download(decor, "March 2024", "MAG_2024_03");
        openFromDrawer(activity, "Special issues");
        download(decor, "Summer special 2023", "HS_2023_1");

        openFromDrawer(activity, "Library");
        TestSupport.runUntil(() -> texts(decor, R.id.cover_title_text_view).size() == 2, 10000);
        assertEquals(List.of("March 2024", "Summer special 2023"), texts(decor, R.id.cover_title_text_view));

        decor.findViewById(R.id.delete_button).performClick();
        clickCover(decor, "March 2024");
        decor.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runUntil(() -> texts(decor, R.id.cover_title_text_view).size() == 1, 5000);
        assertEquals(List.of("Summer special 2023"), texts(decor, R.id.cover_title_text_view));
        for (String name : new String[] { "MAG_2024_03.mz", "MAG_2024_03", "MAG_2024_03.json" }) {
            assertFalse(name, new File(AppParameters.ISSUE_FILES_PATH, name).exists());
        }

        clickCover(decor, "Summer special 2023");
        TestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(FCReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("HS_2023_1", reader.getStringExtra("CONTENT_ID"));

        openFromDrawer(activity, "Magazine");
        clickCover(decor, "March 2024");
        assertEquals(List.of(activity.getString(R.string.download)), texts(decor, R.id.buy_item_button));
    }
}
