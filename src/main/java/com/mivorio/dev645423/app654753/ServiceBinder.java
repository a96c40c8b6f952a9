package com.mivorio.dev645423.app654753;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, so a client
 * reaches it with ((ServiceBinder) binder).serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    // weak, so a binder the system keeps after onDestroy doesn't keep the service alive
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
