package com.torvalin.relatrisuaka;

import android.os.Binder;

/**
 * Returned by onBind; a bound caller reaches the service through getService.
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
