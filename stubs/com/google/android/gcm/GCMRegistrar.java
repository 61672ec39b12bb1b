/*
 * Stand-in for the GCM client library's GCMRegistrar, which no package registry serves. Written
 * from this project's callers: it keeps the registration id and the on-server flag on the device
 * and sends the REGISTER / UNREGISTER requests to the GCM service, which a test or the start
 * command plays.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String PREFS = "com.google.android.gcm";
    private static final String PREF_REGISTRATION_ID = "regId";
    private static final String PREF_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the device has no GCM service.
     */
    public static void checkDevice(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission.
     */
    public static void checkManifest(Context ctx) {
        String permission = ctx.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            ctx.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context ctx, String... senderIds) {
        Intent intent = request(ctx, ACTION_REGISTER);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        ctx.startService(intent);
    }

    public static void unregister(Context ctx) {
        ctx.startService(request(ctx, ACTION_UNREGISTER));
    }

    private static Intent request(Context ctx, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context ctx) {
        // Unlike the library, an id stored under an older app version is returned here, not
        // cleared.
        return prefs(ctx).getString(PREF_REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context ctx) {
        return getRegistrationId(ctx).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context ctx) {
        // No expiry here; the library reports false once its on-server lifespan has passed.
        return prefs(ctx).getBoolean(PREF_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context ctx, boolean flag) {
        prefs(ctx).edit().putBoolean(PREF_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context ctx, String registrationId) {
        prefs(ctx).edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
