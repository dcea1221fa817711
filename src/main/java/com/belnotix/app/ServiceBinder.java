package com.belnotix.app;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing its clients the service itself.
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
