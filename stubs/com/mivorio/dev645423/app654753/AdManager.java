package com.mivorio.dev645423.app654753;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's AdManager: shows no ad. The content-ad calls hide the empty ad
 * layout; every other call does nothing. The method names are the ones the callers use.
 */
public class AdManager {

    public static void init() {
    }

    public static void addAdView(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void refresh() {
    }

    public static void refreshAds() {
    }

    public static void prepare() {
    }

    public static void resetInterstitialTimeout() {
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }
}
