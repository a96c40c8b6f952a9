/*
 * Reports a failed track-info lookup on an Audio180671 screen with a long toast; no track-info
 * fields and no showingTrackInfo flag change.
 */
package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180671ErrorTask implements Runnable {
    private final Audio180671 activity;

    Audio180671ErrorTask(Audio180671 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio180671.DIALOG_LOADING_TRACK_INFO);
        // Closes the loading dialog first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
