package com.obmeno.EmergencySirenssounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client its service, held weakly so the binder doesn't keep it alive. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
