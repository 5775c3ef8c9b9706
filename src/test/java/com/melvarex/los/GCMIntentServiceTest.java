/*
 * Checks the push-notification lifecycle of the main screen under Robolectric, with a stub server
 * standing in for the backend. Launching registers with the push service, and the id it returns
 * must reach the server. A delivered message must become a system notification, and tearing the
 * activity down must unregister. The steps run in this order because both the push intent and the
 * unregistration rely on the registration made at launch.
 */
package com.melvarex.los;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.melvarex.TestSupport;
import com.melvarex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Each test gets a device and a stub server from the rule; the assertions read StubServer's
     * static list of registration ids.
     */
    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Test
    public void theMainScreenRegistersAPushShowsItsNotificationAndLeavingUnregisters() {
        ActivityController<MainActivity> app = TestSupport.launchApp();
        // The push service answers later; the id it gave reaches the server.
        TestSupport.runUntil(() -> StubServer.getRegistrationIds().size() == 1, 10000);
        // The server must hold exactly the id the registrar stored on the device, as a one-element
        // list, not merely some id.
        assertEquals(List.of(GCMRegistrar.getRegistrationId(app.get())), StubServer.getRegistrationIds());

        // As the push service delivers a message: its payload in the "message" extra, '~' for '"'.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app.get(), GCMIntentService.class)
                .putExtra("from", "104242424242")
                .putExtra("message", "{~Title~:~New issue~,~Body~:~March 2024 is out~,~Ticker~:~News~,~Id~:3}");
        // The intent goes straight to the service, as a RECEIVE broadcast would; the assertions
        // below need the payload's Title and Body to end up as the notification's title and text.
        app.get().startService(push);
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting happens asynchronously, so the test waits until the shadow manager records a
        // notification before reading the first one.
        TestSupport.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New issue", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("March 2024 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Driving the lifecycle through destroy is what the test relies on to unregister; both the
        // server's list and the stored id must then be empty.
        app.pause().stop().destroy();
        TestSupport.runUntil(() -> StubServer.getRegistrationIds().isEmpty(), 10000);
        assertTrue(GCMRegistrar.getRegistrationId(app.get()).isEmpty());
    }
}
