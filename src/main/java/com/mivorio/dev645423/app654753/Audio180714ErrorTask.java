/*
 * Runnable that closes the activity's getting-track-info dialog and then shows a long toast saying
 * the track info could not be fetched.
 */
package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180714ErrorTask implements Runnable {

    private final Audio180714 activity;

    Audio180714ErrorTask(Audio180714 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio180714.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

}
