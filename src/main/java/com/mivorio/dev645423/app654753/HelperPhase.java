package com.mivorio.dev645423.app654753;

/**
 * When an interstitial helper runs the action that waits on its ad (InterstitialHelperBase.getPhase()).
 */
class HelperPhase {
    /** Before the ad is shown. */
    static final int DELAY = 0;
    /** Right after the ad is shown. */
    static final int SHOWING = 1;
    /** When the ad is closed. */
    static final int CLOSED = 2;
    /** When the ad is closed or fails. */
    static final int FAILED = 3;
}
