package com.elroza.djremixfullbass2021;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind: hands the bound client the service itself.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
