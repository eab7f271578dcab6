/*
 * Lets a client in the same process get the service object itself from the binder that onBind
 * returns; it holds one reference, fixed at construction.
 */
package com.fenvirel.danshay;

import android.os.Binder;

/**
 * The binder that a bound service returns from onBind. It hands a bound client the service.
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
