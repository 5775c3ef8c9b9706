/*
 * Checks the Settings screen: the version label, the hidden device panel, the mail that sends the
 * device identifier, and the device text picked from two static flags in AppParameters.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenFragmentTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheVersionAndMailTheDeviceIdentifier() {
        Activity activity = TestSupport.launch();
        TestSupport.openMenuEntry(activity, "Settings");
        assertEquals("Version 1.0", text(activity, R.id.application_version_text_view));
        // With the launch's flags the device panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mozzo_reader_device_layout).getVisibility());

        activity.findViewById(R.id.send_udid_button).performClick();
        // The chooser is started from the application context, where the shadow records it.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getString(R.string.choose_email_client), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The body is the email_body text filled with the ANDROID_ID, the manufacturer and the
        // model, followed by the build label.
        assertEquals(activity.getString(R.string.email_body, androidId, Build.MANUFACTURER, Build.MODEL) + "Build 1",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Where no activity takes the mail, the code says there is no e-mail client.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, an intent that no activity resolves cannot start. The screen
        // shows the no-client toast instead of a chooser.
        activity.findViewById(R.id.send_udid_button).performClick();
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceTextFollowsTheFreeAndReaderDeviceParameters() {
        Activity activity = TestSupport.launch();
        // Each pair is the free flag then the reader device flag, matched by index with texts. The
        // three pairs give the free-only, reader-only and both-flags texts.
        boolean[][] flags = { { true, false }, { false, true }, { true, true } };
        int[] texts = { R.string.free_reader_device, R.string.mozzo_reader_device, R.string.mozzo_and_free_reader_device };
        for (int i = 0; i < texts.length; i++) {
            AppParameters.IS_FREE_DEVICE = flags[i][0];
            AppParameters.IS_MOZZO_READER_DEVICE = flags[i][1];
            // Going to About and back rebuilds Settings, so the screen reads the flags set just
            // before.
            TestSupport.openMenuEntry(activity, "About");
            TestSupport.openMenuEntry(activity, "Settings");
            assertEquals(activity.getString(texts[i]), text(activity, R.id.mozzo_reader_device_text_view));
        }
    }
}
