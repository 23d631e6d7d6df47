package com.ixlerel.dev5820.app753271;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
