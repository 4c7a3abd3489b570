package com.obmeno.EmergencySirenssounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers the app's receivers so that only the app's own broadcasts reach them. */
final class Receivers {
    /** A signature permission: other apps can't hold it, so before API 33 they can't reach the receivers. */
    static final String PERMISSION = "com.obmeno.EmergencySirenssounds.permission.BROADCAST";

    private Receivers() {}

    static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, PERMISSION, null);
        }
    }
}
