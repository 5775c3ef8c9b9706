/*
 * Opens the "Our apps" screen and checks the single app the stub server lists: its label, its icon
 * replacing the placeholder once loaded, and what a tap starts. While the app is not installed,
 * the tap opens its market page. After the test registers a launcher activity for the app's
 * package, the same tap starts that activity instead.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.los.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsScreenFragmentTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Test
    public void serversAppsShowTheirIconsAndOpenTheAppOrItsStorePage() {
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Our apps");
        GridView grid = (GridView) activity.findViewById(R.id.applications_grid_view);
        // Exactly one cell means the server's list has arrived and been laid out.
        TestSupport.runUntil(() -> grid.getChildCount() == 1, 10000);
        View cell = grid.getChildAt(0);
        assertEquals("Other mag", ((TextView) cell.findViewById(R.id.application_label_text_view)).getText().toString());
        ImageView icon = (ImageView) cell.findViewById(R.id.application_image_view);
        // The icon starts as the assoc_app_cover placeholder; a drawable not created from that
        // resource means the loader has replaced it.
        TestSupport.runUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.assoc_app_cover, 10000);

        grid.performItemClick(cell, 0, 0);
        // With no launchable activity for the package, the tap opens the package's market page.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.othermag", store.getDataString());

        ComponentName main = new ComponentName("com.example.othermag", "com.example.othermag.Main");
        // A MAIN/LAUNCHER filter for this component is what makes the second tap start it instead
        // of the store.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        grid.performItemClick(cell, 0, 0);
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
