package com.melvarex;

import com.melvarex.billing.BillingManager;
import com.melvarex.host.Host;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.los.MainActivity;
import com.melvarex.los.R;
import com.melvarex.model.GenericConst;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> mainScreenShown(controller.get()), 30000);
        return controller;
    }

    /** The main screen is up and a contents screen is in it. */
    public static boolean mainScreenShown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null
                && activity.getFragmentManager().findFragmentById(R.id.contents_frame) != null;
    }

    /** The holder releases its billing manager when the application terminates. */
    public static void holdBillingManager() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        holder.setBillingManager(new BillingManager(holder));
    }
}
