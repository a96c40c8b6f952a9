/*
 * Runs an interstitial ad and a caller's action in the order the subclass phase selects, and
 * tracks audio state broadcasts in static fields. show stores the action. Depending on getPhase,
 * the action runs before showAd, right after it, or from the onAdClosed or onAdFailed callbacks.
 * runPendingAction clears the action, so it runs at most once per show call. Separately, the
 * static receiver copies the current item into pausedItem on a Paused broadcast, but only while
 * awaitingItem is set.
 */
package com.mivorio.dev645423.app654753;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Interstitial Helper base class
 */

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action    = intent.getAction();
                // Only the state-change action is handled. Any other action, or a missing or
                // unknown state name, ends handling silently, since valueOf throws
                // IllegalArgumentException for names outside PlaybackState.
                if ("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.STATE");
                    if (stateString == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        case Paused:
                            // The awaitingItem flag is cleared after one capture, so later pauses
                            // keep the first item. If reading the extra throws, the flag stays set
                            // and the next Paused broadcast tries again.
                            if (awaitingItem) {
                                AudioItem item;
                                try {
                                    item = intent.getParcelableExtra("com.mivorio.dev645423.app654753.extra.CURRENT_ITEM");
                                }
                                catch (RuntimeException e) {
                                    break;
                                }
                                pausedItem = item;
                                awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static boolean receiverActive;
    private static AudioServiceReceiver stateReceiver;
    static Context appContext;
    static boolean awaitingItem;
    static AudioItem pausedItem;

    /**
     * At most one receiver is registered; repeated calls do nothing while stateReceiver is set.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, theFilter);
        }
    }

    /**
     * The field is cleared even when unregistering throws, so a later registerStateReceiver
     * registers afresh.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * A second show call made before the callbacks fire replaces the stored action.
     */
    private Runnable pendingAction;

    protected abstract int getPhase();

    protected void onAdPrepare(Activity activity) {

    }

    protected abstract boolean canShow(Activity activity);

    /**
     * Depending on the phase, the pending action runs before the ad is shown,
     * right after it is shown, or once it is closed or has failed.
     */
    public final boolean show(Activity activity, Runnable action) {
        // In the DELAY phase, the action runs before showAd, and the timeout is reset. If showAd
        // then returns false, the second runPendingAction does nothing, but the timeout is reset
        // again. In the CLOSED phase with shown true, the action waits for onAdClosed.
        pendingAction = action;
        if (getPhase() == HelperPhase.DELAY) {
            runPendingAction();
            AdManager.resetInterstitialTimeout();
        }
        boolean shown = showAd(activity);
        if (!shown || getPhase() == HelperPhase.SHOWING) {
            runPendingAction();
            AdManager.resetInterstitialTimeout();
        }
        return shown;
    }

    protected abstract boolean showAd(Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isLoaded();

    /**
     * Runs the action in the CLOSED or FAILED phase. The timeout is reset in every phase.
     */
    protected final void onAdClosed() {
        if (getPhase() == HelperPhase.CLOSED || getPhase() == HelperPhase.FAILED) {
            runPendingAction();
        }
        AdManager.resetInterstitialTimeout();
    }

    /**
     * Runs the action only in the FAILED phase. Otherwise it stays stored, for example until
     * onAdClosed runs it in the CLOSED phase.
     */
    protected final void onAdFailed() {
        if (getPhase() == HelperPhase.FAILED) {
            runPendingAction();
        }
        AdManager.resetInterstitialTimeout();
    }

    boolean interstitialEnabled = true;
}
