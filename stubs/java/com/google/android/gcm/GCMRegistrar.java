// Stand-in for the push-service client library (registration helper): there is no push
// service here, so registration ids are made locally and the registration/unregistration
// results are delivered to the app's GCMIntentService the way the push service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "push_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    /** The stand-in only needs a platform level with IntentService and SharedPreferences. */
    public static void checkDevice(Context context) {
        // Only the platform level is checked, unlike the real library, which also throws when the
        // push service's package is not installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API level 8");
        }
    }

    /** Verifies that the app declares its "<package>.GCMIntentService" service. */
    public static void checkManifest(Context context) {
        // Only the service is looked up, unlike the real library, which checks the declared
        // permissions and broadcast receiver instead.
        ComponentName service = serviceComponent(context);
        try {
            context.getPackageManager().getServiceInfo(service, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + service.getClassName() + " declared in the manifest");
        }
    }

    /** Makes (or reuses) a registration id and delivers it to the app's service, which keeps it:
     * as with the push service, the id is not known yet when this returns. */
    public static void register(Context context, String... senderIds) {
        String id = getRegistrationId(context);
        if (id.isEmpty()) {
            id = "standin-" + UUID.randomUUID().toString();
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        deliver(context, intent);
    }

    /** Forgets the registration id and tells the app's service which id was dropped. */
    public static void unregister(Context context) {
        String oldId = getRegistrationId(context);
        // The id is cleared at once, unlike the real library, which clears it only when the
        // unregistration answer arrives.
        setRegistrationId(context, "");
        setRegisteredOnServer(context, false);
        if (!oldId.isEmpty()) {
            Intent intent = new Intent(ACTION_REGISTRATION);
            intent.putExtra(EXTRA_UNREGISTERED, oldId);
            deliver(context, intent);
        }
    }

    /** Nothing is held between calls, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }

    /** The current registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // The id is kept across app updates, unlike the real library, which returns "" once the
        // app's version code has changed.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never lapses here, unlike the real library, where it expires after the
        // on-server lifespan, a week by default.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    static void setRegistrationId(Context context, String id) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, id).apply();
    }

    /** Starts the app's GCMIntentService with the given intent. */
    static void deliver(Context context, Intent intent) {
        intent.setComponent(serviceComponent(context));
        context.startService(intent);
    }

    private static ComponentName serviceComponent(Context context) {
        String pkg = context.getPackageName();
        return new ComponentName(pkg, pkg + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
