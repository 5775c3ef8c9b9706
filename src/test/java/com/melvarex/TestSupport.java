package com.melvarex;

import com.melvarex.billing.BillingManager;
import com.melvarex.host.Host;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.utils.DownloadIssueManager;
import com.melvarex.utils.SecureDataHandler;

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

    /** The holder releases its billing manager when the application terminates. */
    public static void holdBillingManager() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        holder.setBillingManager(new BillingManager(holder));
    }

    /** Forgets the download queue and the secure data, as a new process would (tests share one JVM). */
    public static void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] { DownloadIssueManager.class, SecureDataHandler.class }) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
