/*
 * Shared helpers that make Robolectric tests behave like runs on a device. They drive the app's
 * Host until a condition holds, imitate a new process or a new device by wiping static fields and
 * app files, and start MainActivity and wait for its main screen. The UI helpers walk the view
 * tree to find shown views by tag, id or text, and they tap through the sliding drawer and the
 * details button. Almost every helper depends on runUntil to let posted work and background tasks
 * finish. The usual order is: reset with newProcess or the rule, launch, then navigate.
 */
package com.melvarex;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.IabHelper;
import com.melvarex.controllers.MainFragment;
import com.melvarex.host.Host;
import com.melvarex.los.FileManagerBroadcastReceiver;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.IssueInstallationService;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.MozzoV3Database;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's main loop, a new process for each test, the billing manager MainActivity would hand the holder, starting the app and its drawer. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the host (main loop, background tasks, requested services) until the condition holds. A busy
     * machine gets at least a minute of real time before the test fails.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Math.max raises any smaller timeout to 60000 ms; for example, both 500 and 10000 become
        // a minute. A caller's timeout only has effect when it is above a minute.
        Host.runUntil(condition, Math.max(timeoutMillis, 60000));
    }

    /** The system's download completion events no longer reach the app; a test hands them over itself, or never. */
    public static void holdDownloadCompletions() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the FileManagerBroadcastReceiver registrations are removed; every other receiver
        // the app registered stays in place.
        Shadows.shadowOf(app).getRegisteredReceivers().stream()
                .filter(each -> each.broadcastReceiver instanceof FileManagerBroadcastReceiver).forEach(each -> app.unregisterReceiver(each.broadcastReceiver));
    }

    /** The holder releases its billing manager when the application terminates. */
    public static void holdBillingManager() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // A new BillingManager, built on the shared holder, replaces whatever manager the holder
        // had.
        holder.setBillingManager(new BillingManager(holder));
    }

    /**
     * Robolectric keeps the app's static state from one test to the next, where a device would start a new
     * process: the process ends, the app's files on the device are gone, and the stub server and the store
     * forget what earlier tests did.
     */
    public static void newProcess() {
        // The app's external data folder is removed before endProcess restarts the application, so
        // onCreate finds none of the files earlier tests left. The server and the recorded store
        // purchases are cleared after that.
        deleteRecursively(new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName()));
        endProcess();
        StubServer.reset();
        IabHelper.clearRecordedPurchasesForTest();
    }

    /** For a test's @Rule: the test runs on a new device (newProcess) with the stub server running. */
    public static ExternalResource newDeviceWithServer() {
        // before() resets the device and then starts the server, so each test begins from an empty
        // device and a fresh server. As an ExternalResource, after() stops the server even when
        // the test fails.
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                newProcess();
                StubServer.start();
            }

            @Override
            protected void after() {
                StubServer.stop();
            }
        };
    }

    /**
     * Forgets what a process keeps in memory (parameters, menu, catalogue, stored data, download queue) and
     * starts the application again, as a new process would.
     */
    public static void endProcess() {
        try {
            // Only these classes are reset. A static field in any other class keeps its value from
            // one test to the next.
            for (Class<?> type : new Class<?>[] {AppParameters.class, SecureDataHandler.class, DownloadIssueManager.class,
                    BookmarksManager.class, LazyImageLoader.class, IssueInstallationService.class, StatisticManager.class,
                    MozzoV3Database.class, Issue.class}) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Final statics cannot be set and are left as they are, so any state held
                    // inside a final object survives the reset.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        // Booleans become false and every other field becomes null. The listed
                        // classes therefore must not have a non-final static of any other
                        // primitive type, because set cannot store null into it.
                        field.set(null, field.getType() == boolean.class ? (Object) false : null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection failures become an AssertionError, so the test fails at once instead of
            // running on stale state.
            throw new AssertionError(e);
        }
        // The order is: reset the host, run the application's onCreate, then start the services it
        // requested. Services that onCreate asks for are therefore started.
        Host.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        Host.startRequestedServices();
    }

    /** Launches the app as its host does and runs it until the main screen shows the first menu entry. */
    public static ActivityController<MainActivity> launchApp() {
        // Unlike launch(), this ends the process first, so the app starts with its statics reset.
        endProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> mainScreenShown(controller.get()), 30000);
        return controller;
    }

    /** The main screen is up and a contents screen is in it. */
    public static boolean mainScreenShown(Activity activity) {
        // Both conditions must hold: the main fragment found by its tag, and some fragment placed
        // in contents_frame.
        return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && activity.getFragmentManager().findFragmentById(R.id.contents_frame) != null;
    }

    /** Clicks the cover at this position of the list in the contents frame, scrolling to it as a user would. */
    public static void clickCover(Activity activity, int position) {
        View frame = activity.findViewById(R.id.contents_frame);
        View cover = findCover(frame, position);
        ListView list = (ListView) frame.findViewById(R.id.contents_list_view);
        // If the cover is not laid out yet, the loop selects rows one at a time from the top and
        // runs the host after each so the list can lay out. It stops when the cover appears or the
        // rows run out; if there is no list, it stops at once.
        for (int row = 0; cover == null && list != null && row < list.getCount(); row++) {
            list.setSelection(row);
            runUntil(() -> true, 0);
            cover = findCover(frame, position);
        }
        if (cover == null) throw new AssertionError("no cover at position " + position);
        cover.performClick();
    }

    private static View findCover(View view, int position) {
        // A cover is a shown view whose order_in_listView tag equals the position. The equals
        // check is false for a null or non-Integer tag. The search is depth first, and the first
        // match wins.
        if (view.isShown() && Integer.valueOf(position).equals(view.getTag(R.string.order_in_listView))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCover(((ViewGroup) view).getChildAt(i), position);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible views with this id, in drawing order. */
    public static List<View> shown(View view, int id) {
        List<View> found = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        // Only the given view and its descendants are checked, not its ancestors.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    /** The texts of the visible TextViews with this id, in drawing order. */
    public static List<String> visibleTexts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View shownView : shown(view, id)) {
            // Views with the id that are not TextViews are skipped.
            if (shownView instanceof TextView) texts.add(((TextView) shownView).getText().toString());
        }
        return texts;
    }

    /** The shown view with exactly this text, or null. */
    public static View findText(View view, String text) {
        // isShown also checks every ancestor, so a view under a hidden parent is never returned.
        // The text must match exactly, including case.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the app as its launcher does and runs it until the main screen shows covers. */
    public static Activity launch() {
        // This does not end the process first, so the app starts on whatever state the test has
        // left. Waiting for issue_state_text_view means at least one cover has been laid out.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && activity.findViewById(R.id.issue_state_text_view) != null, 30000);
        return activity;
    }

    /** Opens the drawer with the screen's menu button and taps the row with this name. */
    public static void openMenuEntry(Activity activity, String name) {
        activity.findViewById(R.id.contents_frame).findViewById(R.id.open_menu_button).performClick();
        runUntil(() -> MainFragment.getSlidingMenu().isMenuShowing(), 5000);
        ListView drawer = (ListView) activity.findViewById(R.id.menu_view_list_view);
        int position = 0;
        while (!name.equals(((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.menu_title_text_view)).getText().toString())) position++;
        // Scrolls to the match, then waits until it is on screen. The clicked child is indexed
        // from the first visible position; for example, row 7 with first visible 5 is child 2.
        drawer.setSelection(position);
        final int row = position;
        runUntil(() -> drawer.getFirstVisiblePosition() <= row && row <= drawer.getLastVisiblePosition(), 5000);
        View rowView = drawer.getChildAt(row - drawer.getFirstVisiblePosition());
        drawer.performItemClick(rowView, row, drawer.getItemIdAtPosition(row));
        // Waiting for the drawer to close keeps the caller's next tap from landing on the drawer.
        runUntil(() -> !MainFragment.getSlidingMenu().isMenuShowing(), 5000);
    }

    /** Taps the details button (Download, Cancel, Read) and runs the host until it says the given text. */
    public static void tapDetailsButtonUntil(Activity activity, int text) {
        TextView button = (TextView) activity.findViewById(R.id.buy_item_button);
        button.performClick();
        // text is a string resource id. It is compared with contentEquals because getText returns
        // a CharSequence.
        runUntil(() -> activity.getString(text).contentEquals(button.getText()), 30000);
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
