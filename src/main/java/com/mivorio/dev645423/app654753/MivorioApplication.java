/*
 * Sets up process-wide state at startup: it installs multidex, creates the Picasso image loader,
 * stores the resources and application context in static fields, initializes the ad manager, and
 * loads the config and service holders.
 */
package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.picasso.Picasso;

public class MivorioApplication extends AirBopApplication {
    private Picasso picasso;
    private static Resources resources;

    static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext, before classes from the secondary dex
        // files are loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        picasso = Picasso.with(this);
        resources = getResources();
        // These static fields are null until onCreate has run.
        appContext = getApplicationContext();

        // Reading INSTANCE initializes the holder class. The local variable is not used after
        // that.
        ConfigHolder configHolder = ConfigHolder.Holder.INSTANCE;

        AdManager.init();

        ServiceHolder serviceHolder = ServiceHolder.Holder.INSTANCE;
    }
}
