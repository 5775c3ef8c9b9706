/*
 * Covers MainActivity's back-button handling and its offline start. Back first closes the sliding
 * menu, then returns from an issue's details to the list, and only then shows a leave-confirmation
 * toast. A second press while that toast shows ends the app, while a press after the toast has
 * gone only shows it again. The offline test records what the drawer and covers show online, then
 * cuts both the server and the network, and expects a second launch to show the same texts.
 * exitStatusOf intercepts the process exit that the final press requests.
 */
package com.melvarex.los;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ViewAnimator;

import com.melvarex.TestSupport;
import com.melvarex.controllers.MainFragment;
import com.melvarex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    @Test
    public void backClosesTheDrawerThenLeavesDetailsThenNeedsTwoPressesToLeaveTheApp() {
        Activity activity = TestSupport.launchApp().get();
        // The menu button is looked up inside the contents frame only.
        activity.findViewById(R.id.contents_frame).findViewById(R.id.open_menu_button).performClick();
        TestSupport.runUntil(() -> MainFragment.getSlidingMenu().isMenuShowing(), 5000);
        activity.onBackPressed();
        TestSupport.runUntil(() -> !MainFragment.getSlidingMenu().isMenuShowing(), 5000);

        TestSupport.clickCover(activity, 1);
        // The contents fragment's root is a ViewAnimator: child 0 is the list, and child 1 is the
        // details the cover click opened.
        ViewAnimator screen = (ViewAnimator) activity.getFragmentManager().findFragmentById(R.id.contents_frame).getView();
        assertEquals(1, screen.getDisplayedChild());
        activity.onBackPressed();
        assertEquals(0, screen.getDisplayedChild());
        // Leaving details must not count as a first press toward leaving the app, so no toast has
        // been shown yet.
        assertEquals(0, ShadowToast.shownToastCount());

        // The first press on the list shows the toast that arms the exit.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the toast has gone: the next press is a first one
        activity.onBackPressed();
        // Idling lets the second toast register: two toasts in all, and the activity keeps running
        // because the first toast had already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        assertEquals(0, exitStatusOf(activity::onBackPressed)); // pressed again while the toast shows
        // The exit request was stopped inside exitStatusOf, so the visible result is finish(),
        // with exit code 0.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineTheAppStartsFromTheAnswersCachedAtTheLastLaunch() {
        Activity online = TestSupport.launchApp().get();
        List<String> drawer = TestSupport.visibleTexts(online.getWindow().getDecorView(), R.id.menu_title_text_view);
        List<String> covers = TestSupport.visibleTexts(online.getWindow().getDecorView(), R.id.issue_state_text_view);
        // Both the server and the reported network go away, so the second launch cannot fetch and
        // must show the texts saved by the first.
        StubServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity offline = TestSupport.launchApp().get();
        // The texts must match the online launch exactly and in the same order.
        assertEquals(drawer, TestSupport.visibleTexts(offline.getWindow().getDecorView(), R.id.menu_title_text_view));
        assertEquals(covers, TestSupport.visibleTexts(offline.getWindow().getDecorView(), R.id.issue_state_text_view));
    }

    /** Runs the action; an exit of the process that it asks for is stopped, and its status returned (-1: none). */
    @SuppressWarnings("removal")
    private static int exitStatusOf(Runnable action) {
        // The installed manager is kept and then restored in finally, so the JVM's setting comes
        // back even if the action throws something other than the exit.
        SecurityManager host = System.getSecurityManager();
        // A one-element array lets the anonymous manager write the code back; it stays -1 when no
        // exit was requested.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            @Override public void checkPermission(Permission permission) { }
            // The code is recorded before throwing; the exception stops System.exit from ending
            // the test JVM and unwinds out of the action.
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit " + code); }
        });
        try {
            action.run();
        } catch (SecurityException exit) {
            // the process would end here
        } finally {
            System.setSecurityManager(host);
        }
        return status[0];
    }
}
