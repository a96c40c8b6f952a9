package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public class AppInfo {

    /** The package's versionName from the manifest, or "" when it cannot be read. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
