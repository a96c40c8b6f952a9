package com.mivorio.dev645423.app654753;

/**
 * The app's configuration, made once when {@link Holder} is first read (MivorioApplication reads it
 * before AdManager.init()). Nothing is configured yet.
 */
public class ConfigHolder {

    private ConfigHolder() {
    }

    static class Holder {
        static final ConfigHolder INSTANCE = new ConfigHolder();
    }
}
