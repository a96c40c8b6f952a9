package com.mivorio.dev645423.app654753;

/**
 * The app's shared services, made once when {@link Holder} is first read (in
 * MivorioApplication.onCreate). Nothing is held yet.
 */
public class ServiceHolder {

    private ServiceHolder() {
    }

    static class Holder {
        static final ServiceHolder INSTANCE = new ServiceHolder();
    }
}
