package android.support.multidex;

import android.content.Context;

/** Stand-in for the support library's MultiDex: the platform loads every dex file itself, so nothing to do. */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
