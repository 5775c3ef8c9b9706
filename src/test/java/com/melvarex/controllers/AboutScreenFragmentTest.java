/*
 * Launches the app on a fresh device, opens the About entry, and checks its credits and its share
 * button. share() taps a button inside contents_frame and unwraps the chooser intent the app
 * started, after checking the chooser's title. The assertions therefore see the inner ACTION_SEND.
 * The loop then visits four other screens and expects each one's share button to send the same
 * text.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
public class AboutScreenFragmentTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    /** Taps the share button and returns what the chooser was asked to share. */
    private static Intent share(Activity activity, int buttonId) {
        // Searching inside contents_frame finds the current screen's button, not a button
        // elsewhere in the window.
        activity.findViewById(R.id.contents_frame).findViewById(buttonId).performClick();
        // getNextStartedActivity consumes the start it returns, so each share sees only its own
        // chooser.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.select_app_to_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void creditsScreenAndEveryShareButtonShareTheApp() {
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "About");
        assertEquals(activity.getString(R.string.proposed_by), ((TextView) activity.findViewById(R.id.proposed_by_text_view)).getText().toString());
        assertTrue(activity.findViewById(R.id.logo_image_view).isShown());

        Intent sent = share(activity, R.id.share_button_about);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Kiosk", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read Kiosk: http://www.kiosk.example/app", sent.getStringExtra(Intent.EXTRA_TEXT));

        for (String entry : new String[] { "Magazine", "Subscribe", "Our apps", "Settings" }) {
            TestSupport.openMenuEntry(activity, entry);
            // The new screen's share button can appear after the drawer has closed, so the test
            // waits for it.
            TestSupport.runUntil(() -> activity.findViewById(R.id.contents_frame).findViewById(R.id.share_button) != null, 5000);
            // entry is the failure message, naming the screen whose text differs.
            assertEquals(entry, "Read Kiosk: http://www.kiosk.example/app", share(activity, R.id.share_button).getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
