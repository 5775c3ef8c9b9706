/*
 * Stand-in for the parts of the Android host that Robolectric doesn't play: it runs the main loop in
 * device time while background work finishes, and creates and starts the services the app asks for
 * with startService, as the system would. The device's system downloads provider is installed
 * (and enabled) for each new application, as on a device.
 */
package com.melvarex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    /** Runs the host until the condition holds; fails after timeoutMillis of real time. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!step(condition)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the host for the given real time, whatever happens. */
    public static void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        runUntil(() -> System.nanoTime() > end, millis + 60_000);
    }

    private static boolean step(BooleanSupplier condition) {
        // As on a device, a requested service is created before the messages posted after the request run.
        startRequestedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        startRequestedServices();
        return condition.getAsBoolean();
    }

    /** A new process starts: the services it asks for are created again. */
    public static void newProcess() {
        application = null;
    }

    /** Creates each requested service once (per application and process), then hands it every start intent. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            services.clear();
            application = current;
            PackageInfo downloads = new PackageInfo();
            downloads.packageName = "com.android.providers.downloads";
            downloads.applicationInfo = new ApplicationInfo();
            downloads.applicationInfo.packageName = downloads.packageName;
            shadowOf(current.getPackageManager()).installPackage(downloads);
        }
        Intent intent;
        while ((intent = shadowOf(current).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service stays in this map until the application changes. A service that called
            // stopSelf is therefore never destroyed here, and a later start reuses it without a
            // new onCreate, whereas the system creates it again.
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                // startId comes from one counter shared by all services and never reset, while the
                // system numbers each service's starts from 1.
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
        }
    }
}
