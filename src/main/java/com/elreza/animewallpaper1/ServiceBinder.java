/*
 * A generic local binder: a service's onBind returns one holding the service, and a client in the
 * same process casts the IBinder back and calls getService to use the service's methods directly.
 */
package com.elreza.animewallpaper1;

import android.os.Binder;

/**
 * Binder handed to clients of a local service; getService returns the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
