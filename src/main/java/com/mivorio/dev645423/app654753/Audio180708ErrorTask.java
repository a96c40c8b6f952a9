package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180708ErrorTask implements Runnable {
	private final Audio180708 activity;

	Audio180708ErrorTask(Audio180708 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead; no info fields or showingTrackInfo
		// change.
		activity.removeDialog(3);

		Toast
				.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
