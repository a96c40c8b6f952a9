package com.mivorio.dev645423.app654753;

import android.widget.Toast;

final class Audio180689$19
	implements Runnable {

	final Audio180689 owner;

Audio180689$19(Audio180689 owner) {
	this.owner = owner;
}

@Override
public final void run() {
	// Dialog 3 is removed before the message is shown.
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
