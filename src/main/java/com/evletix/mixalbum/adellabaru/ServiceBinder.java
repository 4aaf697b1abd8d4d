package com.evletix.mixalbum.adellabaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service from serviceRef; the
 * reference is weak, so a client that outlives the service may find it cleared.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The service is held weakly, so a binder that is still retained does not keep the service
        // alive.
        serviceRef = new WeakReference<>(service);
    }
}
