package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180708$19 implements Runnable {
	final Audio180708 owner;

	Audio180708$19(Audio180708 audio) {
		super();
		this.owner = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead; no info fields or showingTrackInfo
		// change.
		this.owner.removeDialog(3);

		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
		return;
	}
}
