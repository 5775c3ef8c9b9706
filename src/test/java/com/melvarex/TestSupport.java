package com.melvarex;

import com.melvarex.billing.BillingManager;
import com.melvarex.host.Host;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.SecureDataHandler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's main loop, and the billing manager MainActivity would hand the holder. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the host (main loop, background tasks, requested services) until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        Host.runUntil(condition, timeoutMillis);
    }

    /** Launches the app as its host does and runs it until the main screen shows the first menu entry. */
    public static ActivityController<MainActivity> launchApp() {
        endProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> mainScreenShown(controller.get()), 30000);
        return controller;
    }

    /** Forgets what a process keeps in memory (menu, catalogue, stored data, download queue), as a new process would. */
    public static void endProcess() {
        GenericMagDataHolder.getSharedInstance().onCreate();
        try {
            for (Class<?> type : new Class<?>[] {SecureDataHandler.class, DownloadIssueManager.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen is up and a contents screen is in it. */
    public static boolean mainScreenShown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && activity.getFragmentManager().findFragmentById(R.id.contents_frame) != null;
    }

    /** Clicks the cover at this position of the list in the contents frame, as a user would. */
    public static void clickCover(Activity activity, int position) {
        View cover = find(activity.findViewById(R.id.contents_frame), position);
        if (cover == null) throw new AssertionError("no cover at position " + position);
        cover.performClick();
    }

    private static View find(View view, int position) {
        if (view.isShown() && Integer.valueOf(position).equals(view.getTag(R.string.order_in_listView))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), position);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The holder releases its billing manager when the application terminates. */
    public static void holdBillingManager() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        holder.setBillingManager(new BillingManager(holder));
    }
}
