package com.mivorio.dev645423.app654753;

import android.content.Context;

/**
 * The app's name for the share text ("listening to ...") when nothing is playing.
 */
class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource id of the app's label (0 when the label is not a resource).
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the label id getAppId gave; the package manager's label when it is 0.
     */
    static String getAppName(Context context, int appId) {
        if (appId != 0) {
            return context.getString(appId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
