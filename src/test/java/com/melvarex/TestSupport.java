package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.billing.BillingManager;
import com.melvarex.los.GenericMagDataHolder;

import java.util.function.BooleanSupplier;

/** What the tests share: the host's main loop, and the billing manager MainActivity would hand the holder. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper while background tasks (network, AsyncTask) finish, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The holder releases its billing manager when the application terminates. */
    public static void holdBillingManager() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        holder.setBillingManager(new BillingManager(holder));
    }
}
