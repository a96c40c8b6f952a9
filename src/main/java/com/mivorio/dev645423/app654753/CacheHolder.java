package com.mivorio.dev645423.app654753;

/**
 * The slot a screen keeps beside its cache service connection; the screens only ever clear it
 * when the cache service disconnects.
 */
public class CacheHolder {
}
