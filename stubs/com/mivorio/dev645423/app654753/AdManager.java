package com.mivorio.dev645423.app654753;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's AdManager: shows no ad. The content-ad call hides the empty ad
 * layout; every other call does nothing. One name per role, as the screens call it.
 */
public class AdManager {

    public static void init() {
    }

    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void refreshAds() {
    }

    public static void resetInterstitialTimeout() {
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }
}
