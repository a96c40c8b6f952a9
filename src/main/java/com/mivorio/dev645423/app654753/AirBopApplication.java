package com.mivorio.dev645423.app654753;

import android.app.Application;

/**
 * The app's Application base. No push service is set up here: nothing in the app uses one.
 */
public class AirBopApplication extends Application {
}
